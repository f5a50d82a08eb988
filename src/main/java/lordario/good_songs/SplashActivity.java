/*
 * Startup screen that records whether this is the first launch, schedules five reminder
 * notifications and asks for external storage permission before moving on. onCreate calls
 * progress, which runs firstUP, which in turn calls prepareNotifications, and then runs
 * requestNeededPermission. onRequestPermissionsResult then opens OnboardActivity on a first launch
 * or MyGalleryActivity otherwise. If permission is refused, it explains the refusal and closes.
 */
package lordario.good_songs;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import lordario.good_songs.receivers.AlertReceiver;
import lordario.good_songs.utils.PersistantStorage;

import java.util.Calendar;

public class SplashActivity extends AppCompatActivity {
	private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 120;

	/**
	 * Set in firstUP before any permission request, so it is settled by the time
	 * onRequestPermissionsResult reads it.
	 */
	private boolean isFirstLaunch = true;

	private ProgressBar progressBar;

	/**
	 * Same cancellation as in SettingsActivity, keyed by notifyRequestCode + 0 to 4.
	 */
	private void cancelAlarm() {
		for (int i = 0; i < 5; i++) {
			AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent alarmIntent = new Intent(this, AlertReceiver.class);
			PendingIntent pi = PendingIntent.getBroadcast(this, notifyRequestCode + i, alarmIntent, PendingIntent.FLAG_ONE_SHOT);
			alm.cancel(pi);
		}
	}

	private int notifyRequestCode = 36908352;

	private void firstUP() {
		PersistantStorage.init(getApplicationContext());
		// The launch counts as first until "firstUP" is stored as true; a first launch also turns
		// pushes on, so prepareNotifications schedules alarms.
		isFirstLaunch = !PersistantStorage.getProperty("firstUP");
		if (isFirstLaunch) {
			PersistantStorage.addProperty("firstUP", true);
			PersistantStorage.addProperty("pushes", true);
		}
		prepareNotifications();
	}

	private void prepareNotifications() {
		// Clearing first means no earlier alarm survives a launch with pushes off.
		cancelAlarm();
		if (!PersistantStorage.getProperty("pushes")) return;

		AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
		for (int i = 0; i < 5; i++) {
			final Intent alarmIntent = new Intent(this, AlertReceiver.class);
			// For i = 0 the alarm uses request code notifyRequestCode and type "NOTIFY_1"; for i =
			// 4 it uses notifyRequestCode + 4 and "NOTIFY_5".
			alarmIntent.putExtra("type", "NOTIFY_" + (i + 1));
			Calendar calendar = Calendar.getInstance();
			// Each alarm lands at 11:11:00 local time, NOTIFY_SCHEDULE_D_ARRAY[i] days from today;
			// the array needs at least five entries.
			calendar.add(Calendar.DAY_OF_MONTH, Constants.NOTIFY_SCHEDULE_D_ARRAY[i]);
			calendar.set(Calendar.HOUR_OF_DAY, 11);
			calendar.set(Calendar.MINUTE, 11);
			calendar.set(Calendar.SECOND, 00);
			// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's
			// extras.
			PendingIntent pi = PendingIntent.getBroadcast(this, notifyRequestCode + i, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			alm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
		}

	}

	private void progress() {
		firstUP();

		requestNeededPermission();
	}

	private void requestNeededPermission() {
		// The rationale check is true after the user refused earlier without blocking further
		// prompts; otherwise the system prompt is shown directly below.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.title_permission);
			builder.setMessage(R.string.message_permission);
			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
				dialog.dismiss();
				ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);

			});
			// Declining the explanation closes the splash without requesting permission.
			builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
				dialog.dismiss();
				finish();

			});
			// Failures while showing the dialog are only logged.
			try {
				builder.create().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PersistantStorage.init(getApplicationContext());
		App.setLocale(this);
		setContentView(R.layout.splash_screen);
		progressBar = findViewById(R.id.progressBarSplash);
		progressBar.setVisibility(View.VISIBLE);
		progress();

	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_REQUEST_EXTERNAL_STORAGE) {
			// Both permissions must be granted, in the order requested; a cancelled request
			// arrives with empty arrays and takes the refusal path.
			if (grantResults.length == 2
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[1] == PackageManager.PERMISSION_GRANTED) {
				if (isFirstLaunch) {
					startActivity(new Intent(getApplicationContext(), OnboardActivity.class));
				} else {
					startActivity(new Intent(getApplicationContext(), MyGalleryActivity.class));
				}
				finish();


			} else {
				//write permission refused
				AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
				builder.setMessage(R.string.permission_denied);
				builder.setPositiveButton(R.string.ok, (dialog, which) -> {
					dialog.dismiss();
					finish();
				});
				builder.create().show();
			}
		}
	}


}
