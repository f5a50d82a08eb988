/*
 * Field-less marker event; subscribers react to its type alone.
 */
package lordario.good_songs.events;

public class OnFreeVideoPremiumActivatedEvent {
    public OnFreeVideoPremiumActivatedEvent(){}
}
