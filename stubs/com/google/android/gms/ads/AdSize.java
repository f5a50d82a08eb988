// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private static final int ADAPTIVE_BANNER_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, ADAPTIVE_BANNER_HEIGHT_DP);
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
