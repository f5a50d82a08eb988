// Stand-in for the Google Mobile Ads Consent SDK (not served by any registry here): remembers the status set on this device.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
