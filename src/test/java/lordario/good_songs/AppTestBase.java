package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.utils.AdHelper;
import lordario.good_songs.utils.AppOpenManager;
import lordario.good_songs.utils.BottomPanelController;
import lordario.good_songs.utils.PersistantStorage;
import lordario.good_songs.utils.RateDialogService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

/** Drives the app from its launcher as a user would; the device's and the network's parts are the host's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestBase {
    /**
     * SONG_MS is 200,000 ms (200 s); both the player's media info and the device store report it
     * as each song's length.
     */
    static final int TOP_TAB = 1, CHILL_TAB = 2, FAVORITE_TAB = 3, SONG_MS = 200_000;
    /**
     * Song URLs start with this host; the local server answers them as the HTTP proxy.
     */
    static final String SONGS = "http://songs.example.com/";

    protected Application app;
    protected MusicService service;
    protected ActivityController<MyGalleryActivity> galleryController;
    protected MyGalleryActivity gallery;
    /** paths the songs' server was asked for */
    protected final List<String> served = new CopyOnWriteArrayList<>();
    private HttpServer songServer;

    @Before
    public void resetStaticState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's singletons are static and would live on from one test to the next in this sandbox
        for (Class<?> c : new Class<?>[]{ContentProvider.class, TabsService.class, SongsController.class,
                GalleryFragment.class, RateDialogService.class}) {
            // These fields are private, so reflection is the only way to clear them.
            setStatic(c, "instance", null);
        }
        setStatic(BottomPanelController.class, "instance", null);
        setStatic(AdHelper.class, "INSTANCE", null);
        setStatic(AppOpenManager.class, "isShowingAd", false);
        setStatic(PersistantStorage.class, "settings", null);
        // Without a fresh bus, fragments from the previous test would still receive events.
        setStatic(EventBus.class, "defaultInstance", null);
        AdHelper.disableNextInterAd = false;
        App.needRecreate = false;
        // the songs' media, as the player would find it at their URLs
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 10));
    }

    @After
    public void stopSongServer() {
        BillingClient.clearPurchasesForTest(); // the store outlives the app's restarts, not the test
        if (songServer != null) songServer.stop(0);
        // Moves the proxy off the stopped server's port, so a later test that starts no server
        // gets no answers.
        System.setProperty("http.proxyPort", "9");
    }

    static void setStatic(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The songs' host (songs.example.com) is this local server: HTTP to it goes through it as a proxy. */
    protected void startSongServer() throws Exception {
        // Port 0 lets the system pick a free port; the port actually taken is read after start.
        songServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        songServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            served.add(path);
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // The exact body length is declared before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        songServer.start();
        System.setProperty("http.proxyPort", String.valueOf(songServer.getAddress().getPort()));
    }

    /** the songs' server answers that path with the handler instead */
    protected void serve(String path, HttpHandler handler) {
        // A more specific path wins over "/". Call this only after startSongServer, since
        // songServer is null before it.
        songServer.createContext(path, handler);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (background work such as downloads finishes meanwhile) */
    static void waitUntil(String what, BooleanSupplier condition) {
        // Gives up after 10 s. The condition is checked after each idle, so one that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Sleeping gives the background threads time to make progress between looper
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** starts the launcher and answers its storage permission request */
    protected ActivityController<SplashActivity> launch(boolean grant) {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(splash.get()).getLastRequestedPermission();
        // Consumes the dialog's start, so the next getNextStartedActivity returns the splash's
        // next screen.
        shadowOf(splash.get()).getNextStartedActivity(); // the system's permission dialog
        // The splash asks for two permissions, and both get the same answer.
        assertEquals(2, request.requestedPermissions.length);
        int answer = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Granting before the callback makes later permission checks agree with the answer given.
        if (grant) shadowOf(app).grantPermissions(request.requestedPermissions);
        splash.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{answer, answer});
        return splash;
    }

    /** first launch: permissions granted, onboarding's button, then the main screen with the service bound */
    protected MyGalleryActivity launchToMainScreen() {
        ActivityController<? extends Activity> screen = launch(true);
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        // Only a first launch goes through onboarding; a later one leads straight to the gallery.
        if (next.getComponent().getClassName().equals(OnboardActivity.class.getName())) {
            // The splash has finished, so it is taken through the rest of its lifecycle.
            screen.pause().stop().destroy(); // finished: the system ends it
            screen = Robolectric.buildActivity(OnboardActivity.class, next).setup();
            screen.get().findViewById(R.id.onboard_button).performClick();
            next = shadowOf(screen.get()).getNextStartedActivity();
        }
        screen.pause().stop().destroy();
        return openMainScreen(next);
    }

    protected MyGalleryActivity openMainScreen(Intent intent) {
        assertEquals(MyGalleryActivity.class.getName(), intent.getComponent().getClassName());
        // the system binds the music service; here the host does
        service = Robolectric.buildService(MusicService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, MusicService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        galleryController = Robolectric.buildActivity(MyGalleryActivity.class, intent).setup().visible();
        gallery = galleryController.get();
        // The tabs arrive after setup, so this waits for the top tab's list.
        waitUntil("the tabs", () -> TabsService.inst().getById(TOP_TAB).getRecyclerView() != null);
        return gallery;
    }

    protected RecyclerView list(int tabId) {
        RecyclerView list = TabsService.inst().getById(tabId).getRecyclerView();
        // 720×5000 px is the 360 dp width at xhdpi (360 × 2 = 720), tall enough to lay out the
        // rows the tests look for.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list;
    }

    /** the row on screen that shows that song of the tab */
    protected View row(int tabId, int index) {
        RecyclerView list = list(tabId);
        String title = song(tabId, index).title;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // Rows are matched by title, so of two songs with the same title the first row on
            // screen wins.
            if (text != null && title.contentEquals(text.getText())) return list.getChildAt(i);
        }
        throw new AssertionError("no row shows " + title);
    }

    /** taps a song's row and lets the player prepare it */
    protected void play(int tabId, int index) {
        row(tabId, index).findViewById(R.id.clickArea).performClick();
        // One second of looper time lets the player's delayed preparation callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** taps an item of the bottom panel's menu */
    protected void panelMenu(int itemId) {
        gallery.findViewById(R.id.controllersMenu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is never drawn, so its listener is called directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        idle();
    }

    /** the titles of the rows on screen, "ad" for a native ad */
    protected List<String> titlesOnScreen(int tabId) {
        RecyclerView list = list(tabId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            // A row with no title view is counted as an ad.
            titles.add(title != null ? title.getText().toString() : "ad");
        }
        return titles;
    }

    /** taps an item of the toolbar's menu, which must be on it */
    protected void clickMenu(int itemId) {
        Menu menu = ((Toolbar) gallery.findViewById(R.id.toolbar_top)).getMenu();
        // performIdentifierAction would also fire a hidden item, so visibility is checked first.
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** the device loses its network */
    protected void offline() {
        // With no active network, NetworkUtil reports 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** the ad banner, once the main screen has started its ads */
    protected View banner() {
        ViewGroup holder = gallery.findViewById(R.id.adBannerView);
        waitUntil("the ad banner", () -> holder.getChildCount() > 0);
        return holder.getChildAt(0);
    }

    protected SongModel song(int tabId, int index) {
        return SongsController.inst().getByIndexInTab(index, tabId);
    }

    protected static DataSource source(String url) {
        return DataSource.toDataSource(url);
    }

    /** the music service's player, as the media framework sees it */
    protected ShadowMediaPlayer player() {
        try {
            Field f = MusicService.class.getDeclaredField("player");
            f.setAccessible(true);
            // MusicService keeps its player in a private field.
            return shadowOf((MediaPlayer) f.get(service));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** taps the tab's title */
    protected void selectTab(int tabId) {
        ((TabLayout) gallery.findViewById(R.id.tab_layout)).getTabAt(TabsService.inst().getPositionById(tabId)).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(TabsService.inst().getPositionById(tabId), ((ViewPager) gallery.findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** the user leaves, the system stops the app, the launcher starts it again as a new process (stored data kept) */
    protected void restart() throws Exception {
        // The order matters: the old screen and service end, statics are cleared, then the
        // launcher runs again. Files and stored settings stay on disk.
        galleryController.pause().stop().destroy();
        service.onUnbind(new Intent(app, MusicService.class));
        service.onDestroy();
        resetStaticState();
        openMainScreen(shadowOf(launch(true).get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** the device's MediaStore: the songs on it ({title, artist, path}) and the rows the app inserts */
    public static class DeviceMediaStore extends android.content.ContentProvider {
        /**
         * Static so that tests can read the rows the app inserted; install empties it.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        /** the store takes no new rows, as a device may refuse a path or a MIME type */
        static boolean refusesInserts;

        static void install(String[]... songs) {
            rows.clear();
            refusesInserts = false;
            for (String[] song : songs) {
                ContentValues row = new ContentValues();
                row.put("title", song[0]);
                row.put("artist", song[1]);
                row.put("_data", song[2]);
                rows.add(row);
            }
            // Registered under MediaStore's authority, so the app's media queries and inserts come
            // here.
            Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return "audio/mpeg"; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        public Uri insert(Uri u, ContentValues v) {
            if (refusesInserts) return null;
            rows.add(v);
            // A row's id is its 1-based position: the third row added gets id 3, matching query's
            // _id of i + 1.
            return ContentUris.withAppendedId(u, rows.size());
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "artist", "_data", "duration", "album_id"});
            for (int i = 0; i < rows.size(); i++) {
                ContentValues v = rows.get(i);
                // The album id simply repeats the row's id.
                cursor.addRow(new Object[]{i + 1, v.get("title"), v.get("artist"), v.get("_data"), SONG_MS, i + 1});
            }
            return cursor;
        }
    }
}
