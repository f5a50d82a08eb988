/*
 * Immutable event naming a finished track by its position and tab_id, both fixed at construction.
 */
package lordario.good_songs.events;

public class OnTrackFinishEvent {
    private int position;
    private int tab_id;
    public  OnTrackFinishEvent(int position, int tab_id){
        this.position = position;
        this.tab_id = tab_id;
    }

    public int getPosition(){
        return this.position;
    }
    public int getTab_id(){
        return this.tab_id;
    }
}
