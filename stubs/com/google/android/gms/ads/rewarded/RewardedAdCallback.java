// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdError;

public abstract class RewardedAdCallback {
    public void onRewardedAdOpened() {
    }

    public void onRewardedAdClosed() {
    }

    public abstract void onUserEarnedReward(RewardItem reward);

    /** Reports a failure to show; by default passes the code on to onRewardedAdFailedToShow(int). */
    public void onRewardedAdFailedToShow(AdError adError) {
        onRewardedAdFailedToShow(adError.getCode());
    }

    public void onRewardedAdFailedToShow(int errorCode) {
    }
}
