/*
 * Shows the onboarding screen after applying the app's locale and reports onboarding step 0; its
 * single button opens the gallery screen and finishes this one.
 */
package lordario.good_songs;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import lordario.good_songs.utils.AppmetricaEventsHelper;

public class OnboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setLocale(this);
        setContentView(R.layout.activity_onboard);
        AppmetricaEventsHelper.onboardEventReport(0);
        findViewById(R.id.onboard_button).setOnClickListener(v -> {
            startActivity(new Intent(getApplicationContext(), MyGalleryActivity.class));
            // Finishing means Back from the gallery does not return to onboarding.
            finish();
        });
    }
}
