/*
 * Process-wide holder that maps tab ids to their song lists, so a song can be fetched by its index
 * within a tab. init must run before any lookup, because songsMap stays null until then; an
 * unknown tab id yields a null list.
 */
package lordario.good_songs;

import lordario.good_songs.datamodels.SongModel;

import java.util.HashMap;
import java.util.List;

public class SongsController {

	private static SongsController instance;

	private HashMap<Integer, List<SongModel>> songsMap;

	private SongsController() {
	}

	public static SongsController inst() {
		if (instance == null) {
			instance = new SongsController();
		}
		return instance;
	}

	public SongModel getByIndexInTab(int index, int tabId) {
		List<SongModel> songModels = getListByTab(tabId);
		return songModels.get(index);
	}

	public List<SongModel> getListByTab(int tabId) {
		return songsMap.get(tabId);
	}

	public void init(HashMap<Integer, List<SongModel>> songsMap) {
		this.songsMap = songsMap;
	}
}
