/*
 * Empty marker event; only its type signals subscribers.
 */
package lordario.good_songs.events;

public class OnSearchTabUpdEvent {
    public OnSearchTabUpdEvent() {
    }
}
