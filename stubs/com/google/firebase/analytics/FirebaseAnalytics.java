// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not on Maven Central):
// getInstance(Context) and logEvent(String, Bundle), the members the app calls. Events are kept in
// this process only (nothing leaves the device).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    /** The events logged so far, each as its name; kept in memory only. */
    public final List<String> events = new ArrayList<>();

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (events) { events.add(name); }
    }
}
