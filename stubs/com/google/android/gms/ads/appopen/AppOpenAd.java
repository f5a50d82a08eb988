// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    private static final int ERROR_CODE_AD_REUSED = 1;

    private boolean shown;

    private AppOpenAd() {
    }

    /**
     * The stub loads whenever the device is online; the real SDK requests an ad from the network,
     * which can fail even when online.
     */
    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback callback) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        final boolean fills = info != null && info.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills) {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            } else {
                callback.onAppOpenAdFailedToLoad(
                        new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR, "Network error"));
            }
        });
    }

    /**
     * The stub reports shown and then dismissed without displaying anything; the real ad stays on
     * screen until the user closes it.
     */
    public void show(Activity activity, final FullScreenContentCallback callback) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(
                    new AdError(ERROR_CODE_AD_REUSED, "The ad has already been shown"));
            return;
        }
        shown = true;
        callback.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
