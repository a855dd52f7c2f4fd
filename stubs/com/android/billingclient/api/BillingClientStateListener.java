// Stand-in for Play Billing's BillingClientStateListener: told when the billing stand-in has connected; see BillingClient and README.
package com.android.billingclient.api;

import androidx.annotation.NonNull;

public interface BillingClientStateListener {

    void onBillingSetupFinished(@NonNull BillingResult billingResult);

    void onBillingServiceDisconnected();
}
