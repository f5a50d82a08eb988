/*
 * Wraps another RecyclerView adapter, places native ads between its rows, and shows the combined
 * list one page of 30 rows at a time. Ads live in a sparse array keyed by wrapper position, and
 * the position helpers use it to map each row either to an ad or to an index in the user adapter.
 * Each change reported by the user adapter posts an OnFillNativeAdEvent, and the subscriber
 * (registered only while attached to a RecyclerView) places AdHelper ads at the next free slots. A
 * scroll listener shows a load-more button near the end of the page, and pressing it raises the
 * page and refreshes both adapters.
 */
package lordario.good_songs.adapters;

import android.app.Activity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lordario.good_songs.App;
import lordario.good_songs.R;
import lordario.good_songs.events.OnFillNativeAdEvent;
import lordario.good_songs.utils.AdHelper;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.AppmetricaEventsHelper;
import lordario.good_songs.utils.PersistantStorage;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Non-ad rows take their view types, holders and bindings from this adapter.
     */
    private RecyclerView.Adapter userAdapter;
    /**
     * Distance between consecutive ad positions: the requested step plus one, so that many user
     * rows sit between two ads.
     */
    private int nativeStep;
    /**
     * It must differ from every view type the user adapter returns, since onCreateViewHolder
     * routes only other types to it.
     */
    private static final int VIEW_HOLDER_NATIVE_AD_TYPE = 600;
    /**
     * Keys grow by nativeStep because findNextAdPosition always extends past the highest key.
     */
    private SparseArray<UnifiedNativeAd> nativeAdList = new SparseArray<>();
    private int page = 1;

    private int visibleThreshold = 2;
    /**
     * getItemCount sets lastPage as a side effect, and the scroll listener reads whatever the
     * latest call left.
     */
    private int lastVisibleItem, totalItemCount;
    private boolean lastPage = false;

    public AdWrapperAdapter(RecyclerView.Adapter userAdapter, RecyclerView recyclerView, int nativeStep, final Activity activity, final View loadMoreButton) {
        this.userAdapter = userAdapter;
        // With a step of 5 this stores 6, which puts ads at positions 5, 11 and 17 with five user
        // rows between them.
        this.nativeStep = nativeStep + 1;

        AdHelper.getInstance().loadNativeAds(activity);

        // Each press reveals 30 more rows, refreshes both adapters, then shows an interstitial and
        // reports an analytics event.
        loadMoreButton.setOnClickListener(v -> {
            page++;
            notifyDataSetChanged();
            userAdapter.notifyDataSetChanged();
            AdHelper.getInstance().showInterstitialAd();
            AppmetricaEventsHelper.loadMoreEventReport();
        });

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            // Removes every scroll listener already on the list, including any added elsewhere,
            // before adding this one.
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    super.onScrolled(rv, dx, dy);

                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Example: with 30 rows shown, the button appears once row 28 is the last
                    // visible one (30 <= 28 + 2). On the last page it stays hidden.
                    if (!lastPage && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // The fade runs only when visibility actually changes, not on every scroll
                        // callback.
                        if (loadMoreButton.getVisibility() != View.VISIBLE) {
                            loadMoreButton.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
                        }
                        loadMoreButton.setVisibility(View.VISIBLE);
                    } else {
                        if (loadMoreButton.getVisibility() != View.GONE) {
                            loadMoreButton.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
                        }
                        loadMoreButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        // Only full changes and insertions are observed, and each one refreshes the wrapper and
        // asks for ads in any newly available slots.
        userAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                notifyDataSetChanged();
                AppEvents.send(new OnFillNativeAdEvent());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                notifyDataSetChanged();
                AppEvents.send(new OnFillNativeAdEvent());
            }
        });


    }

    /**
     * Subtracts the ads that come before the position, capped at the number of ads held. With
     * nativeStep 6 and ads at 5 and 11, position 7 maps to 6 and position 12 maps to 10. The
     * result is meaningful only for non-ad positions.
     */
    private int getPositionInUserAdapter(int wrapperPosition) {
        int nativeAdsBefore = Math.min(nativeAdList.size(), (wrapperPosition / nativeStep));
        return wrapperPosition - nativeAdsBefore;
    }

    /**
     * The first ad goes at nativeStep - 1. Each later ad goes nativeStep after the highest key,
     * because SparseArray keys stay sorted.
     */
    private int findNextAdPosition() {
        if (nativeAdList.size() > 0) {
            return nativeAdList.keyAt(nativeAdList.size() - 1) + nativeStep;
        } else {
            return nativeStep - 1;
        }
    }

    private int getNativeAdsCount() {
        if (nativeAdList != null) {
            return nativeAdList.size();
        }
        return 0;
    }


    private boolean isNativeAdPosition(int position) {
        return nativeAdList.get(position) != null;
    }

    /**
     * A slot is usable when no ad occupies it and it lies inside the current count, which the page
     * cap can limit.
     */
    private boolean canUseThisPosition(int position) {
        return nativeAdList.get(position) == null && getItemCount() > position;
    }

    private int getUserAdapterItemCount() {
        if (userAdapter != null) {
            return userAdapter.getItemCount();
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        AppEvents.register(this);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        AppEvents.unregister(this);
    }

    /**
     * Releases each ad and empties the map without notifying the list.
     */
    public void destroyNativeAds() {
        if (nativeAdList != null) {
            for (int i = 0; i < nativeAdList.size(); i++) {
                nativeAdList.valueAt(i).destroy();
            }
            nativeAdList.clear();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void fillListWithAd(OnFillNativeAdEvent event) {
        int position = findNextAdPosition();
        while (canUseThisPosition(position)) {
            UnifiedNativeAd nextAds = AdHelper.getInstance().getNativeAd();
            if (nextAds == null) {
                return;
            }

            nativeAdList.put(position, nextAds);
            notifyItemInserted(position);

            position = findNextAdPosition();

        }
    }


    @Override
    public int getItemCount() {
        int itemsCount = getUserAdapterItemCount() + getNativeAdsCount();
        // Example with 75 items and ads in total: page 1 shows 30, page 2 shows 60, and page 3 is
        // the last page and shows all 75. With ads disabled, every row shows at once.
        lastPage = page * 30 > itemsCount || App.getInstance().adDisabled;

        return lastPage ? itemsCount : page * 30;
    }

    @Override
    public int getItemViewType(int position) {
        if (isNativeAdPosition(position)) {
            return VIEW_HOLDER_NATIVE_AD_TYPE;
        } else {
            return userAdapter.getItemViewType(getPositionInUserAdapter(position));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_HOLDER_NATIVE_AD_TYPE) {
            View view;
            if (PersistantStorage.getProperty("viewModeList")) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ad, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_ad, parent, false);
            }
            return new NativeCustomAdViewHolder(view);
        } else {
            return userAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NativeCustomAdViewHolder) {
            ((NativeCustomAdViewHolder) holder).bind(nativeAdList.get(position));
        } else {
            userAdapter.onBindViewHolder(holder, getPositionInUserAdapter(position));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof NativeCustomAdViewHolder) {
            ((NativeCustomAdViewHolder) holder).recycle();
        }
    }


    static class NativeCustomAdViewHolder extends RecyclerView.ViewHolder {

        private TextView adTitle;

        private TextView adCallToAction;

        private MediaView nativeIconView;

        private UnifiedNativeAdView adView;

        /**
         * The asset views are registered with the ad view here, before bind attaches an ad.
         */
        NativeCustomAdViewHolder(View view) {
            super(view);
            adView = view.findViewById(R.id.custom_native_view);
            adTitle = view.findViewById(R.id.ad_title);
            adCallToAction = view.findViewById(R.id.ad_call_to_action);
            nativeIconView = view.findViewById(R.id.ad_image);

            adView.setMediaView(nativeIconView);
            adView.setHeadlineView(adTitle);
            adView.setCallToActionView(adCallToAction);
            adView.setAdvertiserView(adView.findViewById(R.id.ad_sponsored));
        }

        void bind(UnifiedNativeAd ad) {
            if (adView.getHeadlineView() != null) {
                ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
            }

            // A TextView that ellipsizes with a marquee scrolls only while it is selected.
            adTitle.setSelected(true);

            if (adView.getCallToActionView() != null) {
                ((TextView) adView.getCallToActionView()).setText(ad.getCallToAction());
            }

            adView.setNativeAd(ad);
        }

        void recycle() {
        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }

    }
}
