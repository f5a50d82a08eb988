/*
 * Keeps typed values in one private SharedPreferences file behind static methods, and decides when
 * the rating prompt appears. init(Context) must be called before any other method, because every
 * accessor opens the preferences and a shared editor from that stored context on first use.
 * triggerForRateDialog increments a counter on each call, raises the show-now flag once the count
 * reaches ten, and asks RateDialogService to show the prompt while the done flag is unset.
 * resetConditionForRateDialog zeroes the counter and re-allows the prompt after the first and
 * second resets only.
 */
package lordario.good_songs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PersistantStorage {


    private static final String STORAGE_NAME = "MUSICAPP";
    /**
     * A null value here marks that the preferences have not been opened yet; once opened, the one
     * editor is reused by every write.
     */
    private static SharedPreferences settings;
    private static SharedPreferences.Editor editor;
    private static Context context;

    /**
     * Only stores the context, so it is cheap to call early; the preferences file is opened later
     * by the private init().
     */
    public static void init(Context context) {
        PersistantStorage.context = context;
    }

    private static void init() {
        settings = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.apply();
    }

    public static void addProperty(String propertyName, String newValue) {
        if (settings == null)
            init();
        editor.putString(propertyName, newValue);
        editor.apply();
    }

    public static void addProperty(String propertyName, Long newValue) {
        if (settings == null)
            init();
        editor.putLong(propertyName, newValue);
        editor.apply();
    }

    public static void addProperty(String propertyName, boolean newValue) {
        if (settings == null)
            init();
        editor.putBoolean(propertyName, newValue);
        editor.apply();
    }

    public static void addProperty(String propertyName, int newValue) {
        if (settings == null)
            init();
        editor.putInt(propertyName, newValue);
        editor.apply();
    }

    public static void deleteProperty(String propertyName) {
        if (settings == null)
            init();
        editor.remove(propertyName);
        editor.apply();
    }

    public static boolean getProperty(String propertyName) {
        if (settings == null)
            init();
        // A missing key reads as false, so both rate flags start out unset.
        return settings.getBoolean(propertyName, false);
    }

    public static int getPropertyInt(String propertyName) {
        if (settings == null)
            init();
        // Returns -1 for a missing key, which callers treat as "never stored" and clamp to 0.
        return settings.getInt(propertyName, -1);
    }

    public static Long getPropertyLong(String propertyName) {
        if (settings == null)
            init();
        return settings.getLong(propertyName, 0);
    }

    public static String getPropertyString(String propertyName) {
        if (settings == null)
            init();
        return settings.getString(propertyName, null);
    }

    /// Helper Storage methods

    public static void incMusicCounter(){
        if (settings == null)
            init();
        // On an empty store this reads -1, is clamped to 0 and stored as 1, so counting starts
        // cleanly at one.
        int cntSongToRate = PersistantStorage.getPropertyInt("cnt_song_to_rate_dialog");
        if(cntSongToRate<0)
            cntSongToRate = 0;
        editor.putInt("cnt_song_to_rate_dialog", ++cntSongToRate);
        editor.apply();
    }

    public static boolean isConditionForRateDone(){
        if (settings == null)
            init();
        // Ten increments from an empty store give 10, which is the first value that passes.
        return settings.getInt("cnt_song_to_rate_dialog", -1) >= 10;
    }

    public static void resetConditionForRateDialog(){
        if (settings == null)
            init();
        /// Сбросить условие
        editor.putInt("cnt_song_to_rate_dialog", 0);
        /// Увеличить счётчик показанных окон оценки
        int cntRateDialogs = PersistantStorage.getPropertyInt("amount_rate_dialogs");
        // The first reset turns a missing count (-1) into 0 and stores 1; the third reset stores 3
        // and leaves the done flag set, blocking further prompts.
        if(cntRateDialogs<0)
            cntRateDialogs=0;
        cntRateDialogs++;
        editor.putInt("amount_rate_dialogs", cntRateDialogs);
        /// Показывать окно оценки только когда условие полученно
        editor.putBoolean("rate_show_now", false);
        /// разрешить показывать ещё раз окно оценки только если окон оценки было меньше 3-х
        if(cntRateDialogs < 3)
            editor.putBoolean("rate_show_done", false);

        // Every put above is written in this single apply, so the counter, count and flags change
        // together.
        editor.apply();
    }

    public static void triggerForRateDialog(Activity ctx){
        // The counter is raised before the check, so the tenth call itself can open the prompt.
        PersistantStorage.incMusicCounter();
        /// Включить условие для оценки
        if(PersistantStorage.isConditionForRateDone())
            PersistantStorage.addProperty("rate_show_now", true);
        /// Показать диалог оценки
        if (PersistantStorage.getProperty("rate_show_now") && !PersistantStorage.getProperty("rate_show_done")) {
            /// Показать диалог оценки только 1 раз
            PersistantStorage.addProperty("rate_show_done", true);

            RateDialogService.getInstance().showRateDialog(ctx);
        }
    }
}
