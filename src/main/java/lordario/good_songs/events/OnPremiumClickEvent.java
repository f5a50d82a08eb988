/*
 * Field-less marker event; subscribers act on its type alone.
 */
package lordario.good_songs.events;

public class OnPremiumClickEvent {
    public OnPremiumClickEvent() {
    }
}
