/*
 * Robolectric end-to-end tests of downloading and sharing songs, built on AppTestBase's launch
 * helpers and its local song server. Most tests start a download from the bottom panel's menu or a
 * row's download button, pass through the reward-video dialog, and then check what was written:
 * files under the public directories, paths the server was asked for, or MediaStore rows behind
 * the default ringtone and alarm. Failure cases check which dialog appears instead. The share test
 * inspects the chooser intents that were started.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DownloadShareTest extends AppTestBase {

    /**
     * Runs the main looper until the newest dialog is showing and contains that view, because
     * dialogs appear only after background work. It fails after waitUntil's 10-second limit.
     */
    private Dialog dialogWith(int viewId) {
        waitUntil("a dialog with " + viewId, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Taps the reward video, waits for the done dialog, and returns its description, which callers
     * search for the file name or folder.
     */
    private String watchVideo() {
        dialogWith(R.id.button_watch_video).findViewById(R.id.button_watch_video).performClick();
        return ((TextView) dialogWith(R.id.button_download_done).findViewById(R.id.music_loading_done_desc)).getText().toString();
    }

    // panel menu download -> song server, reward video, file in Music, done dialog
    @Test
    public void panelMenuDownloadsToMusic() throws Exception {
        // Started before launch so that HTTP to the songs' host is proxied to it once the download
        // begins.
        startSongServer();
        launchToMainScreen();
        play(TOP_TAB, 0);
        panelMenu(R.id.item_menu_download);
        String done = watchVideo();
        // Song 0 of the top tab is fetched by its URL path and saved under its title plus the
        // URL's extension.
        assertTrue(served.contains("/top/00_summer_rain.mp3"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Summer Rain.mp3");
        // The file holds exactly the default handler's body, "audio of " plus the path.
        assertEquals("audio of /top/00_summer_rain.mp3", new String(Files.readAllBytes(file.toPath())));
        assertTrue(done, done.contains("Summer Rain.mp3"));
    }

    /**
     * insert returns ids equal to rows.size() after adding, so ids are 1-based. With an empty
     * store, the first insert gets id 1 and is read back from rows.get(0) as its _data path.
     */
    private String defaultFile(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return DeviceMediaStore.rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
    }

    // ringtone and alarm land in Ringtones / Alarms and become the defaults
    @Test
    public void ringtoneAndAlarmAreSet() throws Exception {
        // An empty install resets the rows and the refusal flag, so the app's inserts start at id
        // 1.
        DeviceMediaStore.install();
        startSongServer();
        launchToMainScreen();
        play(TOP_TAB, 1);
        panelMenu(R.id.item_menu_ringtone);
        watchVideo();
        File ringtone = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Midnight Drive.mp3");
        assertEquals(ringtone.getAbsolutePath(), defaultFile(RingtoneManager.TYPE_RINGTONE));
        // A second action on the same playing song must add its own file and default rather than
        // reuse the ringtone's.
        panelMenu(R.id.item_menu_alarm);
        watchVideo();
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Midnight Drive.mp3");
        assertEquals(alarm.getAbsolutePath(), defaultFile(RingtoneManager.TYPE_ALARM));
        assertTrue(ringtone.exists() && alarm.exists());
    }

    /**
     * Depth-first search for the first ListView in the tree, returning null if there is none. A
     * view that is not a ViewGroup fails the loop test immediately, so leaves return null.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // a song's download button saves into the folder chosen in Settings' folder dialog
    @Test
    public void downloadButtonSavesToFolderChosenInSettings() throws Exception {
        startSongServer();
        launchToMainScreen();
        // Created before the dialog opens, so that the chooser can list it.
        File folder = new File(Environment.getExternalStorageDirectory(), "MySongs");
        assertTrue(folder.mkdirs());
        clickMenu(R.id.showSettings);
        // The settings screen is built by hand from the intent the menu tap started.
        Robolectric.buildActivity(SettingsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.changeDownloadBtn).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView dirs = listIn(chooser.getWindow().getDecorView());
        for (int i = 0; i < dirs.getCount(); i++) {
            // Clicks every entry equal to "MySongs"; the chooser only needs the position and id,
            // so the view can be null.
            if ("MySongs".equals(dirs.getItemAtPosition(i))) dirs.performItemClick(null, i, i);
        }
        // Confirming stores the choice that the row's download button then uses.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        row(TOP_TAB, 3).findViewById(R.id.downloadButton).performClick();
        String done = watchVideo();
        assertTrue(new File(folder, "Paper Planes.mp3").exists());
        // The done text names the chosen folder's absolute path, not the default Music folder.
        assertTrue(done, done.contains(folder.getAbsolutePath()));
    }

    // no song server -> failed dialog; device offline -> reward video try-again dialog
    @Test
    public void failedDownloadAndFailedVideo() throws Exception {
        // No song server yet, so the download request fails and the dialog with the failure close
        // button appears.
        launchToMainScreen();
        row(TOP_TAB, 2).findViewById(R.id.downloadButton).performClick();
        assertNotNull(dialogWith(R.id.reward_failed_dialog_error_button_close));
        // With the server up, the same row gets as far as the watch-video dialog.
        startSongServer();
        row(TOP_TAB, 2).findViewById(R.id.downloadButton).performClick();
        dialogWith(R.id.button_watch_video);
        // Going offline just before the tap makes the video fail, so the try-again dialog appears
        // instead of a download.
        offline();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_watch_video).performClick();
        TextView title = dialogWith(R.id.download_dialog_done_title).findViewById(R.id.download_dialog_done_title);
        assertEquals(app.getString(R.string.dialog_reward_video_try_again_title), title.getText().toString());
    }

    // a redirect fails the download; a transfer cut off midway fails, and the next try fetches the whole song
    @Test
    public void redirectOrCutOffTransferFails() throws Exception {
        startSongServer();
        // A one-element array lets the handler lambda see later changes of mode, which a plain
        // local could not.
        String[] answer = {"redirect"};
        serve("/top/02_golden_hour.mp3", exchange -> {
            // The 302 points at the songs' host; the test expects the failure dialog, so no file
            // is saved from it.
            if (answer[0].equals("redirect")) exchange.getResponseHeaders().add("Location", SONGS + "moved");
            // A length of 0 makes the server send a chunked body of unknown length.
            exchange.sendResponseHeaders(answer[0].equals("redirect") ? 302 : 200, 0);
            exchange.getResponseBody().write(("<html>" + answer[0] + "</html>").getBytes());
            exchange.getResponseBody().flush();
            // Throwing after the flush leaves the chunked body without its final chunk, so the
            // client sees a transfer cut off midway.
            if (answer[0].equals("cut")) throw new IOException("connection lost");
            exchange.close();
        });
        launchToMainScreen();
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Golden Hour.mp3");
        row(TOP_TAB, 2).findViewById(R.id.downloadButton).performClick();
        // Dismissing is needed so the next dialogWith cannot match this same dialog.
        dialogWith(R.id.reward_failed_dialog_error_button_close).dismiss();
        answer[0] = "cut";
        row(TOP_TAB, 2).findViewById(R.id.downloadButton).performClick();
        dialogWith(R.id.reward_failed_dialog_error_button_close).dismiss();
        // Looked up before the tap; the favourite fetch fails in cut mode, and the spinner turning
        // GONE marks its end.
        View spinner = row(TOP_TAB, 2).findViewById(R.id.loadSoundSpinner);
        row(TOP_TAB, 2).findViewById(R.id.favorite_item).performClick();
        waitUntil("the favourite fails", () -> spinner.getVisibility() == View.GONE);
        assertFalse(song(TOP_TAB, 2).isFavorite);

        // Now the handler answers 200 with the full body and closes normally.
        answer[0] = "whole song";
        row(TOP_TAB, 2).findViewById(R.id.downloadButton).performClick();
        watchVideo();
        // The file holds the complete body, not the part left by the cut-off attempt.
        assertEquals("<html>whole song</html>", new String(Files.readAllBytes(music.toPath())));
        row(TOP_TAB, 2).findViewById(R.id.favorite_item).performClick();
        waitUntil("the favourite", () -> song(TOP_TAB, 2).isFavorite);
        // The favourite copy is named "fav_" plus the URL's file name, inside the app's files
        // directory.
        File favourite = new File(app.getFilesDir(), "fav_02_golden_hour.mp3");
        assertEquals("<html>whole song</html>", new String(Files.readAllBytes(favourite.toPath())));
    }

    // a song whose URL has no extension is saved under its title alone
    @Test
    public void songUrlWithoutExtension() throws Exception {
        startSongServer();
        launchToMainScreen();
        // The model is changed in place, so the next download uses this extension-less URL.
        song(TOP_TAB, 3).sound_url = SONGS + "top/paper_planes";
        row(TOP_TAB, 3).findViewById(R.id.downloadButton).performClick();
        watchVideo();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Paper Planes");
        // The default handler still serves the new path, and the saved name is the title alone.
        assertEquals("audio of /top/paper_planes", new String(Files.readAllBytes(file.toPath())));
    }

    // a media store that refuses the new ringtone leaves the current one set
    @Test
    public void refusedRingtoneKeepsTheCurrentOne() throws Exception {
        // One existing song, which gets id 1 in the store.
        DeviceMediaStore.install(new String[]{"Old Bell", "Phone", "/sdcard/Ringtones/bell.mp3"});
        Uri bell = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, bell);
        // Set after install, because install resets the flag to false.
        DeviceMediaStore.refusesInserts = true;
        startSongServer();
        launchToMainScreen();
        play(TOP_TAB, 1);
        panelMenu(R.id.item_menu_ringtone);
        watchVideo();
        // The insert returned null, and the earlier default stays in place.
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    // panel menu share and toolbar share start a chooser with ACTION_SEND
    @Test
    public void shareSongAndApp() {
        // No song server is needed, because sharing only builds intents.
        launchToMainScreen();
        play(TOP_TAB, 0);
        panelMenu(R.id.item_menu_share);
        // The panel's share starts a chooser whose EXTRA_INTENT is the inner ACTION_SEND.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The song's own URL goes into the shared text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(SONGS + "top/00_summer_rain.mp3"));
        clickMenu(R.id.share);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The app share carries the Play Store link built from the app's package name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=lordario.good_songs"));
    }
}
