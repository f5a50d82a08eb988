/*
 * Takes one song from download to being saved as a ringtone, alarm or music file behind a rewarded
 * video ad. The constructor starts the download right away; on success the path is kept in
 * filePath and a dialog offers the video. Watching it leads through loadVideo and showVideo, and
 * only an earned reward calls saveToPublic into the folder for the target, applies the file as
 * ringtone or alarm, sends an analytics event and shows where the file went. Ad load or show
 * failures and the 25-second timeout lead to one retry dialog, which can loop back into loadVideo;
 * every dialog hides the banner while shown and restores it on dismiss unless ads are disabled.
 */
package lordario.good_songs.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import lordario.good_songs.App;
import lordario.good_songs.R;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class DownloadMusicHandler implements DownloadHelper.DownloadListener {
    private DownloadingTarget target;
    private Activity context;
    private DownloadHelper downloadHelper;
    /**
     * Private-storage path from the finished download; it is set before the offer dialog appears,
     * which is the only way into the reward flow that reads it.
     */
    private String filePath;
    /**
     * True while the retry dialog is on screen, reset by that dialog's dismiss listener.
     */
    private boolean rewardTryAgainIsOpen;

    /**
     * The target is fixed for the handler's life. The song title becomes the file name, plus any
     * extension from the URL, so a file already downloaded under that title is reused instead of
     * fetched again.
     */
    public DownloadMusicHandler(Activity context, DownloadingTarget target, SongModel songModel) {
        this.context = context;
        this.target = target;

        downloadHelper = new DownloadHelper();
        // The listener must be in place before the download starts, because the task reads it when
        // it finishes.
        downloadHelper.setListener(this);

        downloadHelper.downloadMusicInBackground(songModel.sound_url, songModel.title, context);
    }

    @Override
    public void downloadSuccess(String filePath) {
        // Any exception while building or showing the dialog is printed and swallowed so it cannot
        // escape the AsyncTask callback.
        try {
            this.filePath = filePath;
            showLoadingDoneDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = context.getLayoutInflater().inflate(R.layout.reward_video_failed_dialog, null);
        builder.setView(view);

        ImageView icon = view.findViewById(R.id.reward_failed_dialog_icon);

        // The icon follows the target; the default branch returns without showing any dialog.
        switch (target) {
            case RINGTONE:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ringtone_dialogs_24dp));
                break;
            case ALARM:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_dialogs_24dp));
                break;
            case MUSIC:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_dialogs_24dp));
                break;
            default:
                return;
        }

        View view_close = view.findViewById(R.id.reward_failed_dialog_error_button_close);

        AlertDialog dialog = builder.create();
        view_close.setOnClickListener((view1) -> dialog.dismiss());
        // The banner is hidden while the dialog is up and shown again on dismiss only if ads are
        // enabled.
        dialog.setOnShowListener((dialogInterface) -> AdHelper.getInstance().hideBanner());
        dialog.setOnDismissListener((dialogInterface) -> {
            if (!App.getInstance().adDisabled)
                AdHelper.getInstance().showBanner();
        });
        dialog.show();
    }

    @Override
    public void saveToPublicSuccess() {
    }

    @Override
    public void saveToPublicFailed() {
    }

    private void showLoadingDoneDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = context.getLayoutInflater().inflate(R.layout.reward_video_dialog, null);
        builder.setView(view);

        TextView doneDesc = view.findViewById(R.id.music_loading_reward_desc);

        ImageView icon = view.findViewById(R.id.reward_dialog_icon);

        switch (target) {
            case RINGTONE:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ringtone_dialogs_24dp));
                // The same format string is filled with the action label for each target: ringtone
                // setup, alarm setup or download.
                doneDesc.setText(context.getString(R.string.music_loading_reward_desc, context.getString(R.string.menu_setup_ringtone)));
                break;
            case ALARM:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_alarm_dialogs_24dp));
                doneDesc.setText(context.getString(R.string.music_loading_reward_desc, context.getString(R.string.menu_setup_alarm)));
                break;
            case MUSIC:
                icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_download_dialogs_24dp));
                doneDesc.setText(context.getString(R.string.music_loading_reward_desc, context.getString(R.string.menu_download)));
                break;
            default:
                return;
        }

        View view_close = view.findViewById(R.id.reward_dialog_close);
        View watchVideo = view.findViewById(R.id.button_watch_video);

        AlertDialog dialog = builder.create();
        view_close.setOnClickListener((view1) -> dialog.dismiss());

        dialog.setOnShowListener(d -> AdHelper.getInstance().hideBanner());
        dialog.setOnDismissListener(d -> {
            if (!App.getInstance().adDisabled)
                AdHelper.getInstance().showBanner();
        });
        dialog.show();

        // Dismissing first runs the dismiss listener, so banner state is restored before loadVideo
        // changes it again.
        watchVideo.setOnClickListener((view1) -> {
            dialog.dismiss();
            loadVideo();
        });
    }

    /**
     * Shows a loading dialog, arms a 25-second timeout and requests a rewarded ad. Whichever comes
     * first, the timeout or an ad callback, decides the next dialog; the ad callbacks cancel the
     * timeout, and the timeout dismisses the loading dialog so late ad callbacks return early.
     */
    private void loadVideo() {
        ProgressDialog loadingDialog = ProgressDialog.show(context, "", context.getString(R.string.dialog_reward_video_try_again_loading), true);
        // The first show ran before any listeners existed; after attaching them, the dialog is
        // shown again so the show listener hides the banner. The dismiss here happens while no
        // dismiss listener is set, so it does not bring the banner back.
        loadingDialog.dismiss();
        loadingDialog.setOnShowListener(dialogInterface -> AdHelper.getInstance().hideBanner());
        loadingDialog.setOnDismissListener(dialogInterface -> {
            if (!App.getInstance().adDisabled)
                AdHelper.getInstance().showBanner();
        });
        loadingDialog.show();
        // A Handler built without arguments uses the current thread's Looper, the main thread when
        // reached from a click, so the timeout touches dialogs on the UI thread.
        Handler handler = new Handler();

        // fall back to the retry dialog if the ad does not load within 25 seconds
        handler.postDelayed(() -> {
            loadingDialog.dismiss();
            showRewardTryAgainDialog();
        }, 1000 * 25);

        AdHelper.getInstance().createAndLoadRewardVideoAd(context, new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int i) {
                super.onRewardedAdFailedToLoad(i);
                if (!loadingDialog.isShowing()) return; // the wait ended, the try-again dialog is up
                // Passing null clears every pending post on this handler, which here is only the
                // timeout.
                handler.removeCallbacksAndMessages(null);
                loadingDialog.dismiss();
                showRewardTryAgainDialog();
            }

            @Override
            public void onRewardedAdLoaded() {
                super.onRewardedAdLoaded();
                if (!loadingDialog.isShowing()) return; // the wait ended, the try-again dialog is up
                handler.removeCallbacksAndMessages(null);
                loadingDialog.dismiss();
                showVideo();
            }
        });
    }

    /**
     * Shows the loaded ad; the reward callback does the saving, so closing the ad without earning
     * the reward saves nothing.
     */
    private void showVideo() {
        AdHelper.getInstance().showRewardVideoAd(context, new RewardedAdCallback() {

            @Override
            public void onRewardedAdFailedToShow(AdError adError) {
                showRewardTryAgainDialog();
            }

            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                String savedPath = "";
                String libType = "";
                switch (target) {
                    case ALARM:
                        libType = Environment.DIRECTORY_ALARMS;
                        // For ALARM the file goes to the public Alarms folder (or the stored
                        // download_dir) and is set as the alarm sound; the event carries the
                        // current bottom-panel tab name.
                        savedPath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_ALARMS, context);
                        RingtoneHelper.setUpOnAlarm(savedPath, context);
                        AppmetricaEventsHelper.setOnAlarmEventReport(BottomPanelController.inst().getCurrentTabName());
                        break;
                    case RINGTONE:
                        libType = Environment.DIRECTORY_RINGTONES;
                        savedPath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_RINGTONES, context);
                        RingtoneHelper.setUpOnRingtone(savedPath, context);
                        AppmetricaEventsHelper.setOnRingtoneEventReport(BottomPanelController.inst().getCurrentTabName());
                        break;
                    case MUSIC:
                        libType = Environment.DIRECTORY_MUSIC;
                        // MUSIC only copies the file; no ringtone or alarm is set.
                        savedPath = downloadHelper.saveToPublic(filePath, Environment.DIRECTORY_MUSIC, context);
                        AppmetricaEventsHelper.downloadEventReport(BottomPanelController.inst().getCurrentTabName());
                        break;
                    default:
                        return;
                }
                // savedPath is the destination path returned by saveToPublic, and libType names
                // the public folder shown when no download_dir is stored.
                showLoadingSuccessDialog(savedPath, libType);
            }

            @Override
            public void onRewardedAdClosed() {
                // Playback is paused while the ad is open and resumed through an app-wide
                // OnPlayEvent once it closes.
                AppEvents.send(new OnPlayEvent(true));
            }

            @Override
            public void onRewardedAdOpened() {
                AppEvents.send(new OnPauseEvent(true));
            }
        });
    }

    /**
     * Reached from the load timeout, a failed load and a failed show; the flag makes any call
     * while the dialog is already open return, so these paths cannot stack two retry dialogs.
     */
    private void showRewardTryAgainDialog() {
        if (rewardTryAgainIsOpen) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Reuses the download-done layout, changing its texts and making the error icon and cancel
        // button visible.
        View view = context.getLayoutInflater().inflate(R.layout.download_done_dialog, null);
        builder.setView(view);

        TextView doneDesc = view.findViewById(R.id.music_loading_done_desc);
        doneDesc.setText(R.string.reward_dialog_error);
        TextView dialogTitle = view.findViewById(R.id.download_dialog_done_title);
        dialogTitle.setText(R.string.dialog_reward_video_try_again_title);
        Button view_close = view.findViewById(R.id.button_download_done);
        View view_cancel = view.findViewById(R.id.button_download_cancel);

        View errorIcon = view.findViewById(R.id.download_done_dialog_error_icon);
        errorIcon.setVisibility(View.VISIBLE);
        view_cancel.setVisibility(View.VISIBLE);

        view_close.setText(R.string.dialog_reward_video_try_again_btn);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(d -> AdHelper.getInstance().hideBanner());
        dialog.setOnDismissListener(d -> {
            rewardTryAgainIsOpen = false;
            if (!App.getInstance().adDisabled)
                AdHelper.getInstance().showBanner();
        });

        dialog.show();
        // Set right after show; all callers run on the main thread, so no second call can slip in
        // between.
        rewardTryAgainIsOpen = true;

        view_cancel.setOnClickListener((view1) -> dialog.dismiss());

        // Dismissing first resets the flag, so a failure in the new attempt can open this dialog
        // again.
        view_close.setOnClickListener((view1) -> {
            dialog.dismiss();
            loadVideo();
        });
    }


    /**
     * The folder named to the user follows the same choice as saveToPublic: the stored
     * download_dir if present, otherwise the public directory type such as
     * Environment.DIRECTORY_MUSIC. A savedPath of "/storage/x/Music/Song.mp3" gives the fileName
     * "Song.mp3".
     */
    private void showLoadingSuccessDialog(String savedPath, String libName) {
        String downloadDir = PersistantStorage.getPropertyString("download_dir");
        downloadDir = downloadDir != null ? downloadDir : libName;
        String fileName = savedPath.substring(savedPath.lastIndexOf('/') + 1);
        String done_desc = context.getString(R.string.music_loading_done_desc, fileName, downloadDir);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = context.getLayoutInflater().inflate(R.layout.download_done_dialog, null);
        builder.setView(view);

        TextView doneDesc = view.findViewById(R.id.music_loading_done_desc);
        doneDesc.setText(done_desc);
        // The file name inside the formatted description is highlighted.
        CommonUtils.setHighLightedText(doneDesc, fileName);
        View view_close = view.findViewById(R.id.button_download_done);

        AlertDialog dialog = builder.create();

        dialog.setOnShowListener(dialogInterface -> AdHelper.getInstance().hideBanner());
        dialog.setOnDismissListener(dialogInterface -> {
            if (!App.getInstance().adDisabled)
                AdHelper.getInstance().showBanner();
        });
        dialog.show();

        view_close.setOnClickListener((view1) -> dialog.dismiss());
    }
}
