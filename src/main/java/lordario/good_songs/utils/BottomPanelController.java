/*
 * Drives the bottom mini-player panel: init binds its views from the activity layout and wires the
 * click and seek listeners, then show fills the panel from a SongModel and records which tab and
 * position are playing. The popup menu and the play/pause events use that recorded tab and
 * position. Play/pause state lives in isPlay and changes through the panel's own button, through
 * show, and through pause/resume calls from outside. Seek progress arrives as event-bus events and
 * is ignored while the user drags the bar. Whether the panel is shown decides the bottom margins
 * of a registered RecyclerView and button, and init must run before show, hide or the seek methods
 * because they use the views it binds.
 */
package lordario.good_songs.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import lordario.good_songs.App;
import lordario.good_songs.BaseTab;
import lordario.good_songs.R;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnNotifyCancelEvent;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;
import lordario.good_songs.events.OnSearchTabUpdEvent;
import lordario.good_songs.events.OnUpdateSeekBarEvent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BottomPanelController {

    /**
     * Created on the first call to inst(); every later call returns this same object.
     */
    private static BottomPanelController instance = null;

    private Activity activity;
    private LinearLayout controllersLayout;
    private TextView title, tab;
    private ImageView image, pauseBtn, nextBtn, menuBtn;
    private View controllersLoadSoundSpinner;

    /**
     * True between the start and the end of a touch drag on the seek bar; while it is true,
     * updSeekProgress leaves the bar alone so incoming positions don't override the user's finger.
     */
    boolean seeking = false;
    /**
     * Set by show and cleared by hide; updateMargins reads it to decide whether to reserve the
     * panel's height.
     */
    boolean shown = false;
    private SeekBar seekBar;
    /**
     * Index of the playing item; it goes into pause/play events and into playTab's share and
     * download calls.
     */
    private int playPosition;
    private BaseTab playTab;
    private RecyclerView recyclerView;
    private Button loadMoreBtn;
    private SongModel currentItem;
    /**
     * Tab number of the playing item, sent along with OnPlayEvent.
     */
    private int playTabNum;
    private String currentTabName;

    /**
     * Registering here means the instance gets search-tab and seek-bar events from creation on,
     * even before init binds the views.
     */
    private BottomPanelController() {
        AppEvents.register(this);
    }

    /**
     * Marks the new item as playing (isPlay true, pause icon) and hides the load spinner shown by
     * next or loading().
     */
    public void show(SongModel currentItem, BaseTab playTab, int playPosition, int playTabNum) {
        this.playTab = playTab;
        this.playTabNum = playTabNum;
        this.playPosition = playPosition;
        this.currentItem = currentItem;
        controllersLayout.setVisibility(View.VISIBLE);
        controllersLoadSoundSpinner.setVisibility(View.GONE);
        isPlay = true;
        shown = true;
        pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
        // Runs after shown is set, so the panel's height is reserved; it does nothing until a
        // RecyclerView and a button have been registered.
        updateMargins(recyclerView, loadMoreBtn);
        title.setText(currentItem.title);
        tab.setText(currentItem.subtitle);
        // Starts as the subtitle; setCurrentTabName can replace it later.
        currentTabName = currentItem.subtitle;
        RequestCreator rc;
        // Local songs load artwork from bitmapLocalUrl and fall back to pholder_song on error;
        // remote ones load from image_id with no error image. Both are cropped to 200x200.
        if (currentItem.isLocal) {
            rc = Picasso.get()
                    .load(currentItem.bitmapLocalUrl)
                    .placeholder(R.drawable.gradient_draw) //this is optional the image to display while the url image is downloading
                    .resize(200, 200)
                    .centerCrop()
                    .error(R.drawable.pholder_song);
        } else {
            rc = Picasso.get().load(currentItem.image_id)
                    .placeholder(R.drawable.gradient_draw) //this is optional the image to display while the url image is downloading
                    .resize(200, 200)
                    .centerCrop();
        }
        rc.into(image);
    }

    public void toFront() {
        controllersLayout.bringToFront();
    }

    public static BottomPanelController inst() {
        if (instance == null) instance = new BottomPanelController();
        return instance;
    }

    /**
     * Needs show to have run first, because playTab and currentItem are dereferenced here; the
     * repeat and random checkmarks start from the music service's current flags.
     */
    private void showPopupMenu(View v) {
        playTab.initiateCheckPermission();
        PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.dropdown_grid_item);
        popup.getMenu().findItem(R.id.item_auto_repeat).setChecked(App.getInstance().musicSrv.getLooping());
        popup.getMenu().findItem(R.id.item_random_play).setChecked(App.getInstance().musicSrv.getRandom());
        // Download, ringtone and alarm entries are hidden for local files.
        if (currentItem.isLocal) {
            popup.getMenu().findItem(R.id.item_menu_download).setVisible(false);
            popup.getMenu().findItem(R.id.item_menu_ringtone).setVisible(false);
            popup.getMenu().findItem(R.id.item_menu_alarm).setVisible(false);
        }
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.item_menu_share:
                    playTab.initiateShare(playPosition);
                    break;
                case R.id.item_menu_download:
                    playTab.initiateDownload(playPosition, DownloadingTarget.MUSIC);
                    break;
                case R.id.item_menu_hide:
                    hide();
                    break;
                case R.id.item_menu_alarm:
                    playTab.initiateDownload(playPosition, DownloadingTarget.ALARM);
                    break;
                case R.id.item_menu_ringtone:
                    playTab.initiateDownload(playPosition, DownloadingTarget.RINGTONE);
                    break;
                // The checkmark is read back from the service after the toggle, so it shows what
                // the service actually holds.
                case R.id.item_auto_repeat:
                    App.getInstance().musicSrv.setLooping(!App.getInstance().musicSrv.getLooping());
                    item.setChecked(App.getInstance().musicSrv.getLooping());
                    break;
                case R.id.item_random_play:
                    App.getInstance().musicSrv.setRandom(!App.getInstance().musicSrv.getRandom());
                    item.setChecked(App.getInstance().musicSrv.getRandom());
                    break;
                // Unknown ids return false, leaving the click unhandled.
                default:
                    return false;
            }
            return true;
        });


        popup.setOnDismissListener(menu -> {
        });
        popup.show();
    }


    public String getCurrentTabName() {
        return currentTabName;
    }

    /**
     * The null check lets this be called before init has bound the spinner.
     */
    public void loading() {
        if (controllersLoadSoundSpinner != null)
            controllersLoadSoundSpinner.setVisibility(View.VISIBLE);
    }


    /**
     * Whether the panel shows the playing state; the pause button, show, pause and resume all
     * change it.
     */
    private boolean isPlay = false;


    public void init(Activity activity) {
        this.activity = activity;
        controllersLayout = activity.findViewById(R.id.bottomControllersLayout);
        controllersLayout.setVisibility(View.GONE);
        title = controllersLayout.findViewById(R.id.controllersTitle);
        tab = controllersLayout.findViewById(R.id.controllersTabTitle);
        pauseBtn = controllersLayout.findViewById(R.id.controllersPlayStop);
        nextBtn = controllersLayout.findViewById(R.id.controllersNext);
        image = controllersLayout.findViewById(R.id.controllersImage);
        menuBtn = controllersLayout.findViewById(R.id.controllersMenu);
        controllersLoadSoundSpinner = controllersLayout.findViewById(R.id.controllersLoadSoundSpinner);
        controllersLoadSoundSpinner.setVisibility(View.GONE);
        // Next asks the service for the following track and shows the spinner, which show hides
        // again.
        nextBtn.setOnClickListener(v -> {
            App.getInstance().musicSrv.playNext();
            controllersLoadSoundSpinner.setVisibility(View.VISIBLE);
        });
        menuBtn.setOnClickListener(v -> showPopupMenu(v));
        pauseBtn.setOnClickListener(v -> {
            // Taps are ignored while the service is null or still loading a sound, so the icon and
            // isPlay stay unchanged.
            if (App.getInstance().musicSrv != null
                    && !App.getInstance().musicSrv.isSoundLoading()) {
                Object event;
                // Example: while playing, a tap shows the play icon and sends
                // OnPauseEvent(playPosition); a second tap shows the pause icon and sends
                // OnPlayEvent(playPosition, playTabNum).
                if (isPlay) {
                    isPlay = false;
                    pauseBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    event = new OnPauseEvent(playPosition);
                } else {
                    pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
                    isPlay = true;
                    event = new OnPlayEvent(playPosition, playTabNum);
                }
                AppEvents.send(event);
            }
        });
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(controllersLayout.getLayoutParams());

        // With ads enabled the panel sits 55dp above the bottom edge; with ads disabled it sits on
        // the edge.
        int px = CommonUtils.dpToPx(activity, App.getInstance().adDisabled ? 0f : 55f);
        params.bottomMargin = px;
        params.gravity = Gravity.BOTTOM;
        controllersLayout.setLayoutParams(params);
        seekBar = controllersLayout.findViewById(R.id.progress);
        seekBar.setProgress(0);

        seekBar.setVisibility(View.VISIBLE);
        // Non-clickable marks the bar as having no loaded track; initSeek makes it clickable.
        seekBar.setClickable(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromTouch) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Releasing a drag with no track ready snaps the bar back to 0; otherwise the
                // service jumps to the dragged position, in the units set by initSeek.
                if (!seekBar.isClickable()) seekBar.setProgress(0);
                else
                    App.getInstance().musicSrv.setCurrentPosition(seekBar.getProgress());
            }
        });
    }


    /**
     * Clears progress and disables seeking until initSeek is called for the next track.
     */
    public void resetSeek() {
        seekBar.setProgress(0);
        seekBar.setClickable(false);
    }

    /**
     * The duration becomes the bar's max, so the values from updSeekProgress and
     * setCurrentPosition must share its units.
     */
    public void initSeek(int duration) {
        seekBar.setMax(duration);
        seekBar.setClickable(true);
    }


    public boolean isShown() {
        return shown;
    }

    public void hide() {
        controllersLayout.setVisibility(View.GONE);
        shown = false;
        // After hiding, the margins are recomputed with a panel height of 0.
        updateMargins(recyclerView, loadMoreBtn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSearchTabUpd(OnSearchTabUpdEvent event) {
        // Only songs that came from search results are dismissed when the search tab updates; the
        // panel hides and an OnNotifyCancelEvent is sent.
        if (currentItem != null && currentItem.isSearchResult) {
            hide();
            AppEvents.send(new OnNotifyCancelEvent());
        }
    }

    /**
     * pause and resume change only the flag and the icon; unlike the pause button, they send no
     * events.
     */
    public void pause() {
        if (isPlay) {
            isPlay = false;
            pauseBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }
    }

    public void resume() {
        if (!isPlay) {
            isPlay = true;
            pauseBtn.setImageResource(R.drawable.ic_pause_white_24dp);
        }
    }

    /**
     * The IfNull setters keep the first view registered, while setRecyclerView and setLoadMoreBtn
     * replace it; none of them recomputes margins.
     */
    public void setRecyclerViewIfNull(RecyclerView r) {
        if (recyclerView == null) recyclerView = r;
    }

    public void setLoadMoreBtnIfNull(Button b) {
        if (loadMoreBtn == null) loadMoreBtn = b;
    }

    public void setRecyclerView(RecyclerView r) {
        recyclerView = r;
    }

    public void setLoadMoreBtn(Button b) {
        loadMoreBtn = b;
    }

    public void setCurrentTabName(String tabName) {
        currentTabName = tabName;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updSeekProgress(OnUpdateSeekBarEvent event) {
        if (!seeking)
            seekBar.setProgress(event.getPos());
    }

    /**
     * Example: with the panel shown at 150px high, ads on, a 50dp banner and density 2, the
     * recycler margin is 100+150=250px and the button margin is 150px; with ads off, both are
     * 150px. Before init, activity is null and the recycler keeps its copied margin. Any exception
     * is swallowed and the old layout stays.
     */
    public void updateMargins(RecyclerView r, Button b) {
        if (r == null || b == null) return;
        try {
            FrameLayout.LayoutParams recyclerParams =
                    new FrameLayout.LayoutParams(r.getLayoutParams());
            FrameLayout.LayoutParams buttonParams =
                    new FrameLayout.LayoutParams(b.getLayoutParams());
            int controllerHeight = isShown() ? controllersLayout.getHeight() : 0;
            if (activity != null)
                recyclerParams.bottomMargin = App.getInstance().adDisabled
                        ? controllerHeight : CommonUtils.dpToPx(activity, AdHelper.getInstance().getBannerHeight()) + controllerHeight;
            buttonParams.bottomMargin = controllerHeight;
            buttonParams.gravity = Gravity.BOTTOM;
            b.setLayoutParams(buttonParams);
            b.requestLayout();
            r.setLayoutParams(recyclerParams);
            r.requestLayout();
        } catch (Exception ignored) {
        }
    }


}
