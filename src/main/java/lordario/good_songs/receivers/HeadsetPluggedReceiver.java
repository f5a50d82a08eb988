package lordario.good_songs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lordario.good_songs.App;

public class HeadsetPluggedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // the sticky broadcast delivered at registration is the current state, not an unplug
        if (isInitialStickyBroadcast()) return;
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
                && intent.getIntExtra("state", -1) == 0
                && App.getInstance().musicSrv != null) {
            App.getInstance().musicSrv.stop();
        }
    }
}
