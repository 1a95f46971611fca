/*
 * Reopens the ConformeAlmas screen when a phone call ends. On each broadcast it checks
 * AppUtils.isAppActive, reads the telephony state extra, and starts the screen only for the idle
 * state.
 */
package biblia.audio.espanol.moisessuccoth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import biblia.audio.espanol.huerfanojoacim.AppUtils;
import biblia.audio.espanol.torrentehoy.ConformeAlmas;

public class EnemigoDedicacion extends BroadcastReceiver {

    private final AppUtils appHelper;

    public EnemigoDedicacion() {
        appHelper = AppUtils.INSTANCE;
    }


    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {

        if (appHelper.isAppActive(context)) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // A missing state extra gives null, which fails this equals test, so nothing starts.
            // NEW_TASK is needed because a receiver's context has no task to start into.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState))
                context.startActivity(new Intent(context, ConformeAlmas.class).putExtra("from", "call").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

}
