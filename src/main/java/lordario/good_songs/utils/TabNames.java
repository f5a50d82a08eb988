/*
 * Names the four tabs as plain enum constants with no fields or behavior.
 */
package lordario.good_songs.utils;

public enum TabNames {
    REGULAR, SEARCH, MY_MUSIC, FAVORITE
}
