/*
 * A RegularTab whose list uses a MusicLocalItemsAdapter, created by newAdapter from the given
 * SongModel list and the tab's activity.
 */
package lordario.good_songs;

import lordario.good_songs.adapters.MusicLocalItemsAdapter;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.interfaces.MusicItemsAdapterInterface;

import java.util.List;

// the device's own songs, from MediaStore
public class MyMusicTab extends RegularTab {

    public MyMusicTab() {
    }

    public MyMusicTab(int id, int position) {
        super(id, position);
    }

    @Override
    MusicItemsAdapterInterface newAdapter(List<SongModel> songs) {
        return new MusicLocalItemsAdapter(songs, getActivity());
    }
}
