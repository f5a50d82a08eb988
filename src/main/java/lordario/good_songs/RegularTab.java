/*
 * Tab that shows the song list ContentProvider holds for its id. The two-argument constructor
 * stores id and position and puts the id into the arguments. The empty constructor is the one used
 * on recreation, when getTabId falls back to those arguments.
 */
package lordario.good_songs;

import android.os.Bundle;

import androidx.annotation.Nullable;

import lordario.good_songs.adapters.MusicItemsAdapter;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.interfaces.MusicItemsAdapterInterface;

import java.util.List;

public class RegularTab extends BaseTab {

    private int position;
    private int id;

    public RegularTab() {
    }

    public RegularTab(int id, int position) {
        this.position = position;
        this.id = id;
        keepTabId(id);
    }

    @Override
    protected int getTabId() {
        return keptTabId(id);
    }

    @Override
    void refreshItems() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so it exists before BaseTab.onCreateView uses it. The list is looked
        // up by tab id, not by position.
        adapter = newAdapter(ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()));
        adapter.setCurrentTab(getTabId());
    }

    /**
     * A separate method so that another adapter can be supplied for the same song list.
     */
    MusicItemsAdapterInterface newAdapter(List<SongModel> songs) {
        return new MusicItemsAdapter(songs, getActivity());
    }
}
