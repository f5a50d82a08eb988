/*
 * Robolectric tests of how premium state decides which ads the app shows: the premium dialog and
 * its two-day reminder, paid subscriptions, reward videos that grant ad-free hours, and banner,
 * native, app-open and interstitial ads. Each test drives the inherited gallery activity through
 * clicks and `idle()`, then checks view visibility, toolbar text or fragment tags. Time is moved
 * in two ways: by rewriting a stored timestamp in the activity's preferences, or by advancing the
 * main looper. The helpers below find dialogs by a view or tag they contain, so they return null
 * rather than throw when nothing is showing.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import lordario.good_songs.utils.AdHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PremiumAdsTest extends AppTestBase {

    /**
     * Dismisses every dialog still shown before restarting, so a premium dialog left from the
     * previous launch cannot satisfy `premiumDialog()` after the relaunch.
     */
    private void relaunch() throws Exception {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        restart();
    }

    /**
     * Moves the stored "dntDialogLastShown" time back by 2 × 86,400,000 ms (two days) instead of
     * waiting; when the key is absent it starts from 0. The next launch then sees the interval as
     * elapsed.
     */
    private void twoDaysPass() {
        SharedPreferences prefs = gallery.getPreferences(Context.MODE_PRIVATE);
        prefs.edit().putLong("dntDialogLastShown", prefs.getLong("dntDialogLastShown", 0) - 2 * 86_400_000L).apply();
    }

    /**
     * Returns the latest dialog only when it is showing and contains the subscription button. Any
     * other dialog, or none, gives null, which is what the `assertNull` checks rely on.
     */
    private Dialog premiumDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.purchase_button_sub) != null ? d : null;
    }

    /**
     * Null when the "reward_video_dialog" fragment is absent or not added; otherwise its view,
     * which `requireView()` insists already exists.
     */
    private View rewardDialog() {
        Fragment f = gallery.getSupportFragmentManager().findFragmentByTag("reward_video_dialog");
        return f == null || !f.isAdded() ? null : f.requireView();
    }

    private String donateText() {
        return ((TextView) gallery.findViewById(R.id.donate_btn)).getText().toString();
    }

    /**
     * Folds colon-separated fields in base 60. For example "1:59:30" gives (1·60+59)·60+30 = 7170,
     * and "2:00" gives 120. The toolbar's h:mm text therefore becomes minutes, and the dialog's
     * h:mm:ss text becomes seconds.
     */
    private static int units(String time) {
        return Arrays.stream(time.split(":")).mapToInt(Integer::parseInt).reduce(0, (a, b) -> a * 60 + b);
    }

    /**
     * Used in the tests before `launchToMainScreen()`, so the subscription is already in the stub
     * billing store when the app first queries it.
     */
    private void buyPremium() {
        BillingClient.putPurchaseForTest(BillingClient.SkuType.SUBS, new Purchase("lordario.good_songs1", Purchase.PurchaseState.PURCHASED, "token"));
    }

    private void loadMore() {
        // Scrolls 10,000 px to reach the list's end, where the load-more button has to be visible
        // before it is clicked.
        list(TOP_TAB).scrollBy(0, 10_000);
        View more = TabsService.inst().getById(TOP_TAB).getLoadMoreBtn();
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle();
    }

    /**
     * Reads the private counter on the `AdHelper` singleton by reflection, since the tests have no
     * other way to count shown interstitials.
     */
    private static int interstitials() throws Exception {
        Field count = AdHelper.class.getDeclaredField("interstitialShowCount");
        count.setAccessible(true);
        return count.getInt(AdHelper.getInstance());
    }

    // the toolbar button opens the premium dialog; the store answers unpaid, ads stay on
    @Test
    public void premiumDialogBuyButtonsLeaveAdsOn() {
        launchToMainScreen();
        View banner = banner();
        gallery.findViewById(R.id.donate_btn).performClick();
        Dialog premium = premiumDialog();
        // The banner is hidden while the premium dialog is on screen. After closing, it returns
        // because neither buy button produced a purchase.
        assertEquals(View.GONE, banner.getVisibility());
        premium.findViewById(R.id.purchase_button_sub).performClick();
        idle();
        premium.findViewById(R.id.purchase_button_full).performClick();
        idle();
        premium.findViewById(R.id.close_button).performClick();
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(app.getString(R.string.offads), donateText());
    }

    // the dialog opens by itself at a later launch every 2 days, until "don't show again"
    @Test
    public void premiumDialogEveryTwoDaysUntilDontShowAgain() throws Exception {
        launchToMainScreen();
        // The dialog never appears on the first launch, only on a later one.
        assertNull(premiumDialog());
        relaunch();
        premiumDialog().findViewById(R.id.close_button).performClick();
        relaunch();
        // Fewer than two days have passed since the dialog last showed, so it stays away.
        assertNull(premiumDialog());
        twoDaysPass();
        relaunch();
        // Ticking the checkbox is enough to stop the dialog; the launch two days later confirms it
        // no longer appears.
        premiumDialog().findViewById(R.id.purchase_never_show_checkbox).performClick();
        twoDaysPass();
        relaunch();
        assertNull(premiumDialog());
    }

    // a purchase turns ads off, no premium dialog at a later launch; stored premium without the purchase: subscription-problem dialog
    @Test
    public void purchaseTurnsAdsOffThenMissingPurchaseShowsSubProblem() throws Exception {
        buyPremium();
        launchToMainScreen();
        assertEquals(View.GONE, banner().getVisibility());
        // With premium, the toolbar button shows the app name instead of the remove-ads offer, and
        // clicking it opens no premium dialog.
        assertEquals(app.getString(R.string.app_name), donateText());
        gallery.findViewById(R.id.donate_btn).performClick();
        assertNull(premiumDialog());
        relaunch();
        assertNull(premiumDialog());
        assertEquals(app.getString(R.string.app_name), donateText());
        BillingClient.clearPurchasesForTest(); // the subscription ended
        relaunch();
        // Advances the main looper 3 s so that delayed work started at launch runs before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(gallery.getSupportFragmentManager().findFragmentByTag("sub_problem_dialog"));
    }

    // each reward video grants 2 h, 6 h, then 24 h; the toolbar shows the time left; ads return at expiry
    @Test
    public void rewardVideosGrantAdFreeTime() {
        launchToMainScreen();
        banner();
        gallery.findViewById(R.id.donate_btn).performClick();
        premiumDialog().findViewById(R.id.reward_video_button).performClick();
        idle();
        View reward = rewardDialog();
        TextView text = reward.findViewById(R.id.premium_reward_dialog_text);
        String[] desc = {app.getString(R.string.reward_dialog_desc_2), app.getString(R.string.reward_dialog_desc_3), app.getString(R.string.reward_dialog_desc_4)};
        int[] times = {R.id.premium_reward_time_element_1_text, R.id.premium_reward_time_element_2_text, R.id.premium_reward_time_element_3_text};
        for (int i = 0; i < 3; i++) {
            reward.findViewById(R.id.premium_reward_dialog_button_watch).performClick();
            idle();
            assertEquals(desc[i], text.getText().toString());
            // Round i grants 2, 6 or 24 hours. For 2 h, the dialog's remaining time must lie in
            // (7140, 7200] seconds and the toolbar's in (118, 120] minutes. This tolerates the
            // clock ticking just under one minute, or two toolbar minutes.
            int hours = new int[]{2, 6, 24}[i];
            String left = ((TextView) reward.findViewById(times[i])).getText().toString();
            assertTrue(left, units(left) > hours * 3600 - 60 && units(left) <= hours * 3600);
            assertTrue(donateText(), units(donateText()) > hours * 60 - 2 && units(donateText()) <= hours * 60);
        }
        assertEquals(View.VISIBLE, reward.findViewById(R.id.premium_reward_dialog_button_done).getVisibility());
        reward.findViewById(R.id.premium_reward_dialog_button_done).performClick();
        idle();
        // Once the reward dialog is closed, the banner stays hidden while ad-free time remains.
        assertEquals(View.GONE, banner().getVisibility());
        // Jumping 24 h ends the longest grant. The toolbar returns to the offer at once, but the
        // banner may reappear later, so `waitUntil` polls for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        assertEquals(app.getString(R.string.offads), donateText());
        waitUntil("ads back", () -> banner().getVisibility() == View.VISIBLE);
    }

    // after a reward video the tabs still change, Favourites (no view yet) included
    @Test
    public void tabsChangeAfterRewardVideo() {
        launchToMainScreen();
        gallery.findViewById(R.id.donate_btn).performClick();
        premiumDialog().findViewById(R.id.reward_video_button).performClick();
        idle();
        rewardDialog().findViewById(R.id.premium_reward_dialog_button_watch).performClick();
        idle();
        rewardDialog().findViewById(R.id.premium_reward_close).performClick();
        idle();
        selectTab(CHILL_TAB);
        selectTab(FAVORITE_TAB);
        // Favourites is selected for the first time here, so its view is created after the reward
        // flow; the empty-state view must show.
        assertTrue(TabsService.inst().getById(FAVORITE_TAB).getView().findViewById(R.id.no_data_view).isShown());
    }

    // a reward video that fails to load (offline) shows the error view
    @Test
    public void rewardVideoOfflineShowsError() {
        launchToMainScreen();
        gallery.findViewById(R.id.donate_btn).performClick();
        premiumDialog().findViewById(R.id.reward_video_button).performClick();
        idle();
        // Going offline after the reward dialog opens, but before Watch, makes the video load
        // fail.
        offline();
        rewardDialog().findViewById(R.id.premium_reward_dialog_button_watch).performClick();
        idle();
        assertEquals(View.VISIBLE, rewardDialog().findViewById(R.id.premium_reward_dialog_error_view).getVisibility());
        assertEquals(View.GONE, rewardDialog().findViewById(R.id.premium_reward_dialog_main_view).getVisibility());
    }

    // with ads on: banner, native ads, app-open ad on return (banner hidden under it), interstitials on load more and tab change (the second offers the reward dialog)
    @Test
    public void adsShownWhileOn() throws Exception {
        launchToMainScreen();
        View banner = banner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(titlesOnScreen(TOP_TAB).contains("ad"));
        // Stopping and restarting the activity, with 1 s in the background, counts as a return to
        // the app, which shows an app-open ad.
        galleryController.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        galleryController.restart().start().resume();
        // Right after resuming, the app-open ad covers the screen and the banner is hidden; one
        // `idle()` later it is visible again.
        assertEquals(View.GONE, banner.getVisibility());
        idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        loadMore();
        assertEquals(1, interstitials());
        // The first interstitial (from load more) does not offer the reward dialog; the tab change
        // that follows, with the second interstitial, does.
        assertNull(rewardDialog());
        selectTab(CHILL_TAB);
        assertNotNull(rewardDialog());
    }

    // with a purchase: no banner, no native ads, no interstitial or reward offer
    @Test
    public void noAdsWithPurchase() throws Exception {
        buyPremium();
        launchToMainScreen();
        assertEquals(View.GONE, banner().getVisibility());
        assertFalse(titlesOnScreen(TOP_TAB).contains("ad"));
        selectTab(CHILL_TAB);
        selectTab(TOP_TAB);
        // Two tab changes with a purchase must not raise the interstitial counter above 0.
        assertEquals(0, interstitials());
    }
}
