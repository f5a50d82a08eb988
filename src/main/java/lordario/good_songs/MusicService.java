/*
 * Plays songs from tabbed lists through one MediaPlayer, as a bound service driven by event-bus
 * events and by intents from its own media notification. A play request goes through onPlay, which
 * picks the song through SongsController and either resumes the player or calls startNewSong;
 * startNewSong prepares the source asynchronously and, once prepared, starts playback, starts the
 * 100 ms seek-bar loop, saves the position and posts the notification. When a track ends
 * (onCompletion) or the next one is asked for (playNext), the new index is computed and sent back
 * out as an OnPlayEvent, so every song change goes through onPlay again. Notification buttons
 * arrive at onHandleIntent on a worker thread and are passed to a main-looper Handler as message
 * codes. All of these share currentItem, currentPos, currentPlayTab, soundLoading and
 * playerIsPrepared, and the player can't be used after onUnbind releases it.
 */
package lordario.good_songs;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.events.OnNotifyCancelEvent;
import lordario.good_songs.events.OnNotifyFavActionEvent;
import lordario.good_songs.events.OnPauseEvent;
import lordario.good_songs.events.OnPlayEvent;
import lordario.good_songs.events.OnTrackFinishEvent;
import lordario.good_songs.events.OnTrackStartEvent;
import lordario.good_songs.events.OnUpdateSeekBarEvent;
import lordario.good_songs.receivers.HeadsetPluggedReceiver;
import lordario.good_songs.utils.AppEvents;
import lordario.good_songs.utils.BottomPanelController;
import lordario.good_songs.utils.PersistantStorage;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onCreate registers this service as the player's completion listener, so the end of every track
 * lands in onCompletion.
 */
public class MusicService extends IntentService implements MediaPlayer.OnCompletionListener {

    /**
     * Created in onCreate, reset between songs and released in onUnbind; every method that touches
     * it assumes it is not yet released.
     */
    private MediaPlayer player = null;

    private Notification notification;
    private HeadsetPluggedReceiver headsetReceiver;

    /**
     * The song being played or last chosen; it stays null until the first play or setupSavedState,
     * and sendNotification dereferences it without a check.
     */
    private SongModel currentItem;
    /**
     * When true, onCompletion keeps currentPos and starts the finished track again.
     */
    private Boolean looping = false;


    private Boolean random = false;
    /**
     * When true, onCompletion picks no next song, so playback ends after the track unless looping
     * is also on.
     */
    private Boolean single = false;
    /**
     * Index into the list of currentPlayTab in the map that ContentProvider.getUrls returns.
     */
    private int currentPos = 0;
    private int currentPlayTab = 1;
    private int lastClickTab = 1;
    /**
     * While true, the notification's compact view shows only the play/pause and next buttons.
     */
    private boolean putInFavProcess;

    // region ====================================== Implemented Notification buttons Stuff =========================
    private static final String ACTION_PUT_FAV = "ACTION_PUT_FAV";
    private static final String ACTION_REMOVE_FAV = "ACTION_REMOVE_FAV";

    private static final String ACTION_PLAY = "ACTION_PLAY";
    private static final String ACTION_NEXT = "ACTION_NEXT";

    private static final String ACTION_STOP = "ACTION_STOP";
    /**
     * Set once a notification has been posted; updateNotification reposts only after that, and
     * cancelling the notification does not clear it.
     */
    private boolean notificationIsViewed;

    // endregion

    private boolean playerIsPrepared;


    /**
     * Gives local clients in this process direct access to the service instance.
     */
    public class MusicBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Posting and cancelling use the same id, so each sendNotification replaces the previous
     * notification instead of adding one.
     */
    private static final int NOTIFY_ID = 1;


    private final IBinder musicBind = new MusicBinder();
    /**
     * True from prepareAsync until the prepared or error callback; while it is set, startNewSong
     * returns without doing anything.
     */
    private boolean soundLoading;
    /**
     * Handler() binds to the looper of the thread that constructs the service, so the seek-bar
     * runnable runs there.
     */
    private Handler mUpdatePlayPositionHandler = new Handler();

