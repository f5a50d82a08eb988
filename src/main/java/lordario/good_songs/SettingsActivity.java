/*
 * Settings screen that reads and writes preferences through PersistantStorage and AdHelper: a push
 * switch, an ads consent switch, a language dialog and a download folder picker. Each control is
 * wired in onCreate and saves its value as soon as it changes, so there is no separate save step.
 */
package lordario.good_songs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import lordario.good_songs.receivers.AlertReceiver;
import lordario.good_songs.utils.AdHelper;
import lordario.good_songs.utils.DirectoryChooserDialog;
import lordario.good_songs.utils.LngsDialogController;
import lordario.good_songs.utils.PersistantStorage;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Last chosen download folder, replaced by the stored "download_dir" value when one exists.
	 */
	String m_chosenDir = "";

	private int notifyRequestCode = 36908352;

	/**
	 * Cancels the five reminder alarms that SplashActivity schedules, using the same request codes
	 * notifyRequestCode + 0 to 4. PendingIntent matching compares the request code and
	 * Intent.filterEquals, which ignores extras, so this plain intent finds alarms created with a
	 * type extra.
	 */
	private void cancelAlarm() {
		for (int i = 0; i < 5; i++) {
			AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent alarmIntent = new Intent(this, AlertReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, notifyRequestCode + i, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
			alm.cancel(pi);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.setLocale(SettingsActivity.this);
		setContentView(R.layout.activity_settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.settings);

		final Switch swPush = findViewById(R.id.switch1);
		swPush.setChecked(PersistantStorage.getProperty("pushes"));
		// Turning pushes off cancels pending alarms at once; turning them on here only stores the
		// flag, and alarms return when SplashActivity next schedules them.
		swPush.setOnCheckedChangeListener((compoundButton, isChecked) -> {
			PersistantStorage.addProperty("pushes", isChecked);
			if (!isChecked) {
				cancelAlarm();
			}
		});

		final Switch swAds = findViewById(R.id.switch2);
		swAds.setChecked(AdHelper.getInstance().isPaStatus());
		swAds.setOnCheckedChangeListener((compoundButton, isChecked) -> AdHelper.getInstance().updateConsentStatus(SettingsActivity.this, isChecked));
		findViewById(R.id.chgSourcesBtn).setOnClickListener(view -> {
			AlertDialog controller = LngsDialogController.get(SettingsActivity.this);
			controller.show();
		});
		Button dirChooser = findViewById(R.id.changeDownloadBtn);
		String dir = PersistantStorage.getPropertyString("download_dir");
		if (dir != null) {
			m_chosenDir = dir;
		}
		dirChooser.setOnClickListener(new View.OnClickListener() {
			private boolean m_newFolderEnabled = false;

			@Override
			public void onClick(View v) {


				DirectoryChooserDialog directoryChooserDialog =
						new DirectoryChooserDialog(SettingsActivity.this,
								chosenDir -> {
									m_chosenDir = chosenDir;
									PersistantStorage.addProperty("download_dir", m_chosenDir);
									Toast.makeText(SettingsActivity.this,
											chosenDir, Toast.LENGTH_LONG).show();
								});

				directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);


				// Opens the dialog at the last chosen folder; the callback above stores a new
				// choice and shows it in a toast.
				directoryChooserDialog.chooseDirectory(m_chosenDir);
			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
}
