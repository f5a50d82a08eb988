/*
 * Drives the favourites, search and My Music features end to end through the main screen's views
 * under Robolectric. The tests assert on list rows, the snackbar container, the player and files
 * in the app's files directory. Every test launches the main screen through AppTestBase helpers.
 * The favourite tests that expect a saved file start the songs' server first, while the
 * failing-download test leaves it off. The private helpers read a TextView's text, check which
 * drawable resource a row's heart was created from, scan the container for a snackbar text, and
 * submit a query and then check that the pager moved to the search tab.
 */
package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class FavoritesSearchTest extends AppTestBase {
    /**
     * These are tab ids, not pager positions, so search() maps SEARCH_TAB through
     * TabsService.getPositionById before comparing it with the ViewPager's current item.
     */
    private static final int SEARCH_TAB = 0, MY_MUSIC_TAB = 4;

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Uses the drawable resource id that Robolectric's shadow records. Any heart icon other than
     * ic_heart_fav_red, including the not-favourite one, gives false.
     */
    private boolean heartIsRed(int tabId, int index) {
        ImageView heart = row(tabId, index).findViewById(R.id.favorite_item);
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_heart_fav_red;
    }

    private boolean snackbarShows(int textId) {
        ViewGroup container = gallery.findViewById(R.id.container);
        // Only the direct children of the container are scanned, and the text must equal the
        // string resource exactly. A snackbar nested deeper, or one with extra text, is not found.
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            if (v instanceof TextView && app.getString(textId).contentEquals(((TextView) v).getText())) return true;
        }
        return false;
    }

    private void search(String query) {
        SearchView searchView = gallery.findViewById(R.id.searchView);
        // Expands the search field before setting the query, so the submit flag acts on an open
        // SearchView.
        searchView.setIconified(false);
        searchView.setQuery(query, true);
        // Lets the main looper run the submit handling before the pager is inspected.
        idle();
        // A submitted query is expected to switch the pager to the search tab from whichever tab
        // was showing.
        assertEquals(TabsService.inst().getPositionById(SEARCH_TAB), ((ViewPager) gallery.findViewById(R.id.viewpager)).getCurrentItem());
    }

    // the heart saves fav_<file>, turns red, shows a snackbar; the Favourite tab lists and plays it; the heart again removes it there
    @Test
    public void favouriteSavedListedAndRemoved() throws Exception {
        // The heart's download needs the songs' server; without it the download fails, as
        // failedFavouriteDownload shows.
        startSongServer();
        launchToMainScreen();
        // The saved copy is named fav_ plus the song's file name. The server answers a path with
        // "audio of " and that path, which is what the file content is compared against.
        File saved = new File(app.getFilesDir(), "fav_01_midnight_drive.mp3");
        row(TOP_TAB, 1).findViewById(R.id.favorite_item).performClick();
        // The download finishes asynchronously, so the test waits on the song model's flag instead
        // of idling once.
        waitUntil("the download", () -> song(TOP_TAB, 1).isFavorite);
        assertEquals("audio of /top/01_midnight_drive.mp3", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertTrue(heartIsRed(TOP_TAB, 1));
        assertTrue(snackbarShows(R.string.fav_add));

        selectTab(FAVORITE_TAB);
        assertEquals(List.of("Midnight Drive"), titlesOnScreen(FAVORITE_TAB));
        play(FAVORITE_TAB, 0);
        assertEquals("Midnight Drive", text(gallery.getWindow().getDecorView(), R.id.controllersTitle));
        // A song played from the Favourite tab must read the saved local file, not the server URL.
        assertEquals(source(saved.getAbsolutePath()), player().getDataSource());
        // A second tap on the row of the playing song pauses it, and clears both the player state
        // and the model's isPlaying.
        row(FAVORITE_TAB, 0).findViewById(R.id.clickArea).performClick();
        idle();
        assertFalse(player().isReallyPlaying());
        assertFalse(song(FAVORITE_TAB, 0).isPlaying);

        // Removing the only favourite from inside the Favourite tab empties that tab, so its
        // no-data view must show.
        row(FAVORITE_TAB, 0).findViewById(R.id.favorite_item).performClick();
        idle();
        assertTrue(TabsService.inst().getById(FAVORITE_TAB).getView().findViewById(R.id.no_data_view).isShown());
        selectTab(TOP_TAB);
        // The Top tab's model and heart are expected to reflect the removal, even though it was
        // made in another tab.
        assertFalse(song(TOP_TAB, 1).isFavorite);
        assertFalse(heartIsRed(TOP_TAB, 1));
        assertTrue(snackbarShows(R.string.fav_remove));
    }

    // next inside the Favourite tab plays the next favourite
    @Test
    public void nextPlaysTheNextFavourite() throws Exception {
        startSongServer();
        launchToMainScreen();
        row(TOP_TAB, 7).findViewById(R.id.favorite_item).performClick();
        waitUntil("the download", () -> song(TOP_TAB, 7).isFavorite);
        selectTab(CHILL_TAB);
        row(CHILL_TAB, 4).findViewById(R.id.favorite_item).performClick();
        waitUntil("the download", () -> song(CHILL_TAB, 4).isFavorite);
        // Both favourites are saved before restart(), so the Favourite tab checked afterwards
        // lists both songs.
        restart();
        selectTab(FAVORITE_TAB);
        assertEquals(List.of("Ocean Eyes", "Soft Clouds"), titlesOnScreen(FAVORITE_TAB));
        play(FAVORITE_TAB, 0);
        gallery.findViewById(R.id.controllersNext).performClick();
        // Advances the paused main looper's clock by one second, so that delayed work posted by
        // next can fall due. idle() alone runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Soft Clouds", text(gallery.getWindow().getDecorView(), R.id.controllersTitle));
        assertTrue(song(FAVORITE_TAB, 1).isPlaying);
    }

    // a heart whose download fails (no songs' server): spinner off, not favourite
    @Test
    public void failedFavouriteDownload() {
        // The songs' server is not started, so the heart's download cannot succeed.
        launchToMainScreen();
        View row = row(TOP_TAB, 1), spinner = row.findViewById(R.id.loadSoundSpinner);
        row.findViewById(R.id.favorite_item).performClick();
        // The spinner is visible straight after the click, before any idling, and the wait below
        // needs it to go back to GONE.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitUntil("the download fails", () -> spinner.getVisibility() == View.GONE);
        assertFalse(song(TOP_TAB, 1).isFavorite);
        assertFalse(heartIsRed(TOP_TAB, 1));
        // A failed download must leave no fav_ file behind.
        assertFalse(new File(app.getFilesDir(), "fav_01_midnight_drive.mp3").exists());
    }

    // a submitted query lists the songs whose title or artist matches, from every category
    @Test
    public void searchByTitleAndArtist() {
        launchToMainScreen();
        search("summer");
        // Only one song matches "summer".
        assertEquals(List.of("Summer Rain"), titlesOnScreen(SEARCH_TAB));
        search("echo");
        // Neither matched title contains "echo", so both rows can only match on the artist.
        assertEquals(List.of("Wild Horses", "Quiet River"), titlesOnScreen(SEARCH_TAB));
    }

    // many matches are paged by thirty, "load more" shows the rest
    @Test
    public void manyMatchesArePaged() {
        launchToMainScreen();
        // The single letter "a" matches more songs than fit on one page.
        search("a");
        assertEquals(30, list(SEARCH_TAB).getAdapter().getItemCount());
        TabsService.inst().getById(SEARCH_TAB).getLoadMoreBtn().performClick();
        idle();
        // The bound is loose (>= 38) because the exact number of matches is not pinned here.
        assertTrue(list(SEARCH_TAB).getAdapter().getItemCount() >= 38);
    }

    // empty query: empty-search text; no match: "not found" text
    @Test
    public void searchWithoutQueryOrMatch() {
        launchToMainScreen();
        selectTab(SEARCH_TAB);
        View tab = TabsService.inst().getById(SEARCH_TAB).getView();
        // The empty-search text already shows the first time the tab opens, before any query is
        // submitted.
        assertTrue(tab.findViewById(R.id.searchResultText).isShown());
        assertEquals(app.getString(R.string.search_empty_text), text(tab, R.id.searchResultText));
        search("zzz");
        assertTrue(tab.findViewById(R.id.searchResultText).isShown());
        // The query is formatted into the not-found string, so "zzz" must appear in it, and the
        // result grid is hidden.
        assertEquals(app.getString(R.string.search_not_found, "zzz"), text(tab, R.id.searchResultText));
        assertEquals(View.GONE, tab.findViewById(R.id.grid).getVisibility());
    }

    // the device's songs are listed in My Music and play
    @Test
    public void myMusicListsAndPlaysDeviceSongs() {
        // Each array holds a title, an artist and a path. They are installed before launch so they
        // exist when the tab is built.
        DeviceMediaStore.install(new String[]{"Apple Tree", "Garden Trio", "/sdcard/Music/apple.mp3"},
                new String[]{"Mountain Song", "Hikers", "/sdcard/Music/mountain.mp3"});
        launchToMainScreen();
        selectTab(MY_MUSIC_TAB);
        assertEquals(List.of("Apple Tree", "Mountain Song"), titlesOnScreen(MY_MUSIC_TAB));
        play(MY_MUSIC_TAB, 1);
        // The player's source is the device path of the second entry.
        assertEquals(source("/sdcard/Music/mountain.mp3"), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        assertTrue(song(MY_MUSIC_TAB, 1).isPlaying);
        assertEquals("Mountain Song", text(gallery.getWindow().getDecorView(), R.id.controllersTitle));
        // For a device song, the panel's second line shows the artist.
        assertEquals("Hikers", text(gallery.getWindow().getDecorView(), R.id.controllersTabTitle));
    }

    // no songs on the device: an empty list
    @Test
    public void myMusicEmptyWithoutDeviceSongs() {
        // With no arguments, install leaves the device without songs, and the tab's adapter
        // reports zero items.
        DeviceMediaStore.install();
        launchToMainScreen();
        selectTab(MY_MUSIC_TAB);
        assertEquals(0, list(MY_MUSIC_TAB).getAdapter().getItemCount());
    }
}
