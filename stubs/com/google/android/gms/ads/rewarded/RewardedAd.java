// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;

public final class RewardedAd {
    private static final int ERROR_CODE_NOT_READY = 3;

    private final Context context;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.context = context;
    }

    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        final boolean fills = info != null && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = fills;
            if (fills) {
                callback.onRewardedAdLoaded();
            } else {
                callback.onRewardedAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The stub grants a reward of 1 "coins" right after opening, with nothing displayed. The real
     * reward type and amount come from the ad unit's settings and are granted after viewing.
     */
    public void show(Activity activity, final RewardedAdCallback callback) {
        if (!loaded) {
            callback.onRewardedAdFailedToShow(new AdError(ERROR_CODE_NOT_READY, "The ad is not loaded"));
            return;
        }
        loaded = false;
        callback.onRewardedAdOpened();
        // The user watches the whole video, then closes it.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    return "coins";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
            callback.onRewardedAdClosed();
        });
    }
}
