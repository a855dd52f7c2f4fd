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

import billing.SignatureVerifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import m8.a_2;
import m8.h_2;

import org.threeten.bp.format.DateTimeFormatter;

import xc.d_2;
import xc.g_2;

public class LoginPaymentCheck extends AppCompatActivity implements PurchasesUpdatedListener {

    static int sessionFlag,lastDiaNum,lastStageNum;
    static int subscriptionStatus;
    static int pendingCheck;
    private String userKey;
    SharedPreferences prefs;
    boolean hasLastDia;

    //timer vars
    int minEarnedScore = 20;
    int scorePenalty = 20;

    int timerLimitSeconds = 604800; // one week
    Long earnedScore;

    g_2 nowTime;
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

    private PurchasesUpdatedListener emptyListener = new PurchasesUpdatedListener() {
        public void onPurchasesUpdated(BillingResult billingResult, List list) {}};

    private void handlePurchase(Purchase purchase) {

        //FIRST. Consume the purchase
        final ConsumeParams consumeParams = ConsumeParams.b().setPurchaseToken(purchase.c()).a();
        final ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String s) {
                billingResult.b();
            }
        };
        billingClient.consumeAsync(consumeParams, consumeListener);

        //SECOND. Check the purchase and give/remove permissions
        if (purchase.b() == PURCHASED) {
            if (!verifySignature(purchase.a(), purchase.d())) {
                Toast.makeText(getApplicationContext(), getString(R.string.subMes2), Toast.LENGTH_SHORT).show();
                return;
            }

            if (!purchase.e()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .setPurchaseToken(purchase.c())
                                .a();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);

                subscriptionStatus = 0;
            } else {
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

                alertDialog.getWindow().getAttributes().windowAnimations = R.style.slideDialogAnimation;
                alertDialog.show();


                // Update our database that user has subscribed
                if (FirebaseAuth.getInstance().g() != null) {
                    String userKey = FirebaseAuth.getInstance().g().o0();
                    DatabaseReference userDbRef;
                    userDbRef = FirebaseDatabase.b().e().child("databaseInfo").child(userKey);

                    Map fbChanges = new HashMap();
                    fbChanges.put("userStatus", subscriptionStatus);
                    userDbRef.updateChildren(fbChanges);
                }
            }
        } else if (purchase.b() == PENDING) {
            Toast.makeText(getApplicationContext(), getString(R.string.subMes7), Toast.LENGTH_SHORT).show();
            subscriptionStatus = 0;

            // Update our database that user has NOT subscribed
            if (FirebaseAuth.getInstance().g() != null) {
                String userKey = FirebaseAuth.getInstance().g().o0();
                DatabaseReference userDbRef;
                userDbRef = FirebaseDatabase.b().e().child("databaseInfo").child(userKey);

                Map fbChanges = new HashMap();
                fbChanges.put("userStatus", subscriptionStatus);
                userDbRef.updateChildren(fbChanges);
            }
        } else if (purchase.b() == UNSPECIFIED_STATE) {
            subscriptionStatus = 0;
            Toast.makeText(getApplicationContext(), getString(R.string.subMes8), Toast.LENGTH_SHORT).show();
            subscriptionStatus = 0;

            // Update our database that user has NOT subscribed
            if (FirebaseAuth.getInstance().g() != null) {
                String userKey = FirebaseAuth.getInstance().g().o0();
                DatabaseReference userDbRef;
                userDbRef = FirebaseDatabase.b().e().child("databaseInfo").child(userKey);

                Map fbChanges = new HashMap();
                fbChanges.put("userStatus", subscriptionStatus);
                userDbRef.updateChildren(fbChanges);
            }
        }

        AcknowledgePurchaseResponseListener ackPurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                int responseCode = billingResult.b();
            }
        };
    }

    private void syncStatusToDatabase() {
        if (FirebaseAuth.getInstance().g() != null) {
            String userKey = FirebaseAuth.getInstance().g().o0();
            DatabaseReference userDbRef;
            userDbRef = FirebaseDatabase.b().e().child("databaseInfo").child(userKey);

            Map fbChanges = new HashMap();
            fbChanges.put("userStatus", subscriptionStatus);
            userDbRef.updateChildren(fbChanges);
        }
    }

    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.b() == OK) {
                subscriptionStatus = 1;
                prefs.edit().putInt("status", subscriptionStatus).apply();

            }
        }
    };

    private boolean verifySignature(String purchaseData, String signature) {
        try {
            return SignatureVerifier.verifyPurchase(
                    "YOUR_BASE64_ENCODED_PUBLIC_KEY",
                    purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    public void restorePurchases() {
        billingClient.startConnection(
                new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.b() == OK) {

                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Process subscriptions
                                        billingClient.queryPurchasesAsync(
                                                QueryPurchasesParams.a().setProductType(SUBS).a(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                                                        for (Purchase purchase : purchases) {
                                                            if (purchase != null && purchase.e()
                                                                    && purchase.b() == PURCHASED
                                                                    && verifySignature(purchase.a(), purchase.d())) {
                                                                subscriptionStatus = 1;
                                                                prefs.edit().putInt("status", subscriptionStatus).apply();
                                                            }
                                                        }
                                                    }
                                                }
                                        );

                                        // Process in-app purchases
                                        billingClient.queryPurchasesAsync(
                                                QueryPurchasesParams.a().setProductType(INAPP).a(),
                                                new PurchasesResponseListener() {
                                                    @Override
                                                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
                                                        for (Purchase purchase : purchases) {
                                                            if (purchase != null && purchase.e()
                                                                    && purchase.b() == PURCHASED
                                                                    && verifySignature(purchase.a(), purchase.d())) {
                                                                subscriptionStatus = 1;
                                                                prefs.edit().putInt("status", subscriptionStatus).apply();
                                                            }
                                                        }
                                                    }
                                                }
                                        );
                                    } catch (Exception e) {
                                        subscriptionStatus = 0;
                                    }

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
        billingClient = BillingClient.newBuilder(getApplicationContext())
                .setListener(this)
                .b()
                .a();

        if (billingResult.b() == OK && pendingPurchases != null) {
            for (Object o : pendingPurchases) {
                Purchase purchase = (Purchase) o;
                handlePurchase(purchase);
            }

        } else if (billingResult.b() == ITEM_ALREADY_OWNED) {
            Toast.makeText(getApplicationContext(), getString(R.string.subMes6), Toast.LENGTH_SHORT).show();
        } else if (billingResult.b() == USER_CANCELED) {
            Toast.makeText(getApplicationContext(), getString(R.string.subMes9), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        fa.a_2.a(this);
        setContentView(R.layout.activity_login);

        prefs = getSharedPreferences(getResources().getString(R.string.sharedp), 0);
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
                .b()
                .a();

        restorePurchases();
        restorePurchases();

        //timer setup
        nowTime = g_2.O();
        timestampText = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").format(nowTime);

        // Check the database reference
        // We will use this whenever we need to change anything in our database
        if (FirebaseAuth.getInstance().g() != null) {
            String userKey = FirebaseAuth.getInstance().g().o0();

            userDbRef = FirebaseDatabase.b().e().child("databaseInfo").child(userKey);
            userDbRef.b(new h_2() {

                @Override
                public void a(@NonNull a_2 databaseError) {

                }

                @Override
                public void b(DataSnapshot snapshot) {

                    //timer management
                    if (snapshot.hasChild("globalTimerState")) {
                        // Parse the stored timestamp
                        String timerState = (String) snapshot.child("globalTimerState").g();
                        g_2 lastDateTime = g_2.T(timerState, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                        d_2 duration = d_2.c(lastDateTime, nowTime);
                        duration.h();

                        // Handle the timer of previous user from this device
                        if (duration.h() > timerLimitSeconds) {

                            // First remove
                            userDbRef.child("globalTimerState").w();

                            // Then insert the time limit and reset
                            Map fbChanges = new HashMap();
                            String timegate = timestampText.toString();
                            fbChanges.put("globalTimerState", timegate);
                            userDbRef.updateChildren(fbChanges);

                            // Now check if there is a score to reduce
                            if (snapshot.hasChild("earnedScore")) {
                                earnedScore = (Long) snapshot.child("earnedScore").g();
                                earnedScore.longValue();

                                // Only reduce the score when it is above the minimum
                                if (earnedScore > minEarnedScore) {
                                    // Subtract the penalty from the score
                                    earnedScore = earnedScore - scorePenalty;

                                    // Store the reduced score
                                    Map scoreChange = new HashMap();
                                    scoreChange.put("earnedScore", earnedScore);
                                    userDbRef.updateChildren(scoreChange);
                                }

                            }

                        }

                    } else {
                        Map fbChanges = new HashMap();
                        String timegate = timestampText.toString();
                        fbChanges.put("globalTimerState", timegate);
                        fbChanges.put("earnedScore", earnedScore);
                        userDbRef.updateChildren(fbChanges);
                    }

                    // Check for lastDia updates
                    if (snapshot.hasChild("lastDia") && snapshot.hasChild("lastStage")) {
                        lastDia = (long) snapshot.child("lastDia").g();
                        hasLastDia = true;

                        Map fbChanges = new HashMap();
                        fbChanges.put("transfer", 1);
                        userDbRef.updateChildren(fbChanges);
                        if (hasLastDia){
                            lastStage = (long) snapshot.child("lastStage").g();
                        }
                        lastStage = (long) snapshot.child("lastStage").g();
                        lastDiaNum = (int) lastDia;
                        lastStageNum = (int) lastStage;

                        Intent intent = new Intent(LoginPaymentCheck.this,LevelReminder.class);
                        startActivity(intent);

                    }
                    else {
                        hasLastDia = true;
                        Intent intent = new Intent(LoginPaymentCheck.this,LevelFinder.class);
                        intent.putExtra("FROM_ACTIVITY", "ONBOARDING");
                        startActivity(intent);
                    }


                    // Check for adminStatus updates
                    if (snapshot.hasChild("adminStatus")) {
                        int adminStatus = (int) (long) snapshot.child("adminStatus").g();

                        if (adminStatus == 1) {
                            prefs.edit().putInt("status", adminStatus).apply();
                            prefs.getInt("status", 0);

                        }
                    }

                    // Check for status updates
                    if (snapshot.hasChild("userStatus")) {
                        int userStatus = (int) (long) snapshot.child("userStatus").g();

                        if (userStatus == 1) {
                            // User has paid
                            prefs.edit().putInt("status", userStatus).apply();
                        }

                    }

                    userDbRef.removeEventListener(this);
                }
            });
        }

    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.c();}
    }
}
