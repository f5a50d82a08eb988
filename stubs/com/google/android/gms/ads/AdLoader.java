// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
    private final Context context;
    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.context = builder.context;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /**
     * The stub delivers count test ads ("Ad 1", "Ad 2"…) whenever the device is online, or one
     * network error otherwise; the real loader requests them from the ad network, which may return
     * fewer.
     */
    public void loadAds(AdRequest request, final int count) {
        final boolean fills = InterstitialAd.isOnline(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!fills) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
                }
                return;
            }
            for (int i = 1; i <= count; i++) {
                if (nativeAdListener != null) {
                    nativeAdListener.onUnifiedNativeAdLoaded(new TestNativeAd("Ad " + i, "Install"));
                }
            }
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public static class Builder {
        private final Context context;
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }

    private static final class TestNativeAd extends UnifiedNativeAd {
        private final String headline;
        private final String callToAction;

        TestNativeAd(String headline, String callToAction) {
            this.headline = headline;
            this.callToAction = callToAction;
        }

        @Override
        public String getHeadline() {
            return headline;
        }

        @Override
        public String getCallToAction() {
            return callToAction;
        }

        @Override
        public void destroy() {
        }
    }
}
