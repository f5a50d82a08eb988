/*
 * Shows songs from a SongModel list as list or grid rows with play, favorite and download
 * controls. Each bind rebuilds a row from its model: play state, loading spinner, favorite status
 * fetched from ContentProvider, and a pulsing download button while the song plays. Clicks do not
 * play or pause anything themselves. They post OnPlayEvent or OnPauseEvent and refresh the list,
 * and updateVH writes play state back into this list and into ContentProvider's per-tab lists.
 * Favorite toggles go through ContentProvider and DownloadHelper and announce their result with an
 * OnFavoriteResultEvent.
 */
package lordario.good_songs.adapters;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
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
import lordario.good_songs.TabsService;
import lordario.good_songs.datamodels.FavoriteItem;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnFavoriteResultEvent;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;
import lordario.good_songs.interfaces.DownloadClickListener;
import lordario.good_songs.interfaces.MusicItemsAdapterInterface;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.AppmetricaEventsHelper;
import lordario.good_songs.utils.DownloadHelper;
import lordario.good_songs.utils.PersistantStorage;

import com.squareup.picasso.Picasso;

import java.util.Collection;
import java.util.List;

public class MusicItemsAdapter extends RecyclerView.Adapter<MusicItemsAdapter.ViewHolder> implements MusicItemsAdapterInterface {

    /**
     * This is the caller's list itself, changed in place by setItems and clearItems.
     */
    private List<SongModel> items;
    Context context;
    /**
     * Tab index sent with every play event from this adapter.
     */
    private int currentTab = 0;

    /**
     * Download clicks are forwarded here with the row position and model.
     */
    private DownloadClickListener downloadListener;

    public MusicItemsAdapter(List<SongModel> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public void setDownloadClickListener(DownloadClickListener listener) {
        downloadListener = listener;
    }

    @Override
    public void clearItems() {
        // Does nothing when the adapter was given no list.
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
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void setCurrentTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private View view;
        private TextView title;
        private TextView subtitle;
        private ImageView imageViewStart;
        private ImageView imageView;
        private ImageView downloadButton;
        FrameLayout loadSoundSpinner;
        ImageView favButton;
        ObjectAnimator animator;

        private View clickArea;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            imageView = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            downloadButton = itemView.findViewById(R.id.downloadButton);
            imageViewStart = itemView.findViewById(R.id.imagePlay);
            favButton = itemView.findViewById(R.id.favorite_item);
            loadSoundSpinner = itemView.findViewById(R.id.loadSoundSpinner);
            clickArea = itemView.findViewById(R.id.clickArea);
        }


        void bind(SongModel model, int pos) {
            title.setText(model.title);
            subtitle.setText(model.subtitle);
            // Artwork loads asynchronously, scaled and cropped to 200 by 200, with a gradient
            // shown until it arrives.
            Picasso.get().load(model.image_id).placeholder(R.drawable.gradient_draw).resize(200, 200).centerCrop().into(imageView);

            if (model.isLoading) {
                loadSoundSpinner.setVisibility(View.VISIBLE);
            } else {
                loadSoundSpinner.setVisibility(View.GONE);
            }
            // Holders are reused, so any scale and animation left by a previous row are reset
            // before this row's state is applied.
            downloadButton.setScaleX(1f);
            downloadButton.setScaleY(1f);
            downloadButton.clearAnimation();
            downloadButton.animate().cancel();
            if (animator != null) {
                animator.cancel();
            }
            if (model.isPlaying) {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColorActive));
                imageViewStart.setImageResource(R.drawable.ic_stop_grey_400_24dp);
                title.setSelected(true);
                // While playing, the download button pulses between normal size and 1.4 times,
                // each half taking 310 ms, until the next bind cancels it.
                animator = ObjectAnimator.ofPropertyValuesHolder(downloadButton,
                        PropertyValuesHolder.ofFloat("scaleX", 1.4f),
                        PropertyValuesHolder.ofFloat("scaleY", 1.4f));
                animator.setDuration(310);
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setRepeatMode(ObjectAnimator.REVERSE);
                animator.start();
            } else {
                view.setBackgroundColor(context.getResources().getColor(R.color.listItemBgColor));
                imageViewStart.setImageResource(R.drawable.ic_play_arrow_grey_400_24dp);
                title.setSelected(false);
                downloadButton.animate().cancel();
            }

