/*
 * Callback that receives one String value through onChange.
 */
package lordario.good_songs.interfaces;

public interface OnSearchTabDataChange {
    void onChange(String value);
}
