/*
 * Hosts the app's main tabbed screen: a ViewPager whose pages are the tab fragments held by
 * TabsService, plus the activity's top-bar donate button, search box and options menu.
 * onCreateView builds the pager, restores the last selected and last playing tab, and wires the
 * search and donate controls. The fragment is registered on the app event bus in onViewCreated and
 * unregistered in onDestroy, and it reacts to track start/finish, favorite, view-mode and
 * reward-premium events by updating tab adapters, the bottom panel and the top bar. The
 * currentTabNeedUpdate flag, set by ad and premium events, makes the next page the adapter hands
 * out reload its items.
 */
package lordario.good_songs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import lordario.good_songs.events.OnEqlShowEvent;
import lordario.good_songs.events.OnFreeVideoPremiumActivatedEvent;
import lordario.good_songs.events.OnFreeVideoPremiumExpiredEvent;
import lordario.good_songs.events.OnFreeVideoPremiumTimerTickEvent;
import lordario.good_songs.events.OnNotifyFavActionEvent;
import lordario.good_songs.events.OnPremiumClickEvent;
import lordario.good_songs.events.OnTrackFinishEvent;
import lordario.good_songs.events.OnTrackStartEvent;
import lordario.good_songs.events.OnViewsModeChangeEvent;
import lordario.good_songs.interfaces.OnAdRemove;
import lordario.good_songs.utils.AdHelper;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.AppmetricaEventsHelper;
import lordario.good_songs.utils.BottomPanelController;
import lordario.good_songs.utils.DownloadHelper;
import lordario.good_songs.utils.MainPageChangeListener;
import lordario.good_songs.utils.PersistantStorage;
import lordario.good_songs.utils.RateDialogService;
import lordario.good_songs.utils.TabNames;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings("ALL")
public class GalleryFragment extends Fragment implements OnAdRemove {

    public static final String TAG = "GalleryFragment";
    private final String AD_DISABLED_ARG = "adIsDisabled";
    @SuppressLint("StaticFieldLeak")
    public static GalleryFragment instance;


    private static final String CURRENT_TAB = "CURRENT_TAB";
    private static final String CURRENT_LOOP = "CURRENT_LOOP";
    /**
     * Restored from and written to the saved-state bundle together with single.
     */
    private boolean loop = false;
    private static final String CURRENT_SINGLE = "CURRENT_SINGLE";
    private boolean single = false;
    private ArrayList<String> playlist = new ArrayList<>();

    //top PANEL
    @SuppressLint("StaticFieldLeak")
    private TextView donate_btn;
    @SuppressLint("StaticFieldLeak")
    private SearchView searchView;

    private int currentOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Read and cleared by ViewPagerAdapter.getItem: the first page supplied after it is set
     * reloads its items, then the flag drops back to false, so only one page per trigger is
     * refreshed.
     */
    private boolean currentTabNeedUpdate = false;
    private final int LOADER_ID = 100;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ViewPagerAdapter adapter;
    /**
     * Pager position selected on view creation; 1 unless a saved-state bundle supplies another.
     */
    private int currentTab = 1;


    public GalleryFragment() {

    }

    /**
     * Returns the same fragment on every call once created; the first call builds it lazily.
     */
    public static GalleryFragment newInstance() {
        if (instance == null) {
            instance = new GalleryFragment();
        }
        return instance;
    }

    @Override
    public void onAdRemove() {
        // Setting the flag before hiding the banner means the next page built by the pager adapter
        // reloads without ad content.
        currentTabNeedUpdate = true;
        AdHelper.getInstance().hideBanner();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
    }

