/*
 * Immutable event naming a started track by position and tab_id, plus an int duration. All three
 * fields are set once in the constructor and are only read after that.
 */
package lordario.good_songs.events;

public class OnTrackStartEvent {
    private int position;
    private int tab_id;
    private int duration;
    public  OnTrackStartEvent(int position, int tab_id, int duration){
        this.position = position;
        this.tab_id = tab_id;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition(){
        return this.position;
    }
    public int getTab_id(){
        return this.tab_id;
    }
}
