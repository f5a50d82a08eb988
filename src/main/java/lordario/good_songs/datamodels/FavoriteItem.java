/*
 * Plain data holder for a favorite entry: an id and a tab number with a uri string, all public and
 * mutable.
 */
package lordario.good_songs.datamodels;

public class FavoriteItem {
    public int id, tab;
    public String uri;

    public FavoriteItem() {
    }

    public FavoriteItem(int id, int tab, String uri) {
        this.id = id;
        this.tab = tab;
        this.uri=uri;
    }
}
