/*
 * Receiver whose onReceive is empty, so any broadcast it gets has no effect.
 */
package lordario.good_songs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SilentPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
