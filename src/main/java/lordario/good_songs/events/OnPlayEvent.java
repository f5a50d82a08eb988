/*
 * Play event in one of two forms: position and tab_id for a track with afterReward false, or only
 * afterReward with position and tab_id left at 0. A zero position therefore fits either form.
 */
package lordario.good_songs.events;

public class OnPlayEvent {

    private int position;
    private int tab_id;
    private boolean afterReward;

    public  OnPlayEvent(int position, int tab_id){
        this.position = position;
        this.tab_id = tab_id;
    }

    public  OnPlayEvent(boolean afterReward){
        this.afterReward = afterReward;
    }

    public int getPosition(){
        return this.position;
    }
    public int getTab_id(){
        return this.tab_id;
    }

    public boolean isAfterReward() {
        return afterReward;
    }
}
