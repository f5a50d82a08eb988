/*
 * Empty marker event; only its type carries meaning to subscribers.
 */
package lordario.good_songs.events;

public class OnFreeVideoPremiumExpiredEvent {
    public OnFreeVideoPremiumExpiredEvent() {

    }
}
