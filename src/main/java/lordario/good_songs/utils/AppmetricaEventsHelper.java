/*
 * Sends named events to the metrics library. Most carry a one-object JSON string built by
 * concatenation. Ringtone titles go through JSONObject.quote, which adds the surrounding quotes
 * and escapes their contents. The SKU and the numbers are placed between literal quotes, so the
 * numbers arrive as JSON strings.
 */
package lordario.good_songs.utils;

import com.yandex.metrica.YandexMetrica;

import org.json.JSONObject;

public class AppmetricaEventsHelper {

    public static void adRemoveIntentEventReport(String pr) {
        String eventName = "AdRemove";
        String jsonValue = "{\"PurchaseSKU\":\"" + pr + "\"}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void onboardEventReport(int pos) {
        String eventName = "OnboardEventScreenSet";
        String jsonValue = "{\"OnboardScreen\":\"" + pos + "\"}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void downloadEventReport(String ringtoneTitle) {
        String eventName = "Download";
        // Example: the title Rock "Live" becomes {"T":"Rock \"Live\""}.
        String jsonValue = "{\"T\":" + JSONObject.quote(ringtoneTitle) + "}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void shareEventReport() {
        String eventName = "ShareEvent";
        YandexMetrica.reportEvent(eventName);
    }

    public static void setOnRingtoneEventReport(String ringtoneTitle) {
        String eventName = "SetOnRingtone";
        String jsonValue = "{\"T\":" + JSONObject.quote(ringtoneTitle) + "}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void setOnAlarmEventReport(String ringtoneTitle) {
        String eventName = "SetOnAlarm";
        String jsonValue = "{\"T\":" + JSONObject.quote(ringtoneTitle) + "}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void favoriteEventReport(int categoryId, int ringtoneId) {
        String eventName = "AddedToFavorite";
        // Example: category 3 and ringtone 42 give {"C":"3", "T":"42"}.
        String jsonValue = "{\"C\":\"" + categoryId + "\", \"T\":\"" + ringtoneId + "\"}";
        YandexMetrica.reportEvent(eventName, jsonValue);
    }

    public static void loadMoreEventReport() {
        String eventName = "LoadMoreClick";
        YandexMetrica.reportEvent(eventName);
    }
}
