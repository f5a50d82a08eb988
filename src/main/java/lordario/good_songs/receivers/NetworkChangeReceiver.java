/*
 * Keeps App.getInstance().networkStatus in step with connectivity. On each CONNECTIVITY_CHANGE
 * broadcast it sets the flag false when NetworkUtil reports status 0, and true for any other
 * status.
 */
package lordario.good_songs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import lordario.good_songs.App;
import lordario.good_songs.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The status is queried before the action check, so it is read even for other actions,
        // which are then ignored.
        int status = NetworkUtil.getConnectivityStatus(context);
        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
            // 0 means no connection
            if (status == 0) {
                Log.e("CONNECTIVITY_CHANGE", "Not Connected");
                App.getInstance().networkStatus = false;
            } else {
                Log.e("CONNECTIVITY_CHANGE", "Connected");
                App.getInstance().networkStatus = true;
            }
        }
    }
}
