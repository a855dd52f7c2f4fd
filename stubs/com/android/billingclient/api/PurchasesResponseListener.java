// Stand-in for Play Billing's PurchasesResponseListener: receives the owned purchases of a product type; see BillingClient and README.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
