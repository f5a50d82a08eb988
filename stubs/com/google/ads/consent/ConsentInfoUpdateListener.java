// Stand-in for the Google Mobile Ads Consent SDK (not served by any registry here): remembers the status set on this device.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
