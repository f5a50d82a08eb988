package lordario.good_songs;

import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this class instead of App (Test + the application class, same package). On a device the
 * manifest's providers (PicassoProvider, ProcessLifecycleOwnerInitializer) are created before
 * Application.onCreate(); Robolectric never creates them, so this does, from the parsed manifest.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            // ProcessLifecycleOwner is a static singleton: give each test's app a fresh one, as a new process has
            Object owner = ProcessLifecycleOwner.get();
            // These values give a fresh owner: no started or resumed activities, with pause and
            // stop counted as already sent. A field renamed in the lifecycle library throws
            // NoSuchFieldException, rethrown below.
            Object[][] fresh = {{"mStartedCounter", 0}, {"mResumedCounter", 0}, {"mPauseSent", true}, {"mStopSent", true},
                    {"mRegistry", new LifecycleRegistry((LifecycleOwner) owner)}};
            for (Object[] f : fresh) {
                Field field = ProcessLifecycleOwner.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(owner, f[1]);
            }
            // GET_PROVIDERS fills info.providers, which stays null when the manifest declares
            // none.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers != null) {
                for (ProviderInfo p : info.providers) {
                    // Throws ClassCastException if a declared provider class does not extend
                    // ContentProvider.
                    Class<? extends ContentProvider> cls = Class.forName(p.name).asSubclass(ContentProvider.class);
                    Robolectric.buildContentProvider(cls).create(p);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Runs after the providers exist, matching the order on a device.
        super.onCreate();
    }
}
