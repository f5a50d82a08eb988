/*
 * Checks the splash screen's start-up path: scheduling of the five reminder alarms, the storage
 * permission request with its refusal and rationale dialogs, and the choice between onboarding and
 * the main screen. It also checks that a reminder broadcast posts its notification. launch(true)
 * and launch(false) from AppTestBase pick whether permission is granted. Within one test,
 * successive launches share stored state, so their order matters: the first granted launch leads
 * to onboarding and a later one to the main screen. alarms() and next() read Robolectric shadows,
 * the first for scheduled alarms and the second for the activity the splash started.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import lordario.good_songs.receivers.AlertReceiver;
import lordario.good_songs.utils.PersistantStorage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppTestBase {

    /**
     * The shadow holds only alarms that are currently scheduled, so cancelled or replaced ones no
     * longer count.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Throws a NullPointerException if the splash started no activity, so call it only when a
     * start is expected.
     */
    private String next(ActivityController<SplashActivity> splash) {
        return shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName();
    }

    // the launcher schedules the 5 reminders, asks for storage; granted on a later launch it opens the main screen
    @Test
    public void launchSchedulesRemindersAndOpensTheApp() {
        ActivityController<SplashActivity> first = launch(true);
        List<String> types = new ArrayList<>();
        // Each alarm's PendingIntent carries a "type" extra; the list is read in scheduling order.
        for (ScheduledAlarm alarm : alarms()) {
            types.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"));
        }
        assertEquals(List.of("NOTIFY_1", "NOTIFY_2", "NOTIFY_3", "NOTIFY_4", "NOTIFY_5"), types);
        assertEquals(OnboardActivity.class.getName(), next(first));
        // The splash finishes itself after handing off to onboarding.
        assertTrue(first.get().isFinishing());

        ActivityController<SplashActivity> later = launch(true);
        assertEquals(MyGalleryActivity.class.getName(), next(later));
        // A second launch schedules all five again, and the count staying at 5 shows that the new
        // alarms replace the earlier ones instead of adding to them.
        assertEquals("rescheduled, not doubled", 5, alarms().size());
    }

    // reminders turned off are not scheduled at the next launch
    @Test
    public void remindersOffScheduleNothing() {
        launch(true);
        // Turning off the "pushes" property before the next launch must remove the five alarms
        // that the first launch scheduled, so the count falls to 0.
        PersistantStorage.addProperty("pushes", false);
        launch(true);
        assertEquals(0, alarms().size());
    }

    // a refusal explains and closes; the rationale explains first, then asks or closes
    @Test
    public void refusedOrExplainedPermission() {
        ActivityController<SplashActivity> refused = launch(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_denied), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // On refusal no activity is started; only the explanatory dialog appears.
        assertNull(shadowOf(refused.get()).getNextStartedActivity());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(refused.get().isFinishing());

        // Makes the platform report that a rationale should be shown, so the next splash explains
        // before it requests anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        SplashActivity asked = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No permission has been requested yet at this point; the request waits for the dialog's
        // answer.
        assertNull(shadowOf(asked).getLastRequestedPermission());
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_permission), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive answer requests two permissions in one call.
        assertEquals(2, shadowOf(asked).getLastRequestedPermission().requestedPermissions.length);

        SplashActivity cancelled = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(cancelled.isFinishing());
        // The negative answer closes the splash without any request.
        assertNull(shadowOf(cancelled).getLastRequestedPermission());
    }

    // the first launch shows onboarding, whose button opens the main screen
    @Test
    public void onboardingOpensMainScreen() {
        Intent intent = shadowOf(launch(true).get()).getNextStartedActivity();
        OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.onboard_title), ((TextView) onboard.findViewById(R.id.onboard_title)).getText().toString());
        onboard.findViewById(R.id.onboard_button).performClick();
        assertTrue(onboard.isFinishing());
        // The onboarding button's started intent is used to open the main screen, as a user
        // tapping it would.
        openMainScreen(shadowOf(onboard).getNextStartedActivity());
        assertTrue(row(TOP_TAB, 0).isShown());
    }

    // a reminder's alarm posts its notification, which opens the app; an unknown type posts nothing
    @Test
    public void reminderPostsItsNotification() throws Exception {
        // Only the launch's side effect of scheduling alarms is needed here.
        launch(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 2 is the third alarm scheduled, NOTIFY_3, so its notification must use the
        // notify_3 title and text.
        alarms().get(2).operation.send();
        idle();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notify_3), shadowOf(notification).getContentTitle().toString());
        assertEquals(app.getString(R.string.notify_3_desc), shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification reopens the app through the splash screen.
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());

        // Clears the first notification, so the check below sees only what the unknown type posts.
        notifications.cancelAll();
        app.sendBroadcast(new Intent(app, AlertReceiver.class).putExtra("type", "NOTIFY_9"));
        idle();
        assertFalse(shadowOf(notifications).getAllNotifications().iterator().hasNext());
    }
}
