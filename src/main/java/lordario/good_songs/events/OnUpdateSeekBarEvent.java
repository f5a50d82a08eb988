/*
 * Immutable event carrying a single int pos, read through getPos.
 */
package lordario.good_songs.events;

public class OnUpdateSeekBarEvent {
    private int pos;

    public OnUpdateSeekBarEvent(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }
}
