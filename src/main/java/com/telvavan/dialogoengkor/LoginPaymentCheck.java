/*
 * Checks at launch whether the signed-in user has paid and picks the screen to open next. onCreate
 * resets the stored status and starts restorePurchases, which asks the billing client for owned
 * subscriptions and in-app items, raises subscriptionStatus to 1 for each acknowledged, purchased
 * and signature-verified item, and then pushes the value to the user's "databaseInfo" record
 * through syncStatusToDatabase. onCreate also reads that record once to run a weekly score-penalty
 * timer, to open LevelReminder or LevelFinder, and to copy a paid or admin flag into shared
 * preferences. Purchases made through the billing flow arrive in onPurchasesUpdated and are
 * handled one by one in handlePurchase.
 */
package com.telvavan.dialogoengkor;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.OK;
import static com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED;
import static com.android.billingclient.api.BillingClient.ProductType.INAPP;
import static com.android.billingclient.api.BillingClient.ProductType.SUBS;
import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.jakewharton.threetenabp.AndroidThreeTen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.threeten.bp.format.DateTimeFormatter;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;

public class LoginPaymentCheck extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Static, so the values outlive this activity instance and can be read from elsewhere;
     * lastDiaNum and lastStageNum are set only when the database record holds both lastDia and
     * lastStage.
     */
    static int sessionFlag,lastDiaNum,lastStageNum;
    /**
     * Shared by every billing callback below: onCreate sets 0, verified purchases raise it to 1,
     * and whatever it holds is the value written to the database as userStatus.
     */
    static int subscriptionStatus;
    static int pendingCheck;
    private String userKey;
    SharedPreferences prefs;
    boolean hasLastDia;

    //timer vars
    int minEarnedScore = 20;
    /**
     * Subtracted once per expired timer period, and only when the stored score is above
     * minEarnedScore; a score of 35 becomes 15, while a score of 20 is left as is because 20 is
     * not above 20.
     */
    int scorePenalty = 20;

    /**
     * Compared in whole seconds: a stored timestamp 8 days old gives 691200 seconds, which is over
     * 604800, so the timer is reset and the penalty applied.
     */
    int timerLimitSeconds = 604800; // one week
    /**
     * Boxed Long because Firebase hands back whole numbers as Long; the arithmetic below unboxes
     * and reboxes it.
     */
    Long earnedScore;

    /**
     * Captured once in onCreate before the database read, so the elapsed-time check and the new
     * timestamp written to the record both use the same instant.
     */
    LocalDateTime nowTime;
    DatabaseReference userDbRef;
    String timestampText;
    long lastDia;
    long lastStage;

    //billing vars
    private BillingClient billingClient;
    boolean billingConnected = false;
    List pendingPurchases;
    final List ownedSubs = new ArrayList<>();
    final List ownedInApps = new ArrayList<>();

    /**
     * Listener for the first client built in onCreate; it discards every purchase update, so
     * nothing reaches handlePurchase through that client.
     */
    private PurchasesUpdatedListener emptyListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List list) {}};

    /**
     * Requests consumption of the purchase first, then acts on its state: a verified, already
     * acknowledged purchase sets status 1, stores it, shows a thank-you dialog and writes it to
     * the database; an unacknowledged one is acknowledged and stays at 0 until acknowledgeListener
     * reports OK; pending and unspecified purchases set 0 and write that to the database.
     */
    private void handlePurchase(Purchase purchase) {

        //FIRST. Consume the purchase
        final ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // The consume result is read and dropped, so a failed consume changes nothing here.
        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                billingResult.getResponseCode();
            }
        };
        // Issued before the state checks, so the token is sent for consumption whatever the
        // purchase state or signature outcome.
        billingClient.consumeAsync(consumeParams, consumeListener);

        //SECOND. Check the purchase and give/remove permissions
        if (purchase.getPurchaseState() == PURCHASED) {
            // A failed check shows a message and returns before any status, preference or database
            // change; the consume request above has already been sent.
            if (!verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                Toast.makeText(getApplicationContext(), getString(R.string.subMes2), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement is asynchronous, so status is set to 0 here and only
                // acknowledgeListener moves it to 1 and saves it; the database is not updated on
                // this path.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);

                subscriptionStatus = 0;
            } else {
                // Already acknowledged means access can be granted at once: preferences, dialog
                // and database all get status 1.
                subscriptionStatus = 1;
                prefs.edit().putInt("status", subscriptionStatus).apply();

                AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(LoginPaymentCheck.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.your_status));
                alertDialog.setMessage(getString(R.string.subMes6));

                alertDialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                // The dialog window must exist before its animation can be set, which is why the
                // dialog is built with create() rather than shown straight from the builder.
                alertDialog.getWindow().getAttributes().windowAnimations = R.style.slideDialogAnimation;
                alertDialog.show();


                // Update our database that user has subscribed
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // The write targets databaseInfo/<uid>/userStatus and happens only when a
                    // Firebase user is signed in; without one the status lives only in memory.
                    String userKey = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    DatabaseReference userDbRef;
                    userDbRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userKey);

                    Map fbChanges = new HashMap();
                    fbChanges.put("userStatus", subscriptionStatus);
                    userDbRef.updateChildren(fbChanges);
                }
            }
        } else if (purchase.getPurchaseState() == PENDING) {
            // A pending payment is treated as unpaid, both in memory and in the database record.
            Toast.makeText(getApplicationContext(), getString(R.string.subMes7), Toast.LENGTH_SHORT).show();
            subscriptionStatus = 0;

            // Update our database that user has NOT subscribed
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                String userKey = FirebaseAuth.getInstance().getCurrentUser().getUid();
                DatabaseReference userDbRef;
                userDbRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userKey);

                Map fbChanges = new HashMap();
                fbChanges.put("userStatus", subscriptionStatus);
                userDbRef.updateChildren(fbChanges);
            }
        } else if (purchase.getPurchaseState() == UNSPECIFIED_STATE) {
            // Any state other than purchased or pending ends up as unpaid.
            subscriptionStatus = 0;
            Toast.makeText(getApplicationContext(), getString(R.string.subMes8), Toast.LENGTH_SHORT).show();
            subscriptionStatus = 0;

            // Update our database that user has NOT subscribed
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                String userKey = FirebaseAuth.getInstance().getCurrentUser().getUid();
                DatabaseReference userDbRef;
                userDbRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userKey);

                Map fbChanges = new HashMap();
                fbChanges.put("userStatus", subscriptionStatus);
                userDbRef.updateChildren(fbChanges);
            }
        }

        AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
            }
        };
    }

    /**
     * Writes the current subscriptionStatus to databaseInfo/<uid>/userStatus; does nothing when no
     * Firebase user is signed in.
     */
    private void syncStatusToDatabase() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userKey = FirebaseAuth.getInstance().getCurrentUser().getUid();
            DatabaseReference userDbRef;
            userDbRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userKey);

            Map fbChanges = new HashMap();
            fbChanges.put("userStatus", subscriptionStatus);
            userDbRef.updateChildren(fbChanges);
        }
    }

    /**
     * On an OK acknowledgement, marks the user as paid and saves it to preferences; any other
     * response code leaves the status at 0.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == OK) {
                subscriptionStatus = 1;
                prefs.edit().putInt("status", subscriptionStatus).apply();

            }
        }
    };

    /**
     * Delegates to SignatureVerifier with a fixed key string; an IOException from it counts as a
     * failed check, so no caller grants access in that case.
     */
    private boolean verifySignature(String purchaseData, String signature) {
        try {
            return SignatureVerifier.verifyPurchase(
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                    purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts a billing connection and, only when setup returns OK, runs both purchase queries off
     * the main thread; a failed setup or a disconnect leaves subscriptionStatus and the database
     * untouched.
     */
    public void restorePurchases() {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == OK) {

                            // A new single-thread executor is created on every successful
                            // connection.
                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Process subscriptions
                                        billingClient.queryPurchasesAsync(
                                                QueryPurchasesParams.newBuilder().setProductType(SUBS).build(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                                                        for (Purchase purchase : purchases) {
                                                            // Only acknowledged, purchased and
                                                            // signature-verified items raise the status; nothing
                                                            // in these callbacks lowers it, so one qualifying
                                                            // item in either query is enough for 1.
                                                            if (purchase != null && purchase.isAcknowledged()
                                                                    && purchase.getPurchaseState() == PURCHASED
                                                                    && verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                                                subscriptionStatus = 1;
                                                                prefs.edit().putInt("status", subscriptionStatus).apply();
                                                            }
                                                        }
                                                    }
                                                }
                                        );

                                        // Process in-app purchases
                                        billingClient.queryPurchasesAsync(
                                                QueryPurchasesParams.newBuilder().setProductType(INAPP).build(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                                                        // Same rule as the subscription query, so a verified
                                                        // one-time purchase also grants status 1.
                                                        for (Purchase purchase : purchases) {
                                                            if (purchase != null && purchase.isAcknowledged()
                                                                    && purchase.getPurchaseState() == PURCHASED
                                                                    && verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
                                                                subscriptionStatus = 1;
                                                                prefs.edit().putInt("status", subscriptionStatus).apply();
                                                            }
                                                        }
                                                    }
                                                }
                                        );
                                    } catch (Exception e) {
                                        // Only an exception thrown while issuing the queries
                                        // resets the status; errors reported through a
                                        // BillingResult are not checked.
                                        subscriptionStatus = 0;
                                    }

                                    // Waits one second on the main thread and then writes whatever
                                    // subscriptionStatus holds at that moment; the queries are
                                    // asynchronous, so the value written is not tied to their
                                    // completion.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(1000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            syncStatusToDatabase();                            }
                                    });
                                }
                            });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Replaces billingClient with one whose listener is this activity before the purchases are
        // handled, so handlePurchase's consume and acknowledge calls go through this new client.
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // A null list with an OK code is skipped; each purchase is handled on its own, so several
        // purchases can each change the status in turn.
        if (billingResult.getResponseCode() == OK && purchases != null) {
            for (Object o : purchases) {
                Purchase purchase = (Purchase) o;
                handlePurchase(purchase);
            }

        } else if (billingResult.getResponseCode() == ITEM_ALREADY_OWNED) {
            // Already owned shows the same message as a confirmed subscription, but does not
            // change the status or the database.
            Toast.makeText(getApplicationContext(), getString(R.string.subMes6), Toast.LENGTH_SHORT).show();
        } else if (billingResult.getResponseCode() == USER_CANCELED) {
            Toast.makeText(getApplicationContext(), getString(R.string.subMes9), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AndroidThreeTen.init(this);
        setContentView(R.layout.activity_login);

        prefs = getSharedPreferences(getResources().getString(R.string.sharedp), 0);
        // Every launch first writes status 4, so a 1 in preferences can only come from this run's
        // billing checks or from the database record read below.
        prefs.edit().putInt("status", 4).apply();

        // Initially declare that user has no lastDia
        hasLastDia = false;

        // Initially assume user is not subscribed
        subscriptionStatus = 0;

        pendingCheck = 0;
        sessionFlag = 0;
        userKey = "";

        // Check if the user is subscribed
        billingClient = BillingClient.newBuilder(this)
                .setListener(emptyListener)
                .enablePendingPurchases()
                .build();

        // Each call starts its own connection and runs both queries; both share the same client
        // and the static status.
        restorePurchases();
        restorePurchases();

        //timer setup
        nowTime = LocalDateTime.now();
        // This pattern must match the one used to parse globalTimerState, because the string
        // written here is read back there on a later launch.
        timestampText = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(nowTime);

        // Check the database reference
        // We will use this whenever we need to change anything in our database
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            String userKey = FirebaseAuth.getInstance().getCurrentUser().getUid();

            userDbRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userKey);
            // One-time read of the user's record; every branch below works on this single
            // snapshot.
            userDbRef.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot snapshot) {

                    //timer management
                    if (snapshot.hasChild("globalTimerState")) {
                        // Parse the stored timestamp
                        String timerState = (String) snapshot.child("globalTimerState").getValue();
                        // Throws if the stored value is missing the pattern's millisecond part or
                        // uses another layout, since parse needs an exact match.
                        LocalDateTime lastDateTime = LocalDateTime.parse(timerState, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                        // Positive when the stored time is earlier than nowTime; a stored time in
                        // the future gives a negative duration, which never passes the limit
                        // check.
                        Duration duration = Duration.between(lastDateTime, nowTime);
                        duration.getSeconds();

                        // Handle the timer of previous user from this device
                        if (duration.getSeconds() > timerLimitSeconds) {

                            // First remove
                            userDbRef.child("globalTimerState").removeValue();

                            // Then insert the time limit and reset
                            Map fbChanges = new HashMap();
                            // The expired timestamp is removed and then replaced by the current
                            // one, starting a new period from now.
                            String timegate = timestampText.toString();
                            fbChanges.put("globalTimerState", timegate);
                            userDbRef.updateChildren(fbChanges);

                            // Now check if there is a score to reduce
                            if (snapshot.hasChild("earnedScore")) {
                                // The cast requires earnedScore to be stored as a whole number.
                                earnedScore = (Long) snapshot.child("earnedScore").getValue();
                                earnedScore.longValue();

                                // Only reduce the score when it is above the minimum
                                if (earnedScore > minEarnedScore) {
                                    // Subtract the penalty from the score
                                    earnedScore = earnedScore - scorePenalty;

                                    // Store the reduced score
                                    Map scoreChange = new HashMap();
                                    // The reduced score is written back, so the next expired
                                    // period starts from it.
                                    scoreChange.put("earnedScore", earnedScore);
                                    userDbRef.updateChildren(scoreChange);
                                }

                            }

                        }

                    } else {
                        // First visit with no timer: stores the current time and writes
                        // earnedScore back with the value it already has.
                        Map fbChanges = new HashMap();
                        String timegate = timestampText.toString();
                        fbChanges.put("globalTimerState", timegate);
                        fbChanges.put("earnedScore", snapshot.child("earnedScore").getValue());
                        userDbRef.updateChildren(fbChanges);
                    }

                    // Check for lastDia updates
                    if (snapshot.hasChild("lastDia") && snapshot.hasChild("lastStage")) {
                        // Both children must be stored as whole numbers for these casts to
                        // succeed.
                        lastDia = (long) snapshot.child("lastDia").getValue();
                        hasLastDia = true;

                        Map fbChanges = new HashMap();
                        fbChanges.put("transfer", 1);
                        userDbRef.updateChildren(fbChanges);
                        if (hasLastDia){
                            lastStage = (long) snapshot.child("lastStage").getValue();
                        }
                        lastStage = (long) snapshot.child("lastStage").getValue();
                        // Narrowed to int for the static fields; values above the int range would
                        // wrap.
                        lastDiaNum = (int) lastDia;
                        lastStageNum = (int) lastStage;

                        // A record with a saved dialog and stage sends the user to LevelReminder.
                        Intent intent = new Intent(LoginPaymentCheck.this,LevelReminder.class);
                        startActivity(intent);

                    }
                    else {
                        // Without both saved values the user goes to LevelFinder, tagged as coming
                        // from onboarding.
                        hasLastDia = true;
                        Intent intent = new Intent(LoginPaymentCheck.this,LevelFinder.class);
                        intent.putExtra("FROM_ACTIVITY", "ONBOARDING");
                        startActivity(intent);
                    }


                    // Check for adminStatus updates
                    if (snapshot.hasChild("adminStatus")) {
                        // Only an adminStatus of exactly 1 is copied to preferences; other values
                        // leave the stored status as it was.
                        int adminStatus = (int) (long) snapshot.child("adminStatus").getValue();

                        if (adminStatus == 1) {
                            prefs.edit().putInt("status", adminStatus).apply();
                            prefs.getInt("status", 0);

                        }
                    }

                    // Check for status updates
                    if (snapshot.hasChild("userStatus")) {
                        // Only 1 is written; a stored 0 leaves preferences at 4 or at whatever the
                        // billing checks set.
                        int userStatus = (int) (long) snapshot.child("userStatus").getValue();

                        if (userStatus == 1) {
                            // User has paid
                            prefs.edit().putInt("status", userStatus).apply();
                        }

                    }

                    // Detaches this listener after the one pass through the snapshot.
                    userDbRef.removeEventListener(this);
                }
            });
        }

    }

    /**
     * Closes the billing connection if a client was ever built.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();}
    }
}
