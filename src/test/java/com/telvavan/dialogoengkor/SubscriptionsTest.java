/*
 * Tests SubscriptionOptions against the billing client and against values stored through
 * TestSupport. Each test starts signed in, seeds values such as earnedScore or the expiry stamps,
 * opens the screen, and then checks button labels, toasts and the stored purchaseType and
 * userStatus. Purchases are queued on BillingClient before opening, so the screen finds them when
 * it opens; resetForTests clears the queue. The helpers build purchases from JSON, format times
 * relative to now, and click and then idle.
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.Collections;
import java.util.List;

/** Subscriptions and one-time purchases against the billing stand-in (SubscriptionOptions). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
    /**
     * Fixed-width fields ordered from year down to millisecond, so comparing two stamps as strings
     * also compares them in time.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * String.matches needs the whole text to match; with this pattern "$4.99" matches but "$4.50"
     * does not.
     */
    private static final String PRICE = "\\$\\d+\\.99";

    @Before
    public void setUp() {
        // Runs before every test, so each one starts from a signed-in state.
        TestSupport.signIn();
    }

    // ---- helpers ----

    /** A purchase as Play gives it (state 0 purchased, 4 pending), with a signature that never verifies. */
    private static Purchase purchase(int state, boolean acknowledged) throws Exception {
        // Every purchase built here has the same order id and token, so a test queues at most one
        // of each kind.
        String json = new JSONObject().put("orderId", "GPA.1").put("purchaseToken", "token1")
                .put("purchaseState", state).put("acknowledged", acknowledged).toString();
        return new Purchase(json, "c2lnbmF0dXJl");
    }

    private static String inHours(double hours) {
        // Fractional hours are turned into seconds and truncated; for example, 30.5 gives a stamp
        // 109800 seconds from now.
        return STAMP.format(LocalDateTime.now().plusSeconds((long) (hours * 3600)));
    }

    private static SubscriptionOptions open() {
        return TestSupport.open(SubscriptionOptions.class);
    }

    private static String text(SubscriptionOptions screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertShows(String pattern, SubscriptionOptions screen, int id) {
        String shown = text(screen, id);
        // The shown text is the failure message, so a mismatch reports what the view actually
        // says.
        assertTrue(shown, shown.matches(pattern));
    }

    private static void click(SubscriptionOptions screen, int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets the toasts and started activities from posted work reach the
        // asserts.
        TestSupport.idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** An OK result, as the billing stand-in gives it once connected. */
    private static BillingResult ok() {
        // The listener's callbacks are ignored; the connection only has to be started before
        // isFeatureSupported is asked.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return client.isFeatureSupported("subscriptions");
    }

    // ---- one test a job ----

    @Test
    public void opensWithTheSixOffersAndRecordsAnUnpaidUser() {
        SubscriptionOptions screen = open();

        // The full-price button has no "+" line, while the two discounted subscription buttons put
        // one above the price.
        assertShows(PRICE + "\n/month", screen, R.id.payButton0);
        assertShows("\\+\n" + PRICE + "\n/month", screen, R.id.payButton1);
        assertShows("\\+\n" + PRICE + "\n/month", screen, R.id.payButton2);
        assertShows("Limited offer " + PRICE, screen, R.id.payButton3);
        assertShows("Limited offer " + PRICE, screen, R.id.payButton4);
        assertShows(PRICE, screen, R.id.payButton5);
        // read returns stored numbers as Long, hence 0L; with no purchase, both values are
        // recorded as zero.
        assertEquals(screen.getString(R.string.updateNoDialogo), text(screen, R.id.statusText));
        assertEquals(0L, TestSupport.read("purchaseType"));
        assertEquals(0L, TestSupport.read("userStatus"));
    }

    @Test
    public void discountsNeedTheirCoinsAndThePurchaseFlowEndsUnpaid() {
        // With 55 coins, payButton2 reports ten missing, so it needs 65; payButton1 passes the
        // coin check and its flow ends in subMes9, leaving the user unpaid.
        seed("earnedScore", 55);
        SubscriptionOptions screen = open();

        click(screen, R.id.payButton2);
        assertEquals("You need 10 more coins.", toast());

        click(screen, R.id.payButton1);
        assertEquals(screen.getString(R.string.subMes9), toast());
        assertEquals(0L, TestSupport.read("userStatus"));
    }

    @Test
    public void countdownOffersShowTheTimeLeftOrGreyOutWhenExpired() {
        // At 30.5 hours the label shows the truncated whole hours, 30. At 121 hours it counts in
        // days, 121 / 24 = 5.
        seed("expirePurchase1", inHours(30.5));
        seed("expirePurchase2", inHours(5 * 24 + 1));
        SubscriptionOptions screen = open();
        assertShows("Offer expires in 30 hours " + PRICE, screen, R.id.payButton3);
        assertShows("Offer expires in 5 days " + PRICE, screen, R.id.payButton4);
        assertTrue(screen.findViewById(R.id.payButton3).isEnabled());

        // Stamps an hour in the past; the screen is reopened because the labels are set only when
        // it opens.
        seed("expirePurchase1", inHours(-1));
        seed("expirePurchase2", inHours(-1));
        screen = open();
        assertShows("Offer expired " + PRICE, screen, R.id.payButton3);
        assertFalse(screen.findViewById(R.id.payButton3).isEnabled());
        assertFalse(screen.findViewById(R.id.payButton4).isEnabled());
    }

    @Test
    public void aPendingPurchaseIsRecordedUnpaidAndAnUnverifiedOneGrantsNothing() throws Exception {
        // State 4 means pending. The screen records purchaseType 1 but leaves userStatus at 0.
        BillingClient.addPurchaseForTests("subs", purchase(4, false));
        SubscriptionOptions screen = open();
        assertEquals(screen.getString(R.string.subMes7), toast());
        assertEquals(screen.getString(R.string.subUpdateOnPurchase), text(screen, R.id.statusText));
        assertEquals(0L, TestSupport.read("userStatus"));
        assertEquals(1L, TestSupport.read("purchaseType"));

        BillingClient.resetForTests();
        // An acknowledged one-time purchase whose signature fails gets subMes2, and both the
        // static field and the stored status stay 0.
        BillingClient.addPurchaseForTests("inapp", purchase(0, true));
        screen = open();
        assertEquals(screen.getString(R.string.subMes2), toast());
        assertEquals(0, SubscriptionOptions.userStatus);
        assertEquals(0L, TestSupport.read("userStatus"));
    }

    @Test
    public void closePlayStoreAndBonusButtons() {
        SubscriptionOptions screen = open();

        click(screen, R.id.openPlaystoreBut);
        // Opening the store's subscriptions page is a plain ACTION_VIEW intent on a web address.
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions", store.getDataString());

        click(screen, R.id.bonusOption2);
        Intent bonus = shadowOf(screen).getNextStartedActivity();
        assertEquals(BonusMain.class.getName(), bonus.getComponent().getClassName());
        // The bonus number travels as the string "2", not as an int.
        assertEquals("2", bonus.getStringExtra("selectedBonus"));

        click(screen, R.id.closeSubscriptionBut);
        assertTrue(screen.isFinishing());
    }

    // ---- rules ----

    @Test
    public void missingStampsAreSetTenAndTwentyDaysAhead() {
        // The first open writes the missing stamps and the second reads them back. Since moments
        // have passed, the whole-day counts round down from 10 and 20 to 9 and 19.
        open();
        SubscriptionOptions screen = open();
        assertShows("Offer expires in 9 days " + PRICE, screen, R.id.payButton3);
        assertShows("Offer expires in 19 days " + PRICE, screen, R.id.payButton4);
    }

    @Test
    public void stampsOfTheOldOfferPeriodAreRenewed() {
        // Both stamps lie long in the past, so opening replaces them.
        seed("expirePurchase1", "2020-11-01 10:00:00.000");
        seed("expirePurchase2", "2020-11-11 10:00:00.000");
        open();
        // Greater than 239 hours ahead shows the renewed stamp is close to ten days out.
        assertTrue(((String) TestSupport.read("expirePurchase1")).compareTo(inHours(239)) > 0);
    }

    @Test
    public void hourCountsOfOneTwentyOneAndThirtyOneTakeTheSingularWord() {
        // 21.5 and 31.5 hours truncate to 21 and 31, and both labels use "hour".
        seed("expirePurchase1", inHours(21.5));
        seed("expirePurchase2", inHours(31.5));
        SubscriptionOptions screen = open();
        assertShows("Offer expires in 21 hour " + PRICE, screen, R.id.payButton3);
        assertShows("Offer expires in 31 hour " + PRICE, screen, R.id.payButton4);
    }

    @Test
    public void oneTimePurchasesNeedNoCoins() {
        SubscriptionOptions screen = open();
        // No coins are seeded, yet payButton5 still reaches the purchase flow and ends in subMes9.
        click(screen, R.id.payButton5);
        assertEquals(screen.getString(R.string.subMes9), toast());
    }

    @Test
    public void purchasesHandedToTheScreenAreHandled() throws Exception {
        SubscriptionOptions screen = open();
        List<Purchase> handed = Collections.singletonList(purchase(4, false));
        // Calls the purchase callback directly, as the billing client would after a purchase; the
        // idle then lets the resulting toast post.
        screen.onPurchasesUpdated(ok(), handed);
        TestSupport.idle();
        assertEquals(screen.getString(R.string.subMes7), toast());
    }
}
