/*
 * Callback with no arguments, invoked through onLoadMore.
 */
package lordario.good_songs.interfaces;

public interface OnLoadMoreListener {
    void onLoadMore();
}
