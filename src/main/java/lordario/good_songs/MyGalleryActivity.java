/*
 * Runs the main gallery screen and ties the music service, Google Play Billing, ads and a timed
 * reward-video premium together. onCreate prepares storage and event registration, restores the
 * reward premium through checkFreePremium, and starts billing, whose setup callback loads SKU
 * details and existing purchases and then grants or revokes the ad-free state. It then loads the
 * ad config in the background and binds MusicService, whose connection callback installs the
 * gallery fragment. The in-memory App adDisabled flag and the persisted "adDisabled" and
 * "isRwdPremiumExist" properties are shared by the billing, timer, expiry and dialog code, and
 * event-bus subscribers handle UI events on the main thread.
 */
package lordario.good_songs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import lordario.good_songs.events.OnEqlShowEvent;
import lordario.good_songs.events.OnFavoriteResultEvent;
import lordario.good_songs.events.OnFreeVideoPremiumActivatedEvent;
import lordario.good_songs.events.OnFreeVideoPremiumExpiredEvent;
import lordario.good_songs.events.OnFreeVideoPremiumTimerTickEvent;
import lordario.good_songs.events.OnPremiumClickEvent;
import lordario.good_songs.events.OnRewardVideoPremiumShowEvent;
import lordario.good_songs.interfaces.OnAdRemove;
import lordario.good_songs.receivers.HeadsetPluggedReceiver;
import lordario.good_songs.utils.AdHelper;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.BottomPanelController;
import lordario.good_songs.utils.CacheHelper;
import lordario.good_songs.utils.PersistantStorage;
import lordario.good_songs.utils.RewardPremiumDialog;
import lordario.good_songs.utils.SubProblemDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.androidadvance.topsnackbar.TSnackbar;

