/*
 * Selects where DownloadMusicHandler saves a song and how it applies it.
 */
package lordario.good_songs.utils;

public enum DownloadingTarget {
    RINGTONE,
    ALARM,
    MUSIC
}