    private Menu currentMenu;

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // Kept so onViewModeChange can toggle the grid/list items later; that handler assumes this
        // has already run.
        this.currentMenu = menu;
        if (menu instanceof MenuBuilder) {
            MenuBuilder menuBuilder = (MenuBuilder) menu;
            // show icons
            menuBuilder.setOptionalIconsVisible(!getResources().getBoolean(R.bool.is_right_to_left));
        }
        MenuItem viewsMode = this.currentMenu.findItem(R.id.viewModeGrid);
        MenuItem viewsListMode = this.currentMenu.findItem(R.id.viewModeList);
        // Only the item for switching to the other mode is visible: a stored false (grid in use)
        // shows the list item, true shows the grid item.
        if (PersistantStorage.getProperty("viewModeList") == false) {
            viewsListMode.setVisible(true);
            viewsMode.setVisible(false);
        } else {
            viewsListMode.setVisible(false);
            viewsMode.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_fragment, container, false);
        if (getActivity() != null) {
            // BottomPanelController is initialised against the activity before any tab can start a
            // track and call its show method.
            BottomPanelController.inst().init(getActivity());
        }
        this.viewPager = rootView.findViewById(R.id.viewpager);
        if (App.getInstance().adDisabled == false) {
            AdHelper.getInstance().showBanner();
        }
        this.adapter = new ViewPagerAdapter(getChildFragmentManager());
        tabLayout = rootView.findViewById(R.id.tab_layout);
        // setLayoutDirection exists from API 17, so tabs are forced left-to-right only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }

        viewPager.setAdapter(adapter);


