package lordario.good_songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainScreenTest extends AppTestBase {

    // the service is bound, the tabs of data.json carry their titles, the first category's songs are listed
    @Test
    public void mainScreenShowsTabsAndSongs() {
        launchToMainScreen();
        // The app must keep the very service instance the test bound, not a copy.
        assertSame(service, App.getInstance().musicSrv);
        TabLayout tabs = gallery.findViewById(R.id.tab_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) names.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Search", "Top", "Chill", "Favourites", "My Music"), names);
        assertEquals(TOP_TAB, tabs.getSelectedTabPosition());
        assertEquals(List.of("Summer Rain", "Midnight Drive"), titlesOnScreen(TOP_TAB).subList(0, 2));
        assertEquals("Luna Park", ((TextView) row(TOP_TAB, 0).findViewById(R.id.subtitle)).getText().toString());
        // The playback panel stays hidden until something plays.
        assertEquals(View.GONE, gallery.findViewById(R.id.bottomControllersLayout).getVisibility());
    }

    // the tabs that the system restores with the screen (rotation) keep their own songs
    @Test
    public void restoredTabsKeepTheirSongs() {
        launchToMainScreen();
        selectTab(CHILL_TAB);
        Bundle state = new Bundle();
        // The state is saved before the destroy, so create(state) makes the system restore the
        // fragments itself.
        galleryController.saveInstanceState(state).pause().stop().destroy();
        Fragment restored = Robolectric.buildActivity(MyGalleryActivity.class).create(state).get()
                .getSupportFragmentManager().findFragmentByTag(GalleryFragment.TAG);
        List<Integer> songs = new ArrayList<>();
        for (Fragment tab : restored.getChildFragmentManager().getFragments()) {
            songs.add(((RecyclerView.Adapter<?>) ((BaseTab) tab).adapter).getItemCount());
        }
        // Fragment order is not fixed, so the counts are sorted before comparing.
        Collections.sort(songs);
        // Each restored tab must keep its own count: 0 favourites, 8 chill and 35 top songs.
        assertEquals(List.of(0, 8, 35), songs); // Favourites, Chill, Top
    }

    // 30 entries a page with native ads between the songs; "load more" shows the rest; a short tab has no second page
    @Test
    public void browsePagesByThirty() {
        launchToMainScreen();
        RecyclerView top = list(TOP_TAB);
        // Ads arrive asynchronously. The 30-entry page and the ad at index 10 are checked only
        // after one has been inserted.
        waitUntil("native ads", () -> titlesOnScreen(TOP_TAB).contains("ad"));
        assertEquals(30, top.getAdapter().getItemCount());
        List<String> page = titlesOnScreen(TOP_TAB);
        assertEquals("ad", page.get(10));
        // This song lies past the first page.
        assertFalse(page.contains("Goodbye Tokyo"));

        top.scrollToPosition(29);
        list(TOP_TAB);
        View loadMore = TabsService.inst().getById(TOP_TAB).getLoadMoreBtn();
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        idle();
        // After "load more", all 35 songs plus 3 ads make 38 entries.
        assertEquals(35 + 3, top.getAdapter().getItemCount());
        top.scrollToPosition(37);
        assertTrue(titlesOnScreen(TOP_TAB).contains("Goodbye Tokyo"));

        assertEquals(8, list(CHILL_TAB).getAdapter().getItemCount());
    }

    // the menu re-lays the songs as a list or a grid, and the choice outlives a restart
    @Test
    public void listOrGridIsRemembered() {
        launchToMainScreen();
        assertTrue(list(TOP_TAB).getLayoutManager() instanceof GridLayoutManager);
        // The width is taken in grid mode; a list row must come out wider.
        int gridRowWidth = row(TOP_TAB, 0).getWidth();
        clickMenu(R.id.viewModeList);
        assertFalse(list(TOP_TAB).getLayoutManager() instanceof GridLayoutManager);
        assertTrue(row(TOP_TAB, 0).getWidth() > gridRowWidth);

        galleryController.pause().stop().destroy();
        // The layout must survive a full relaunch through the splash.
        openMainScreen(shadowOf(launch(true).get()).getNextStartedActivity());
        assertFalse(list(TOP_TAB).getLayoutManager() instanceof GridLayoutManager);
        clickMenu(R.id.viewModeGrid);
        assertTrue(list(TOP_TAB).getLayoutManager() instanceof GridLayoutManager);
    }

    // the first back shows the top snackbar, a second one within 1.3 s exits, a later one asks again
    @Test
    public void backTwiceToExit() throws Exception {
        launchToMainScreen();
        gallery.onBackPressed();
        // The confirmation snackbar is expected as child 1 of the container.
        TextView snackbar = (TextView) ((android.view.ViewGroup) gallery.findViewById(R.id.container)).getChildAt(1);
        assertEquals(app.getString(R.string.confirm_exit), snackbar.getText().toString());
        assertFalse(gallery.isFinishing());
        // After the pause the next back counts as a first back again, so exiting takes two more.
        Thread.sleep(2000); // the app forgets the first back after 1.3 s
        gallery.onBackPressed();
        assertFalse(gallery.isFinishing());
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }
}
