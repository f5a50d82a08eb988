/*
 * Empty marker event with no fields; its type is the whole message.
 */
package lordario.good_songs.events;

public class OnNotifyCancelEvent {
    public OnNotifyCancelEvent() { }
}
