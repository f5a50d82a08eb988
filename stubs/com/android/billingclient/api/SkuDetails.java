// Stand-in for Google Play Billing Library 3.x (not served by any registry here): a store where nothing has been paid.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
