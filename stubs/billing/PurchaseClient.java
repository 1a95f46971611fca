// Stand-in for a store billing library (e.g. Google Play Billing), not the library itself.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * No store is part of this build: every purchase answers ITEM_UNAVAILABLE, not purchased.
 * Only a test may switch the answer to paid, through setPurchasedForTesting.
 */
public final class PurchaseClient {
    /** Result codes, valued as the Play Billing response codes. */
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;

    public interface Listener {
        void onPurchaseResult(int resultCode, boolean purchased);
    }

    private static boolean purchasedForTesting;

    /** Test hook: true makes every later purchase answer OK and purchased. The app never calls it. */
    public static void setPurchasedForTesting(boolean purchased) {
        purchasedForTesting = purchased;
    }

    /** Answers on the main looper. */
    public void launchPurchase(Activity activity, String productId, final Listener listener) {
        final boolean paid = purchasedForTesting;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResult(paid ? OK : ITEM_UNAVAILABLE, paid);
            }
        });
    }
}
