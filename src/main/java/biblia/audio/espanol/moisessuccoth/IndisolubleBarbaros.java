/*
 * Re-arms the daily verse schedule on any broadcast that carries an action. It records the last
 * update through AppUtils, then asks AppUtils to schedule a notification aimed at the PuedoGrande
 * receiver, using the time and frequency saved in preferences.
 */
package biblia.audio.espanol.moisessuccoth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import biblia.audio.espanol.QuebrantoMuera;
import biblia.audio.espanol.huerfanojoacim.AppUtils;

public class IndisolubleBarbaros extends BroadcastReceiver {
    public IndisolubleBarbaros() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils helper;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction()!=null) {
            helper = AppUtils.INSTANCE;
            helper.setLastUpdate(QuebrantoMuera.getInstance());
            // With no saved verTime, the time string is built from the two default parts, e.g.
            // parts 8 and 0 give "8:0". The frequency falls back to "day".
            helper.scheduleNotification(1,
                    prefs.getString("verTime",helper.getDefaultTime()[0]+":"+helper.getDefaultTime()[1]),
                    context,
                    prefs.getString("verFreq","day"),
                    "moisessuccoth.PuedoGrande",
                    1,
                    "verTime");

        }
    }
}
