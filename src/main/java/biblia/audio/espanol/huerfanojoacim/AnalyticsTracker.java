/*
 * Writes screen names and category, action and label triples to the debug log under one tag;
 * AdManager and AppUtils send their events here.
 */
package biblia.audio.espanol.huerfanojoacim;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Screen and event tracking. Everything goes to the log; there is no service behind it.
 */
public class AnalyticsTracker {

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private static final String TAG = "AnalyticsTracker";

    private AnalyticsTracker() {
    }

    public void trackScreen(Activity a, String name) {
        // The activity's simple class name is added only when a is not null.
        Log.d(TAG, "screen " + name + (a != null ? " (" + a.getClass().getSimpleName() + ")" : ""));
    }

    public void trackEvent(Context c, String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }
}
