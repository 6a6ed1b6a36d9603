/* Stand-in for Firebase Remote Config (not served by Maven Central): serves the app defaults, fetches nothing. */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
