// Stand-in for the Facebook Audience Network SDK, not the SDK itself.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Shared part of NativeAd and NativeBannerAd: every load answers "no fill" through onError. */
public abstract class NativeAdBase implements Ad {
    private NativeAdListener listener;

    /**
     * The placement id is ignored here; the SDK sends it with the ad request.
     */
    NativeAdBase(Context context, String placementId) {
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        listener = config.listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onError(NativeAdBase.this, new AdError("No fill"));
            }
        });
    }

    public void unregisterView() {
    }

    /** Drops the listener, so no answer arrives after this. */
    public void destroy() {
        listener = null;
    }

    /**
     * These getters return null here, since no ad ever loads; the SDK returns the loaded ad's
     * text.
     */
    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public static final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener);
        }
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) {
            this.listener = listener;
        }
    }
}
