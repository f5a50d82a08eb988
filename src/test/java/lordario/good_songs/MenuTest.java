/*
 * Exercises the main screen's options menu, the rate dialog's star outcomes and automatic opening,
 * and the settings screen. The menu covers the equalizer fragment bound to the player's audio
 * session and the volume and help items; settings cover reminders, ad consent and language. Tests
 * act through clickMenu and play from AppTestBase, then inspect dialogs through ShadowDialog and
 * started intents through the application's shadow. The rate() helper sets stars on the latest
 * dialog, presses send and idles, so it must be called while the rate dialog is the latest one.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.Equalizer;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MenuTest extends AppTestBase {

    // equalizer over the player's session, a band's SeekBar sets that band, back closes it
    @Test
    public void equalizerChangesBandAndBackCloses() throws Exception {
        launchToMainScreen();
        // A song is played first, so the service has an audio session id to hand to the equalizer.
        play(TOP_TAB, 0);
        // The banner is captured before the equalizer opens, to check that it hides and later
        // returns.
        View banner = banner();
        clickMenu(R.id.eq);
        Fragment fragment = gallery.getSupportFragmentManager().findFragmentById(R.id.eqFrame);
        assertEquals(service.getSessionId(), fragment.requireArguments().getInt("audio_session_id"));
        // The fragment keeps its Equalizer in a private field named equalizer; reflection reads it
        // so the band level can be compared with the SeekBar.
        Field field = fragment.getClass().getDeclaredField("equalizer");
        field.setAccessible(true);
        Equalizer eq = (Equalizer) field.get(fragment);
        // The fourth child of the fragment's root view is taken as band 1's SeekBar, so this
        // depends on the layout's child order.
        SeekBar band1 = (SeekBar) ((ViewGroup) fragment.requireView()).getChildAt(3);
        int before = band1.getProgress();
        // A D-pad right key moves the SeekBar by its key increment and fires its change listener,
        // just as a drag would.
        band1.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(band1.getProgress() > before);
        // The band level must equal the SeekBar's change from where it started: for example,
        // progress going from 1500 to 1600 requires band 1 to read 100.
        assertEquals(band1.getProgress() - before, eq.getBandLevel((short) 1));
        assertEquals(View.GONE, banner.getVisibility());
        gallery.onBackPressed();
        idle();
        assertNull(gallery.getSupportFragmentManager().findFragmentById(R.id.eqFrame));
        // Back must both remove the fragment and leave the frame with no child views.
        assertEquals(0, ((ViewGroup) gallery.findViewById(R.id.eqFrame)).getChildCount());
        waitUntil("the banner back", () -> banner.getVisibility() == View.VISIBLE);
    }

    // maxVolume sets music to 70 % of max; help dialog, OK closes it
    @Test
    public void maxVolumeAndHelp() {
        launchToMainScreen();
        AudioManager audio = app.getSystemService(AudioManager.class);
        clickMenu(R.id.maxVolume);
        // The expected volume is truncated like an int cast: with a maximum of 15, 15 × 0.7 = 10.5
        // gives 10.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        clickMenu(R.id.showHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.button_ok).performClick();
        assertFalse(help.isShowing());
    }

    /**
     * Works on whatever dialog is latest, so the rate dialog must be open when this is called.
     */
    private Dialog rate(int stars) {
        Dialog rate = ShadowDialog.getLatestDialog();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(stars);
        rate.findViewById(R.id.button_send_rate).performClick();
        idle();
        return rate;
    }

    // rate dialog from the menu, 4 stars open the store page
    @Test
    public void fourStarsOpenStore() {
        launchToMainScreen();
        clickMenu(R.id.showContactForm);
        // Four stars close the dialog and start a view intent for the store.
        assertFalse(rate(4).isShowing());
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=lordario.good_songs", store.getDataString());
    }

    // 0 stars do nothing, 3 stars show "will be better"
    @Test
    public void noStarsNothingFewStarsWillBeBetter() {
        launchToMainScreen();
        clickMenu(R.id.showContactForm);
        // Forgets the activities started so far, so the null check at the end sees only what a
        // rating started.
        shadowOf(app).clearNextStartedActivities();
        // Zero stars leave the rate dialog open and start nothing.
        assertTrue(rate(0).isShowing());
        // Three stars close the rate dialog and open a separate "will be better" alert instead of
        // the store.
        Dialog rate = rate(3);
        AlertDialog better = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(rate.isShowing());
        assertEquals(app.getString(R.string.will_be_better_title), ((TextView) better.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // the rate dialog opens by itself when the 10th song starts
    @Test
    public void rateDialogAfterTenSongs() {
        launchToMainScreen();
        // Nine plays leave no dialog; ShadowDialog's latest dialog stays null until a dialog is
        // created.
        for (int i = 0; i < 9; i++) play(TOP_TAB, i);
        assertNull(ShadowDialog.getLatestDialog());
        play(TOP_TAB, 9);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar) != null);
    }

    // reminders off cancels the alarms, the ads switch withdraws consent, Russian recreates the screens
    @Test
    public void settingsRemindersConsentLanguage() {
        launchToMainScreen();
        clickMenu(R.id.showSettings);
        // The gallery is paused and stopped, as leaving it for settings would, and then brought
        // back at the end to see the language change.
        galleryController.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The five alarms from launch are still scheduled before the switch is touched.
        assertEquals(5, shadowOf(alarms).getScheduledAlarms().size());
        // Turning the reminders switch off cancels every alarm at once.
        settings.get().findViewById(R.id.switch1).performClick();
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        settings.get().findViewById(R.id.switch2).performClick();
        settings.get().findViewById(R.id.chgSourcesBtn).performClick();
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Русский", languages.getListView().getItemAtPosition(1));
        // Item 1 of the language list is Russian; selecting it and confirming with OK applies it.
        languages.getListView().performItemClick(null, 1, 1);
        languages.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Напоминания", ((TextView) settings.get().findViewById(R.id.switch1)).getText().toString());
        // After the screen is rebuilt in Russian, the consent switch is still off, so the
        // withdrawal survives the recreation.
        assertFalse(((Switch) settings.get().findViewById(R.id.switch2)).isChecked());
        settings.pause().stop().destroy();
        // Bringing the gallery back must show its tab titles in the new language as well.
        galleryController.restart().start().resume();
        idle();
        TabLayout tabs = galleryController.get().findViewById(R.id.tab_layout);
        assertEquals("Топ", tabs.getTabAt(TOP_TAB).getText().toString());
    }
}
