/*
 * Collects FavoriteItem entries in the order they are added; getFavoriteItems returns the live
 * list itself, so callers' changes affect the wrapper.
 */
package lordario.good_songs.datamodels;

import java.util.ArrayList;
import java.util.List;

public class FavoriteWrapper {
    private List<FavoriteItem>favoriteItems=new ArrayList<>();

    public FavoriteWrapper() {
    }

    public void addToFavorite(FavoriteItem favoriteItem){
        favoriteItems.add(favoriteItem);
    }

    public List<FavoriteItem> getFavoriteItems() {
        return favoriteItems;
    }
}
