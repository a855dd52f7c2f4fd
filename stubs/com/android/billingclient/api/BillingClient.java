// Stand-in for Play Billing's BillingClient: no Play Store here, so it answers as for a user who bought
// nothing. It connects at once (setup OK, called back on the main looper), gives details for every
// product asked for (price label "$N.99" derived from the product id, list sorted by product id),
// knows no purchase unless a test adds one (addPurchaseForTests), and a launched purchase flow ends with
// USER_CANCELED and no purchase. See README.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // The purchases the user owns, by product type; none unless a test adds one.
    private static final Map<String, List<Purchase>> owned = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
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

        /**
         * No check is made here, whereas the real builder throws IllegalArgumentException when no
         * listener is set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Makes the user own this purchase of the product type ("subs" or "inapp") (for tests). */
    public static void addPurchaseForTests(String productType, Purchase purchase) {
        synchronized (owned) {
            owned.computeIfAbsent(productType, type -> new ArrayList<>()).add(purchase);
        }
    }

    /** Forgets every purchase (for tests). */
    public static void resetForTests() {
        synchronized (owned) {
            owned.clear();
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        // ready is already true before the setup callback runs, and onBillingServiceDisconnected
        // is never called by this stub.
        ready = true;
        post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        // The feature is ignored, so every feature counts as supported while connected; the real
        // client can answer FEATURE_NOT_SUPPORTED.
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ownedOf(skuType));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
        List<Purchase> purchases = ready ? ownedOf(params.productType) : new ArrayList<>();
        post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null));
            return;
        }
        List<String> skus = new ArrayList<>(params.skusList);
        Collections.sort(skus);
        List<SkuDetails> details = new ArrayList<>();
        // Every id gets details here, even one that no product has, whereas the real client leaves
        // such ids out.
        for (String sku : skus) {
            try {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku)
                        .put("type", params.skuType)
                        .put("price", "$" + (1 + (sku.hashCode() & 0x7fffffff) % 20) + ".99")
                        .toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /** Launches the flow; the user leaves it without buying, which the purchases listener is told. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
        Log.i("BillingClient", "purchase flow for " + sku + ": cancelled by the user");
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (List<Purchase> purchases : owned.values()) {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    if (params.purchaseToken != null && params.purchaseToken.equals(purchase.getPurchaseToken())) {
                        try {
                            JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                            purchases.set(i, new Purchase(json.toString(), purchase.getSignature()));
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult result = result(code);
        post(() -> listener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (owned) {
            for (List<Purchase> purchases : owned.values()) {
                for (int i = purchases.size() - 1; i >= 0; i--) {
                    if (params.purchaseToken != null && params.purchaseToken.equals(purchases.get(i).getPurchaseToken())) {
                        purchases.remove(i);
                        code = BillingResponseCode.OK;
                    }
                }
            }
        }
        BillingResult result = result(code);
        post(() -> listener.onConsumeResponse(result, params.purchaseToken));
    }

    private static List<Purchase> ownedOf(String productType) {
        synchronized (owned) {
            List<Purchase> purchases = owned.get(productType);
            return purchases == null ? new ArrayList<>() : new ArrayList<>(purchases);
        }
    }

    private static BillingResult result(int code) {
        switch (code) {
            case BillingResponseCode.OK:
                return new BillingResult(code, "");
            case BillingResponseCode.USER_CANCELED:
                return new BillingResult(code, "The user cancelled the purchase.");
            case BillingResponseCode.ITEM_NOT_OWNED:
                return new BillingResult(code, "The item is not owned.");
            default:
                return new BillingResult(code, "The billing service is disconnected.");
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
