/*
 * Static wrapper around the default EventBus that registers and unregisters subscribers and posts
 * events to them.
 */
package lordario.good_songs.utils;

import org.greenrobot.eventbus.EventBus;

public class AppEvents {

    public static void register(Object object) {
        EventBus.getDefault().register(object);
    }

    public static void unregister(Object object) {
        EventBus.getDefault().unregister(object);
    }

    public static void send(Object object) {
        EventBus.getDefault().post(object);
    }
}
