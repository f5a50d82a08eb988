/*
 * Shows a dialog that either opens the store's subscription management page or closes. The banner
 * ad is hidden while the dialog is up and shown again on dismiss.
 */
package lordario.good_songs.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import lordario.good_songs.R;

public class SubProblemDialog extends DialogFragment {

    private Button buttonGP;
    private View close;


    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The banner is hidden here and restored in onDismiss.
        AdHelper.getInstance().hideBanner();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.sub_problem_dialog, container, false);

        // Do all the stuff to initialize your custom view
        buttonGP = view.findViewById(R.id.sub_problem_button_link);
        close = view.findViewById(R.id.sub_problem_dialog_close);

        close.setOnClickListener((View v) -> {dismiss();});
        // Opens the subscription page in a new task. If no app can handle it, the exception is
        // only logged, and the dialog is dismissed either way.
        buttonGP.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/account/subscriptions")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            dismiss();
        });


        return view;
    }



    @Override
    public void onStart() {
        super.onStart();
    }




    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        AdHelper.getInstance().showBanner();
        super.onDismiss(dialog);
    }
}
