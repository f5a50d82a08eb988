package lordario.good_songs;

/**
 * One ascending entry per reminder. The array is public and its entries can be changed.
 */
public class Constants {
    // days after the launch on which the 5 reminders (NOTIFY_1..NOTIFY_5) fire
    public static final int[] NOTIFY_SCHEDULE_D_ARRAY = {1, 3, 7, 14, 30};
}
