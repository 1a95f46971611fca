// Stand-in for the Facebook SDK, not the SDK itself.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Does nothing here; the real SDK sets itself up.
     */
    public static void sdkInitialize(Context context) {
    }
}
