/*
 * Pause event built in one of two ways: with a position, leaving beforeReward false, or with the
 * beforeReward flag, leaving position 0.
 */
package lordario.good_songs.events;

public class OnPauseEvent {
    private int position;
    private boolean beforeReward;
    public OnPauseEvent(int position){
        this.position = position;
    }

    public OnPauseEvent(boolean beforeReward) {
        this.beforeReward = beforeReward;
    }

    public int getPosition(){
        return this.position;
    }

    public boolean isBeforeReward() {
        return beforeReward;
    }
}
