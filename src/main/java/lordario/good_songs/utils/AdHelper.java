/*
 * Process-wide singleton that loads and shows the app's Google Mobile Ads: an interstitial, an
 * anchored adaptive banner, two rewarded ads and a cache of native ads. init first sets the static
 * promo flag by checking whether a given package is installed, which picks the promo unit IDs. It
 * then asks the consent SDK for the user's status, sets paStatus, and only from that callback
 * builds the interstitial and banner through initAdsWithConsent. Every request is built from
 * paStatus. Banner and interstitial calls do nothing, or fail in getBannerHeight, until that
 * callback has run. Native-ad and premium-dialog signals go out as events through AppEvents.
 */
package lordario.good_songs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import lordario.good_songs.App;
import lordario.good_songs.R;
import lordario.good_songs.events.OnFillNativeAdEvent;
import lordario.good_songs.events.OnRewardVideoPremiumShowEvent;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings({"ConstantConditions", "unused"})
public class AdHelper {

    //        AD ID's

    public static final String LOG_TAG = "AD HELPER";
    public static final String URL_PACKAGE = "https://drive.google.com/uc?export=download&id=YOUR_FILE_ID";
    /*INTERSTITIAL*/
    public static final String AD_INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/0000000004";
    public static final String AD_INTERSTITIAL_UNIT_TEST = "ca-app-pub-0000000000000000/0000000005";
    public static final String AD_PROMO_INTERSTITIAL = "ca-app-pub-0000000000000000/0000000005";
    /* APP-OPEN */
    public static final String AD_APP_OPEN_UNIT_TEST = "ca-app-pub-0000000000000000/0000000002";
    public static final String AD_APP_OPEN_UNIT = "ca-app-pub-0000000000000000/0000000001";
    /*REWARD UNIT*/
    public static final String AD_REWARD_UNIT = "ca-app-pub-0000000000000000/0000000010";
    public static final String AD_REWARD_UNIT_TEST = "ca-app-pub-0000000000000000/0000000008";
    public static final String AD_PROMO_REWARD_UNIT = "ca-app-pub-0000000000000000/0000000008";
    public static final String AD_REWARD_FOR_PREMIUM_UNIT = "ca-app-pub-0000000000000000/0000000009";
    /*BANNER*/
    private static final String AD_BANNER_UNIT = "ca-app-pub-0000000000000000/0000000003";
    public static final String AD_BANNER_UNIT_TEST = "ca-app-pub-0000000000000000/0000000003";
    public static final String AD_PROMO_BANNER_UNIT = "ca-app-pub-0000000000000000/0000000003";
    /*NATIVE UNIT*/
    public static final String AD_NATIVE_UNIT = "ca-app-pub-0000000000000000/0000000006";
    public static final String AD_NATIVE_UNIT_TEST = "ca-app-pub-0000000000000000/0000000007";
    public static final String AD_PROMO_NATIVE_UNIT = "ca-app-pub-0000000000000000/0000000007";


    // True when the package passed to init() is installed
    public static boolean promo = false;
    // When true, showInterstitialAd() does not show the interstitial
    public static boolean disableNextInterAd = false;


    // Created lazily by the first getInstance call and then reused for the life of the process.
    private static AdHelper INSTANCE;
    // Null until initAdsWithConsent runs; both showInterstitialAd overloads check for null before
    // using it.
    private InterstitialAd mInterstitialAd;
    // Created by initAdsWithConsent; hideBanner and showBanner check for null, but getBannerHeight
    // does not.
    private AdView mAdBannerView;
    private RewardedAd mRewardedVideoAd;
    // Replaced by each createAndLoadRewardedPremiumAd call, so only the most recent load can be
    // shown.
    private RewardedAd rewardedPremiumAd;
    // Set when iShow reaches the second loaded interstitial; nothing in this class clears it, so
    // from then on iShow never shows an interstitial.
    public boolean rewardPremiumDialogIsShown = false;

    // Number of hideBanner calls not yet matched by showBanner; the banner reappears only when it
    // drops to zero. Example: hide, hide, show leaves 1 and the banner stays gone; a second show
    // brings it to 0 and the banner shows.
    private int bannerHideQueue = 0;
    private String packageName = "";

    private Random randAds = new Random();
    // Grows as the native loader delivers ads; nothing here removes entries.
    private List<UnifiedNativeAd> mNativeAds = new ArrayList<>();

    // True means personalized requests; false makes every builder below attach the
    // non-personalized extras. Starts true and is set again by the consent callback and
    // updateConsentStatus.
    private boolean paStatus = true;

    //показ каждый N экран
    private int tabTrigger = 0;
    // Both counters increment on each call until they pass their limit. tabTrigger goes 0 to 5
    // over five calls, and the sixth call sees 5 > 4, calls iShow and resets, so every sixth tab
    // call. playTrigger fires on every fourth play call.
    private int playTrigger = 0;


