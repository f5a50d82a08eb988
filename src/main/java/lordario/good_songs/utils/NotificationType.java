/*
 * Lists five notification variants, each pairing a title string, a description string and a
 * picture drawable resource id. NotificationHelper.getChannelNotification resolves the three ids
 * into text and bitmaps.
 */
package lordario.good_songs.utils;

import lordario.good_songs.R;

public enum NotificationType {
    NOTIFY_1(R.string.notify_1, R.string.notify_1_desc, R.drawable.notify_1_ph),
    NOTIFY_2(R.string.notify_2, R.string.notify_2_desc, R.drawable.notify_2_ph),
    NOTIFY_3(R.string.notify_3, R.string.notify_3_desc, R.drawable.notify_3_ph),
    NOTIFY_4(R.string.notify_4, R.string.notify_4_desc, R.drawable.notify_4_ph),
    NOTIFY_5(R.string.notify_5,R.string.notify_5_desc, R.drawable.notify_5_ph);

    private int title;
    private int desc;
    private int img;

    NotificationType(int title, int desc, int img) {
        this.title = title;
        this.desc = desc;
        this.img = img;
    }

    public int getDesc() {
        return desc;
    }

    public int getImg() {
        return img;
    }

    public int getTitle() {
        return title;
    }
}
