/*
 * Shows a full-screen app-open ad each time the whole app process comes to the foreground. The
 * constructor registers for activity callbacks, which track the activity the ad is shown on, and
 * for process lifecycle ON_START, which calls showAdIfAvailable. A loaded ad counts as usable for
 * four hours. After it is dismissed it is cleared and a new one is fetched. The shared banner is
 * hidden while it shows and shown again afterwards.
 */
package lordario.good_songs.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import lordario.good_songs.App;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks,
        LifecycleObserver {
  private static final String AD_UNIT_ID = AdHelper.AD_APP_OPEN_UNIT;

  /**
   * Static, so it is shared by every instance and blocks a second show while one is on screen.
   */
  private static boolean isShowingAd = false;

  private final App app;
  private AppOpenAd appOpenAd = null;
  private AppOpenAd.AppOpenAdLoadCallback loadCallback;
  private Activity currentActivity;
  /**
   * Epoch milliseconds of the last successful load; 0 until then.
   */
  private long loadTime = 0;

  public AppOpenManager(App app) {
    this.app = app;
    this.app.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
  }

  /**
   * Request an ad
   */
  public void fetchAd() {
    // Have unused ad, no need to fetch another.
    if (isAdAvailable()) {
      return;
    }

    // A failed load leaves appOpenAd null, so the next foreground event tries to fetch again.
    loadCallback =
        new AppOpenAd.AppOpenAdLoadCallback() {
          @Override
          public void onAppOpenAdLoaded(@NonNull AppOpenAd ad) {
            appOpenAd = ad;
            loadTime = (new Date()).getTime();
          }

          @Override
          public void onAppOpenAdFailedToLoad(@NonNull LoadAdError loadAdError) {
          }
        };
    AdRequest request = getAdRequest();
    AppOpenAd.load(
        app, AD_UNIT_ID, request,
        AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }

  /**
   * Check if ad exists and can be shown.
   */
  public boolean isAdAvailable() {
    return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
  }

  private AdRequest getAdRequest() {
    return new AdRequest.Builder().build();
  }

  /**
   * Utility method to check if ad was loaded less than n hours ago.
   */
  private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
    // Example: loaded 5 hours ago, the difference is 18,000,000 ms, which is not below 14,400,000
    // for 4 hours, so the ad counts as expired.
    long dateDifference = (new Date()).getTime() - this.loadTime;
    long numMilliSecondsPerHour = 3600000;
    return (dateDifference < (numMilliSecondsPerHour * numHours));
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityResumed(Activity activity) {
    currentActivity = activity;
  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // Cleared whenever any activity is destroyed, even if it is not the current one.
    currentActivity = null;
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    showAdIfAvailable();
  }

  /**
   * Shows the ad if one isn't already showing.
   */
  public void showAdIfAvailable() {
    // If the app open ad is already showing, do not show the ad again.
    if (!isShowingAd && isAdAvailable()) {
      FullScreenContentCallback fullScreenContentCallback =
          new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
              // Set the reference to null so isAdAvailable() returns false.
              appOpenAd = null;
              isShowingAd = false;

              fetchAd();
              AdHelper.getInstance().showBanner();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(
                @NonNull AdError adError) {

            }

            @Override
            public void onAdShowedFullScreenContent() {
              isShowingAd = true;
              AdHelper.getInstance().hideBanner();
            }
          };
      appOpenAd.show(currentActivity, fullScreenContentCallback);

    } else {
      // A fetch started here cannot be shown now; it is shown on the next foreground start if it
      // has loaded by then.
      fetchAd();
    }
  }
}
