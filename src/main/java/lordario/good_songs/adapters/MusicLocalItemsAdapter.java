/*
 * Shows locally stored songs as list or grid rows with artwork and play state, without the
 * favorite and download controls of MusicItemsAdapter. Each bind redraws a row from its SongModel.
 * A tap posts OnPlayEvent or OnPauseEvent and then refreshes the list. updateVH writes play state
 * back into this list and into ContentProvider's per-tab list.
 */
package lordario.good_songs.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import lordario.good_songs.ContentProvider;
import lordario.good_songs.R;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;
import lordario.good_songs.interfaces.DownloadClickListener;
import lordario.good_songs.interfaces.MusicItemsAdapterInterface;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.PersistantStorage;

import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class MusicLocalItemsAdapter extends RecyclerView.Adapter<MusicLocalItemsAdapter.ViewHolder> implements MusicItemsAdapterInterface {

    /**
     * This is the caller's list itself, changed in place by setItems and clearItems.
     */
    private List<SongModel> items;
    private Context context;
    private int currentTab = 0;

    public MusicLocalItemsAdapter(List<SongModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void clearItems() {
        if (items != null) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public SongModel getItem(int pos) {
        return this.items.get(pos);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (PersistantStorage.getProperty("viewModeList")) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_local, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_local, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }


    @Override
    public void setDownloadClickListener(DownloadClickListener listener) {

    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private TextView title;
        private TextView subtitle;
        private ImageView imageViewStart;
        private ImageView imageView;
        private FrameLayout loadSoundSpinner;

        private View clickArea;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            imageView = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            imageViewStart = itemView.findViewById(R.id.imagePlay);
            loadSoundSpinner = itemView.findViewById(R.id.loadSoundSpinner);
            clickArea = itemView.findViewById(R.id.clickArea);
        }


        void bind(SongModel model, int pos) {
            title.setText(model.title);
            subtitle.setText(model.subtitle);

            // Without an artwork path, any pending load for this reused view is cancelled so that
            // it cannot replace the placeholder later.
            if (model.bitmapLocalUrl != null) {
                Picasso.get().load(model.bitmapLocalUrl).placeholder(R.drawable.pholder_song_dark).error(R.drawable.pholder_song_dark).resize(200, 200).centerCrop().into(imageView);
            } else {
                Picasso.get().cancelRequest(imageView);
                imageView.setImageResource(R.drawable.pholder_song_dark);
            }

            // Holders are reused, so the spinner, background, icon and title selection are set in
            // both branches.
            if (model.isLoading) {
                loadSoundSpinner.setVisibility(View.VISIBLE);
            } else {
                loadSoundSpinner.setVisibility(View.GONE);
            }


            if (model.isPlaying) {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColorActive));
                imageViewStart.setImageResource(R.drawable.ic_stop_grey_400_24dp);
                title.setSelected(true);
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColor));
                imageViewStart.setImageResource(R.drawable.ic_play_arrow_grey_400_24dp);
                title.setSelected(false);
            }

            clickArea.setOnClickListener((view) -> {
                if (model.isPlaying) {
                    AppEvents.send(new OnPauseEvent(pos));
                } else {
                    // Play events here carry the song's own tab rather than currentTab.
                    AppEvents.send(new OnPlayEvent(pos, model.tab));

                }

                // Every row is redrawn from its model after the event is posted.
                getAdapter().notifyDataSetChanged();

            });
        }


        private MusicLocalItemsAdapter getAdapter() {
            return MusicLocalItemsAdapter.this;
        }
    }


    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void setItems(Collection<SongModel> items) {
        // Appends to the current list rather than replacing it.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void updateVH(int position, int tabId, boolean isPlaying) {
        try {
            SongModel item = ContentProvider.getInstance(context).getUrls().get(tabId).get(position);
            this.items.get(position).isPlaying = isPlaying;
            item.isPlaying = isPlaying;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
