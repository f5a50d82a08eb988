/*
 * Loads the bundled data.json asset into item, language and tab lists, builds a map from tab id to
 * that tab's SongModel list, and hands the map to SongsController. A single lazily created
 * instance holds this shared state. The constructor must run loadJSONFromAssets before
 * generateContent, because generateContent reads tabItems and itemObjectList. Favorites are stored
 * as Gson JSON under the "favorites" key of the activity's private preferences, and
 * updateFavoriteUrls rebuilds the FAVORITE entry from them. Search results are copies flagged
 * isSearchResult, and their original field supplies the source tab.
 */
package lordario.good_songs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import lordario.good_songs.datamodels.FavoriteItem;
import lordario.good_songs.datamodels.FavoriteWrapper;
import lordario.good_songs.datamodels.ItemObject;
import lordario.good_songs.datamodels.LngItem;
import lordario.good_songs.datamodels.SongModel;
import lordario.good_songs.datamodels.TabItem;
import lordario.good_songs.utils.CommonUtils;
import lordario.good_songs.utils.TabNames;

import com.google.gson.Gson;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentProvider {

    private List<TabItem> tabItems;

    /**
     * In-memory copy of the persisted favorites. It stays null until getIfFavorite or
     * addToFavorite fills it, and updateFavoriteUrls iterates it, so one of those must run first.
     */
    private List<FavoriteItem> favoriteItems;

    /**
     * Maps a tab id to the song list shown for that tab. searchTracks replaces the SEARCH entry
     * and updateFavoriteUrls replaces the FAVORITE entry with new lists, while other entries keep
     * their list objects.
     */
    private HashMap<Integer, List<SongModel>> urls;

    private List<ItemObject> itemObjectList;

    private List<LngItem> lngItemList;

    private static ContentProvider instance;

    /**
     * Asset name read at startup, also quoted in the error thrown when parsing fails.
     */
    private String filename = "data.json";

    /**
     * Set after getUrls has made its pass while ads are disabled, so that pass runs at most once
     * per instance.
     */
    private boolean urlsWithoutAds;

    /**
     * Order matters: the asset lists and TabsService tabs must exist before content is generated.
     */
    private ContentProvider(Context context) {
        loadJSONFromAssets(context);
        generateContent(context);

    }

    /**
     * Every tab from the asset gets a list keyed by its id. A later tab with the same id
     * overwrites the earlier one.
     */
    @SuppressLint("UseSparseArrays")
    private void generateContent(Context context) {
        urls = new HashMap<>();
        for (TabItem tab : tabItems) {
            // valueOf throws IllegalArgumentException if a tab name in the JSON is not a TabNames
            // constant. No tab is skipped by the default branch, since each constant with content
            // is handled.
            switch (TabNames.valueOf(tab.getName())) {
                case REGULAR:
                    urls.put(tab.getId(), getContentByTab(tab.getId()));
                    break;
                case FAVORITE:
                    urls.put(tab.getId(), getFavoriteContent(context));
                    break;
                case SEARCH:
                    // Stays empty until searchTracks puts a result list under this id.
                    urls.put(tab.getId(), new ArrayList<SongModel>());
                    break;
                case MY_MUSIC:
                    // The MY_MUSIC tab is filled from the device's media store, not from the
                    // asset.
                    urls.put(tab.getId(), getListOfflineSongs(context));
                    break;
                default:
                    break;
            }
        }

        // The controller receives the map only after every tab's list is in place.
        SongsController.inst().init(urls);
    }

    /**
     * Keeps asset items whose tab equals the argument, in asset order. Title is t1 followed by t2,
     * subtitle is a1 followed by a2, and the image name resolves to a drawable id.
     */
    private List<SongModel> getContentByTab(int tab) {
        List<SongModel> newList = new ArrayList<>();
        for (ItemObject item : itemObjectList) {
            // No braces: only the add below is conditional.
            if (item.getTab() == tab)
                newList.add(new SongModel(
                        item.getId(),
                        item.getTab(),
                        CommonUtils.getResId(item.getImg(), R.drawable.class),
                        item.getT1() + item.getT2(),
                        ("" + item.getUrl()),
                        item.getA1() + item.getA2()));
        }
        return newList;
    }

    /**
     * The context must be an Activity because of the cast. Missing preferences default to an empty
     * favorites list. Output follows asset order, not favorite order: favorites [(tab 2,id 5),(tab
     * 1,id 3)] with item (1,3) listed first yield (1,3) then (2,5). Favorites matching no asset
     * item, such as device songs, are dropped.
     */
    private List<SongModel> getFavoriteContent(Context context) {
        String key = context.getString(R.string.fav_song);
        List<SongModel> newList = new ArrayList<>();
        SharedPreferences sharedPreferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("favorites", "{favoriteItems:[]}");
        Gson gson = new Gson();
        FavoriteWrapper favoriteWrapper = gson.fromJson(json, FavoriteWrapper.class);
        for (ItemObject item : itemObjectList) {
            for (FavoriteItem favoriteItem : favoriteWrapper.getFavoriteItems()) {
                if ( item.getTab() == favoriteItem.tab && item.getId() == favoriteItem.id) {
                    SongModel songModel = new SongModel(
                            item.getId(),
                            item.getTab(),
                            CommonUtils.getResId(item.getImg(), R.drawable.class),
                            item.getT1() + item.getT2(),
                            ("" + item.getUrl()),
                            item.getA1() + item.getA2());
                    songModel.favUri = favoriteItem.uri;
                    songModel.isFavorite = true;
                    newList.add(songModel);
                    // Stops at the first matching favorite, so each asset item is added at most
                    // once.
                    break;
                }
            }
        }
        return newList;
    }

    /**
     * Only the first caller's context is used to build the content; later contexts are ignored.
     */
    public static ContentProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ContentProvider(context);
        }
        return instance;
    }

    /**
     * Queries all external audio rows sorted by title. Each row becomes a MY_MUSIC song carrying
     * its file path, artist and album-art URI. A null or empty cursor gives an empty list.
     */
    private ArrayList<SongModel> getListOfflineSongs(Context context) {
        ArrayList<SongModel> songs = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = contentResolver.query(musicUri, null, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            // now loop through the music files
            do {
                String id = String.valueOf(musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                long duration = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                String title = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String artist = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String data = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long album_id = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                Uri imageUri = getAlbumArtUri(album_id);
                // TabsService already knows the tabs here because loadJSONFromAssets ran first.
                SongModel songModel = new SongModel(TabsService.inst().getIdByName(TabNames.MY_MUSIC), true, title, data, imageUri, artist);
                songs.add(songModel);

            } while (musicCursor.moveToNext());
        }
        // Closed on both the filled and the empty path; a null cursor needs no close.
        if (musicCursor != null) {
            musicCursor.close();
        }
        return songs;
    }

    /**
     * Reads the whole asset into one buffer sized by available(). It then parses the "items_data",
     * "lngs_data" and "tabs_data" arrays, turning each element back into text and passing it
     * through Gson.
     */
    private void loadJSONFromAssets(Context context) {
        try {
            // The lists are created before anything can fail.
            itemObjectList = new ArrayList<>();
            lngItemList = new ArrayList<>();
            tabItems = new ArrayList<>();
            InputStream is = context.getAssets().open(this.filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            JSONObject parentObject = new JSONObject(json);

            JSONArray jsonArray = parentObject.getJSONArray("items_data");

            Gson gson = new Gson();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject objectInArray = jsonArray.getJSONObject(i);
                ItemObject item = gson.fromJson(objectInArray.toString(), ItemObject.class);
                itemObjectList.add(item);
            }

            JSONArray lngDataArray = parentObject.getJSONArray("lngs_data");

            for (int i = 0; i < lngDataArray.length(); i++) {
                JSONObject objectInArray = lngDataArray.getJSONObject(i);
                LngItem item = gson.fromJson(objectInArray.toString(), LngItem.class);
                lngItemList.add(item);
            }


            JSONArray tabsArray = parentObject.getJSONArray("tabs_data");

            for (int i = 0; i < tabsArray.length(); i++) {
                JSONObject objectInArray = tabsArray.getJSONObject(i);
                TabItem tabItem = gson.fromJson(objectInArray.toString(), TabItem.class);
                tabItems.add(tabItem);
                // Called after each addition with the list built so far, so the last call passes
                // every tab.
                TabsService.inst().initTabs(tabItems);
            }

        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException("ERROR IN JSON FILE " + this.filename);
        }
    }

    /**
     * Toggles a song's favorite state. If it is not a favorite, a FavoriteItem keyed by id and
     * source tab (original.tab for search results) is appended; otherwise the first entry with
     * that id and source tab is removed. Example: id 7 in tab 3, not favorite, appends {7, 3,
     * favUri} and marks id 7 in urls[3]. A persisted wrapper with a null list changes nothing
     * stored, but the flag still flips.
     */
    public void addToFavorite(SongModel songModel, Context context) {

        SharedPreferences sharedPreferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
        String json = sharedPreferences.getString("favorites", "{favoriteItems:[]}");
        Gson gson = new Gson();
        FavoriteWrapper favoriteWrapper = gson.fromJson(json, FavoriteWrapper.class);

        if (favoriteWrapper.getFavoriteItems() != null && !songModel.isFavorite) {
            FavoriteItem item;
            if (songModel.isSearchResult) {
                item = new FavoriteItem(songModel.id, songModel.original.tab, songModel.favUri);
            } else {
                item = new FavoriteItem(songModel.id, songModel.tab, songModel.favUri);
            }
            favoriteWrapper.addToFavorite(item);
        } else {
            if (songModel.isFavorite && favoriteWrapper.getFavoriteItems() != null) {
                int position = -1;
                for (int i = 0; i < favoriteWrapper.getFavoriteItems().size(); i++) {
                    if (songModel.isSearchResult) {
                        if (favoriteWrapper.getFavoriteItems().get(i).id == songModel.id &&
                                favoriteWrapper.getFavoriteItems().get(i).tab == songModel.original.tab) {
                            position = i;
                            break;
                        }
                    } else {
                        if (favoriteWrapper.getFavoriteItems().get(i).id == songModel.id &&
                                favoriteWrapper.getFavoriteItems().get(i).tab == songModel.tab) {
                            position = i;
                            break;
                        }
                    }
                }
                if (position >= 0) {
                    favoriteWrapper.getFavoriteItems().remove(position);
                }
            }
        }

        // Flips the flag whether or not an entry was added or removed.
        songModel.isFavorite = !songModel.isFavorite;

        // A search copy is a separate object, so the source tab's list entry with the same id is
        // updated too. favUri is cleared when the song is no longer a favorite.
        if (songModel.isSearchResult) {
            songModel.original.isFavorite = !songModel.original.isFavorite;
            for (SongModel model : urls.get(songModel.original.tab)) {
                if (model.id == songModel.id) {
                    model.isFavorite = songModel.isFavorite;
                    model.favUri = songModel.favUri;
                    if (!model.isFavorite) {
                        model.favUri = null;
                    }
                    break;
                }
            }
        }

        // For a search result this is the SEARCH list. songModel.tab must be a key in urls, or get
        // returns null and the loop throws.
        for (SongModel model : urls.get(songModel.tab)) {
            if (model.id == songModel.id) {
                model.isFavorite = songModel.isFavorite;
                model.favUri = songModel.favUri;
                if (!model.isFavorite) {
                    model.favUri = null;
                }
                break;
            }
        }

        // The cache must be refreshed before updateFavoriteUrls, which reads it.
        favoriteItems = favoriteWrapper.getFavoriteItems();

        String jsonToSharedPreferences = gson.toJson(favoriteWrapper, FavoriteWrapper.class);
        // apply() writes to disk asynchronously; in-memory preferences reflect the change at once.
        sharedPreferences.edit().putString("favorites", jsonToSharedPreferences).apply();
        updateFavoriteUrls();
        // Refreshes the favorite tab's view after the FAVORITE list has been rebuilt.
        TabsService.inst().getByName(TabNames.FAVORITE).refreshItems();

        System.out.println(sharedPreferences.getString("favorites", "{}"));
    }

    public Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Loads the favorites cache from preferences on first use. It returns the first entry whose id
     * and source tab match the song, or null if none match.
     */
    public FavoriteItem getIfFavorite(SongModel songModel, Context context) {
        FavoriteItem favoriteItem = null;
        if (favoriteItems == null) {
            SharedPreferences sharedPreferences = ((Activity) context).getPreferences(Context.MODE_PRIVATE);
            String json = sharedPreferences.getString("favorites", "{favoriteItems:[]}");
            Gson gson = new Gson();
            FavoriteWrapper favoriteWrapper = gson.fromJson(json, FavoriteWrapper.class);
            favoriteItems = favoriteWrapper.getFavoriteItems();
        }

        for (int i = 0; i < favoriteItems.size(); i++) {
            if (songModel.isSearchResult) {
                if (favoriteItems.get(i).id == songModel.id && favoriteItems.get(i).tab == songModel.original.tab) {
                    favoriteItem = favoriteItems.get(i);
                    break;
                }
            } else {
                if (favoriteItems.get(i).id == songModel.id && favoriteItems.get(i).tab == songModel.tab) {
                    favoriteItem = favoriteItems.get(i);
                    break;
                }
            }
        }
        return favoriteItem;
    }

    public List<LngItem> getLngItemList() {
        return lngItemList;
    }

    /**
     * Returns the live map, not a copy, so callers see later replacements of the SEARCH and
     * FAVORITE entries.
     */
    public Map<Integer, List<SongModel>> getUrls() {
        if (App.getInstance().adDisabled && !urlsWithoutAds) {
            for (Map.Entry<Integer, List<SongModel>> entry : urls.entrySet()) {
                ListIterator iterator = entry.getValue().listIterator();
                while (iterator.hasNext()) {
                    SongModel item = (SongModel) iterator.next();
                }
            }
            urlsWithoutAds = true;
        }
        return urls;
    }

    /**
     * Matches a case-insensitive substring against trimmed title or subtitle in every tab except
     * MY_MUSIC, SEARCH and FAVORITE. For example, " Love " matches "Lovely Day". A search of only
     * spaces trims to empty and matches every song. Result order follows the map's iteration
     * order.
     */
    public List<SongModel> searchTracks(String search) {
        List<SongModel> newUrls = new ArrayList<>();
        if (search != null && !search.isEmpty()) {
            for (Map.Entry<Integer, List<SongModel>> entry : urls.entrySet()) {
                if (entry.getKey().intValue() != TabsService.inst().getIdByName(TabNames.MY_MUSIC) && entry.getKey().intValue() != TabsService.inst().getIdByName(TabNames.SEARCH) && entry.getKey().intValue() != TabsService.inst().getIdByName(TabNames.FAVORITE))
                    for (SongModel model : entry.getValue()) {
                        if (model.title.trim().toLowerCase().contains(search.trim().toLowerCase()) ||
                                model.subtitle.trim().toLowerCase().contains(search.trim().toLowerCase())
                        ) {
                            // Matches are copies retagged to the SEARCH tab, leaving the source
                            // lists unchanged.
                            SongModel newModel = new SongModel(model);
                            newModel.isSearchResult = true;
                            newModel.tab = TabsService.inst().getIdByName(TabNames.SEARCH);
                            newUrls.add(newModel);
                        }
                    }
            }
        }

        // A null or empty search still replaces the SEARCH entry, with an empty list.
        urls.put(TabsService.inst().getIdByName(TabNames.SEARCH), newUrls);
        return newUrls;
    }

    /**
     * Rebuilds the FAVORITE list from the in-memory cache, matching getFavoriteContent's
     * asset-order and drop rules, and puts a new list under the FAVORITE id.
     */
    public void updateFavoriteUrls() {
        List<SongModel> newList = new ArrayList<>();
        for (ItemObject item : itemObjectList) {
            for (FavoriteItem favoriteItem : favoriteItems) {
                if ( item.getTab() == favoriteItem.tab && item.getId() == favoriteItem.id) {
                    SongModel songModel = new SongModel(
                            item.getId(),
                            item.getTab(),
                            CommonUtils.getResId(item.getImg(), R.drawable.class),
                            item.getT1() + item.getT2(),
                            ("" + item.getUrl()),
                            item.getA1() + item.getA2());
                    songModel.favUri = favoriteItem.uri;
                    songModel.isFavorite = true;
                    newList.add(songModel);
                    break;
                }
            }
        }
        urls.put(TabsService.inst().getIdByName(TabNames.FAVORITE), newList);
    }


}
