// Stand-in for Google Play Billing Library 3.x (not served by any registry here): a store where nothing has been paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    // Purchases known to the store, by SKU type. Only tests put anything here.
    private static final Map<String, List<Purchase>> PURCHASES = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the store then reports this purchase for the given SKU type. */
    public static void putPurchaseForTest(String skuType, Purchase purchase) {
        synchronized (PURCHASES) {
            List<Purchase> list = PURCHASES.get(skuType);
            if (list == null) {
                list = new ArrayList<>();
                PURCHASES.put(skuType, list);
            }
            list.add(purchase);
        }
    }

    /** For tests only: forgets every purchase put in with putPurchaseForTest. */
    public static void clearPurchasesForTest() {
        synchronized (PURCHASES) {
            PURCHASES.clear();
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The stub reports setup as OK on the main thread without connecting; the real client
        // binds to the Play Store billing service and can report a failure.
        post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    /**
     * Only purchases put in with putPurchaseForTest are reported; the real call returns those the
     * Play Store has cached for the user.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> result = new ArrayList<>();
        synchronized (PURCHASES) {
            List<Purchase> list = PURCHASES.get(skuType);
            if (list != null) {
                result.addAll(list);
            }
        }
        return new Purchase.PurchasesResult(result);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            // Every requested SKU gets a details object here, known or not; the real library
            // returns only SKUs defined for the app.
            details.add(new SkuDetails(sku));
        }
        post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The flow opens and the user leaves it without paying.
        if (purchasesUpdatedListener != null) {
            post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (PURCHASES) {
            for (List<Purchase> list : PURCHASES.values()) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken() != null
                            && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.setAcknowledged();
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        final BillingResult result = new BillingResult(code);
        if (listener != null) {
            post(() -> listener.onAcknowledgePurchaseResponse(result));
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