        // Restores the selected position and the loop/single flags written by onSaveInstanceState,
        // then rebuilds the options menu.
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getInt(CURRENT_TAB);
            loop = savedInstanceState.getBoolean(CURRENT_LOOP);
            single = savedInstanceState.getBoolean(CURRENT_SINGLE);
            getActivity().invalidateOptionsMenu();
        }

        viewPager.setCurrentItem(currentTab);
        viewPager.addOnPageChangeListener(new MainPageChangeListener());
        tabLayout.setupWithViewPager(viewPager);
        // A stored tab id other than -1 overrides the pager position chosen above: its tab is
        // selected, its title goes to the bottom panel, and with a stored position the music
        // service is told which track was playing.
        int savedCurrentPlayingTab = PersistantStorage.getPropertyInt("current_playing_tab");
        if (savedCurrentPlayingTab != -1) {
            TabLayout.Tab tab = tabLayout.getTabAt(TabsService.inst().getPositionById(savedCurrentPlayingTab));
            if (tab != null) {
                tab.select();
            }
            // The stored value is a tab id, so it is turned into a pager position before asking
            // the adapter for the title.
            String title = (String) adapter.getPageTitle(TabsService.inst().getPositionById(savedCurrentPlayingTab));
            BottomPanelController.inst().setCurrentTabName(title);
            int savedCurrentPlayingPos = PersistantStorage.getPropertyInt("current_playing_pos");
            if (savedCurrentPlayingPos != -1) {
                App.getInstance().musicSrv.setupSavedState(savedCurrentPlayingPos, savedCurrentPlayingTab);
            }
        }


        setHasOptionsMenu(true);
        donate_btn = getActivity().findViewById(R.id.donate_btn);
        donate_btn.setVisibility(View.VISIBLE);
        // With ads off and no reward premium the button just shows the app name in grey and gets
        // no click listener; otherwise it opens the premium flow via an event.
        if (App.getInstance().adDisabled == true && PersistantStorage.getProperty("isRwdPremiumExist") != true) {
            donate_btn.setText(R.string.app_name);
            donate_btn.setTextColor(getResources().getColor(R.color.grey_100));
        } else {
            if (PersistantStorage.getProperty("isRwdPremiumExist")) {
                // Calls the event handler directly so an already active reward premium marks tabs
                // for refresh and hides the banner without waiting for a bus event.
                OnFreeVideoPremiumActivatedEvent premiumActivatedEvent = new OnFreeVideoPremiumActivatedEvent();
                onRewardPremiumActivated(premiumActivatedEvent);
            }
            donate_btn.setOnClickListener(view -> {
                AppEvents.send(new OnPremiumClickEvent());
            });
        }

        //SearchView
        searchView = getActivity().findViewById(R.id.searchView);
        // Combines flags that keep the keyboard from switching to full-screen extract mode and
        // label its action key as search.
        searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        // While search is expanded the donate button is hidden and the search view takes the full
        // width; the close listener reverses both.
        searchView.setOnSearchClickListener((view) -> {
            donate_btn.setVisibility(View.GONE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        });
        searchView.setOnCloseListener(() -> {
            donate_btn.setVisibility(View.VISIBLE);
            searchView.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Returning false lets the SearchView run its default close behaviour.
            return false;
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is published through App.searchText, switches the pager to the search
                // tab, and that tab reloads using it.
                App.getInstance().searchText = query;
                viewPager.setCurrentItem(TabsService.inst().getPositionByName(TabNames.SEARCH));
                TabsService.inst().getByName(TabNames.SEARCH).refreshItems();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke updates the shared search text, so the search tab sees the
                // latest text even before submit.
                App.getInstance().searchText = newText;
                return false;
            }
        });


        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onViewCreated.
        AppEvents.unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFreePremiumTimerTick(OnFreeVideoPremiumTimerTickEvent freeVideoPremiumTimerTickEvent) {
        // Converts the remaining milliseconds to hours and minutes; for example 5,430,000 ms gives
        // 5430 s, 1 hour and 1830 / 60 = 30 minutes, shown as "01:30". Leftover seconds are
        // dropped.
        long seconds = (freeVideoPremiumTimerTickEvent.getTime() / 1000);
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        donate_btn.setText(String.format(Locale.getDefault(), "%02d:%02d", hours, minutes));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationFavAction(OnNotifyFavActionEvent onNotifyFavActionEvent) {
        final DownloadHelper downloadHelper = new DownloadHelper();
        // A song already flagged favorite is passed to addToFavorite at once with its local file
        // cleared; otherwise the file is downloaded first and saved only on success.
        if (onNotifyFavActionEvent.getSongModel().isFavorite) {
            onNotifyFavActionEvent.getSongModel().favUri = null;
            ContentProvider.getInstance(getActivity()).addToFavorite(onNotifyFavActionEvent.getSongModel(), getActivity());
            TabsService.inst().getById(onNotifyFavActionEvent.getSongModel().tab).adapter.notifyDataSetChanged();
        } else {
            // Marks the favorite state as in progress on the music service; both download
            // callbacks set it back to false.
            App.getInstance().musicSrv.putInFavStatusAndUpdate(true);
            // The file name is the URL text after the last '/', e.g. "a/b/song.mp3" gives
            // "song.mp3"; with no '/' lastIndexOf is -1 and the whole URL is used.
            downloadHelper.downloadFavoriteMusic(
                    onNotifyFavActionEvent.getSongModel().sound_url,
                    onNotifyFavActionEvent.getSongModel().sound_url.substring(onNotifyFavActionEvent.getSongModel().sound_url.lastIndexOf('/') + 1),
                    new DownloadHelper.DownloadFavoriteMusicListener() {
                        @Override
                        public void downloadFailed() {
                            App.getInstance().musicSrv.putInFavStatusAndUpdate(false);
                        }

                        @Override
                        public void downloadSuccess(String favUri) {

                            onNotifyFavActionEvent.getSongModel().favUri = favUri;
                            ContentProvider.getInstance(getActivity()).addToFavorite(onNotifyFavActionEvent.getSongModel(), getActivity());
                            // isFavorite is read again after addToFavorite: when true the favorite
                            // is reported to analytics, when false the stored file URI is cleared
                            // from the model.
                            if (onNotifyFavActionEvent.getSongModel().isFavorite) {
                                AppmetricaEventsHelper.favoriteEventReport(onNotifyFavActionEvent.getSongModel().tab, onNotifyFavActionEvent.getSongModel().id);
                            } else {
                                onNotifyFavActionEvent.getSongModel().favUri = null;
                            }
                            // The tab that owns the song redraws its list so the favorite mark
                            // changes.
                            TabsService.inst().getById(onNotifyFavActionEvent.getSongModel().tab).adapter.notifyDataSetChanged();
                            App.getInstance().musicSrv.putInFavStatusAndUpdate(false);
                        }
                    }, getActivity());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.showSettings: {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.showContactForm: {
                RateDialogService.getInstance().showRateDialog(getActivity());
                break;
            }
            case R.id.maxVolume: {
                AudioManager audio = (AudioManager) getActivity().getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                // Sets music volume to 70% of the device maximum, truncated: with a maximum of 15,
                // 15 × 0.7 = 10.5 becomes 10. FLAG_SHOW_UI shows the system volume slider.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.7F), AudioManager.FLAG_SHOW_UI);
                break;
            }
            case R.id.showHelp: {
                // The banner is hidden while the help dialog is open and shown again on dismiss
                // only if ads are still enabled.
                AdHelper.getInstance().hideBanner();
                final Dialog dialog = new Dialog(getContext(), R.style.CommonDialogTheme);
                dialog.show();
                dialog.setOnDismissListener(dialog1 -> {
                    if (App.getInstance().adDisabled == false) {
                        AdHelper.getInstance().showBanner();
                    }
                });
                dialog.setTitle(R.string.show_help);

                LayoutInflater layoutInflater = getLayoutInflater();
                View view = layoutInflater.inflate(R.layout.activity_help, null);
                dialog.setContentView(view);
                View btn = view.findViewById(R.id.button_ok);
                btn.setOnClickListener(view1 -> dialog.dismiss());
                break;
            }
            case R.id.eq: {
                AppEvents.send(new OnEqlShowEvent());
                break;
            }
            case R.id.share: {
                // Builds the share text from a string resource with the app's store page, built
                // from its package name, as the format argument.
                String msg = getString(R.string.share_text,"https://play.google.com/store/apps/details?id="+getContext().getPackageName());
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_via)));
                // The share is reported right after the chooser is launched, whether or not the
                // user completes it.
                AppmetricaEventsHelper.shareEventReport();
                break;
            }
            //Вид представления
            case R.id.viewModeGrid:
                // The menu change itself happens in onViewModeChange, which receives this event
                // like any other subscriber.
                AppEvents.send(new OnViewsModeChangeEvent(true));
                break;
            //Вид представления
            case R.id.viewModeList:
                AppEvents.send(new OnViewsModeChangeEvent(false));
                break;
        }
        // Falls through to the base class for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumActivated(OnFreeVideoPremiumActivatedEvent onFreeVideoPremiumActivatedEvent) {
        // Same effect as onAdRemove: the next page built reloads and the banner goes away.
        currentTabNeedUpdate = true;
        AdHelper.getInstance().hideBanner();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRewardPremiumExpired(OnFreeVideoPremiumExpiredEvent onFreeVideoPremiumExpiredEvent) {
        // When the free period ends the button text switches back from the countdown to the
        // ad-removal label.
        donate_btn.setText(R.string.offads);
        currentTabNeedUpdate = true;
        AdHelper.getInstance().hideBanner();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pager position of the tab TabsService reports as selected, rather than reading
        // it from the ViewPager.
        outState.putInt(CURRENT_TAB, TabsService.inst().getPositionById(TabsService.inst().getSelectedTabId()));
        outState.putBoolean(CURRENT_LOOP, loop);
        outState.putBoolean(CURRENT_SINGLE, single);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackFinished(OnTrackFinishEvent onTrackFinishEvent) {
        try {
            // Clears the playing state for the finished track's row; any exception, such as no tab
            // for that id, is printed and ignored.
            TabsService.inst().getById(onTrackFinishEvent.getTab_id())
                    .adapter
                    .updateVH(onTrackFinishEvent.getPosition(), onTrackFinishEvent.getTab_id(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackStarted(OnTrackStartEvent onTrackStartEvent) {
        // Marks the row as playing, records the tab on the music service, counts a play toward the
        // rate dialog and prepares the bottom panel for the new track's duration.
        BaseTab baseTab = TabsService.inst().getById(onTrackStartEvent.getTab_id());
        baseTab.adapter.updateVH(onTrackStartEvent.getPosition(), onTrackStartEvent.getTab_id(), true);
        App.getInstance().musicSrv.setCurrentPlayTab(onTrackStartEvent.getTab_id());
        PersistantStorage.triggerForRateDialog(getActivity());
        BottomPanelController.inst().initSeek(onTrackStartEvent.getDuration());
        // These setters only fill the controller's recycler view and load-more button when unset,
        // so the first tab to start a track provides them.
        BottomPanelController.inst().setRecyclerViewIfNull(baseTab.getRecyclerView());
        BottomPanelController.inst().setLoadMoreBtnIfNull(baseTab.getLoadMoreBtn());
        // The track's URL is looked up first by tab id, then by position within that tab's list.
        BottomPanelController.inst().show(
                ContentProvider.getInstance(getActivity()).getUrls().get(onTrackStartEvent.getTab_id()).get(onTrackStartEvent.getPosition()),
                baseTab,
                onTrackStartEvent.getPosition(),
                onTrackStartEvent.getTab_id()
        );
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering only after the view exists means handlers that touch donate_btn and the tab
        // adapters run with views in place.
        AppEvents.register(this);

    }

    /**
     * Priority 1 makes EventBus deliver this before lower-priority subscribers of the same event
     * on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 1)
    public void onViewModeChange(OnViewsModeChangeEvent onViewsModeChangeEvent) {
        MenuItem viewsMode = currentMenu.findItem(R.id.viewModeGrid);
        MenuItem viewsListMode = currentMenu.findItem(R.id.viewModeList);
        if (onViewsModeChangeEvent.isGrid()) {
            viewsListMode.setVisible(true);
            viewsMode.setVisible(false);
            // Stores the inverse of the grid flag, matching how onCreateOptionsMenu reads
            // "viewModeList".
            PersistantStorage.addProperty("viewModeList", false);
        } else {
            viewsListMode.setVisible(false);
            viewsMode.setVisible(true);
            PersistantStorage.addProperty("viewModeList", true);
        }
    }

    /**
     * Pages are the long-lived tab fragments owned by TabsService; the adapter does not create new
     * ones.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public int getCount() {
            // The page count follows TabsService, so tabs added or removed there change the pager.
            return TabsService.inst().getCount();
        }

        @NonNull
        @Override
        public Fragment getItem(final int position) {
            BaseTab tab = TabsService.inst().getByPosition(position);
            if (tab instanceof FavoriteTab) {
                FavoriteTab favoriteTab = (FavoriteTab) tab;
                // A favorites tab that reports pending changes forces a reload through the shared
                // flag as well.
                if (favoriteTab.needUpdate()) {
                    currentTabNeedUpdate = true;
                }
            }
            if (currentTabNeedUpdate) {
                tab.refreshItems();
                currentTabNeedUpdate = false;
            }
            return tab;
        }

        @Override
        public boolean isViewFromObject(@NonNull final View view, @NonNull final Object object) {
            // A page matches a view when that view is the fragment's root view.
            return ((Fragment) object).getView() == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Maps position to tab id, then id to a string resource, and resolves it in the
            // current locale.
            return getString(TabsService.inst().getTabTitleStringId(TabsService.inst().getIdByPosition(position)));
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                // Any exception while restoring the pager state is printed and ignored, leaving
                // the pager without the saved page state.
                super.restoreState(state, loader);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
