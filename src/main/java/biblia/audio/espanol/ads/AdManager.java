/*
 * Loads an interstitial on request and shows it over the requesting activity once it has loaded.
 * The pending field ties each load to its own callback, so stop or a newer start makes the answers
 * to older loads void.
 */
package biblia.audio.espanol.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import biblia.audio.espanol.R;
import biblia.audio.espanol.huerfanojoacim.AnalyticsTracker;
import biblia.audio.espanol.huerfanojoacim.AppUtils;

/** The app's ad hook on the chapters title tap: one interstitial, unless ads were bought off. */
public final class AdManager {
    public static final AdManager INSTANCE = new AdManager();

    /**
     * Holds the callback of the newest load, or null when no load is waiting; both callbacks
     * compare against it by identity.
     */
    private InterstitialAdLoadCallback pending;

    private AdManager() {
    }

    public void start(final Context c, int bookNumber) {
        AppUtils utils = AppUtils.INSTANCE;
        // No request is made after a purchase or while offline; "isPurchased" is read from the
        // shared preferences file.
        if (utils.getPreferences(c, "AdManager").getBoolean("isPurchased", false) || !utils.isOnline(c)) return;
        pending = new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // An answer that arrives after stop() or a newer start() is dropped.
                if (pending != this) return;
                pending = null;
                // The ad is shown only over a live activity; with an application context or a
                // finishing activity, the loaded ad is dropped.
                if (c instanceof Activity && !((Activity) c).isFinishing()) ad.show((Activity) c);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                if (pending == this) pending = null;
                AnalyticsTracker.INSTANCE.trackEvent(c, "Admob", "Interstitial", "Error: " + error);
            }
        };
        InterstitialAd.load(c, c.getString(R.string.screens_interstitial_unit), new AdRequest.Builder().build(), pending);
    }

    public void stop() {
        pending = null;
    }
}
