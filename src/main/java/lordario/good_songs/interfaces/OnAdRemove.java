/*
 * Single-method callback with no arguments and no result.
 */
package lordario.good_songs.interfaces;

public interface OnAdRemove {
    public void onAdRemove();
}
