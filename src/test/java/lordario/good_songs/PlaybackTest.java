/*
 * Drives playback through the main screen, the bottom controls panel and the service's
 * notification, and checks the Robolectric MediaPlayer shadow for the data source, play state and
 * position. The helpers read the notification with id 1, its title and its action icons.
 * tapNotification replays an action's saved intent into the service's onStartCommand, as the
 * system would on a tap. playing() scans a tab's song models and fails if more than one is marked
 * playing. assertPlaying ties together the player's source, its real state, that single playing
 * model and the panel title. Timing such as next, completion and repeat is reached by advancing
 * the paused main looper's clock instead of sleeping.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lordario.good_songs.datamodels.SongModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppTestBase {

    private Notification notification() {
        // Looks up the notification posted with id 1; if none is posted, the helpers below fail.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private String notificationTitle() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private List<Integer> actionIcons() {
        List<Integer> icons = new ArrayList<>();
        // Icon ids are kept in action order: index 0 is play or pause, 1 is next and 2 is
        // favourite, matching how tapNotification indexes the actions.
        for (Notification.Action a : notification().actions) icons.add(a.getIcon().getResId());
        return icons;
    }

    /** the user taps an action of the notification; the system hands its intent to the running service */
    private void tapNotification(int action) {
        // Hands the saved intent straight to onStartCommand with flags 0 and start id 1, without
        // sending the PendingIntent itself.
        service.onStartCommand(shadowOf(notification().actions[action].actionIntent).getSavedIntent(), 0, 1);
    }

    private View panel() {
        return gallery.findViewById(R.id.bottomControllersLayout);
    }

    private String panelText(int id) {
        return ((TextView) gallery.findViewById(id)).getText().toString();
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward by ms and runs each task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private SongModel playing(int tabId) {
        SongModel playing = null;
        for (SongModel s : SongsController.inst().getListByTab(tabId)) {
            if (s.isPlaying) {
                // Catches two models marked playing at once, which a stale flag after a switch of
                // songs would produce.
                assertNull("one song playing", playing);
                playing = s;
            }
        }
        return playing;
    }

    private void assertPlaying(int tabId, int index) {
        // The song's URL, passed through source(), must equal the player's data source; the player
        // must really be playing, that model must be the only one marked, and the panel must show
        // its title.
        SongModel s = song(tabId, index);
        assertEquals(source(s.sound_url), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        assertSame(s, playing(tabId));
        assertEquals(s.title, panelText(R.id.controllersTitle));
    }

    // a tap plays the song (row, panel, notification); a tap again or the panel's button pauses
    @Test
    public void tapPlaysAndPauses() {
        launchToMainScreen();
        SongModel song = song(TOP_TAB, 2);
        play(TOP_TAB, 2);
        assertPlaying(TOP_TAB, 2);
        // The playing row's background turns to the active colour.
        assertEquals(app.getColor(R.color.listItemBgColorActive), ((ColorDrawable) row(TOP_TAB, 2).getBackground()).getColor());
        assertTrue(panel().isShown());
        assertEquals(song.subtitle, panelText(R.id.controllersTabTitle));
        // The seek bar's maximum is the duration the shadow reports, SONG_MS.
        assertEquals(SONG_MS, ((SeekBar) gallery.findViewById(R.id.progress)).getMax());
        assertEquals(song.title, notificationTitle());
        // While playing, the first action shows the pause icon and the favourite action shows an
        // empty heart.
        assertEquals(List.of(R.drawable.ic_pause_white_24dp, R.drawable.ic_skip_next_white_24dp,
                R.drawable.ic_favorite_notification_white_border_24dp), actionIcons());

        // A tap on the playing row pauses; the first notification action switches to the play
        // icon, and the panel's button then toggles play and pause.
        row(TOP_TAB, 2).findViewById(R.id.clickArea).performClick();
        idle();
        assertFalse(player().isReallyPlaying());
        assertFalse(song.isPlaying);
        assertEquals(R.drawable.ic_play_arrow_green_800_24dp, (int) actionIcons().get(0));
        View playStop = gallery.findViewById(R.id.controllersPlayStop);
        playStop.performClick();
        idle();
        assertPlaying(TOP_TAB, 2);
        playStop.performClick();
        idle();
        assertFalse(player().isReallyPlaying());
        assertFalse(song.isPlaying);
    }

    // failing song (stream error, or a source that cannot be set): spinner off, panel hidden
    @Test
    public void failedSongTurnsSpinnerOffAndHidesPanel() {
        launchToMainScreen();
        String stuck = song(TOP_TAB, 3).sound_url;
        // The stuck song gets a preparation delay of -1, so the shadow never completes its
        // preparation on its own; every other source prepares after 10 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, ds.equals(source(stuck)) ? -1 : 10));
        // Setting song 1 as the data source throws an IOException, the second way of failing.
        ShadowMediaPlayer.addException(source(song(TOP_TAB, 1).sound_url), new IOException("unreachable"));
        play(TOP_TAB, 0);
        play(TOP_TAB, 3);
        // The spinner shows while the stuck song waits to prepare.
        assertEquals(View.VISIBLE, row(TOP_TAB, 3).findViewById(R.id.loadSoundSpinner).getVisibility());
        // Fires the error listener by hand to stand for a stream failure during preparation.
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        assertEquals(View.GONE, row(TOP_TAB, 3).findViewById(R.id.loadSoundSpinner).getVisibility());
        assertEquals(View.GONE, panel().getVisibility());

        // A song that plays first shows the panel, so the hiding seen after the failing song 1
        // comes from that failure.
        play(TOP_TAB, 0);
        assertTrue(panel().isShown());
        play(TOP_TAB, 1);
        assertEquals(View.GONE, row(TOP_TAB, 1).findViewById(R.id.loadSoundSpinner).getVisibility());
        assertEquals(View.GONE, panel().getVisibility());
        assertNull(playing(TOP_TAB));
    }

    // a song whose stream failed is prepared again at the next tap
    @Test
    public void failedSongPreparesAgainOnTap() {
        launchToMainScreen();
        // EMULATE makes calls in an invalid state behave as on a device instead of being ignored,
        // so the song plays again only if the app prepares the player anew.
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, -1));
        play(TOP_TAB, 3);
        player().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        idle();
        // Sources prepare normally again before the second tap.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 10));
        play(TOP_TAB, 3);
        assertPlaying(TOP_TAB, 3);
    }

    // panel next, seek bar drag, the next song at the end, panel menu hide
    @Test
    public void nextSeekCompletionAndHide() {
        launchToMainScreen();
        play(TOP_TAB, 0);
        gallery.findViewById(R.id.controllersNext).performClick();
        // The second of clock time lets the next song prepare after 10 ms and start.
        advance(1000);
        assertPlaying(TOP_TAB, 1);
        assertEquals(song(TOP_TAB, 1).title, notificationTitle());

        SeekBar seek = gallery.findViewById(R.id.progress);
        // The target x lies 75 % across the track between the paddings: for example, a width of
        // 500 with paddings of 20 gives 20 + 460 × 0.75 = 365.
        float y = seek.getHeight() / 2f, to = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.75f;
        long t = SystemClock.uptimeMillis();
        // Down near the left end, a move to the target and an up there form one drag, spaced 50 ms
        // apart.
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, seek.getPaddingLeft() + 1, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        idle();
        // The position must be within 5 % of the song around three quarters: for example, with a
        // 200000 ms song it must lie strictly between 140000 and 160000.
        assertTrue(Math.abs(player().getCurrentPositionRaw() - SONG_MS * 3 / 4) < SONG_MS / 20);

        // From three quarters, the remaining quarter plus one second passes the end, so completion
        // starts song 2.
        advance(SONG_MS / 4 + 1000);
        assertPlaying(TOP_TAB, 2);
        panelMenu(R.id.item_menu_hide);
        // Hiding the panel leaves the music playing.
        assertEquals(View.GONE, panel().getVisibility());
        assertTrue(player().isReallyPlaying());
    }

    // repeat: at its end the song starts again
    @Test
    public void repeatReplaysTheSong() {
        launchToMainScreen();
        play(TOP_TAB, 3);
        panelMenu(R.id.item_auto_repeat);
        // One full length plus a second passes the end; with repeat on, the same song plays again
        // near its start.
        advance(SONG_MS + 1000);
        assertPlaying(TOP_TAB, 3);
        assertTrue(player().getCurrentPositionRaw() < 5000);
    }

    // shuffle: next plays songs of the same tab out of their order
    @Test
    public void shufflePlaysTheTabOutOfOrder() {
        launchToMainScreen();
        play(TOP_TAB, 0);
        panelMenu(R.id.item_random_play);
        boolean inOrder = true;
        // inOrder stays true only if all five nexts land on indices 1 to 5 in turn, so a single
        // deviation shows shuffling.
        for (int i = 1; i <= 5; i++) {
            gallery.findViewById(R.id.controllersNext).performClick();
            advance(100);
            SongModel now = playing(TOP_TAB);
            assertEquals(source(now.sound_url), player().getDataSource());
            inOrder &= now == song(TOP_TAB, i);
        }
        assertFalse(inOrder);
        // Shuffle stays within the Top tab; no Chill song is ever marked playing.
        assertNull(playing(CHILL_TAB));
    }

    // the notification's play/pause, next and favourite act on the service
    @Test
    public void notificationControls() throws Exception {
        // The favourite action downloads the song, so the server is needed.
        startSongServer();
        launchToMainScreen();
        play(TOP_TAB, 0);
        tapNotification(0);
        // The pause through the service is waited for instead of idling once.
        waitUntil("paused", () -> !player().isReallyPlaying());
        assertFalse(song(TOP_TAB, 0).isPlaying);
        assertEquals(R.drawable.ic_play_arrow_green_800_24dp, (int) actionIcons().get(0));
        tapNotification(0);
        waitUntil("playing", () -> player().isReallyPlaying());
        assertPlaying(TOP_TAB, 0);

        tapNotification(1);
        waitUntil("next", () -> source(song(TOP_TAB, 1).sound_url).equals(player().getDataSource()));
        // After the next song's source is set, one second lets it prepare and play.
        advance(1000);
        assertPlaying(TOP_TAB, 1);
        assertEquals(song(TOP_TAB, 1).title, notificationTitle());

        tapNotification(2);
        waitUntil("favourite", () -> song(TOP_TAB, 1).isFavorite);
        // The favourite action saves the same fav_ file as the row's heart does, and fills the
        // notification's heart.
        assertTrue(new File(app.getFilesDir(), "fav_01_midnight_drive.mp3").exists());
        assertEquals(R.drawable.ic_favorite_notification_white_full_24dp, (int) actionIcons().get(2));
        // A second favourite tap removes the favourite again.
        tapNotification(2);
        waitUntil("not favourite", () -> !song(TOP_TAB, 1).isFavorite);
    }

    // unplugging stops playback; the sticky headset state delivered at (re)registration does nothing
    @Test
    public void headsetUnplugStops() {
        // The unplugged state is broadcast as sticky before launch, so a receiver registered later
        // receives it at registration.
        Intent unplugged = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0);
        app.sendStickyBroadcast(unplugged);
        launchToMainScreen();
        play(TOP_TAB, 0);
        // Cycling the activity through pause and resume redelivers the sticky state; playback
        // continuing shows that it is ignored.
        galleryController.pause().stop().restart().start().resume();
        idle();
        assertTrue(player().isReallyPlaying());
        // A fresh unplug broadcast stops playback and clears every playing mark.
        app.sendBroadcast(unplugged);
        idle();
        assertFalse(player().isReallyPlaying());
        assertNull(playing(TOP_TAB));
    }

    // after an unplug the notification offers play and the panel's play starts the song again
    @Test
    public void playAgainAfterUnplug() {
        launchToMainScreen();
        player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        play(TOP_TAB, 8);
        // Five seconds into the song before unplugging.
        advance(5000);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(R.drawable.ic_play_arrow_green_800_24dp, (int) actionIcons().get(0));
        gallery.findViewById(R.id.controllersPlayStop).performClick();
        advance(1000);
        assertPlaying(TOP_TAB, 8);
        // A position under 5000 ms one second after play shows the song started over instead of
        // resuming near 6 s.
        assertTrue(player().getCurrentPositionRaw() < 5000);
    }

    // after a restart the last tab is selected and the last song is ready in the notification
    @Test
    public void restartRestoresTabAndSong() throws Exception {
        launchToMainScreen();
        selectTab(CHILL_TAB);
        play(CHILL_TAB, 3);
        // Top is selected after the song starts, yet after restart() Chill, the tab of the song
        // played, is expected.
        selectTab(TOP_TAB);
        restart();
        assertEquals(TabsService.inst().getPositionById(CHILL_TAB), ((TabLayout) gallery.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        assertEquals(song(CHILL_TAB, 3).title, notificationTitle());
        // The restored song is only loaded: the notification offers play.
        assertEquals(R.drawable.ic_play_arrow_green_800_24dp, (int) actionIcons().get(0));
        // Playing from the notification loads the restored song's source and starts it.
        tapNotification(0);
        waitUntil("the song loads", () -> source(song(CHILL_TAB, 3).sound_url).equals(player().getDataSource()));
        advance(1000);
        assertPlaying(CHILL_TAB, 3);
    }
}
