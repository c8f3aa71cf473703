// Stand-in for the ads consent library's listener (com.google.android.ads.consent, not on Maven
// Central).
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
