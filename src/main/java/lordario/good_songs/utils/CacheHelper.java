/*
 * Handles app storage upkeep: checkCache sums the cache directory recursively and deletes all of
 * it once it passes 800 MB. checkFavorites deletes "fav_" files in the files directory that no
 * longer belong to a song marked favorite in the favorites tab. Both methods are static and keep
 * no state.
 */
package lordario.good_songs.utils;

import android.content.Context;

import lordario.good_songs.ContentProvider;
import lordario.good_songs.TabsService;
import lordario.good_songs.datamodels.SongModel;

import java.io.File;
import java.util.List;

public class CacheHelper {

    /**
     * 800 * 1024 * 1024 = 838,860,800 bytes; the cast to long keeps the product in long
     * arithmetic.
     */
    private final static long maxCacheSize  = (long)800 * 1024 * 1024;

    public static void checkCache(Context c) {
        File cacheDir = c.getCacheDir();
        File[] files = cacheDir.listFiles();
        long sum = 0;
        for (File file : files) {
            sum += file.isFile() ? file.length() : folderSize(file);
        }
        // Once over the limit, the whole cache directory is deleted, not just enough to get back
        // under it.
        if (sum > maxCacheSize) deleteCache(c);
    }

    public static void checkFavorites(Context c) {
        // The favorites come from the content provider's URL map, keyed by the favorite tab's id.
        List<SongModel> list = ContentProvider.getInstance(c).getUrls().get(TabsService.inst().getIdByName(TabNames.FAVORITE));
        File path = c.getFilesDir();
        if (path != null && path.listFiles() != null) {
            File[] files = path.listFiles();
            for (File f : files) {
                // This is the file name after the last '/'.
                String fName = f.getAbsolutePath().substring(f.getAbsolutePath().lastIndexOf('/') + 1);
                // Any name containing fav_ is checked; if no favorites list exists, such files are
                // kept.
                if (fName.contains("fav_")) {
                    if (list == null) continue;
                    boolean toDelete = true;
                    for (SongModel s : list) {
                        // Example: sound_url ".../songs/abc.mp3" gives "fav_abc.mp3"; the file
                        // survives only if a song with that name still has isFavorite set.
                        String favPath = "fav_" + s.sound_url.substring(s.sound_url.lastIndexOf('/') + 1);
                        if (favPath.equals(fName) && s.isFavorite) toDelete = false;
                    }
                    if (toDelete) f.delete();
                }
            }
        }
    }

    private static void deleteCache(Context c) {
        try {
            deleteDir(c.getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first and removes the directory itself last; the first failed delete stops the
     * walk and returns false, leaving the remaining entries in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * Sums file lengths recursively; a null, unreadable or empty directory counts as 0.
     */
    private static long folderSize(File dir) {
        if (dir == null || dir.listFiles() == null) return 0L;
        else if (dir.listFiles().length == 0) return 0L;
        long count = 0;
        File[] files = dir.listFiles();
        for (File file : files) {
            count += file.isFile() ? file.length() : folderSize(file);
        }
        return count;
    }
}
