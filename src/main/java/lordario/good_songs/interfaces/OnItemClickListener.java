/*
 * Callback that receives the clicked SongModel and its int position.
 */
package lordario.good_songs.interfaces;

import lordario.good_songs.datamodels.SongModel;

public interface OnItemClickListener {
    void onItemClick(SongModel songModel, int position);
}