    // Converts the screen width from pixels to dp for the anchored adaptive size. Example: 1080 px
    // at density 2.75 gives 392.7, cast to 392 dp.
    private AdSize getAdSize(Activity activity) {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


    public static AdHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdHelper();
        }
        return INSTANCE;
    }

    // new Handler() binds to the calling thread's Looper, so this must be called from a thread
    // that has one. sec * 1000 is int arithmetic and overflows above about 2,147,483 seconds.
    public static void scheduleEnableAd(final int sec) {


        new Handler().postDelayed(() -> disableNextInterAd = false, sec * 1000);

    }

    //   Interstitial show counter
    int interstitialShowCount = 0;

    // Counts only interstitials that were loaded when asked for. The first one is shown. The
    // second posts the premium-reward event instead and sets the flag, so later ones are counted
    // but not shown.
    private void iShow() {
        if (mInterstitialAd.isLoaded()) {
            interstitialShowCount++;
//            on the second loaded interstitial the premium reward dialog is requested instead
            if (interstitialShowCount == 2) {
                rewardPremiumDialogIsShown = true;
                AppEvents.send(new OnRewardVideoPremiumShowEvent(true));
//            once the premium reward dialog was requested, interstitials are no longer shown
            } else if (!rewardPremiumDialogIsShown) {
                mInterstitialAd.show();
            }
        } else {
            Log.d(LOG_TAG, "The interstitial wasn't loaded yet.");
        }
    }

    public void updateConsentMediations(Activity activity, boolean personalized) {
    }

    // The callback receives the load result; showRewardedPremiumAd plays the ad only after it
    // reports loaded.
    public void createAndLoadRewardedPremiumAd(Activity activity, RewardedAdLoadCallback callback) {
        rewardedPremiumAd = new RewardedAd(
                activity,
                AD_REWARD_FOR_PREMIUM_UNIT
        );

        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // An "npa" value of "1" in the AdMobAdapter extras asks AdMob for non-personalized
            // ads; the same block repeats for every request in this class.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        rewardedPremiumAd.loadAd(adRequest, callback);
    }

    // Unlike the interstitial, banner and native ads, this always uses AD_REWARD_UNIT and ignores
    // the promo flag.
    public void createAndLoadRewardVideoAd(Activity activity, RewardedAdLoadCallback callback) {

        mRewardedVideoAd = new RewardedAd(
                activity,
                AD_REWARD_UNIT
        );

        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        mRewardedVideoAd.loadAd(adRequest, callback);
    }

    // Runs from both consent callbacks, so ads are created even when the consent lookup fails,
    // using whatever paStatus holds then.
    private void initAdsWithConsent(Activity activity) {
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdUnitId(
                promo ? AD_PROMO_INTERSTITIAL :
                        AD_INTERSTITIAL_UNIT
        );

        AdRequest adRequest;
        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        // Load ads into Interstitial Ads
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // In promo mode a click re-runs init with a null package name, which redoes the
                // promo check and, after the consent reply, rebuilds the interstitial and banner.
                if (promo)
                    AdHelper.this.init(activity, null);
                super.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                AdRequest adRequest;
                // Rebuilt at close time, so a consent change made since the first load applies to
                // the reload that prepares the next show.
                if (paStatus) {
                    adRequest = new AdRequest.Builder().build();
                } else {
                    Bundle extras = new Bundle();
                    extras.putString("npa", "1");

                    adRequest = new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                            .build();
                }

                // Load ads into Interstitial Ads
                mInterstitialAd.loadAd(adRequest);
            }
        });

        // The activity's layout must contain adBannerView. Clearing it first keeps repeated init
        // calls from stacking several banners.
        ViewGroup vg = activity.findViewById(R.id.adBannerView);
        vg.removeAllViews();
        mAdBannerView = new AdView(activity);

        mAdBannerView.setAdUnitId(promo ?
                AD_PROMO_BANNER_UNIT :
                AD_BANNER_UNIT);

        mAdBannerView.setAdSize(getAdSize(activity));
        vg.addView(mAdBannerView);

        // When ads are disabled the banner is hidden but is still created and loaded below.
        if (App.getInstance().adDisabled)
            mAdBannerView.setVisibility(View.GONE);

        if (paStatus) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        mAdBannerView.loadAd(adRequest);
    }

    // getPackageInfo throws NameNotFoundException for a package that is not installed, so init
    // gets false from its catch block, not from this return.
    private boolean promoCheck(Activity activity, String packageName) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        PackageInfo info = pm.getPackageInfo(packageName, 0);
        return info != null;
    }

    public void init(Activity activity, String packageName) {
        try {
            promo = promoCheck(activity, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            promo = false;
        }

        this.packageName = packageName;

        ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
        String[] publisherIds = {activity.getString(R.string.ads_publisher_id)};

        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Reset on each update so a non-personalized choice from an earlier update does
                // not persist unless the status is still NON_PERSONALIZED.
                paStatus = true;

                // Outside the EEA, ads are always personalized. Inside it, UNKNOWN is treated like
                // PERSONALIZED, and any other status returns before ads are created.
                if (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown()) {
                    switch (consentStatus) {
                        case UNKNOWN:
                        case PERSONALIZED:
                            updateConsentMediations(activity, true);
                            break;
                        case NON_PERSONALIZED:
                            paStatus = false;
                            updateConsentMediations(activity, false);
                            break;
                        default:
                            return;
                    }
                } else {
                    updateConsentMediations(activity, true);
                }

                initAdsWithConsent(activity);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                initAdsWithConsent(activity);
            }
        });
    }

    // Only requests built after this call see the new value; ads already loaded keep the setting
    // they were requested with.
    public void updateConsentStatus(Activity activity, boolean permit) {
        ConsentStatus consentStatus;

        if (permit) {
            paStatus = true;
            consentStatus = ConsentStatus.PERSONALIZED;
        } else {
            paStatus = false;
            consentStatus = ConsentStatus.NON_PERSONALIZED;
        }
        ConsentInformation.getInstance(activity).setConsentStatus(consentStatus);
    }

    public boolean isPaStatus() {
        return paStatus;
    }

    // Requires that initAdsWithConsent has created the banner; the height comes from the adaptive
    // AdSize in dp.
    public int getBannerHeight() {
        return mAdBannerView.getAdSize().getHeight();
    }

    //NATIVE ADD
    public void loadNativeAds(Context context) {
        // The builder is created before the cache check, so a full cache returns without using it.
        AdLoader.Builder builder;
        if (promo) {
            builder = new AdLoader.Builder(context, AD_PROMO_NATIVE_UNIT);
        } else {
            builder = new AdLoader.Builder(context, AD_NATIVE_UNIT);
        }

        // With 16 or more cached ads, listeners are told the cache is ready and no new load
        // starts. When ads are disabled this check is skipped, but the load below is also skipped.
        if (mNativeAds.size() > 15 && !App.getInstance().adDisabled) {
            AppEvents.send(new OnFillNativeAdEvent());
            return;
        }

        AdLoader adLoader = builder.forUnifiedNativeAd(unifiedNativeAd -> {
            mNativeAds.add(unifiedNativeAd);
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                Log.e("UnifiedNativeAd", "onAdFailedToLoad: " + i);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppEvents.send(new OnFillNativeAdEvent());
            }

        }).build();
        if (!App.getInstance().adDisabled) {
            AdRequest adRequest;
            if (paStatus) {
                adRequest = new AdRequest.Builder().build();
            } else {
                Bundle extras = new Bundle();
                extras.putString("npa", "1");

                adRequest = new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }

            // Requests up to 10 native ads in one call; each one that arrives is appended to
            // mNativeAds.
            adLoader.loadAds(adRequest, 10);
        }
    }

    // Picks uniformly at random with replacement, so the same ad can come back on consecutive
    // calls; returns null when the cache is empty.
    public UnifiedNativeAd getNativeAd() {
        if (mNativeAds.size() > 0) {
            return mNativeAds.get(randAds.nextInt(mNativeAds.size()));
        } else {
            return null;
        }
    }

    public void showBanner() {
        Log.i(LOG_TAG, "BANNER VISIBLE");
        if (!App.getInstance().adDisabled && mAdBannerView != null) {
            bannerHideQueue--;
            if (bannerHideQueue <= 0) {
                mAdBannerView.setVisibility(View.VISIBLE);
                bannerHideQueue = 0;
            }
        }
    }

    // Counts the hide even while ads are disabled, so each hide still needs a matching show.
    public void hideBanner() {
        Log.i(LOG_TAG, "BANNER GONE");
        if (mAdBannerView != null) {
            mAdBannerView.setVisibility(View.GONE);
            bannerHideQueue++;
        }
    }

    // САЙД программные методы показа реклам

    public void showInterstitialAd() {
        // Unlike the counted overload, this one honours disableNextInterAd.
        if (!App.getInstance().adDisabled && mInterstitialAd != null && !disableNextInterAd) {
            iShow();
        }
    }

    // i selects a counter: 0 for tabs, 1 for plays; other values are ignored. The counter resets
    // after iShow even if no ad was loaded, so a missed show waits for a full new cycle.
    public void showInterstitialAd(int i) {

        if (!App.getInstance().adDisabled && mInterstitialAd != null) {
            if (i == 0) {
                if (tabTrigger > 4) {
                    iShow();
                    tabTrigger = 0;
                } else {
                    tabTrigger++;
                }
            } else if (i == 1) {
                if (playTrigger > 2) {
                    iShow();
                    playTrigger = 0;
                } else {
                    playTrigger++;
                }
            }
        }

    }

    //REWARDED for premium
    public void showRewardedPremiumAd(Activity activity, RewardedAdCallback callback) {
        // If the ad is not loaded, nothing is shown and the callback is never called.
        if (rewardedPremiumAd != null && rewardedPremiumAd.isLoaded()) {
            rewardedPremiumAd.show(activity, callback);
        }
    }


    public void showRewardVideoAd(Activity activity, RewardedAdCallback callback) {
        if (mRewardedVideoAd != null && mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show(activity, callback);
        }
    }
}
