/*
 * Shows a dialog that offers timed free premium in exchange for watching a rewarded video, over
 * three tiers lasting 2, 6 and 24 hours. The tier state is kept in PersistantStorage: whether a
 * reward exists, the current tier, the next available tier and the start time. checkFreePremium
 * reads that state back and expires it. showActualMainView redraws the main pane from it whenever
 * the view is built, an ad closes, a reward arrives or a countdown ends. The watch button shows a
 * wait pane and loads an ad, which showVideo then plays, while load failures and a 25-second
 * timeout switch to an error pane.
 */
package lordario.good_songs.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import lordario.good_songs.R;
import lordario.good_songs.events.OnFreeVideoPremiumActivatedEvent;
import lordario.good_songs.events.OnFreeVideoPremiumExpiredEvent;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Locale;

public class RewardPremiumDialog extends DialogFragment {


    /**
     * After onCreateView, exactly one of these three panes is visible at a time: the main offer,
     * the loading wait, or the error.
     */
    private View mainView;
    private View waitView;
    private View errorView;


    /**
     * Tiles for the 2-, 6- and 24-hour tiers, in that order; each tile's text shows either its
     * label or a running countdown for that tier.
     */
    private LinearLayout timeWrapElementFirst;
    private LinearLayout timeWrapElementSecond;
    private LinearLayout timeWrapElementThird;
    private TextView timeTextElementFirst;
    private TextView timeTextElementSecond;
    private TextView timeTextElementThird;
    private TextView dialogText;
    private TextView dialogDesc;
    private Button watchButton;
    private Button doneButton;
    private Button errorButtonClose;
    private View closeButton;

    /**
     * Milliseconds left on the running reward, or -1 when there is none; startTimer uses it as the
     * countdown length.
     */
    private long timeLeft;

    /**
     * At most one countdown runs: showActualMainView cancels the old timer before starting one,
     * and it is cancelled again when the view is destroyed or the dialog is dismissed.
     */
    private CountDownTimer timer;


    /**
     * currentTimePoint is the tier now running (0 for none, 1 to 3); availableTimePoint is the
     * tier the next video would grant (1 to 3).
     */
    private int currentTimePoint;
    private int availableTimePoint;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The banner stays hidden while the dialog is up; onDismiss shows it again.
        AdHelper.getInstance().hideBanner();
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * isRewardedPremiumExist mirrors the stored flag. showAdsAfterClose decides whether onDismiss
     * shows an interstitial, and it is cleared once a reward is earned.
     */
    private boolean isRewardedPremiumExist;
    private boolean showAdsAfterClose = false;

    /**
     * Starts with no reward: tier 1 offered, none running, no time left. checkFreePremium
     * overwrites these values from storage when the view is built.
     */
    public RewardPremiumDialog(boolean showAds) {
        availableTimePoint = 1;
        currentTimePoint = 0;
        timeLeft = -1;
        this.showAdsAfterClose = showAds;
    }

    /**
     * Same defaults as the other constructor, but with no interstitial after closing.
     */
    public RewardPremiumDialog() {
        availableTimePoint = 1;
        currentTimePoint = 0;
        timeLeft = -1;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.premium_reward_dialog, container, false);

        // Do all the stuff to initialize your custom view
        timeWrapElementFirst = view.findViewById(R.id.premium_reward_time_element_1);
        timeWrapElementSecond = view.findViewById(R.id.premium_reward_time_element_2);
        timeWrapElementThird = view.findViewById(R.id.premium_reward_time_element_3);

        timeTextElementFirst = view.findViewById(R.id.premium_reward_time_element_1_text);
        timeTextElementSecond = view.findViewById(R.id.premium_reward_time_element_2_text);
        timeTextElementThird = view.findViewById(R.id.premium_reward_time_element_3_text);

        watchButton = view.findViewById(R.id.premium_reward_dialog_button_watch);
        doneButton = view.findViewById(R.id.premium_reward_dialog_button_done);
        closeButton = view.findViewById(R.id.premium_reward_close);

