/*
 * Runs the app's purchase screen: it connects to Google Play Billing, looks up the subscription
 * and one-time products, and shows their prices on six buttons. onCreate starts the billing
 * connection. On success it calls loadSkuDetails and passes any owned purchases to
 * handlePurchases, which verifies, acknowledges and records them in Firebase under
 * databaseInfo/<uid>. loadSkuDetails also reads two expiry timestamps from that same node to drive
 * countdowns on two time-limited one-time offers, and writes fresh timers when none exist. paySubs
 * and payPurchase reconnect if needed and start the Play purchase flow, whose result returns
 * through onPurchasesUpdated.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * Implements PurchasesUpdatedListener so that every client built here with setListener(this)
 * reports purchase-flow results to onPurchasesUpdated on this activity.
 */
public class SubscriptionOptions extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Replaced by a new instance in paySubs or payPurchase when it is not ready, so any callback
     * must read the field at call time rather than hold an earlier reference.
     */
    private BillingClient billingClient;
    private FirebaseAnalytics analytics;
    TextView statusText;
    /**
     * Holds the order id of the last acknowledged purchase seen by handlePurchases; the pending
     * and unspecified branches write whatever value it holds at that moment, possibly null.
     */
    String orderId;
    /**
     * Reference point for every countdown. It is set to now in onCreate and reset whenever new
     * offer timers are written, and all remaining intervals are measured from it.
     */
    LocalDateTime startTime;
    DatabaseReference databaseRef;

    /**
     * Static, so it is shared by all instances, but onCreate resets it to 0 on every creation,
     * including after recreate(). It is then raised to 1 when owned purchases are found or an
     * acknowledgement succeeds.
     */
    static int userStatus;
    /**
     * purchaseType is 1 for a subscription, 2 for a one-time product and 0 for none or not yet
     * acknowledged. earnedScore is read from the database and gates the higher subscription tiers
     * in launchSubsPurchase.
     */
    int purchaseType, earnedScore;
    String timerPurchase, subsSku, inappSku, expireMessage;
    Button subsButton0, subsButton1, subsButton2, payButton3, payButton4, payButton5;
    /**
     * The first two values are the windows, in seconds, of the two one-time offers: 864000 = 10 ×
     * 86400 and 1728000 = 20 × 86400. They match the timers below, which are added with plusHours:
     * 240 hours is 10 days and 480 hours is 20 days. twoDaysSeconds (2 × 86400) is the point below
     * which countdowns switch from days to hours.
     */
    int tenDaysSeconds = 864000;
    int twentyDaysSeconds = 1728000;
    int firstTimerMinutes = 240;
    int secondTimerMinutes = 480;
    int twoDaysSeconds = 172800;

    /**
     * Price strings in the order the SKU query returns them, not the order requested. Later code
     * picks prices by index 0, 1 and 2.
     */
    List<String> inappTitles = new ArrayList<>();
    List<String> subsTitles = new ArrayList<>();
    private Map<String, SkuDetails> subsDetails = new HashMap<>();
    private Map<String, SkuDetails> inappDetails = new HashMap<>();
    List<Purchase> purchases;

    /**
     * The three subscription tiers and three one-time products. The tag strings handled in
     * launchSubsPurchase and launchInappPurchase map onto these IDs.
     */
    String selectedInappSku = null,
            selectedSubsSku = null,
            sub40Sku = "dialogo_intelligent_emo_40",
            sub20Sku = "dialogo_intelligent_emo_20",
            subBaseSku = "dialogo_intelligent_emo",
            perm50Sku = "dialogo_intelligent_emo_50",
            perm25Sku = "dialogo_intelligent_emo_25",
            permanentSku = "dialogo_intelligent_emo_permanent";

    /**
     * Wraps text in a font tag for Html.fromHtml; the text is not escaped. For example,
     * colorText("Expired", "#ACACAA") yields <font color=#ACACAA>Expired</font>.
     */
    private String colorText(String text, String textColor){
        String colorText = "<font color=" + textColor + ">" + text + "</font>";
        return colorText;
    }

    /**
     * Response code 0 is BillingResponseCode.OK. On success the user is marked active and the
     * activity is recreated; the recreated instance finds the purchase already acknowledged and
     * takes the active branch of handlePurchases.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == 0) {
                userStatus = 1;
                recreate();
            }
        }
    };

    /**
     * Processes purchases in list order and writes each result to databaseInfo/<uid> when a user
     * is signed in. It uses whatever purchaseType the caller set beforehand, so callers must set
     * that field first.
     */
    private void handlePurchases(List<Purchase> purchases){
        for(Purchase purchase: purchases){
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // A failed signature check returns from the whole method, so the purchases after
                // this one in the list are not processed.
                if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                    Toast.makeText(getApplicationContext(),getString(R.string.subMes2), Toast.LENGTH_SHORT).show();
                    userStatus = 0;
                    return;
                }
                // An unacknowledged purchase is only acknowledged here. The user stays at status 0
                // until acknowledgeListener reports success and recreates the activity, so nothing
                // is written to the database on this pass.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                    userStatus = 0;
                    purchaseType = 0;
                    continue;
                }
                else {
                    // Acknowledged and verified: the user becomes active, a confirmation dialog
                    // with a no-op button is shown, and the status is stored.
                    userStatus = 1;
                    orderId = purchase.getOrderId();
                    statusText.setText(getString(R.string.subMes6));
                    AlertDialog.Builder builder =  new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                    AlertDialog dialog = builder.create();
                    dialog.setTitle(getString(R.string.your_status));
                    dialog.setMessage(getString(R.string.subMes6));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    // Sets the dialog's window animation before show() so that the slide animation
                    // applies to its first appearance.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.slideDialogAnimation;
                    dialog.show();

                    if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference purchaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                        Map<String, Object> dataPurchase = new HashMap<>();
                        dataPurchase.put("purchaseType", purchaseType);
                        dataPurchase.put("orderId", orderId);
                        dataPurchase.put("userStatus", userStatus);
                        purchaseRef.updateChildren(dataPurchase);
                    }
                }
            }
            else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                // A pending payment does not grant access. The status stays at 0 and is recorded,
                // together with the current purchaseType and orderId values.
                Toast.makeText(getApplicationContext(),getString(R.string.subMes7), Toast.LENGTH_SHORT).show();
                userStatus = 0;
                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    DatabaseReference purchaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                    Map<String, Object> dataPurchase = new HashMap<>();
                    dataPurchase.put("purchaseType", purchaseType);
                    dataPurchase.put("orderId", orderId);
                    dataPurchase.put("userStatus", userStatus);
                    purchaseRef.updateChildren(dataPurchase);
                }
            }
            else if(purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE){
                // Treated the same as pending, except that the status text also changes, so the
                // user sees the unspecified state on screen.
                userStatus = 0;
                statusText.setText(getString(R.string.subMes8));
                Toast.makeText(getApplicationContext(),
                        getString(R.string.subMes8), Toast.LENGTH_SHORT).show();
                if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    DatabaseReference purchaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                    Map<String, Object> dataPurchase = new HashMap<>();
                    dataPurchase.put("purchaseType", purchaseType);
                    dataPurchase.put("orderId", orderId);
                    dataPurchase.put("userStatus", userStatus);
                    purchaseRef.updateChildren(dataPurchase);
                }
            }
        }
    }

    /**
     * Sends two asynchronous queries, one for one-time products and one for subscriptions; their
     * callbacks may arrive in either order. The one-time callback also loads the offer timers and
     * earnedScore from the database, and those reads return later still.
     */
    private void loadSkuDetails(){
        List<String> inappSkuList = new ArrayList<>();
        inappSkuList.add(perm50Sku);
        inappSkuList.add(perm25Sku);
        inappSkuList.add(permanentSku);

        List<String> subsSkuList = new ArrayList<>();
        subsSkuList.add(sub40Sku);
        subsSkuList.add(sub20Sku);
        subsSkuList.add(subBaseSku);

        SkuDetailsParams.Builder inappParams = SkuDetailsParams.newBuilder();
        inappParams.setSkusList(inappSkuList).setType("inapp");

        billingClient.querySkuDetailsAsync(inappParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Fills inappDetails and inappTitles. Later code reads inappTitles at indexes
                    // 0 to 2, so it relies on all three requested products coming back.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        inappDetails.put(skuDetails.getSku(), skuDetails);
                        inappTitles.add(skuDetails.getPrice());
                    }
                    if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        // Stores the reference in the field because both listeners below, and the
                        // timer writes inside them, use the same databaseInfo/<uid> node.
                        databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // When the stored first expiry string contains any day from a
                                // fixed list, both timers are reset to start now and the activity
                                // is recreated, which restarts both offers.
                                if (dataSnapshot.hasChild("expirePurchase1") &&
                                        dataSnapshot.hasChild("expirePurchase2")) {
                                    String subsExpire = (String) dataSnapshot.child("expirePurchase1").getValue();
                                    if(subsExpire.contains("2020-10-28") ||
                                            subsExpire.contains("2020-10-29") ||
                                            subsExpire.contains("2020-10-30") ||
                                            subsExpire.contains("2020-10-31") ||
                                            subsExpire.contains("2020-11-01") ||
                                            subsExpire.contains("2020-11-02") ||
                                            subsExpire.contains("2020-11-03") ||
                                            subsExpire.contains("2020-11-04") ||
                                            subsExpire.contains("2020-11-05") ||
                                            subsExpire.contains("2020-11-06") ||
                                            subsExpire.contains("2020-11-07") ||
                                            subsExpire.contains("2020-11-08") ||
                                            subsExpire.contains("2020-11-09") ||
                                            subsExpire.contains("2020-11-10") ||
                                            subsExpire.contains("2020-11-11")){
                                        startTime = LocalDateTime.now();
                                        // The two deadlines are 240 and 480 hours after now, that
                                        // is 10 and 20 days, and are stored in the same pattern
                                        // that the second listener parses.
                                        LocalDateTime exdate1 = LocalDateTime.now().plusHours(firstTimerMinutes);
                                        LocalDateTime exdate2 = LocalDateTime.now().plusHours(secondTimerMinutes);
                                        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerPurchase = myFormatObj.format(startTime);
                                        String exdate1Str = myFormatObj.format(exdate1);
                                        String exdate2Str = myFormatObj.format(exdate2);
                                        Map<String, Object> timerData = new HashMap<>();
                                        timerData.put("timerPurchase", timerPurchase);
                                        timerData.put("expirePurchase1", exdate1Str);
                                        timerData.put("expirePurchase2", exdate2Str);
                                        databaseRef.updateChildren(timerData);
                                        recreate();
                                    }
                                }
                            }
                        });

                        databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot){
                                // Both expiry keys are required. With only one of them present,
                                // the else branch runs and overwrites both with fresh timers.
                                if (dataSnapshot.hasChild("expirePurchase1") &&
                                        dataSnapshot.hasChild("expirePurchase2")) {
                                    String subsExpire1 = (String) dataSnapshot.child("expirePurchase1").getValue();
                                    String subsExpire2 = (String) dataSnapshot.child("expirePurchase2").getValue();
                                    DateTimeFormatter customFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                    // Parsing expects exactly the yyyy-MM-dd HH:mm:ss.SSS pattern
                                    // written by the timer code; any other stored text makes parse
                                    // throw.
                                    LocalDateTime dateTime1 = LocalDateTime.parse(subsExpire1, customFormat);
                                    LocalDateTime dateTime2 = LocalDateTime.parse(subsExpire2, customFormat);
                                    // A negative interval means the deadline has already passed.
                                    // For example, a deadline 30 hours ahead gives 108000 s, which
                                    // is below 172800, so the hours branch runs and shows 30.
                                    Duration timeInterval1 = Duration.between(startTime, dateTime1);
                                    Duration timeInterval2 = Duration.between(startTime, dateTime2);

                                    // Handles the second offer on payButton4 with the price at
                                    // index 0. A past deadline greys the button out and disables
                                    // it.
                                    if(timeInterval2.getSeconds() < 0)
                                    {

                                        payButton4.setEnabled(false);
                                        String expired = colorText(getString(R.string.offerExpired), "#ACACAA");
                                        String firstButton4 = expired +"\n\n"+ inappTitles.get(0);
                                        payButton4.setText(Html.fromHtml(firstButton4));
                                        payButton4.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        payButton4.setBackgroundResource(R.drawable.border_thick_grey);
                                        }
                                    else if(timeInterval2.getSeconds() < twoDaysSeconds){
                                        long expireHours = Duration.between(startTime,dateTime2).toHours();
                                        // The counts 1, 21 and 31 select the offerExpiresHours
                                        // string; all other hour counts use offerExpiresHours1.
                                        if(expireHours == 1 || expireHours == 21 || expireHours == 31)
                                            expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireHours) +" "+ getString(R.string.offerExpiresHours),"#b00020");
                                        else expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireHours) +" "+ getString(R.string.offerExpiresHours1),"#b00020");
                                        payButton4.setEnabled(true);
                                        payButton4.setText(Html.fromHtml(expireMessage + inappTitles.get(0)));
                                    }
                                    else if(timeInterval2.getSeconds() < twentyDaysSeconds && timeInterval2.getSeconds() > twoDaysSeconds){
                                        payButton4.setEnabled(true);
                                        long expireDays = Duration.between(startTime,dateTime2).toDays();
                                        // toDays truncates, so 2 days and 23 hours shows as 2.
                                        // Because this branch starts above two days, the count is
                                        // at least 2 and the expireDays == 1 case does not arise
                                        // here.
                                        if(expireDays == 1)expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireDays) +" "+ getString(R.string.offerExpiresDays),"#0084ff");
                                        else expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireDays) +" "+ getString(R.string.offerExpiresDays2),"#0084ff");
                                        payButton4.setText(Html.fromHtml(expireMessage + inappTitles.get(0)));
                                    }


                                    // Handles the first offer on payButton3 with the price at
                                    // index 1, using the same thresholds except that the upper
                                    // bound is tenDaysSeconds, matching its 240-hour timer.
                                    if(timeInterval1.getSeconds() < 0)
                                    {
                                        String expired = colorText(getString(R.string.offerExpired), "#ACACAA");
                                        String secondButton3 = expired +"\n\n"+ inappTitles.get(1);
                                        payButton3.setText(Html.fromHtml(secondButton3));
                                        payButton3.setBackgroundColor(getResources().getColor(R.color.stage1));
                                        payButton3.setBackgroundResource(R.drawable.border_thick_grey);
                                        payButton3.setEnabled(false);
                                    }
                                    else if(timeInterval1.getSeconds() < twoDaysSeconds){
                                        long expireHours = Duration.between(startTime,dateTime1).toHours();
                                        if(expireHours == 1 || expireHours == 21 || expireHours == 31)
                                            expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireHours) +" "+ getString(R.string.offerExpiresHours),"#b00020");
                                        else expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireHours) +" "+ getString(R.string.offerExpiresHours1),"#b00020");
                                        payButton3.setEnabled(true);
                                        payButton3.setText(Html.fromHtml(expireMessage + inappTitles.get(1)));
                                    }
                                    else if(timeInterval1.getSeconds() < tenDaysSeconds && timeInterval1.getSeconds() > twoDaysSeconds){
                                        payButton3.setEnabled(true);
                                        long expireDays = Duration.between(startTime,dateTime1).toDays();
                                        if(expireDays == 1)expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireDays) +" "+ getString(R.string.offerExpiresDays),"#0084ff");
                                        else expireMessage = colorText(getString(R.string.offerExpires1) +" "+ String.valueOf(expireDays) +" "+ getString(R.string.offerExpiresDays2),"#0084ff");
                                        payButton3.setText(Html.fromHtml(expireMessage + inappTitles.get(1)));
                                    }
                                }
                                else{
                                        // With no stored timers, both offers are enabled with
                                        // intro text, and new deadlines of 240 and 480 hours from
                                        // now are written, so the next visit shows countdowns.
                                        payButton3.setEnabled(true);
                                        payButton4.setEnabled(true);
                                        String firstButton4 = colorText(getString(R.string.offerExpires3), "#ff8800") + inappTitles.get(1);
                                        payButton3.setText(Html.fromHtml(firstButton4));
                                        String secondButton3 = colorText(getString(R.string.offerExpires4), "#ff8800") + inappTitles.get(0);
                                        payButton4.setText(Html.fromHtml(secondButton3));
                                        startTime = LocalDateTime.now();
                                        LocalDateTime exdate1 = LocalDateTime.now().plusHours(firstTimerMinutes);
                                        LocalDateTime exdate2 = LocalDateTime.now().plusHours(secondTimerMinutes);
                                        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerPurchase = myFormatObj.format(startTime);
                                        String exdate1Str = myFormatObj.format(exdate1);
                                        String exdate2Str = myFormatObj.format(exdate2);
                                        Map<String, Object> timerData = new HashMap<>();
                                        timerData.put("timerPurchase", timerPurchase);
                                        timerData.put("expirePurchase1", exdate1Str);
                                        timerData.put("expirePurchase2", exdate2Str);
                                        databaseRef.updateChildren(timerData);
                                }

                                // Firebase returns whole numbers as Long, which is narrowed to
                                // int. A missing key means the score is 0, which still allows the
                                // base tier, whose requirement is 0.
                                if(dataSnapshot.hasChild("earnedScore")){
                                    long scoreLong = (Long) dataSnapshot.child("earnedScore").getValue();
                                    int intScore = (int) scoreLong;
                                    earnedScore = intScore;
                                }
                                else {
                                    earnedScore = 0;
                                }
                            }

                        });

                    }
                    // Runs as soon as the product query returns, whether or not a user is signed
                    // in and before the database reads above complete.
                    payButton5.setText(inappTitles.get(2));
                }
            }
        });

        SkuDetailsParams.Builder subsParams = SkuDetailsParams.newBuilder();
        subsParams.setSkusList(subsSkuList).setType("subs");

        billingClient.querySkuDetailsAsync(subsParams.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Fills subsDetails and subsTitles in the order the response gives, and
                        // the three buttons take indexes 0, 1 and 2. Fewer than three products in
                        // the response would make get throw.
                        subsDetails.put(skuDetails.getSku(), skuDetails);
                        subsTitles.add(skuDetails.getPrice());
                    }
                    subsButton0.setText(subsTitles.get(0) + "\n/month");
                    subsButton1.setText("+\n" + subsTitles.get(1) + "\n/month");
                    subsButton2.setText("+\n" + subsTitles.get(2) + "\n/month");
                }
            }
        });
    }

    public void closeSubscription(View view) {
        finish();
    }

    public void openPlaystore(View view) {
        // Opens the store's subscription-management page with ACTION_VIEW, so the user can change
        // or cancel a subscription outside the app.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
        startActivity(browserIntent);
    }

    /**
     * The tag selects the tier and its required score: "month" needs 0, "month20" needs 55,
     * "month40" needs 65. An unrecognised tag leaves selectedSubsSku at its previous value and
     * requires a score of 0.
     */
    private void launchSubsPurchase(String tag){
        int scoreValue = 0;
        if(tag.equals("month")) {selectedSubsSku = subBaseSku; scoreValue = 0;}
        else if(tag.equals("month20")){ selectedSubsSku = sub20Sku; scoreValue = 55;}
        else if(tag.equals("month40")){selectedSubsSku = sub40Sku; scoreValue = 65;}
        Toast toast;
        // The same as earnedScore >= scoreValue. For example, 60 coins passes "month20" (60 > 54)
        // but fails "month40" (60 > 64 is false).
        if(earnedScore > scoreValue - 1) {
            List<String> skuList = new ArrayList<>();
            skuList.add(selectedSubsSku);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType("subs");

            // Checks subscription support on the device first; "subscriptions" is the
            // FeatureType.SUBSCRIPTIONS value.
            int responseCode = billingClient.isFeatureSupported("subscriptions").getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                BillingFlowParams billingFlowParams = BillingFlowParams
                                        .newBuilder()
                                        .setSkuDetails(skuDetailsList.get(0))
                                        .build();

                                // launchBillingFlow only opens the Play sheet. The outcome arrives
                                // later in onPurchasesUpdated, so purchaseType 1 is stored here
                                // before the user has actually paid.
                                billingClient.launchBillingFlow(SubscriptionOptions.this, billingFlowParams);

                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                    DatabaseReference choiceRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                                    Map<String, Object> dataChoosen = new HashMap<>();
                                    dataChoosen.put("purchaseType", 1);
                                    choiceRef.updateChildren(dataChoosen);
                                }

                            } else
                                Toast.makeText(getApplicationContext(), getString(R.string.subMes3), Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else
                Toast.makeText(getApplicationContext(), getString(R.string.subMes4), Toast.LENGTH_SHORT).show();

        }
        else {
        // Shows the shortfall. For example, 50 coins against the "month40" requirement of 65
        // reports 15.
        toast = Toast.makeText(SubscriptionOptions.this,
                getString(R.string.you_need)  + " "+ (scoreValue - earnedScore) + " "+ getString(R.string.you_need_coins), Toast.LENGTH_SHORT);
        View view = toast.getView();
        if (view != null) { // null for text toasts from API 30 on
        view.setBackgroundResource(R.drawable.bott_round_1);
        TextView text = (TextView) view.findViewById(android.R.id.message);
        text.setTextColor(getResources().getColor(R.color.GreenText));
        }
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
        }
    }

    /**
     * Unlike the subscription path, this has no score check and records nothing in the database
     * before launching. An unknown tag reuses the previous selectedInappSku, which may still be
     * null.
     */
    private void launchInappPurchase(String tag){
        if(tag.equals("perm50")) selectedInappSku = perm50Sku;
        else if(tag.equals("perm25")) selectedInappSku = perm25Sku;
        else if(tag.equals("perm")) selectedInappSku = permanentSku;

        List<String> skuList = new ArrayList<>();
        skuList.add(selectedInappSku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        BillingFlowParams billingFlowParams = BillingFlowParams
                                .newBuilder()
                                .setSkuDetails(skuDetailsList.get(0))
                                .build();

                        billingClient.launchBillingFlow(SubscriptionOptions.this, billingFlowParams);
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.subMes3),Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * purchaseType is set before the flow starts so that handlePurchases, reached later through
     * onPurchasesUpdated, records the right kind of purchase.
     */
    public void paySubs(View view){
        purchaseType = 1;
        subsSku = view.getTag().toString();
// When the client is not ready, a new one is built and connected, and the purchase starts only
// from its setup callback. The tag is passed through the subsSku field because the callback runs
// later.
if (!billingClient.isReady()) {
            //Start the connection after initialization
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        launchSubsPurchase(subsSku);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        else {
    launchSubsPurchase(subsSku);}
    }

    /**
     * The one-time counterpart of paySubs: it sets purchaseType to 2 and stores the tag in
     * inappSku for the setup callback.
     */
    public void payPurchase(View view){
        purchaseType = 2;
        inappSku = view.getTag().toString();
        if (!billingClient.isReady()) {
            //Start the connection after initialization
            billingClient = BillingClient.newBuilder(this)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        launchInappPurchase(inappSku);
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.subMes2) + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }
        else {
            launchInappPurchase(inappSku);}
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any ThreeTen date-time call; startTime below is the first such use.
        AndroidThreeTen.init(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscription_options);

        // Reset on every creation, including each recreate() triggered by acknowledgement or
        // purchase updates, so the status is recomputed from Play each time.
        userStatus = 0; //will check purchases and update with 1 or 0;
        statusText = (TextView) findViewById(R.id.statusText);
        subsButton0 = (Button) findViewById(R.id.payButton0);
        subsButton1 = (Button) findViewById(R.id.payButton1);
        subsButton2 = (Button) findViewById(R.id.payButton2);
        payButton3 = (Button) findViewById(R.id.payButton3);
        payButton4 = (Button) findViewById(R.id.payButton4);
        payButton5 = (Button)  findViewById(R.id.payButton5);

        analytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_Subscript_optin", 1);
        //Logs an analytics event
        analytics.logEvent("open_Subscript_optin", bundle);

        startTime = LocalDateTime.now();
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // timerPurchase holds the creation time formatted in the same pattern used for the stored
        // timers.
        timerPurchase = myFormatObj.format(startTime);


        // Create the billing client with purchases update listener
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();


        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // loadSkuDetails runs first but completes asynchronously, while the
                    // queryPurchases calls below return synchronously from the client's cache.
                    loadSkuDetails();

                    //check updates
                    List<Purchase>  purchases = billingClient.queryPurchases("subs").getPurchasesList();
                    if(purchases != null && purchases.size() > 0) {
                        userStatus = 1;
                        purchaseType = 1;
                        statusText.setText(R.string.subUpdateOnPurchase);
                        handlePurchases(purchases);
                    }
                    else {
                        statusText.setText(R.string.updateNoDialogo);
                    }
                    // One-time purchases are checked after subscriptions. When both kinds exist,
                    // purchaseType ends at 2 and the status text reflects the second check.
                    List<Purchase> purchases1 = billingClient.queryPurchases("inapp").getPurchasesList();
                    if(purchases1 != null && purchases1.size() > 0) {
                        userStatus = 1;
                        purchaseType = 2;
                        statusText.setText(R.string.subUpdateOnPurchase);
                        handlePurchases(purchases1);
                    }
                    else if ((purchases1 == null && purchases1.size() == 0) ||
                            (purchases == null && purchases.size() == 0)){
                        userStatus = 0;
                        purchaseType = 0;
                        statusText.setText(R.string.updateNoDialogo);
                    }

                    // Writes the final purchaseType and userStatus after both checks.
                    // handlePurchases may already have lowered userStatus to 0 for an
                    // unacknowledged purchase, and that value is what is stored here.
                    if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        DatabaseReference statusRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                        Map<String, Object> dataChoosen = new HashMap<>();
                        dataChoosen.put("purchaseType", purchaseType);
                        dataChoosen.put("userStatus", userStatus);
                        statusRef.updateChildren(dataChoosen);
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the billing connection. Because paySubs and payPurchase can replace the field,
        // only the client currently held there is closed.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * Verifies that the purchase was signed correctly for this developer's public key.
     */
    private boolean verifySignature(String signedData, String signature) {
        try {
            String base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiR9i42B4GjVdaq+ms4Hu0opDE8vT35SkfJb5nB4JJ63ZAZ4yoQddjgtGTQylqYV3KNbZWc2OnmiWkjNY/NNLtB2Ugfg+3k3tdKMMIH12p9R4E+FtZSZcsoo+oSsHmUAQ17JoinlBmReYUQlmQCIwyiCxO3cANUCNvCjSSfUZ3LkJcLn5KhIPbsrGMsyMlhmDyCpUOU7O8sfW3y34O72Q70eKe2bewaYEnxNr8IIIlJX6NNKqAHKYOqB29HBK6AIHLfaUanuQs5tvnD5oURb8f7kSLOUs7VaYEeU5sEQBXzJu54Qat99Rv05gf7vtp8Un9xa9mcZd5SZgz1N6I72TdQIDAQAB";
            // Delegates the check to SignatureVerifier; an IOException counts as a failed
            // verification.
            return SignatureVerifier.verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {

        // Restarts the activity before the result is handled, so the new instance reruns the
        // onCreate purchase check while this instance still processes the list.
        super.recreate();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null) {

            handlePurchases(purchaseList);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            List<Purchase> purchases1 = billingClient.queryPurchases("subs").getPurchasesList();
            if(purchases1 != null) {
                handlePurchases(purchases1);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Toast.makeText(getApplicationContext(), getString(R.string.subMes9), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Forwards the tapped view's tag to BonusMain as the "selectedBonus" extra.
     */
    public void onBonusOptionClick(View view) {
        String selectedOptionValue = view.getTag().toString();
        Intent bonusIntent = new Intent(getApplicationContext(), BonusMain.class);
        bonusIntent.putExtra("selectedBonus", selectedOptionValue);
        startActivity(bonusIntent);
    }
}
