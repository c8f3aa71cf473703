// Stand-in for the ads consent library (com.google.android.ads.consent, not on Maven Central): the
// members the detail pager calls. It answers as for a user outside the EEA: the update succeeds on
// the main thread, no consent is recorded, and the request's location is known not to be in the EEA.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private static ConsentInformation instance;

    private ConsentInformation() {}

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) instance = new ConsentInformation();
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Ignores the publisher ids, makes no request and always reports UNKNOWN.
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        // Fixed at false; the library answers from the update.
        return false;
    }
}
