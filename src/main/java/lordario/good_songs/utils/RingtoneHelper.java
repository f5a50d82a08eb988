/*
 * Makes an audio file on disk the device's default ringtone or alarm sound by registering it in
 * the media store and pointing the system default at the new entry. Both public methods delegate
 * to customizeSettings, differing only in the DestRingtone passed.
 */
package lordario.good_songs.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;

public class RingtoneHelper {

    /**
     * Picks which media flag is set on the new row and which system default is changed.
     */
    private enum DestRingtone {
        ALARM,
        RINGTONE
    }

    /**
     * Asks the media scanner to scan the file, deletes any media row with the same path, then
     * inserts a fresh row, so the new row replaces earlier ones for that file. The title is the
     * text after the last slash: a path ending in /tones/song.mp3 gives song.mp3, and a path
     * without a slash keeps the whole path.
     */
    private static void customizeSettings(String path, DestRingtone destRingtone, Context context) {
        File file = new File(path);
        String name = path.substring(path.lastIndexOf('/') + 1, path.length());
        context.sendBroadcast(new
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + path)));


        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, name);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        // Only the flag matching destRingtone is true; the notification and music flags stay
        // false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, (destRingtone == DestRingtone.RINGTONE));
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, (destRingtone == DestRingtone.ALARM));
        values.put(MediaStore.Audio.Media.IS_MUSIC, (false));


        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});


        Uri newUri = context.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (newUri == null) return; // not in the media store: the current default stays
        RingtoneManager.setActualDefaultRingtoneUri(
                context, destRingtone == DestRingtone.RINGTONE ? RingtoneManager.TYPE_RINGTONE : RingtoneManager.TYPE_ALARM,
                newUri
        );
        if (destRingtone == DestRingtone.ALARM) {
            Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, newUri.toString());
        }
    }

    /**
     * The path must be an absolute file path, since it serves both as a file uri and as the media
     * DATA column.
     */
    public static void setUpOnAlarm(String path, Context context) {
        customizeSettings(path, DestRingtone.ALARM, context);
    }

    public static void setUpOnRingtone(String path, Context context) {
        customizeSettings(path, DestRingtone.RINGTONE, context);
    }

}