import equalizer.EqualizerFragment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyGalleryActivity extends AppCompatActivity {

    /**
     * Mirrors the persisted "isRwdPremiumExist" flag; checkFreePremium sets it, and takePremium
     * and the expiry handler clear it. The dialog handlers read it so that users with only reward
     * premium can still open the premium dialogs.
     */
    boolean isRewardedPremiumExist;
    /**
     * Holds the persisted adDisabled value read when billing found no purchase; true means a
     * sub-problem dialog is scheduled.
     */
    boolean showSubProblemDialog;
    /**
     * Only one timer is kept; checkFreePremium cancels it before making a new one so repeated
     * activations do not produce parallel ticks.
     */
    private CountDownTimer freePremiumCountdownTimer;

    private BillingClient billingClient;
    private List<String> skuListSubs;
    private List<String> skuListInapps;

    /**
     * Filled asynchronously by both SKU query callbacks and keyed by SKU; until they return,
     * OnConnectToBuy finds nothing and a purchase click does nothing.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();
    private SharedPreferences sharedPref;
    /**
     * Loaded from preferences in onCreate and updated by the dialog checkbox, which also persists
     * it.
     */
    private boolean donateDialogDoNotShowAgain = false;

    /**
     * Stays true for about 1.3 seconds after a first back press at the root, so a second press in
     * that window exits.
     */
    private boolean backIsPressed = false;
    /**
     * Reward premium stage values loaded from storage only when a reward premium exists; otherwise
     * reset to 1 and 0.
     */
    private int availableTimePoint = 1;
    private int currentTimePoint = 0;
    /**
     * Remaining reward premium time; checkFreePremium derives it from the stored start time and
     * the current stage.
     */
    private long timeLeft = -1;//in milliseconds

    private ServiceConnection musicConnection;
    private Intent playIntent;
    private HeadsetPluggedReceiver headsetReceiver;

    /**
     * Both SKU lists must be filled before connecting, because the setup callback queries details
     * for them. The purchase listener sends new purchases to onPurchasesUpdated.
     */
    private void InAppInitial(){
        skuListSubs = new ArrayList<>();
        skuListInapps = new ArrayList<>();

        skuListSubs.add("lordario.good_songs1");

        skuListInapps.add("lordario.good_songs2");
        billingClient = BillingClient.newBuilder(this).setListener(this::onPurchasesUpdated).enablePendingPurchases().build();
        connectionToAPIBilling();
    }
    /**
     * Returns silently when details for the SKU have not arrived yet, so the purchase flow only
     * opens after the async SKU queries succeed.
     */
    private void OnConnectToBuy(String sku){
        SkuDetails skuDetail = skuDetails.get(sku);
        if (skuDetail == null) return;
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
        billingClient.launchBillingFlow(this, flowParams);
    }
    /**
     * The current stage selects the premium window: 1 gives 7200000 ms (2 h), 2 gives 21600000 ms
     * (6 h) and 3 gives 86400000 ms (24 h). Example: stage 2 started 4 h (14400000 ms) ago leaves
     * 21600000 - 14400000 = 7200000 ms, so a timer runs for two more hours. Without a reward
     * premium, only the fields are reset; no event is sent and adDisabled is untouched.
     */
    private void checkFreePremium() {
        if (freePremiumCountdownTimer != null) { //перезапуск
            freePremiumCountdownTimer.cancel();
        }
        isRewardedPremiumExist = PersistantStorage.getProperty("isRwdPremiumExist");
        if (!isRewardedPremiumExist) {
            currentTimePoint = 0;
            availableTimePoint = 1;
            timeLeft = 0;
        } else {
            currentTimePoint = PersistantStorage.getPropertyInt("curTimePoint");
            availableTimePoint = PersistantStorage.getPropertyInt("avlableTimePoint");
            long timeStart = PersistantStorage.getPropertyLong("rwdPremiumTimeStart");

            long difference = System.currentTimeMillis() - timeStart;
            switch (currentTimePoint) {
                case 1:
                    timeLeft = 7200000L - difference;
                    break;
                case 2:
                    timeLeft = 21600000L - difference;
                    break;
                case 3:
                    timeLeft = 86400000L - difference;
                    break;
                default: // то есть -1 - это сразу конец
                    timeLeft = -1;
                    break;
            }
            // A negative timeLeft (window already elapsed), or stage -1 from the default branch,
            // takes the else path and sends the expired event at once.
            if (currentTimePoint != -1 && availableTimePoint != -1 && timeLeft >= 0) {
                // Set only in memory; the persisted adDisabled flag is left for paid purchases.
                App.getInstance().adDisabled = true;
                // An immediate tick lets subscribers show the remaining time without waiting for
                // the first minute to pass.
                AppEvents.send(new OnFreeVideoPremiumTimerTickEvent(timeLeft));
                freePremiumCountdownTimer = new CountDownTimer(timeLeft, 60000) { //каждую минуту

                    @Override
                    public void onTick(long millisUntilFinished) {
                        AppEvents.send(new OnFreeVideoPremiumTimerTickEvent(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {
                        // Expiry is handled by onRewardPremiumExpired in this class, which clears
                        // the reward state and reloads ads.
                        AppEvents.send(new OnFreeVideoPremiumExpiredEvent());
                    }
                }.start();
            } else {
                AppEvents.send(new OnFreeVideoPremiumExpiredEvent());
            }
        }

    }
    /**
     * On a successful setup, the SKU details are requested asynchronously and both purchase types
     * are read from the client's cache. Each purchased item with the matching SKU is acknowledged
     * and grants premium. The disconnect callback is empty, so the connection is not retried here.
     */
    private void connectionToAPIBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                    List<Purchase> purchasesSub = queryPurchasesSub();
                    List<Purchase> purchasesInapp = queryPurchasesInapp();
                    boolean premiumFound = false;
                    if (purchasesSub != null) {
                        for (int i = 0; i < purchasesSub.size(); i++) {
                            Purchase purchaseSub = purchasesSub.get(i);
                            String sku = "lordario.good_songs1";
                            if (TextUtils.equals(sku, purchaseSub.getSku())
                                    && purchaseSub.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                premiumFound = true;
                                acknowledgePurchase(purchaseSub);
                                takePremium();
                            }
                        }
                    }
                    if (purchasesInapp != null) {
                        for (int i = 0; i < purchasesInapp.size(); i++) {
                            Purchase purchaseInapp = purchasesInapp.get(i);
                            String sku = "lordario.good_songs2";
                            if (TextUtils.equals(sku, purchaseInapp.getSku())
                                    && purchaseInapp.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                premiumFound = true;
                                acknowledgePurchase(purchaseInapp);
                                takePremium();
                            }
                        }
                    }

                    // When no paid purchase and no reward premium exist, the ad-free state is
                    // revoked in memory and storage. If storage still said ad-free, the user had
                    // premium before but no purchase is found now, so a problem dialog is posted 3
                    // seconds later.
                    if (!premiumFound && !isRewardedPremiumExist) {//если по каким то причинам купил но не применилось
                        showSubProblemDialog = PersistantStorage.getProperty("adDisabled");
                        if (showSubProblemDialog) {
                            final Handler handler = new Handler();
                            handler.postDelayed(() -> {
                                try {
                                    showSubProblemDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, 3000);
                        }
                        App.getInstance().adDisabled = false;
                        PersistantStorage.addProperty("adDisabled", false);
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }
    /**
     * Runs only when a network is connected and ads are enabled. The config text is downloaded on
     * an AsyncTask thread with its lines joined without separators and then trimmed. On any
     * failure config stays null and AdHelper.init still runs on the UI thread with null.
     */
    private void initAppAds() {
        if (isNetworkAvailable() && !App.getInstance().adDisabled) { //проверяем что можно активировать

            AsyncTask.execute(() -> {
                String config = null;
                BufferedInputStream in;
                BufferedReader br;
                try {
                    URL url = new URL("https://drive.google.com/uc?export=download&id=CONFIG_FILE_ID");
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    in = new BufferedInputStream(url.openStream(), 8192);
                    br = new BufferedReader(new InputStreamReader(in));
                    String line = br.readLine();
                    StringBuilder sb = new StringBuilder();
                    while (line != null) {
                        sb.append(line);
                        line = br.readLine();
                    }
                    br.close();
                    config = sb.toString();
                    config = config.trim();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                String finalConfig = config;
                // The config is copied to an effectively final local because the lambda cannot
                // capture the reassigned variable.
                runOnUiThread(() -> AdHelper.getInstance().init(MyGalleryActivity.this, finalConfig));
            });


        }
    }
    /**
     * Reads the client's cached in-app purchases; the returned list may be null, which the caller
     * checks.
     */
    final List<Purchase> queryPurchasesInapp() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        return result.getPurchasesList();
    }
    /**
     * Same as the in-app query but for subscriptions; the caller also handles a null list.
     */
    final List<Purchase> queryPurchasesSub() {
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
        return result.getPurchasesList();
    }
    /**
     * Both requests are asynchronous and may finish in either order; both write into the same
     * skuDetails map.
     */
    final void querySkuDetails() {
        querySkuSubsDetails();
        querySkuInappsDetails();
    }
    /**
     * Failed responses or a null list leave the map unchanged, so the in-app buy button stays
     * inert.
     */
    private void querySkuInappsDetails() {

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListInapps).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            this.skuDetails.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                });
    }
    private void querySkuSubsDetails() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuListSubs).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            this.skuDetails.put(skuDetails.getSku(), skuDetails);
                        }
                    }
                });
    }
    /**
     * Any exception thrown while showing the dialog is printed and otherwise ignored.
     */
    final void showSubProblemDialog() {
        try {
            new SubProblemDialog().show(getSupportFragmentManager(), "sub_problem_dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Paid premium replaces reward premium, so the reward flag is cleared and the ad-free flag is
     * persisted. The donate button becomes an inert grey label with the app name. The gallery
     * fragment is notified only if it implements OnAdRemove. This must run on the UI thread
     * because it changes views.
     */
    final void takePremium() {
        App.getInstance().adDisabled = true;
        PersistantStorage.addProperty("adDisabled", true);
        PersistantStorage.addProperty("isRwdPremiumExist", false);
        isRewardedPremiumExist = false;
        TextView donateMeUpBtn = findViewById(R.id.donate_btn);
        donateMeUpBtn.setText(R.string.app_name);
        donateMeUpBtn.setTextColor(getResources().getColor(R.color.grey_100));
        donateMeUpBtn.setOnClickListener(null);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG);
        if (fragment instanceof OnAdRemove) {
            ((OnAdRemove) fragment).onAdRemove();
        }
    }
    /**
     * Returns false when there is no active network or the active one is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A non-empty back stack is popped normally. At the root, the first press shows an exit
     * snackbar and arms backIsPressed; a second press within 1300 ms finishes the activity. A
     * background thread clears the flag after the delay.
     */
    @Override
    public void onBackPressed() {
        if (backIsPressed && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            super.onBackPressed();
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0){

            backIsPressed = true;
            TSnackbar snackbar = TSnackbar.make(findViewById(R.id.container), getString(R.string.confirm_exit), TSnackbar.LENGTH_SHORT);
            snackbar.setActionTextColor(Color.WHITE);
            View group = snackbar.getView();
            group.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            snackbar.show();

            snackbar.show();
            new Thread(() -> {
                try {
                    Thread.sleep(1300L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                backIsPressed = false;
            }).start();
        }

    }

    /**
     * PersistantStorage.init comes first because checkFreePremium and the reads below depend on
     * it. AppEvents.register comes before checkFreePremium so this activity receives an expired
     * event that the check may send.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PersistantStorage.init(this);

        // The gallery fragment is installed only once the service is bound, so it can rely on App
        // musicSrv being set.
        musicConnection = new ServiceConnection() {

            //connect to the service
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                App.getInstance().musicSrv = binder.getService();
                try {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, GalleryFragment.newInstance(), GalleryFragment.TAG)
                            .commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };


        sharedPref = getPreferences(Context.MODE_PRIVATE);

        //рассылает сообщения между частями программы
        AppEvents.register(this);
        checkFreePremium();


        // Counts creations of this activity; for example, a stored 4 becomes 5 and is saved.
        App.getInstance().launchCount = sharedPref.getInt("launchCount", 0) + 1;
        long donateDialogLastShown = sharedPref.getLong("dntDialogLastShown", -1);
        donateDialogDoNotShowAgain = sharedPref.getBoolean("dntDialogDoNotShowAgain", false);
        // Ads are disabled either by a persisted paid premium or by an active reward premium; the
        // billing callback may later override this.
        App.getInstance().adDisabled = PersistantStorage.getProperty("adDisabled") || isRewardedPremiumExist;
        sharedPref.edit().putInt("launchCount", App.getInstance().launchCount).apply();


        InAppInitial();
        // When the rating condition is met, a flag is stored for other code to read.
        boolean rateShowNow = PersistantStorage.isConditionForRateDone();
        if (rateShowNow) {
            PersistantStorage.addProperty("rate_show_now", true);
        }

        // The locale is applied before setContentView so the layout inflates with the chosen
        // language.
        App.setLocale(this);
        setContentView(R.layout.activity_gallery);
        // Called after adDisabled is computed, because initAppAds skips loading when ads are
        // disabled.
        initAppAds();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_top));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        headsetReceiver = new HeadsetPluggedReceiver();

        //connect to the service
        if (playIntent == null) {
            // startService keeps the service running independently of this binding; bindService
            // then delivers the binder to musicConnection.
            playIntent = new Intent(this, MusicService.class);
            startService(playIntent);
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }

        // 172800000 ms is 48 hours; a never-shown dialog has -1 stored, so the check passes. The
        // premium dialog is skipped on the first launch and when the user opted out.
        if (donateDialogLastShown + 172800000L <= System.currentTimeMillis()) {
            if (!donateDialogDoNotShowAgain && App.getInstance().launchCount != 1) { //"не показывать более" не нажималось ранее
                // Delivered to showPremiumDialog, which still returns early for paid premium
                // users.
                AppEvents.send(new OnPremiumClickEvent()); //сразу посылаем вызов
                sharedPref.edit().putLong("dntDialogLastShown", System.currentTimeMillis()).apply();
            }
        }

        CacheHelper.checkFavorites(this);

    }

    /**
     * The service is unbound before unregistering. All notifications this app posted are
     * cancelled, including any from the music service.
     */
    @Override
    protected void onDestroy() {
        unbindService(musicConnection);
        AppEvents.unregister(this);
        NotificationManager notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyMng != null) {
            notifyMng.cancelAll();
        }
        super.onDestroy();
    }

    /**
     * Ignored if the equalizer is already shown. The banner is hidden and the equalizer is
     * attached to the music service's audio session. Putting it on the back stack lets back remove
     * it. A background thread polls every 500 ms until the fragment tag is gone, then brings the
     * bottom panel forward and restores the banner if ads are enabled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEqShow(OnEqlShowEvent event) {

        if (getSupportFragmentManager().findFragmentByTag("equalizerFragment") != null) return;

        AdHelper.getInstance().hideBanner();

        int sessionId = App.getInstance().musicSrv.getSessionId();
        EqualizerFragment equalizerFragment = EqualizerFragment.newBuilder().setAccentColor(Color.parseColor("#4e6cef")).setAudioSessionId(sessionId).build();
        findViewById(R.id.app_bar_main).bringToFront();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.eqFrame, equalizerFragment, "equalizerFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
        new Thread(() -> {
            try {
                Thread.sleep(500); //ждем, пока показывается фрагмент
                while (getSupportFragmentManager().findFragmentByTag("equalizerFragment") != null) {
                    Thread.sleep(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            runOnUiThread(() -> BottomPanelController.inst().toFront());
            if (!App.getInstance().adDisabled) {
                runOnUiThread(() -> AdHelper.getInstance().showBanner());
            }
        }).start();
    }
    /**
     * Failed favorite changes are ignored. On success the service notification is refreshed to
     * show the new favorite state, and a snackbar shows an add or remove message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavResult(OnFavoriteResultEvent event) {

        if (!event.isOk()) return;

        TSnackbar snackbar = TSnackbar.make(findViewById(R.id.container), getString(event.isFavorite() ? R.string.fav_add : R.string.fav_remove), TSnackbar.LENGTH_SHORT);
        App.getInstance().musicSrv.updateNotification();
        snackbar.setActionTextColor(Color.WHITE);
        View group = snackbar.getView();
        group.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Pairs with registration in onResume; a receiver that is not registered throws, and that
     * exception is caught and printed.
     */
    @Override
    protected void onPause() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    /**
     * Only an OK result with a list is handled. Every premium purchase is acknowledged, but
     * takePremium runs once even when several purchases qualify.
     */
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            boolean premiumPurchased = false;
            for (Purchase purchase : purchases) {
                if (isPremiumPurchase(purchase)) {
                    acknowledgePurchase(purchase);
                    premiumPurchased = true;
                }
            }
            if (premiumPurchased) {
                takePremium();
            }
        }
    }
    /**
     * Either SKU grants premium, but only in the PURCHASED state, so pending purchases are
     * excluded.
     */
    private boolean isPremiumPurchase(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && (TextUtils.equals("lordario.good_songs1", purchase.getSku())
                || TextUtils.equals("lordario.good_songs2", purchase.getSku()));
    }
    /**
     * Already acknowledged purchases are skipped; the acknowledgement result is ignored.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.isAcknowledged()) return;
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        billingClient.acknowledgePurchase(params, ackResult -> { });
    }
    /**
     * The headset receiver is registered on each resume and unregistered in onPause. When App
     * needRecreate is set, it is cleared first so the recreated activity does not loop. The
     * gallery fragment is removed, allowing state loss, before recreate.
     */
    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG); //обработка от наушников
        registerReceiver(headsetReceiver, filter);
        super.onResume();

        if (App.needRecreate) {
            App.needRecreate = false;

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment currentFragment = manager.findFragmentByTag(GalleryFragment.TAG);
            if (currentFragment != null) {
                transaction.remove(currentFragment);
            }
            transaction.commitAllowingStateLoss();
            recreate();
        }
    }

    /**
     * Rechecking cancels any running timer and restarts it from the newly stored stage and start
     * time.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumActivated(OnFreeVideoPremiumActivatedEvent event) {
        checkFreePremium();
    }

    /**
     * Clears the reward state, but only the in-memory ad-free flag, leaving the persisted paid
     * flag as stored; initAppAds then reloads ads if a network is available.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumExpired(OnFreeVideoPremiumExpiredEvent event) { //истекло

        App.getInstance().adDisabled = false;
        PersistantStorage.addProperty("isRwdPremiumExist", false);
        isRewardedPremiumExist = false;
        currentTimePoint = 0;
        availableTimePoint = 1;
        timeLeft = 0;
        initAppAds();
    }

    /**
     * Skipped for paid premium users and shown when ads are enabled or a reward premium is active.
     * The screen is locked to portrait and the banner hidden while the dialog is open. The key
     * listener returns true for every key, so the dialog consumes all keys and closes only on
     * back. On dismiss the banner returns unless a showcase is active or ads are disabled. The two
     * purchase buttons map to the subscription and in-app SKUs.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showPremiumDialog(OnPremiumClickEvent event) {
        if (App.getInstance().adDisabled && !isRewardedPremiumExist) {
            return;
        }
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            View premiumDialogView = getLayoutInflater().inflate(R.layout.premium_dialog, null);
            boolean isRTL = getResources().getBoolean(R.bool.is_right_to_left);
            if (isRTL) {
                // In right-to-left layouts, the corner ribbon and its text are rotated to suit the
                // mirrored side.
                premiumDialogView.findViewById(R.id.premium_corner).setRotation(90);
                premiumDialogView.findViewById(R.id.premium_text_corner).setRotation(45);
            }

            final Dialog premiumDialog = new Dialog(MyGalleryActivity.this, R.style.PolicyPrivacyDialogTheme);
            premiumDialog.setContentView(premiumDialogView);
            premiumDialog.getWindow().getAttributes().windowAnimations = R.style.PremiumDialogAnimation;
            premiumDialog.show();

            premiumDialog.setOnKeyListener((dialog, keyCode, event1) -> {

                if (event1.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    premiumDialog.dismiss();
                }
                return true;
            });
            AdHelper.getInstance().hideBanner();
            premiumDialog.setOnDismissListener(dialog -> {
                if (!App.getInstance().showcaseIsActive() && !App.getInstance().adDisabled) {
                    AdHelper.getInstance().showBanner();
                }
            });
            premiumDialogView.findViewById(R.id.close_button).setOnClickListener(view -> premiumDialog.dismiss());

            premiumDialogView.findViewById(R.id.purchase_button_sub).setOnClickListener(v -> OnConnectToBuy("lordario.good_songs1"));
            premiumDialogView.findViewById(R.id.purchase_button_full).setOnClickListener(v -> OnConnectToBuy("lordario.good_songs2"));
            premiumDialogView.findViewById(R.id.reward_video_button).setOnClickListener(v -> {
                // Handled by showRewardPremiumDialog in this class.
                AppEvents.send(new OnRewardVideoPremiumShowEvent());
            });
            CheckBox donateDialogDoNotShowAgainCheckBox = premiumDialogView.findViewById(R.id.purchase_never_show_checkbox);
            donateDialogDoNotShowAgainCheckBox.setChecked(donateDialogDoNotShowAgain);
            // Each change is saved at once, so the onCreate auto-show honors it on later launches.
            donateDialogDoNotShowAgainCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                donateDialogDoNotShowAgain = isChecked;
                sharedPref.edit().putBoolean("dntDialogDoNotShowAgain", donateDialogDoNotShowAgain).apply();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same gate as the premium dialog; the event's flag tells the dialog whether to show
     * ads after closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showRewardPremiumDialog(OnRewardVideoPremiumShowEvent event) {
        if (App.getInstance().adDisabled && !isRewardedPremiumExist) {
            return;
        }
        try {
            new RewardPremiumDialog(event.isShowAdsAfterClose()).show(getSupportFragmentManager(), "reward_video_dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
