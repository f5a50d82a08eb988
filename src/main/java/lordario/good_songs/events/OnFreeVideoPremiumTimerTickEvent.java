/*
 * Immutable event carrying one long time value, which is set at construction and read through
 * getTime.
 */
package lordario.good_songs.events;

public class OnFreeVideoPremiumTimerTickEvent {

    private long time;

    public OnFreeVideoPremiumTimerTickEvent(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
