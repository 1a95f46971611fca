/*
 * Robolectric tests of the remove-ads flow, run with PurchaseClient's test switch. With no paid
 * purchase, the EstoyHambre screen stays open, the reader shows its ad views, its web banner loads
 * a URL, and tapping the chapters title logs an interstitial request. After a paid purchase, the
 * screen closes itself, isPurchased is stored, the reader hides both ad views and loads nothing,
 * and no interstitial is requested. The switch is static, so it is reset after each test.
 */
package biblia.audio.espanol.torrentehoy;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import biblia.audio.espanol.MainMenuTest;
import biblia.audio.espanol.R;
import billing.PurchaseClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remove ads through the billing stand-in; what the reader and the chapters title tap do after. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetBilling() {
        PurchaseClient.setPurchasedForTesting(false);
        MainMenuTest.destroyScreens();
    }

    private static void idle() {
        // Several passes let tasks that post further tasks, such as the purchase result, run to
        // the end.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys on the remove-ads screen; returns whether the screen closed itself. */
    private boolean buy() {
        EstoyHambre screen = MainMenuTest.build(EstoyHambre.class, null).setup().get();
        screen.findViewById(R.id.remove_ads_button).performClick();
        idle();
        // Finishing is how the screen reports that the purchase went through.
        return screen.isFinishing();
    }

    private CuernosCentinela openReader() {
        Intent read = new Intent(app, CuernosCentinela.class).putExtra("Book", 43).putExtra("Chap", 3)
                .putExtra("ChapQuant", 21).putExtra("BookName", "Juan");
        CuernosCentinela reader = MainMenuTest.build(CuernosCentinela.class, read).setup().get();
        idle();
        return reader;
    }

    /** Taps the chapters title; returns whether an interstitial was asked for (the stand-in answers no fill). */
    private boolean tapChaptersTitle() {
        ChaptersActivity chapters = MainMenuTest.build(ChaptersActivity.class,
                new Intent(app, ChaptersActivity.class).putExtra("Book", 43).putExtra("BookName", "Juan")).setup().get();
        idle();
        // The log is cleared so that only entries caused by the tap are searched.
        ShadowLog.clear();
        chapters.getSupportActionBar().getCustomView().findViewById(R.id.atendremosAparta).performClick();
        idle();
        // An interstitial request is detected by an "AnalyticsTracker" log entry containing
        // "Interstitial".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker"))
            if (item.msg.contains("Interstitial")) return true;
        return false;
    }

    private boolean purchased() {
        return app.getSharedPreferences("BiblePreferences", 0).getBoolean("isPurchased", false);
    }

    @Test
    public void unpaidPurchaseLeavesAdsOnAndAPaidOneTurnsThemOff() {
        // The screen stays open when the purchase is not paid, and no flag is stored.
        assertFalse(buy());
        assertFalse(purchased());

        CuernosCentinela reader = openReader();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.nsepultaronloHablando).getVisibility());
        // The stand-ins answer no fill, so the reader's ad chain ends in its web banner.
        WebView banner = reader.findViewById(R.id.arabsacesPalacio);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A loaded URL shows that the chain of ad sources ended in the web banner.
        assertNotNull(shadowOf(banner).getLastLoadedUrl());
        assertTrue(tapChaptersTitle());

        // The switch must be set before buy(), since the purchase result is read during the click.
        PurchaseClient.setPurchasedForTesting(true);
        assertTrue(buy());
        assertTrue(purchased());

        reader = openReader();
        assertEquals(View.GONE, reader.findViewById(R.id.nsepultaronloHablando).getVisibility());
        banner = reader.findViewById(R.id.arabsacesPalacio);
        assertEquals(View.GONE, banner.getVisibility());
        // A null last URL means the banner never loaded anything, not just that it is hidden.
        assertNull(shadowOf(banner).getLastLoadedUrl());
        assertFalse(tapChaptersTitle());
    }
}
