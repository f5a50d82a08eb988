/*
 * Immutable result of a favorite action. isOk returns the status flag and isFavorite the favorite
 * state. The constructor takes status first.
 */
package lordario.good_songs.events;

public class OnFavoriteResultEvent {
    private boolean isFavorite;
    private boolean status;

    public OnFavoriteResultEvent(boolean status, boolean isFavorite) {
        this.status = status;
        this.isFavorite = isFavorite;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isOk() {
        return status;
    }
}
