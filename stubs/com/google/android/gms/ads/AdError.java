// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
