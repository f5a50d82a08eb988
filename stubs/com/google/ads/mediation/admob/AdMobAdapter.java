// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): only used as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
