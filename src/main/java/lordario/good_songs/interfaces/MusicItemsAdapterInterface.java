/*
 * Contract for a song-list adapter. Callers replace or clear its items, read one by position,
 * refresh it, set a position's playing state for a tab, choose the current tab and attach a
 * download listener.
 */
package lordario.good_songs.interfaces;

import lordario.good_songs.datamodels.SongModel;

import java.util.Collection;

public interface MusicItemsAdapterInterface {
    void setItems(Collection<SongModel> models);
    void clearItems();
    SongModel getItem(int position);
    void notifyDataSetChanged();
    void updateVH(int position, int tabId, boolean isPlaying);
    void setCurrentTab(int currentTab);
    void setDownloadClickListener(DownloadClickListener downloadClickListener);
}
