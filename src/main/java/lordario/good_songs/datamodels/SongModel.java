/*
 * One song in a list: identity fields (id, tab, title, sound_url), display data (image resource
 * id, local bitmap Uri or Drawable) and mutable state flags. The first constructor builds
 * resource-backed songs, the second local ones, and the third a snapshot that links back to its
 * source. Equality and hashing use only the identity fields, so flag changes never move a model in
 * a set or map.
 */
package lordario.good_songs.datamodels;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class SongModel {
    public int id;
    public int tab;
    public int image_id;
    public boolean isPlaying = false;
    public boolean isFavorite = false;
    public boolean isLoading = false;
    public boolean isLocal = false;
    public boolean isSearchResult = false;
    public Uri bitmapLocalUrl;
    public String favUri;
    public Drawable drawable;
    /**
     * -1 means no position has been assigned, and no constructor sets it.
     */
    public int itemPosition = -1;

    public SongModel original;

    public String title;
    public String subtitle;
    public String sound_url;

    public SongModel(int id, int tab, int image_id, String title, String sound_url, String subtitle) {
        this.id = id;
        this.tab = tab;
        this.image_id = image_id;
        this.title = title;
        this.sound_url = sound_url;
        this.subtitle = subtitle;
    }

    /**
     * id and image_id stay 0 here, so local songs compare equal whenever tab, title and sound_url
     * match.
     */
    public SongModel(int tab, boolean isLocal, String title, String sound_url, Uri bitmapLocalUrl, String subtitle) {
        this.tab = tab;
        this.isLocal = isLocal;
        this.title = title;
        this.sound_url = sound_url;
        this.bitmapLocalUrl = bitmapLocalUrl;
        this.subtitle = subtitle;
    }

    /**
     * The copy is shallow: drawable, Uri and strings are shared. isSearchResult and itemPosition
     * are not copied, so the copy starts at false and -1.
     */
    public SongModel(SongModel original) {
        this.id = original.id;
        this.tab = original.tab;
        this.image_id = original.image_id;
        this.isPlaying = original.isPlaying;
        this.isFavorite = original.isFavorite;
        this.isLoading = original.isLoading;
        this.isLocal = original.isLocal;
        this.bitmapLocalUrl = original.bitmapLocalUrl;
        this.favUri = original.favUri;
        this.drawable = original.drawable;
        this.title = original.title;
        this.subtitle = original.subtitle;
        this.sound_url = original.sound_url;
        this.original = original;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        SongModel songModel = (SongModel) obj;
        if (this.id != songModel.id) return false;
        if (this.tab != songModel.tab) return false;
        // title and sound_url must be non-null on both objects, because they are dereferenced here
        // and in hashCode.
        if (!this.title.equals(songModel.title))return false;
        if (!this.sound_url.equals(songModel.sound_url))return false;

        return true;

    }

    @Override
    public int hashCode() {
        int result = this.id;
        result=31* result+this.tab;
        result=31*result+this.title.hashCode();
        result=31*result+this.sound_url.hashCode();
        return result;
    }
}
