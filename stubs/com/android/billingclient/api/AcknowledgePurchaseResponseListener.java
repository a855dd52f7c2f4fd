// Stand-in for Play Billing's AcknowledgePurchaseResponseListener: told how an acknowledgement ended; see BillingClient and README.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
