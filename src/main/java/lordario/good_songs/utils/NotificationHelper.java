/*
 * Wraps a Context to build promotional notifications on one low-importance, silent channel. The
 * constructor creates the channel on Android O and later, where notifications have to name a
 * channel. getChannelNotification turns a NotificationType into a big-picture builder that opens
 * SplashActivity in a fresh task when tapped. Callers build the result and post it through
 * getManager, which looks up the system NotificationManager once and caches it.
 */
package lordario.good_songs.utils;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import lordario.good_songs.R;
import lordario.good_songs.SplashActivity;

public class NotificationHelper extends ContextWrapper {

    private NotificationManager mManager;

    public static final String channelID = "myMusicChannelID";
    public static final String channelName = "MusicPlayer";

    public NotificationHelper(Context base) {
        super(base);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel notificationChannel = new NotificationChannel(channelID,
                channelName, NotificationManager.IMPORTANCE_LOW);
        // Importance is set low again and the sound cleared so the channel makes no sound.
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setSound(null, null);

        getManager().createNotificationChannel(notificationChannel);
    }

    public NotificationCompat.Builder getChannelNotification(NotificationType type) {

        Intent notificationIntent = new Intent(getApplicationContext(), SplashActivity.class);
        // NEW_TASK with CLEAR_TASK starts SplashActivity at the root of a new task, replacing any
        // existing activities of the app.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_ONE_SHOT means the intent can be sent only once; every call
        // uses the same request code.
        final PendingIntent pendingIntent = PendingIntent.getActivity (this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

        String title = getString(type.getTitle());
        String desc = getString(type.getDesc());

        // The type's picture fills the expanded notification, and splash_img replaces the large
        // icon in that expanded view.
        Bitmap bigPicture = BitmapFactory.decodeResource(this.getResources(), type.getImg());
        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash_img);
        return new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(new NotificationCompat.BigPictureStyle()
                .bigPicture(bigPicture)
                .setSummaryText(desc)
                    .bigLargeIcon(icon))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setSmallIcon(R.drawable.notification_icon);
    }

    public NotificationManager getManager() {
        if(mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return mManager;
    }
}
