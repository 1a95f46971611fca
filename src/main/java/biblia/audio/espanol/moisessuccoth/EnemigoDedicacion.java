package biblia.audio.espanol.moisessuccoth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import biblia.audio.espanol.huerfanojoacim.AppUtils;

public class EnemigoDedicacion extends BroadcastReceiver {

    private final AppUtils appHelper;

    /**
     * Receivers need a public no-argument constructor, so the shared helper instance is captured
     * here rather than looked up on every broadcast.
     */
    public EnemigoDedicacion() {
        appHelper = AppUtils.qpensaisNinguno;
    }


    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {

        if (appHelper.isAppActive(context)) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        }
    }

}
