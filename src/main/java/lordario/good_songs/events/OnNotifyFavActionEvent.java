/*
 * Event holding a reference to one SongModel; the model is stored as passed, so its fields remain
 * mutable.
 */
package lordario.good_songs.events;

import lordario.good_songs.datamodels.SongModel;

public class OnNotifyFavActionEvent {

    private SongModel songModel;

    public OnNotifyFavActionEvent(SongModel songModel) {
        this.songModel = songModel;

    }

    public SongModel getSongModel() {
        return songModel;
    }
}
