/* Stand-in for Firebase Remote Config (not served by Maven Central): serves the app defaults, fetches nothing. */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads a defaults map (entry/key/value) from an XML resource. fetchAndActivate activates nothing
 * new unless a caller has published values with {@link #publish}.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();
    private final Map<String, String> published = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Settings are ignored and an already completed task is returned.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("key".equals(tag)) key = null;
                    if ("value".equals(tag) && key != null) values.put(key, "");
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag) && key != null) values.put(key, parser.getText().trim());
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                }
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Values the server would hand out on the next fetch. */
    public void publish(Map<String, String> remote) {
        published.putAll(remote);
    }

    /**
     * Contacts no server; activates only values given to publish, returning true only if some were
     * pending.
     */
    public Task<Boolean> fetchAndActivate() {
        boolean newer = !published.isEmpty();
        activated.putAll(published);
        published.clear();
        return Tasks.forResult(newer);
    }

    public String getString(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : values.get(key);
        return value == null ? "" : value;
    }

    /**
     * Only "true", in any case, is true here; the real SDK also accepts "1", "yes" or "on".
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
