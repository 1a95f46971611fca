// Stand-in for the Facebook Audience Network SDK, not the SDK itself.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    /**
     * Empty here; the SDK starts its ad network.
     */
    public static void initialize(Context context) {
    }
}
