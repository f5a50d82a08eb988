/*
 * Sets up app-wide state when the process starts: onCreate stores the instance returned by
 * getInstance, initialises PersistantStorage, activates YandexMetrica, checks the cache and
 * creates an AppOpenManager, in that order. Its public fields are mutable state shared through
 * getInstance; HeadsetPluggedReceiver, for example, reads musicSrv this way. setLocale reads the
 * stored "locale" property, so it needs PersistantStorage.init to have run first.
 */
package lordario.good_songs;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import lordario.good_songs.utils.AppOpenManager;
import lordario.good_songs.utils.CacheHelper;
import lordario.good_songs.utils.PersistantStorage;

import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.Locale;

public class App extends Application {

    private static final String METRICA_API_KEY = "00000000-0000-0000-0000-000000000000";

    private static App instance;

    public static boolean needRecreate = false;

    public boolean adDisabled = false;
    public int launchCount;
    public MusicService musicSrv;
    public String searchText;
    public boolean networkStatus = true;

    /**
     * Null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    // applies the language chosen in Settings ("locale") to the given context's resources
    public static void setLocale(Context context) {
        String lng = PersistantStorage.getPropertyString("locale");
        // No stored choice leaves the system language in place.
        if (lng == null) return;
        Locale locale = new Locale(lng);
        // Changing the default too makes getLanguage report the chosen language, e.g. "de" after a
        // stored "de".
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    // the app has no showcase (guided tour) overlay that could be on screen
    public boolean showcaseIsActive() {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the other steps, so code run by the later calls can already use
        // getInstance.
        instance = this;
        // Must come before anything that reads stored properties, such as setLocale.
        PersistantStorage.init(this);
        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(METRICA_API_KEY).build());
        CacheHelper.checkCache(this);
        new AppOpenManager(this);
    }
}