    /**
     * Reposts itself every 100 ms only while the player is playing, so the loop dies on pause and
     * every resume must post it again, as onPlay and the prepared listener do.
     */
    private Runnable mUpdateSeekbar = new Runnable() {
        @Override
        public void run() {


            // Any exception skips postDelayed and so ends the loop until it is posted again.
            try{
            if (player == null) return;
            if (!player.isPlaying()) return;
            AppEvents.send(new OnUpdateSeekBarEvent(player.getCurrentPosition()));
            mUpdatePlayPositionHandler.postDelayed(this, 100);

            }catch (Exception e){ e.printStackTrace();}
        }
    };
    private boolean pausedBeforeReward;


    public MusicService() {
        // IntentService uses this name for its worker thread.
        super("MusicService");
    }


    /**
     * The channel id must match the one given to NotificationCompat.Builder in sendNotification;
     * low importance and no sound keep frequent reposts silent.
     */
    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("myMusicChannelID", "MusicPlayer", NotificationManager.IMPORTANCE_LOW);
            channel.setImportance(NotificationManager.IMPORTANCE_LOW);

            channel.setSound(null, null);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


    /**
     * Rebuilds and posts the media notification from currentItem and the player's current state,
     * so it has to be called again after every play, pause or favorite change to stay accurate.
     */
    private void sendNotification() {

        Intent i = new Intent(this, MyGalleryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


        // All service intents share request code 0 but differ in action, so each PendingIntent
        // stays separate instead of overwriting the others.
        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(ACTION_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(getApplicationContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(this, MusicService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent pendingStopIntent = PendingIntent.getService(getApplicationContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent nextIntent = new Intent(this, MusicService.class);
        nextIntent.setAction(ACTION_NEXT);
        PendingIntent pendingNextIntent = PendingIntent.getService(getApplicationContext(), 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent putFavIntent = new Intent(this, MusicService.class);
        putFavIntent.setAction(ACTION_PUT_FAV);
        PendingIntent pendingPutFavIntent = PendingIntent.getService(getApplicationContext(), 0, putFavIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent removeFavIntent = new Intent(this, MusicService.class);
        removeFavIntent.setAction(ACTION_REMOVE_FAV);
        PendingIntent pendingRemoveFavIntent = PendingIntent.getService(getApplicationContext(), 0, removeFavIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }


        // Cover defaults to the song's drawable; for a local song it switches to the placeholder
        // and then tries the MediaStore bitmap, keeping the placeholder on IOException.
        Bitmap cover = BitmapFactory.decodeResource(getResources(), currentItem.image_id);

        if (currentItem.isLocal) {

            cover = BitmapFactory.decodeResource(getResources(), R.drawable.pholder_song);


            try {
                cover = MediaStore.Images.Media.getBitmap(this.getContentResolver(), currentItem.bitmapLocalUrl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "myMusicChannelID");
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setPriority(Notification.PRIORITY_LOW);

        notificationBuilder.setLargeIcon(cover);

        // Action index 0 is pause while playing and play otherwise, which is why the notification
        // is rebuilt after each state change.
        if (player.isPlaying()) {
            notificationBuilder.addAction(R.drawable.ic_pause_white_24dp, getApplicationContext().getString(R.string.action_stop), pendingStopIntent);
        } else {
            notificationBuilder.addAction(R.drawable.ic_play_arrow_green_800_24dp, getApplicationContext().getString(R.string.action_play), pendingPlayIntent);
        }


        // Action index 1 is next and index 2 is the favorite toggle; the compact-view arrays below
        // refer to these indexes.
        notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, getApplicationContext().getString(R.string.action_stop), pendingNextIntent);


        // The toggle sends the action opposite to the song's current state: put when it isn't a
        // favorite, remove when it is.
        notificationBuilder.addAction(currentItem.isFavorite ? R.drawable.ic_favorite_notification_white_full_24dp : R.drawable.ic_favorite_notification_white_border_24dp, getApplicationContext().getString(R.string.action_stop), !currentItem.isFavorite ? pendingPutFavIntent : pendingRemoveFavIntent);


        notificationBuilder.setContentTitle(currentItem.title);
        notificationBuilder.setContentText(BottomPanelController.inst().getCurrentTabName());
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle;

        // Local songs and songs whose favorite change is in progress hide index 2 from the compact
        // view.
        if (putInFavProcess || currentItem.isLocal) {
            mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setShowActionsInCompactView(new int[]{0, 1});
        } else {
            mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            mediaStyle.setShowActionsInCompactView(new int[]{0, 1, 2});
        }

        notificationBuilder.setStyle(mediaStyle);
        notification = notificationBuilder.build();

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(NOTIFY_ID, notification);

            notificationIsViewed = true;
        }


    }

    /**
     * Expects currentItem to be set and the player to be idle (new or just reset); it loads the
     * source, starts async preparation and leaves the rest to the prepared or error listener set
     * below.
     */
    private void startNewSong(final int position, final int tabId) throws IOException {

        if(soundLoading) return;
        playerIsPrepared = true;
        try {
            // The favUri is tried first; if setting it throws IOException, sound_url is used
            // instead.
            player.setDataSource(currentItem.favUri != null ? currentItem.favUri : currentItem.sound_url);
        } catch (IOException e) {
            player.setDataSource(currentItem.sound_url);
        }

        currentItem.isLoading = true;
        player.prepareAsync();
        soundLoading = true;
        BottomPanelController.inst().loading();
        // Refreshes the tab so its list can show currentItem.isLoading.
        TabsService.inst().onTabDataChange(tabId);


        player.setOnPreparedListener(mp -> {


            // currentPos changes only once the track is ready, so events and saved state point at
            // the song that is actually playing.
            currentPos = position;
            AppEvents.send(new OnTrackStartEvent(position, tabId, player.getDuration()));
            player.start();
            mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);

            soundLoading = false;
            currentItem.isLoading = false;
            TabsService.inst().onTabDataChange(tabId);

            // Stored under these two keys after each successful start.
            PersistantStorage.addProperty("current_playing_tab", tabId);
            PersistantStorage.addProperty("current_playing_pos", currentPos);


            sendNotification();

        });

        // Resets the player to idle and returns true, which tells MediaPlayer the error was
        // handled so onCompletion is not called for it.
        player.setOnErrorListener((mp, what, extra) -> {
            mp.reset();
            playerIsPrepared = false;
              soundLoading = false;
            currentItem.isLoading = false;
            BottomPanelController.inst().hide();
            TabsService.inst().onTabDataChange(tabId);
            return true;
        });

    }


    public Boolean getLooping() {
        return looping;
    }

    public Boolean getRandom() {
        return random;
    }

    public int getSessionId() {
        return player.getAudioSessionId();
    }

    public Boolean getSingle() {
        return single;
    }

    public boolean isSoundLoading() {
        return soundLoading;
    }

    @Override
    public IBinder onBind(Intent intent) {
        headsetReceiver = new HeadsetPluggedReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);

        AppEvents.register(this);

        return musicBind;
    }

    /**
     * Example with 5 songs, not looping: from position 4 it wraps to 0; from position 2 with
     * random on, nextInt(4) yields 0 to 3 and a draw equal to 2 is redrawn once, so index 4 is
     * never picked at random. The resulting OnPlayEvent replays through onPlay.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {


        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));
        if (!single) {

            Map<Integer, List<SongModel>> tabs = ContentProvider.getInstance(getApplicationContext()).getUrls();
            // At the last index, or when looping, the position is not advanced; looping keeps it,
            // and otherwise it wraps to 0.
            if (currentPos >= tabs.get(currentPlayTab).size() - 1 || looping) {
                if (!looping) currentPos = 0;
            } else {

                if (random) {
                    try {
                        Random rand = new Random();
                        // nextInt throws for a bound of 0 or less; the catch falls back to the
                        // next index.
                        int num = rand.nextInt(tabs.get(currentPlayTab).size() - 1);
                        if (num == currentPos) {
                            currentPos = rand.nextInt(tabs.get(currentPlayTab).size() - 1);

                        } else {
                            currentPos = num;
                        }
                    } catch (Exception e) {
                        currentPos++;
                    }

                } else {
                    currentPos++;
                }
            }

            try {

                // An entry whose image_id is negative is skipped once, to the next index (wrapping
                // by modulo) or to a new random one; the index it lands on is not checked again.
                if (tabs.get(currentPlayTab).get(currentPos).image_id < 0 && !looping) {

                    if (!random) currentPos = (currentPos + 1) % tabs.get(currentPlayTab).size();
                    else {
                        Random rand = new Random();
                        int num = rand.nextInt(tabs.get(currentPlayTab).size() - 1);
                        if (num == currentPos) {
                            currentPos = rand.nextInt(tabs.get(currentPlayTab).size() - 1);

                        } else {
                            currentPos = num;
                        }
                    }
                }

                AppEvents.send(new OnPlayEvent(currentPos, currentPlayTab));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Looping also starts the same track directly here, right after the OnPlayEvent above.
        if (looping) {
            AppEvents.send(new OnTrackStartEvent(currentPos, currentPlayTab, player.getDuration()));
            player.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new MediaPlayer();
        player.setOnCompletionListener(this);

    }

    /**
     * Runs on the IntentService worker thread; each action sends a code (0 play, 1 pause, 2 next,
     * 3 put favorite, 4 remove favorite) to a main-looper Handler, so events, playNext and
     * notification work run on the main thread.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();


        final Handler mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(@NonNull Message inputMessage) {
                try {
                    if (inputMessage.what == 0) {
                        AppEvents.send(new OnPlayEvent(
                                currentPos, currentPlayTab));
                    } else if (inputMessage.what == 2) {
                        playNext();
                    } else if (inputMessage.what == 1) {
                        AppEvents.send(new OnPauseEvent(currentPos));
                    } else if (inputMessage.what == 3) {

                        // Codes 3 and 4 send the same event carrying currentItem; the subscriber
                        // decides what to change.
                        AppEvents.send(new OnNotifyFavActionEvent(currentItem));

                    } else if (inputMessage.what == 4) {
                        AppEvents.send(new OnNotifyFavActionEvent(currentItem));
                    }

                    // Rebuilds the notification after every code so its buttons follow the new
                    // state.
                    sendNotification();
                } catch (Exception e) {
                    e.printStackTrace();

                    // If handling throws, the gallery activity is opened instead through a
                    // PendingIntent.
                    Intent i = new Intent(MusicService.this, MyGalleryActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pi = PendingIntent.getActivity(MusicService.this, 0,
                            i, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pi.send();
                    } catch (PendingIntent.CanceledException ex) {

                        ex.printStackTrace();

                    }
                }
            }
        };


        Thread thr;
        if (ACTION_PLAY.equals(action)) {


            thr = new Thread(() -> mHandler.sendEmptyMessage(0));


        } else if (ACTION_STOP.equals(action)) {


            thr = new Thread(() -> mHandler.sendEmptyMessage(1));

        } else if (ACTION_NEXT.equals(action)) {


            thr = new Thread(() -> mHandler.sendEmptyMessage(2));

        } else if (ACTION_PUT_FAV.equals(action)) {

            thr = new Thread(() -> mHandler.sendEmptyMessage(3));
        } else if (ACTION_REMOVE_FAV.equals(action)) {

            thr = new Thread(() -> mHandler.sendEmptyMessage(4));
        } else return;

        thr.start();


    }

    /**
     * Removes the notification without clearing notificationIsViewed, so a later
     * updateNotification shows it again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationCancel(OnNotifyCancelEvent event) {
        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (nMgr != null) {
            nMgr.cancel(NOTIFY_ID);
        }
    }

    /**
     * A before-reward pause only pauses a playing track and remembers it; a normal pause also
     * updates the list row, the bottom panel and the notification.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPause(OnPauseEvent event) {


        if (event.isBeforeReward()) {
            if (player.isPlaying()) {
                pausedBeforeReward = true;
                player.pause();
            }
        } else {

            TabsService.inst().getById(currentPlayTab).adapter.updateVH(event.getPosition(), currentPlayTab, false);
            BottomPanelController.inst().pause();
            player.pause();
            sendNotification();
        }
    }

    /**
     * An after-reward play resumes only a track that onPause paused before the reward. Otherwise
     * the requested song either replaces currentItem, resumes or reloads it if it is the same
     * song, or becomes the first song when currentItem is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlay(OnPlayEvent event) {

        if (event.isAfterReward()) {
            if (pausedBeforeReward) {
                player.start();
                mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);
                pausedBeforeReward = false;

            }

        } else {

            final SongModel song = SongsController.inst().getByIndexInTab(
                    event.getPosition(), event.getTab_id());

            // Repeated requests for the song that is still loading are ignored.
            if (song.equals(currentItem) && soundLoading) return;

            if ((currentItem != null && !song.equals(currentItem))) {

                currentItem.isPlaying = false;

                currentItem.isLoading = false;

                AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));
                // reset returns the player to idle, which setDataSource in startNewSong needs.
                player.reset();

                currentItem = song;
                // Clears the loading flag so the switch isn't blocked by startNewSong's guard
                // while the previous song is still loading.
                soundLoading = false;
                try {
                    startNewSong(event.getPosition(), event.getTab_id());
                } catch (IOException e) {
                    currentItem.isLoading = false;
                    soundLoading = false;
                    BottomPanelController.inst().hide();
                    e.printStackTrace();

                }
            } else if (song.equals(currentItem)) {


                TabsService.inst().getById(event.getTab_id()).adapter.updateVH(event.getPosition(), event.getTab_id(), true);

                // After stop() or a player error the same song is loaded from scratch; on success
                // the method returns before calling start.
                if (!playerIsPrepared) {
                    try {
                        startNewSong(event.getPosition(), event.getTab_id());
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentItem.isLoading = false;
                        soundLoading = false;
                        BottomPanelController.inst().hide();
                    }
                }

                player.start();

                BottomPanelController.inst().resume();
                mUpdatePlayPositionHandler.postDelayed(mUpdateSeekbar, 0);
                sendNotification();

            } else if (currentItem == null) {

                try {
                    currentItem = song;
                    startNewSong(event.getPosition(), event.getTab_id());
                } catch (IOException e) {
                    e.printStackTrace();
                    currentItem.isLoading = false;
                    soundLoading = false;
                    BottomPanelController.inst().hide();
                }
            }

        }


    }

    /**
     * Undoes onBind: releases the player, unregisters the headset receiver and the event bus, and
     * cancels the notification.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        player.stop();
        player.release();

        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppEvents.unregister(this);

        NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (nMgr != null) {
            nMgr.cancel(NOTIFY_ID);
        }

        return false;
    }


    /**
     * Unlike onCompletion, ignores looping, single and negative image_id. With 5 songs, position 4
     * wraps to 0 and any lower position moves to the next one or to a random one; the choice is
     * then played through onPlay.
     */
    public void playNext() {
        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));

        final Map<Integer, List<SongModel>> tabs = ContentProvider.getInstance(getApplicationContext()).getUrls();
        if (currentPos < tabs.get(currentPlayTab).size() - 1) {

            if (random) {
                try {
                    Random rand = new Random();

                    int num = rand.nextInt(tabs.get(currentPlayTab).size() - 1);

                    if (num == currentPos) {
                        currentPos = rand.nextInt(tabs.get(currentPlayTab).size() - 1);

                    } else {
                        currentPos = num;
                    }

                } catch (Exception e) {
                    currentPos++;
                }
            } else {

                currentPos++;
            }

        } else {
            currentPos = 0;
        }

        AppEvents.send(new OnPlayEvent(currentPos, currentPlayTab));
    }


    /**
     * Rebuilds the notification right away so the compact view follows the new flag.
     */
    public void putInFavStatusAndUpdate(boolean inProcess) {
        this.putInFavProcess = inProcess;
        sendNotification();

    }

    public void setCurrentPlayTab(int currentPlayTab) {
        this.currentPlayTab = currentPlayTab;
    }

    /**
     * Seeks are ignored while paused or loading, because they only run while the player is
     * playing.
     */
    public void setCurrentPosition(int currentPosition) {
        if (player.isPlaying()) {
            player.seekTo(currentPosition);
        }
    }

    public void setLooping(Boolean looping) {
        this.looping = looping;
    }


    public void setRandom(Boolean random) {
        this.random = random;
    }

    /**
     * Restores the tab and position without starting playback; the notification it posts shows the
     * play button because the player is not playing. An out-of-range position is swallowed and
     * leaves currentItem as it was, though currentPos has already changed.
     */
    public void setupSavedState(int pos, int tab) {
        this.currentPlayTab = tab;
        this.currentPos = pos;

        final Map<Integer, List<SongModel>> tabs = ContentProvider.getInstance(getApplicationContext()).getUrls();
        if (tabs.get(tab) == null) return;
        try {

            currentItem = tabs.get(tab).get(pos);


            sendNotification();
        } catch (Exception ignored) {

        }

    }

    /**
     * Clears playerIsPrepared so the next play of the same song goes through startNewSong instead
     * of start on an idle player.
     */
    public void stop() {
        AppEvents.send(new OnTrackFinishEvent(currentPos, currentPlayTab));

        BottomPanelController.inst().pause();

        player.reset();
        playerIsPrepared = false;
        updateNotification();
    }

    /**
     * Reposts only if a notification has already been shown, so calling this never creates the
     * first one.
     */
    public void updateNotification() {
        if (notificationIsViewed) sendNotification();
    }
}
