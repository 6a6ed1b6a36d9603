/*
 * Clears static app singletons so each test starts fresh.
 */
package testing;

import java.lang.reflect.Field;

/** Test helper: the app keeps singletons in static fields, which outlive one test's Application. */
public class Singletons {
    public static void reset() {
        app.album.PicAlbumFragment.mediaList = new java.util.ArrayList<>();
        for (String name : new String[]{"app.album.SettingsStore", "app.album.FloatingButton",
                "ads.interstitial.InterstitialManager", "app.util.AnalyticsTracker",
                "com.google.firebase.analytics.FirebaseAnalytics", "com.google.firebase.remoteconfig.FirebaseRemoteConfig",
                "com.lanlera.billing.BillingClientLifecycle"}) {
            try {
                // Each listed class must declare a static field named instance; a missing class or
                // field fails test setup with an AssertionError.
                Field field = Class.forName(name).getDeclaredField("instance");
                field.setAccessible(true);
                // Setting the field to null drops the instance kept from the previous test.
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
