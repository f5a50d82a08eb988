/*
 * A fragment tab that shows the favorite songs, swapping a "no data" view for the grid when its
 * list is empty. onCreate takes the initial list from ContentProvider's map. refreshItems reloads
 * it from SongsController. needUpdate rebuilds the favorites in ContentProvider and compares them
 * with the displayed list by their id:tab keys.
 */
package lordario.good_songs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lordario.good_songs.adapters.MusicItemsAdapter;
import lordario.good_songs.datamodels.SongModel;

import java.util.List;

public class FavoriteTab extends BaseTab {

    private int position;
    private int id;
    private List<SongModel> songModelList;

    public FavoriteTab() {
    }

    /**
     * Passes the id to keepTabId as well as storing it; getTabId reads it back through keptTabId.
     */
    public FavoriteTab(int id, int position) {
        this.position = position;
        this.id = id;
        keepTabId(id);
    }

    @Override
    protected int getTabId() {
        return keptTabId(id);
    }

    /**
     * Does nothing before the view exists. Otherwise it takes the current list from
     * SongsController, toggles empty versus grid visibility, and replaces the adapter's items.
     */
    @Override
    void refreshItems() {
        if (getView() == null) {
            return;
        }
        songModelList = SongsController.inst().getListByTab(getTabId());
        if (songModelList != null && songModelList.size() > 0) {
            getView().findViewById(R.id.no_data_view).setVisibility(View.GONE);
            getView().findViewById(R.id.grid).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.grid).setVisibility(View.GONE);
        }
        adapter.clearItems();
        adapter.setItems(songModelList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns false without an activity. It returns true when the rebuilt list is missing, when
     * nothing is displayed yet, when the sizes differ, or when the ordered id:tab keys differ. Old
     * "5:2;" against new "5:2;" gives false, while a reordered list gives true.
     */
    public boolean needUpdate(){
        if(getActivity() == null){
            return false;
        }
        ContentProvider.getInstance(getActivity()).updateFavoriteUrls();

        List<SongModel> arrayList = SongsController.inst().getListByTab(getTabId());
        if(arrayList!=null) {
            if (songModelList == null || arrayList.size() != songModelList.size()) {
                return true;
            } else {
                String newKeys = "";
                for (SongModel model : arrayList) {
                    newKeys += model.id + ":" + model.tab + ";";
                }
                String oldKeys = "";
                for (SongModel model : songModelList) {
                    oldKeys += model.id + ":" + model.tab + ";";
                }
                if(!newKeys.equals(oldKeys)){
                    return true;
                }else{
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial list comes from ContentProvider's map, while refreshItems later reads
        // SongsController.
        songModelList = ContentProvider.getInstance(getActivity()).getUrls().get(getTabId());
        adapter = new MusicItemsAdapter(
                ContentProvider.getInstance(getActivity()).getUrls().get(getTabId()), getActivity());
        adapter.setCurrentTab(getTabId());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Visibility here uses the list captured in onCreate; later changes come through
        // refreshItems.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (songModelList != null && songModelList.size() > 0) {
            view.findViewById(R.id.no_data_view).setVisibility(View.GONE);
            view.findViewById(R.id.grid).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.no_data_view).setVisibility(View.VISIBLE);
            view.findViewById(R.id.grid).setVisibility(View.GONE);
        }
        return view;
    }

}
