// Stand-in for the ads consent library's status (com.google.android.ads.consent, not on Maven
// Central): the app only receives it as a type.
package com.google.ads.consent;

public enum ConsentStatus {
    /**
     * The library's enum also has PERSONALIZED and NON_PERSONALIZED.
     */
    UNKNOWN
}
