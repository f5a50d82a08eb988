// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }
}
