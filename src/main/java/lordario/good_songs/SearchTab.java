/*
 * Shows search results for the app-wide search text as a tab, querying
 * ContentProvider.searchTracks and feeding the list to a MusicItemsAdapter. onCreate runs the
 * first query and builds the adapter. onCreateView then chooses between the no-data panel and the
 * grid. refreshItems repeats the query and that choice on each later call and announces it with an
 * OnSearchTabUpdEvent.
 */
package lordario.good_songs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lordario.good_songs.adapters.MusicItemsAdapter;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnSearchTabUpdEvent;
import lordario.good_songs.utils.AppEvents;

import java.util.List;

public class SearchTab extends BaseTab {

	private int id;

	private int position;

	private List<SongModel> songModelList;

	/**
	 * Public no-argument constructor so the framework can re-create the fragment; id and position
	 * then keep their defaults.
	 */
	public SearchTab() {
	}

	public SearchTab(int id, int position) {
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
		// Queries again on each call, so the list follows the current App searchText.
		songModelList = ContentProvider.getInstance(getActivity()).searchTracks(App.getInstance().searchText);
		View view = getView();
		// getView is null before onCreateView or after the view is destroyed; only the widget
		// updates are skipped then, and the event and adapter update still run.
		if (view != null) {
			View emptyView = view.findViewById(R.id.search_no_data_view);
			TextView searchResultText = emptyView.findViewById(R.id.searchResultText);
			if (songModelList == null || songModelList.size() <= 0) {
				// A null or empty search text shows the prompt text; otherwise the not-found
				// message is formatted with the text, so searching "abc" with no hits shows that
				// message containing "abc".
				if (App.getInstance().searchText == null || App.getInstance().searchText.isEmpty()) {
					searchResultText.setText(R.string.search_empty_text);
				} else {
					searchResultText.setText(getString(R.string.search_not_found, App.getInstance().searchText));
				}
				emptyView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.grid).setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				view.findViewById(R.id.grid).setVisibility(View.VISIBLE);
			}
		}

		AppEvents.send(new OnSearchTabUpdEvent());
		// On null or empty results the adapter keeps its previous items; only the grid was hidden
		// above.
		if(songModelList != null && songModelList.size() > 0) {
			adapter.clearItems();
			adapter.setItems(songModelList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (songModelList == null || songModelList.isEmpty()) {
			songModelList = ContentProvider.getInstance(getActivity()).searchTracks(App.getInstance().searchText);
		}
		// refreshItems uses adapter directly, so it relies on this having run first.
		adapter = new MusicItemsAdapter(songModelList, getActivity());
		adapter.setCurrentTab(getTabId());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (view != null) {
			View emptyView = view.findViewById(R.id.search_no_data_view);
			TextView searchResultText = emptyView.findViewById(R.id.searchResultText);
			// Same panel-or-grid choice as refreshItems, applied to the list loaded in onCreate.
			if (songModelList == null || songModelList.size() <= 0) {
				if (App.getInstance().searchText == null || App.getInstance().searchText.isEmpty()) {
					searchResultText.setText(R.string.search_empty_text);
				} else {
					searchResultText.setText(getString(R.string.search_not_found, App.getInstance().searchText));
				}
				emptyView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.grid).setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				view.findViewById(R.id.grid).setVisibility(View.VISIBLE);
			}

		}
		return view;
	}
}