            // Favorite status is looked up again on every bind and cached on the model together
            // with the stored file URI.
            FavoriteItem item = ContentProvider.getInstance(context).getIfFavorite(model, context);

            model.isFavorite = item != null;
            if (model.isFavorite) {
                model.favUri = item.uri;
            }

            if (model.isFavorite) {
                favButton.setImageResource(R.drawable.ic_heart_fav_red);
            } else {
                favButton.setImageResource(R.drawable.ic_heart_fav);
            }
            favButton.setOnClickListener((v) -> {
                DownloadHelper downloadHelper = new DownloadHelper();

                // Unfavoriting clears the stored URI, then passes the model to addToFavorite, the
                // same call the favoriting path uses.
                if (model.isFavorite) {
                    model.favUri = null;
                    favButton.setImageResource(R.drawable.ic_heart_fav);

                    ContentProvider.getInstance(getAdapter().context).addToFavorite(model, getAdapter().context);
                    AppEvents.send(new OnFavoriteResultEvent(true, false));
                    TabsService.inst().onTabDataChange(model.tab);

                } else {
                    loadSoundSpinner.setVisibility(View.VISIBLE);
                    // The file name is the last path segment of the URL, so ".../track.mp3" gives
                    // "track.mp3". A URL without a slash is used whole, because lastIndexOf
                    // returns -1.
                    downloadHelper.downloadFavoriteMusic(model.sound_url, model.sound_url.substring(model.sound_url.lastIndexOf('/') + 1), new DownloadHelper.DownloadFavoriteMusicListener() {
                        @Override
                        public void downloadSuccess(String uri) {
                            model.favUri = uri;

                            ContentProvider.getInstance(getAdapter().context).addToFavorite(model, getAdapter().context);
                            loadSoundSpinner.setVisibility(View.GONE);
                            // isFavorite is read again after addToFavorite, so the icon and the
                            // event follow whatever state that call leaves on the model.
                            if (model.isFavorite) {
                                favButton.setImageResource(R.drawable.ic_heart_fav_red);
                                AppEvents.send(new OnFavoriteResultEvent(true, true));
                                AppmetricaEventsHelper.favoriteEventReport(model.tab, model.id);
                            } else {
                                model.favUri = null;
                                favButton.setImageResource(R.drawable.ic_heart_fav);
                                AppEvents.send(new OnFavoriteResultEvent(true, false));
                            }
                            TabsService.inst().onTabDataChange(model.tab);
                        }

                        @Override
                        public void downloadFailed() {
                            // On failure only the spinner is hidden, and the favorite state and
                            // icon stay unchanged.
                            loadSoundSpinner.setVisibility(View.GONE);
                        }
                    }, getAdapter().context);
                }
            });

            // The handler is installed only if a listener exists at bind time, and the listener is
            // checked again on click.
            if (downloadListener != null) {
                downloadButton.setOnClickListener((v) -> {
                    if (getAdapter().downloadListener != null) {
                        getAdapter().downloadListener.onDownloadButtonClick(pos, model);
                    }
                });
            }

            // The position and tab are captured at bind time. After the event is posted, every row
            // is redrawn from its model.
            clickArea.setOnClickListener((view) -> {
                if (model.isPlaying) {
                    AppEvents.send(new OnPauseEvent(pos));
                } else {
                    AppEvents.send(new OnPlayEvent(pos, currentTab));
                }

                getAdapter().notifyDataSetChanged();
            });
        }

        public ImageView getDownloadButton() {
            return downloadButton;
        }


        /**
         * Gives the lambdas and callbacks access to the enclosing adapter.
         */
        private MusicItemsAdapter getAdapter() {
            return MusicItemsAdapter.this;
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
