/*
 * Process-wide registry of the app's tabs. initTabs builds it once from TabItem descriptions, and
 * it is then queried by id, position or TabNames value. It also holds the selected and playing tab
 * ids, which read 0 until set.
 */
package lordario.good_songs;

import lordario.good_songs.datamodels.TabItem;
import lordario.good_songs.utils.CommonUtils;
import lordario.good_songs.utils.TabNames;

import java.util.HashMap;
import java.util.List;

public class TabsService {

	private static TabsService instance;

	/**
	 * Tab position to tab id, the bridge used by the position lookups.
	 */
	private HashMap<Integer, Integer> positionsIds;

	private HashMap<Integer, BaseTab> tabs;

	/**
	 * Holds only the FAVORITE, MY_MUSIC and SEARCH tabs, so getByName(REGULAR) returns null.
	 */
	private HashMap<TabNames, BaseTab> extraTabs;

	private HashMap<Integer, String> idsStringValues;

	/**
	 * One id per name; when several items share a name, such as several REGULAR tabs, the last one
	 * wins.
	 */
	private HashMap<TabNames, Integer> namesIds;

	private List<TabItem> tabItems;

	private int selectedTabId;

	private int playingTabId;

	private TabsService() {
		tabs = new HashMap<>();
		extraTabs = new HashMap<>();
		positionsIds = new HashMap<>();
		idsStringValues = new HashMap<>();
		namesIds = new HashMap<>();
	}

	public static TabsService inst() {
		if (instance == null) {
			instance = new TabsService();
		}
		return instance;
	}

	/**
	 * The maps are filled without being cleared, so a second call adds or overwrites entries. An
	 * item name that is not a TabNames constant makes valueOf throw IllegalArgumentException.
	 */
	void initTabs(List<TabItem> tabItems) {
		this.tabItems = tabItems;
		for (TabItem item : tabItems) {
			TabNames tabName = TabNames.valueOf(item.getName());
			positionsIds.put(item.getPos(), item.getId());
			idsStringValues.put(item.getId(), item.getStringValue());
			namesIds.put(tabName, item.getId());
			BaseTab baseTab;
			switch (tabName) {
				case REGULAR:
					tabs.put(item.getId(), new RegularTab(item.getId(), item.getPos()));
					break;
				case FAVORITE:
					baseTab = new FavoriteTab(item.getId(), item.getPos());
					tabs.put(item.getId(), baseTab);
					extraTabs.put(TabNames.FAVORITE, baseTab);
					break;
				case MY_MUSIC:
					baseTab = new MyMusicTab(item.getId(), item.getPos());
					tabs.put(item.getId(), baseTab);
					extraTabs.put(TabNames.MY_MUSIC, baseTab);
					break;
				case SEARCH:
					baseTab = new SearchTab(item.getId(), item.getPos());
					tabs.put(item.getId(), baseTab);
					extraTabs.put(TabNames.SEARCH, baseTab);
					break;
			}
		}
	}

	public BaseTab getById(int id) {
		return tabs.get(id);
	}

	public BaseTab getByName(TabNames name) {
		return extraTabs.get(name);
	}

	public BaseTab getByPosition(int position) {
		// An unknown position gives a null id, and HashMap.get(null) then returns null rather than
		// throwing.
		return tabs.get(positionsIds.get(position));
	}

	public int getCount() {
		return tabs.size();
	}

	/**
	 * Unboxing throws NullPointerException when the name has no registered id, as getIdByPosition
	 * does for an unknown position.
	 */
	public int getIdByName(TabNames names) {
		return namesIds.get(names);
	}

	public int getIdByPosition(int position) {
		return positionsIds.get(position);
	}

	public int getPlayingTabId() {
		return playingTabId;
	}

	public int getPositionById(int id) {
		for (TabItem item : tabItems) {
			if (item.getId() == id) {
				return item.getPos();
			}
		}
		// An id not found in tabItems reports position 0.
		return 0;
	}

	public int getPositionByName(TabNames names) {
		int tabId = namesIds.get(names);
		return getPositionById(tabId);
	}

	public int getSelectedTabId() {
		return selectedTabId;
	}

	public int getTabTitleStringId(int idValue) {
		String values = idsStringValues.get(idValue);
		return CommonUtils.getResId(values, R.string.class);
	}

	/**
	 * Only redraws a tab whose adapter already exists; the id must be registered, since the tab is
	 * dereferenced.
	 */
	public void onTabDataChange(int id) {
		BaseTab tab = getById(id);
		if (tab.adapter != null) {
			tab.adapter.notifyDataSetChanged();
		}
	}

	public void setPlayingTabId(int playingTabId) {
		this.playingTabId = playingTabId;
	}

	public void setSelectedTabId(int selectedTabId) {
		this.selectedTabId = selectedTabId;
	}
}
