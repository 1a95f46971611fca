/*
 * Holds the application object and public static flags that other classes write, such as the ad
 * and SDK flags set by AppUtils.initApp and initSdk. It also counts process starts in the shared
 * preferences file.
 */
package biblia.audio.espanol;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;

import biblia.audio.espanol.huerfanojoacim.AppUtils;

/**
 * The application: process-wide flags and the launch counter.
 */
public class QuebrantoMuera extends Application {

    private static final String KEY_SESSIONS = "sessionCount";

    public static boolean admobEnabled;
    public static boolean facebookAdsEnabled;
    public static boolean appInitialized;
    public static boolean sdkInitialized;
    public static Location location;
    public static int screenIndex;
    public static int openCount;
    public static int backPressCount;
    public static String textVersion = "DEFAULT";

    private static QuebrantoMuera instance;

    public static QuebrantoMuera getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set first, so getInstance returns this object to code that runs after onCreate;
        // before that it returns null.
        instance = this;

        // Each process start counts as one session.
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(this, "QuebrantoMuera");
        // The count is read, incremented and written back with a default of 0, so the first start
        // stores 1; apply writes it asynchronously.
        prefs.edit().putInt(KEY_SESSIONS, prefs.getInt(KEY_SESSIONS, 0) + 1).apply();
    }

    /** Launches counted across runs, this one included. */
    public int getSessionCount() {
        return AppUtils.INSTANCE.getPreferences(this, "QuebrantoMuera").getInt(KEY_SESSIONS, 0);
    }
}