        errorButtonClose = view.findViewById(R.id.premium_reward_dialog_error_button_close);
        dialogText = view.findViewById(R.id.premium_reward_dialog_text);
        dialogDesc = view.findViewById(R.id.premium_reward_dialog_desc);

        mainView = view.findViewById(R.id.premium_reward_dialog_main_view);
        waitView = view.findViewById(R.id.premium_reward_dialog_wait_view);
        errorView = view.findViewById(R.id.premium_reward_dialog_error_view);


        // The watch button starts an ad load, while the done, close and error-close buttons all
        // dismiss, which runs onDismiss.
        watchButton.setOnClickListener(v -> {
            loadVideo();
        });
        doneButton.setOnClickListener(v -> {
            dismiss();
        });
        closeButton.setOnClickListener(v -> {
            dismiss();
        });
        errorButtonClose.setOnClickListener(v -> {
            dismiss();
        });



        // Reads stored state and draws the tiles before the view is returned, so the first frame
        // already reflects any running reward.
        showActualMainView();


        return view;
    }

    /**
     * Restores tier state from storage and computes timeLeft as the tier length minus the time
     * since the stored start. Example: tier 2 (21600000 ms) started 7200000 ms ago leaves 14400000
     * ms, which is 4 hours.
     */
    private void checkFreePremium() {
        isRewardedPremiumExist = (boolean) PersistantStorage.getProperty( "isRwdPremiumExist");
        if (!isRewardedPremiumExist) {
            currentTimePoint = 0;
            availableTimePoint = 1;
            timeLeft = -1;
        } else {
            currentTimePoint = (int) PersistantStorage.getPropertyInt("curTimePoint");
            availableTimePoint = (int) PersistantStorage.getPropertyInt("avlableTimePoint");
            long rwdPremiumTimeStart = (long) PersistantStorage.getPropertyLong("rwdPremiumTimeStart");
            long milliSecondsPassed = System.currentTimeMillis() - rwdPremiumTimeStart;
            long milliSecondsLeft = -1;
            // Tier lengths: 7200000 ms is 2 hours, 21600000 ms is 6 hours and 86400000 ms is 24
            // hours; any other current tier keeps -1.
            switch (currentTimePoint) {
                case 1: {
                    milliSecondsLeft = 7200000L - milliSecondsPassed;
                    break;
                }
                case 2: {
                    milliSecondsLeft = 21600000L - milliSecondsPassed;
                    break;
                }
                case 3: {
                    milliSecondsLeft = 86400000L - milliSecondsPassed;
                    break;
                }
            }
            timeLeft = milliSecondsLeft;
            // A stored -1 tier or a negative remainder counts as expired, and so does a current
            // tier outside 1 to 3, since that leaves -1. Expiry clears the stored flag, resets the
            // defaults and sends OnFreeVideoPremiumExpiredEvent.
            if (currentTimePoint == -1 || availableTimePoint == -1 || milliSecondsLeft < 0) {
                PersistantStorage.addProperty( "isRwdPremiumExist", false);
                isRewardedPremiumExist = false;
                currentTimePoint = 0;
                availableTimePoint = 1;
                timeLeft = -1;
                AppEvents.send(new OnFreeVideoPremiumExpiredEvent());
            }
        }

    }


    /**
     * Marks the tile of the tier the next video grants: 75 dp square, active background, white
     * capitalized 13sp text. It does nothing once the fragment has no activity, since the dp
     * conversion needs one.
     */
    private void highlightTimeElement(LinearLayout timeWrapElement, TextView timeTextElement) {
        if (getActivity() == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = timeWrapElement.getLayoutParams();
        int heightDp = CommonUtils.dpToPx(getActivity(), 75);
        int widthDp = CommonUtils.dpToPx(getActivity(), 75);

        layoutParams.height = heightDp;
        layoutParams.width = widthDp;

        timeWrapElement.setLayoutParams(layoutParams);
        timeWrapElement.setBackgroundResource(R.drawable.premium_rwd_item_active);
        timeTextElement.setAllCaps(true);
        timeTextElement.setTextSize(13);
        timeTextElement.setTextColor(Color.WHITE);

    }

    /**
     * Reverses highlightTimeElement: 70 dp square, inactive background and smaller translucent
     * text. showActualMainView resets all three tiles this way before highlighting one.
     */
    private void inactivateTimeElement(LinearLayout timeWrapElement, TextView timeTextElement) {
        if (getActivity() == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = timeWrapElement.getLayoutParams();
        int heightDp = CommonUtils.dpToPx(getActivity(), 70);
        int widthDp = CommonUtils.dpToPx(getActivity(), 70);

        layoutParams.height = heightDp;
        layoutParams.width = widthDp;

        timeWrapElement.setLayoutParams(layoutParams);
        timeWrapElement.setBackgroundResource(R.drawable.premium_rwd_item_inactive);
        timeTextElement.setAllCaps(false);
        timeTextElement.setTextSize(12);
        timeTextElement.setTextColor(getResources().getColor(R.color.transparentWhiteForText));
    }


    /**
     * Locks the dialog against cancelling and shows the wait pane while an ad loads. The delayed
     * onError is a 25-second timeout, and both load callbacks remove it first so it does not fire
     * after one of them has answered.
     */
    private void loadVideo() {
        setCancelable(false);
        mainView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        waitView.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(this::onError, 25000);
        AdHelper.getInstance().createAndLoadRewardedPremiumAd(getActivity(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                super.onRewardedAdFailedToLoad(errorCode);
                handler.removeCallbacksAndMessages(null);
                onError();
            }

            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                handler.removeCallbacksAndMessages(null);
                showVideo();
            }
        });

    }

    /**
     * Shows the error pane and makes the dialog cancellable again; the pane's close button
     * dismisses it.
     */
    private void onError() {
        setCancelable(true);
        mainView.setVisibility(View.GONE);
        waitView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }


    /**
     * Redraws the main pane from storage. It runs checkFreePremium, resets all tiles, highlights
     * the tier in availableTimePoint and counts down the tier before it. Example: with tier 1
     * running, available is 2, so the 6-hour tile is highlighted and the 2-hour tile counts down
     * from timeLeft.
     */
    private void showActualMainView() {
        setCancelable(true);
        checkFreePremium();

        mainView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        waitView.setVisibility(View.GONE);

        dialogText.setVisibility(View.VISIBLE);
        dialogDesc.setVisibility(View.VISIBLE);

        watchButton.setEnabled(true);
        watchButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
        inactivateTimeElement(timeWrapElementFirst, timeTextElementFirst);
        inactivateTimeElement(timeWrapElementSecond, timeTextElementSecond);
        inactivateTimeElement(timeWrapElementThird, timeTextElementThird);

        timeTextElementFirst.setText(R.string.rwd_dialog_2_hours_check);
        timeTextElementSecond.setText(R.string.rwd_dialog_6_hours_check);
        timeTextElementThird.setText(R.string.rwd_dialog_24_hours_check);
        if (timer != null) {
            timer.cancel();
        }
        switch (availableTimePoint) {
            case 2: {
                highlightTimeElement(timeWrapElementSecond, timeTextElementSecond);
                dialogText.setText(R.string.reward_dialog_desc_2);
                dialogDesc.setText(R.string.reward_dialog_desc_2_2);

                timeTextElementFirst.setText("2:00:00");
                startTimer(timeTextElementFirst);
                break;
            }
            case 3: {
                highlightTimeElement(timeWrapElementThird, timeTextElementThird);
                dialogDesc.setVisibility(View.GONE);
                dialogText.setText(R.string.reward_dialog_desc_3);
                timeTextElementSecond.setText("6:00:00");
                startTimer(timeTextElementSecond);
                break;
            }
            // Any other value, including 1, offers the first tier and starts no countdown.
            default: {
                highlightTimeElement(timeWrapElementFirst, timeTextElementFirst);
                dialogText.setText(R.string.reward_dialog_desc_1);
                dialogDesc.setText(R.string.reward_dialog_desc_1_2);
                break;
            }
        }
        // Tier 3 is the last one. While it runs, the countdown moves from the 6-hour tile to the
        // 24-hour tile, the 6-hour tile gets its label back, and the watch button gives way to
        // Done.
        if (currentTimePoint == 3) {
            if (timer != null) {
                timer.cancel();
            }
            timeTextElementSecond.setText(R.string.rwd_dialog_6_hours_check);
            timeTextElementThird.setText("24:00:00");
            startTimer(timeTextElementThird);
            dialogDesc.setVisibility(View.GONE);
            dialogText.setText(R.string.reward_dialog_desc_4);
            watchButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Plays the loaded ad, sending OnPauseEvent while it is open and OnPlayEvent when it closes,
     * after which the main pane is redrawn.
     */
    private void showVideo() {
        AdHelper.getInstance().showRewardedPremiumAd(getActivity(), new RewardedAdCallback() {
            @Override
            public void onRewardedAdOpened() {
                AppEvents.send(new OnPauseEvent(true));
            }

            @Override
            public void onRewardedAdClosed() {
                AppEvents.send(new OnPlayEvent(true));
                showActualMainView();
            }

            // Grants the next tier: current takes the available value, and available moves up one
            // but stays at most 3. Example: current 1, available 2 become current 2, available 3;
            // a third reward gives current 3, available 3. The start time is stored so
            // checkFreePremium can compute the remainder later.
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                showAdsAfterClose = false;
                isRewardedPremiumExist = true;
                currentTimePoint = availableTimePoint;
                availableTimePoint++;
                if (availableTimePoint > 3) {
                    availableTimePoint = 3;
                }
                PersistantStorage.addProperty( "isRwdPremiumExist", isRewardedPremiumExist);
                PersistantStorage.addProperty( "curTimePoint", currentTimePoint);
                PersistantStorage.addProperty( "avlableTimePoint", availableTimePoint);

                PersistantStorage.addProperty( "rwdPremiumTimeStart", System.currentTimeMillis());
                updateTimeLeft();

                showActualMainView();
                AppEvents.send(new OnFreeVideoPremiumActivatedEvent());
            }

            // A failure to show falls back to the error pane, like a failure to load.
            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                onError();
            }
        });
    }


    /**
     * Counts down timeLeft in one-second ticks, writing hours:minutes:seconds into the given tile;
     * hours are not wrapped at 24. Example: 14400000 ms is 14400 s, shown as 04:00:00. When it
     * finishes, it redraws the main pane, which re-reads storage through checkFreePremium.
     */
    private void startTimer(TextView textView) {
        timer = new CountDownTimer(timeLeft, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = millisUntilFinished / 1000;
                long hours = seconds / 3600;
                long minutes = seconds % 3600 / 60;
                long seconds2 = seconds % 60;
                String time = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds2);
                textView.setText(time);
            }

            @Override
            public void onFinish() {
                isRewardedPremiumExist = false;
                showActualMainView();
            }
        };
        timer.start();
    }

    /**
     * Sets timeLeft to the full length of the current tier, or -1 outside tiers 1 to 3.
     */
    private void updateTimeLeft() {
        switch (currentTimePoint) {
            case 1: {
                timeLeft = 7200000L;
                break;
            }
            case 2: {
                timeLeft = 21600000L;
                break;
            }
            case 3: {
                timeLeft = 86400000L;
                break;
            }
            default: {
                timeLeft = -1L;
                break;
            }
        }
    }


    @Override
    public void onDestroyView() {
        // Stops the countdown so its ticks do not write to views being torn down.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }


    /**
     * Restores the banner and clears AdHelper's shown flag. It shows an interstitial only if one
     * was requested at construction and no reward was earned since, then stops the countdown.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        AdHelper.getInstance().showBanner();
        AdHelper.getInstance().rewardPremiumDialogIsShown = false;
        if (showAdsAfterClose) {
            AdHelper.getInstance().showInterstitialAd();
        }
        if (timer != null) {
            timer.cancel();
        }
        super.onDismiss(dialog);
    }



}
