// Stand-in for Google Play Billing Library 3.x (not served by any registry here): a store where nothing has been paid.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
