/*
 * Posts a notification when a broadcast carries a string extra "type" that names a
 * NotificationType constant. Intents without that extra, or with an unknown name, post nothing.
 */
package lordario.good_songs.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import lordario.good_songs.utils.NotificationHelper;
import lordario.good_songs.utils.NotificationType;

public class AlertReceiver extends BroadcastReceiver {
    public AlertReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHelper mNotificationHelper = new NotificationHelper(context);
        String type = intent.getStringExtra("type");
        if (type != null) {
            try {
                // valueOf is case-sensitive and throws IllegalArgumentException for any unknown
                // name, which is caught below, so the broadcast is dropped.
                NotificationType notificationType = NotificationType.valueOf(type);
                NotificationCompat.Builder nb = mNotificationHelper.getChannelNotification(notificationType);
                // Because the id is always 1, each new alert replaces any earlier one still shown.
                mNotificationHelper.getManager().notify(1, nb.build());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
