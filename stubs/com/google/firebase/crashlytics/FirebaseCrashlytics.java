// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics, not on Maven Central):
// getInstance() and setCustomKey, the members the app calls. Keys are kept in this process only.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    /** The custom keys set so far; kept in memory only. */
    public final Map<String, String> keys = new HashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCustomKey(String key, String value) {
        keys.put(key, value);
    }
}
