// Stand-in for the Google Mobile Ads SDK, not the SDK itself.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
        // Nothing to start: no ad service is part of this build.
    }
}
