// Stand-in for the Google Mobile Ads SDK, not the SDK itself.
package com.google.android.gms.ads;

public class LoadAdError {
    /**
     * There are no getters here, unlike the SDK's getCode and getMessage.
     */
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "Code: " + code + ", Message: " + message;
    }
}
