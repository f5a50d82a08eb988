/*
 * Marker event with no fields; its type alone is the signal.
 */
package lordario.good_songs.events;

public class OnEqlShowEvent {

    public OnEqlShowEvent() {
    }
}
