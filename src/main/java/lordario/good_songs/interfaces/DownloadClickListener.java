/*
 * Single-method callback that receives a boxed Integer position and its SongModel.
 */
package lordario.good_songs.interfaces;

import lordario.good_songs.datamodels.SongModel;

public interface DownloadClickListener {
    void onDownloadButtonClick(Integer position, SongModel songModel);
}
