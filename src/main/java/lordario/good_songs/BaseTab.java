/*
 * Base fragment for a tab of songs. A subclass must set adapter before onCreateView runs, because
 * onCreateView hooks download taps into it and wraps it for the RecyclerView. While the view
 * exists, the fragment is registered with AppEvents, so a view-mode change event rebuilds the
 * list's layout manager and wrapper. Share and download both look up the song by its adapter
 * position when called. The tab id is stored in the fragment's arguments so that it survives
 * recreation.
 */
package lordario.good_songs;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lordario.good_songs.adapters.AdWrapperAdapter;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnViewsModeChangeEvent;
import lordario.good_songs.interfaces.MusicItemsAdapterInterface;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.AppmetricaEventsHelper;
import lordario.good_songs.utils.DownloadMusicHandler;
import lordario.good_songs.utils.DownloadingTarget;
import lordario.good_songs.utils.PersistantStorage;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseTab extends Fragment {

    /**
     * Request code passed with the storage permission request; the system returns it with the
     * permission result.
     */
    private static final int PERMISSION_REQUEST_WRITE_STORAGE = 121;
    // a native ad after every NATIVE_STEP songs
    private static final int NATIVE_STEP = 10;
    /**
     * Column count used only when the stored view mode is grid.
     */
    private static final int GRID_COLUMNS = 2;
    private static final String ARG_TAB_ID = "id";

    /**
     * Set by subclasses in onCreate; onCreateView calls it unguarded, so it must not be null by
     * then.
     */
    public MusicItemsAdapterInterface adapter;

    private RecyclerView recyclerView;
    private Button loadMoreBtn;

    /**
     * Subclasses resolve this through keptTabId, so a recreated fragment still gets the id it was
     * built with.
     */
    protected abstract int getTabId();

    // the tab's id goes with the fragment's arguments, which the system keeps when it recreates the fragment
    void keepTabId(int id) {
        Bundle args = new Bundle();
        args.putInt(ARG_TAB_ID, id);
        setArguments(args);
    }

    /**
     * Arguments win over the passed value, because a fragment recreated through the empty
     * constructor has lost its fields. The fallback applies only when no arguments were set; if a
     * bundle lacks the key, getInt returns 0.
     */
    int keptTabId(int id) {
        return getArguments() != null ? getArguments().getInt(ARG_TAB_ID) : id;
    }

    abstract void refreshItems();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment, container, false);
        recyclerView = view.findViewById(R.id.grid);
        loadMoreBtn = view.findViewById(R.id.loadMoreBtn);
        // The listener uses only the position and always asks for a plain music download; the
        // songModel it receives is ignored.
        adapter.setDownloadClickListener((position, songModel) -> initiateDownload(position, DownloadingTarget.MUSIC));
        // Must follow both findViewById calls, since setUpList reads recyclerView and loadMoreBtn.
        setUpList();
        // Paired with the unregister in onDestroyView, so events reach this fragment only while
        // its views exist.
        AppEvents.register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        AppEvents.unregister(this);
        super.onDestroyView();
    }

    // list or grid as chosen in the menu; the songs are paged and mixed with native ads
    private void setUpList() {
        // A stored true selects a single-column list; false selects a grid of GRID_COLUMNS.
        recyclerView.setLayoutManager(PersistantStorage.getProperty("viewModeList")
                ? new LinearLayoutManager(getActivity())
                : new GridLayoutManager(getActivity(), GRID_COLUMNS));
        // The cast requires the adapter implementation to also be a RecyclerView.Adapter,
        // otherwise it throws ClassCastException. A new wrapper is made on every call and is also
        // given the load-more button.
        recyclerView.setAdapter(new AdWrapperAdapter((RecyclerView.Adapter) adapter, recyclerView, NATIVE_STEP, getActivity(), loadMoreBtn));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewModeChange(OnViewsModeChangeEvent event) {
        // Runs on the main thread, which is required because it replaces the layout manager and
        // adapter.
        setUpList();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Button getLoadMoreBtn() {
        return loadMoreBtn;
    }

    /**
     * Asks only when the permission is not yet granted, so a repeat call makes no second request.
     */
    public void initiateCheckPermission() {
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
        }
    }

    public void initiateShare(int position) {
        SongModel song = adapter.getItem(position);
        // The Play Store page for this app's own package, appended to the share text.
        String link = "https://play.google.com/store/apps/details?id=" + requireContext().getPackageName();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, song.title);
        // The text comes out as "title - subtitle", a newline, the sound URL, a newline, then the
        // share_text string with the link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, song.title + " - " + song.subtitle + "\n" + song.sound_url
                + "\n" + getString(R.string.share_text, link));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
        AppmetricaEventsHelper.shareEventReport();
    }

    public void initiateDownload(int position, DownloadingTarget target) {
        // The song is taken from the adapter at call time, and the new handler is not kept here.
        new DownloadMusicHandler(requireActivity(), target, adapter.getItem(position));
    }
}
