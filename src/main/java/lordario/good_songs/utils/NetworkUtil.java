/*
 * Maps the active network from ConnectivityManager to one numeric status for callers.
 */
package lordario.good_songs.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    // 0: not connected, 1: wifi, 2: mobile or other
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network and a network that is not yet connected both count as offline.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return 0;
        }
        // Any connected type other than Wi-Fi, such as mobile, gives 2.
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }
}
