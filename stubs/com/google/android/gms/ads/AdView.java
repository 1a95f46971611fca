// Stand-in for the Google Mobile Ads SDK, not the SDK itself.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Size and unit id are ignored here; the SDK needs both set before loadAd.
     */
    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Always answers "no fill"; the listener is read when the answer runs, so it may be set after this call. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdFailedToLoad(new LoadAdError(3, "No fill."));
            }
        });
    }

    /** Drops the listener, so no answer arrives after this. */
    public void destroy() {
        listener = null;
    }

    public void pause() {
    }

    public void resume() {
    }
}
