/*
 * Keeps app state in step with the visible ViewPager page: each selection records the tab id,
 * points the bottom panel at that tab's list and load-more button, recalculates margins, and shows
 * an interstitial ad unless ads are disabled. Scroll callbacks do nothing.
 */
package lordario.good_songs.utils;

import androidx.viewpager.widget.ViewPager;

import lordario.good_songs.App;
import lordario.good_songs.BaseTab;
import lordario.good_songs.TabsService;

public class MainPageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int pos) {
        TabsService.inst().setSelectedTabId(TabsService.inst().getIdByPosition(pos));
        BaseTab tab = TabsService.inst().getByPosition(pos);
        // The panel's views are replaced before updateMargins, which gets the same list and
        // button.
        BottomPanelController.inst().setRecyclerView(tab.getRecyclerView());
        BottomPanelController.inst().setLoadMoreBtn(tab.getLoadMoreBtn());
        BottomPanelController.inst().updateMargins(tab.getRecyclerView(), tab.getLoadMoreBtn());
        if (!App.getInstance().adDisabled){
            AdHelper.getInstance().showInterstitialAd();
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
