// Stand-in for Google Mobile Ads SDK 19.x (not served by any registry here): the ad network in test mode, filling every request while the device is online.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static final class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // The test network serves the same ads whatever the extras say.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
