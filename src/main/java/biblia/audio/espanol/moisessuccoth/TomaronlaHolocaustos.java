/*
 * Receiver that, for any broadcast with a non-null action, passes QuebrantoMuera's instance to
 * AppUtils.setLastUpdate; intents without an action are ignored.
 */
package biblia.audio.espanol.moisessuccoth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.huerfanojoacim.AppUtils;

public class TomaronlaHolocaustos extends BroadcastReceiver {
    public TomaronlaHolocaustos() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {
            AppUtils.INSTANCE.setLastUpdate(QuebrantoMuera.getInstance());
        }
    }
}
