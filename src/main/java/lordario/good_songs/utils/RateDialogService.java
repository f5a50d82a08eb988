/*
 * Shows the rating prompt and its follow-up dialogs, and opens the app's store listing.
 * showRateDialog inflates a custom layout, animates its image and hides the ad banner; on dismiss
 * the banner returns unless ads are disabled. A rating above three opens the store, while one to
 * three resets the prompt condition in PersistantStorage and shows a short message dialog.
 * showReviewDialog shows a given score and sends typed feedback through an email chooser.
 * getInstance creates the single shared instance on first call.
 */
package lordario.good_songs.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import lordario.good_songs.App;
import lordario.good_songs.R;

public class RateDialogService {



    private static RateDialogService instance;

    public static RateDialogService getInstance(){
        if(instance == null)
            instance = new RateDialogService();
        return instance;
    }

    public void openPlayStoreForApp(Activity ctx) {
        final String appPackageName = ctx.getPackageName();

        try {
            // The market scheme is tried first; if no installed activity handles it, the catch
            // opens the same listing as a web URL instead.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException anfe) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }


    public void showRateDialog(Activity ctx) {
        // A null activity makes this a silent no-op, so callers can pass one without checking it.
        if (ctx == null) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final LayoutInflater inflater = ctx.getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.rate_dialog, null);
        final View buttonSubmit = dialogView.findViewById(R.id.button_send_rate);
        final View rateDialogClose = dialogView.findViewById(R.id.rate_dialog_close);
        final ImageView rateImage = dialogView.findViewById(R.id.rate_image);
        // Starting at zero scale lets the animator below grow the image from nothing to full size.
        rateImage.setScaleX(0);
        rateImage.setScaleY(0);
        RatingView ratingBar = dialogView.findViewById(R.id.ratingBar);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();


        ObjectAnimator imageAnim = ObjectAnimator.ofPropertyValuesHolder(
                rateImage,
                PropertyValuesHolder.ofFloat("scaleY", 1),
                PropertyValuesHolder.ofFloat("scaleX", 1),
                PropertyValuesHolder.ofFloat("rotation", -9f),
                PropertyValuesHolder.ofFloat("rotation", 9f)
        );
        // The image grows over one second, slowing as it nears full size.
        imageAnim.setDuration(1000);
        imageAnim.setInterpolator(new DecelerateInterpolator());

        imageAnim.setRepeatMode(ObjectAnimator.REVERSE);
        imageAnim.start();

        rateDialogClose.setOnClickListener(v -> {
            alertDialog.dismiss();
        });

        // Every way of closing the dialog, whether by the close view, the submit button or back,
        // passes through here and restores the banner.
        alertDialog.setOnDismissListener(dialog -> {
            if (!App.getInstance().adDisabled) AdHelper.getInstance().showBanner();
        });
        // Hidden only after the dialog is showing; the dismiss listener above undoes this.
        AdHelper.getInstance().hideBanner();

        buttonSubmit.setOnClickListener(v -> {

            // Zero means no star was picked, so the tap is ignored and the dialog stays open.
            if(ratingBar.getRating() == 0){
                return;
            }

            // A rating of 4 or 5 leaves the done flag set by the trigger, so the counter never
            // brings the prompt back.
            if(ratingBar.getRating() > 3){
                openPlayStoreForApp(ctx);
            }else{
                // For ratings from 1 to 3, the condition is reset only when the prompt came from
                // the counter. The reset restarts counting from zero, so another ten increments
                // can show it again.
                if(PersistantStorage.getProperty("rate_show_now"))
                    PersistantStorage.resetConditionForRateDialog();
                showWillBeBetterDialog(ctx);


            }
            alertDialog.dismiss();
        });
    }

    public void showReviewDialog(int score, Activity ctx){
        // A themed plain Dialog is used here, so the content view is set from the layout rather
        // than through a builder.
        final Dialog dialog = new Dialog(ctx, R.style.CommonDialogTheme);
        dialog.show();
        dialog.setOnDismissListener(dialog1 -> {
            if (!App.getInstance().adDisabled) AdHelper.getInstance().showBanner();
        });
        AdHelper.getInstance().hideBanner();
        final LayoutInflater inflater = ctx.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.review_dialog, null);
        dialog.setContentView(dialogView);

        RatingView staticRatingBar = dialogView.findViewById(R.id.reviewRatingBar);
        View staticRatingBarContainer = dialogView.findViewById(R.id.reviewRatingContainer);
        // The container stays hidden while the rating and numeric counter are filled in, then is
        // revealed with both set.
        staticRatingBarContainer.setVisibility(View.GONE);
        staticRatingBar.setRating(score);
        ((TextView)dialogView.findViewById(R.id.rate_counter)).setText(String.valueOf(score));
        staticRatingBarContainer.setVisibility(View.VISIBLE);
        ///Выслать сообщение
        dialogView.findViewById(R.id.button_send_review).setOnClickListener(view -> {
            String text = ((EditText)dialogView.findViewById(R.id.editText)).getText().toString();
            // An empty message does nothing and keeps the dialog open.
            if(text.isEmpty()) return;
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
            // The message/rfc822 type narrows the chooser to apps that send email.
            emailIntent.setType("message/rfc822");
            ctx.startActivity(Intent.createChooser(emailIntent, ctx.getResources().getString(R.string.send_email_via)));
        });

    }
    public void showWillBeBetterDialog(Activity ctx) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // A listener set on the builder is carried onto the created dialog, so the banner comes
        // back when this message closes.
        builder.setOnDismissListener(dialog -> {
            if (!App.getInstance().adDisabled) AdHelper.getInstance().showBanner();
        });
        AdHelper.getInstance().hideBanner();
        // Add the button
        builder.setMessage(R.string.will_be_better_title)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
