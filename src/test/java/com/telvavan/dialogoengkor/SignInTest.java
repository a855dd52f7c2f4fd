/*
 * Exercises sign-in and the routing that follows it. Login hands a signed-in learner to
 * LoginPaymentCheck, which reads the learner's stored record, restores purchases, applies the
 * weekly score penalty and sends them on to LevelFinder or LevelReminder. The helpers drive the
 * Google sign-in round trip, poll for screens started later from timers or worker threads, and
 * read the prefs status and stored values through TestSupport. setUp signs every test in, and
 * tests that need nobody signed in sign out inside loginAnswered.
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;


/** Sign-in and routing: Login, LoginPaymentCheck, LevelFinder, LevelReminder, LatestActivityAlert. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The timestamp format of stored timer values. Tests parse stored stamps with it, and daysAgo
     * builds backdated ones with it.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Before
    public void setUp() {
        // Every test starts with the TestSupport learner signed in. Its password is its own email
        // address, as the known-email test relies on.
        TestSupport.signIn();
    }

    // ---- helpers ----

    /** The next screen started, waiting for screens that go on from a timer or worker thread. */
    private static String waitForNext(Activity from) throws InterruptedException {
        // Polls up to 30 times at 100 ms, about three seconds in all. It returns null if nothing
        // was started, which tests use to assert that no screen followed.
        for (int i = 0; i < 30; i++) {
            String next = TestSupport.nextScreen(from);
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static String daysAgo(int days) {
        // For example, daysAgo(8) is the stamp of eight days before now, which is past the
        // one-week threshold checked by the penalty tests.
        return STAMP.format(LocalDateTime.now().minusDays(days));
    }

    /** Opens LoginPaymentCheck and lets its purchase restore (worker threads, 1 s waits) finish. */
    private static LoginPaymentCheck paymentCheck() throws InterruptedException {
        LoginPaymentCheck check = TestSupport.open(LoginPaymentCheck.class);
        // Three rounds of a 300 ms sleep followed by idling the main looper, about 900 ms in all,
        // so results posted back from the worker threads get run.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(300);
            TestSupport.idle();
        }
        return check;
    }

    private static int status() {
        // Returns -1 when "status" was never written, so a test can tell an unset status from a
        // stored 0.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.telvavan.dialogoengkor", 0).getInt("status", -1);
    }

    /** Login with nobody signed in, back from the Google sign-in that was answered with this result. */
    private static Login loginAnswered(int resultCode, Intent answer) {
        // With nobody signed in, Login starts the Google sign-in for a result instead of moving
        // straight on.
        FirebaseAuth.getInstance().signOut();
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        Login login = screen.get();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        // Confirms that the request Login started during setup was the Google sign-in.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());
        // The screen is taken to the background while the sign-in UI would be showing. The result
        // is then delivered and the screen resumed, in the order a device would use.
        screen.pause().stop().restart();
        shadowOf(login).receiveResult(signIn, resultCode, answer);
        screen.resume();
        // Idling lets the sign-in task's listeners run before the caller inspects the screen.
        TestSupport.idle();
        return login;
    }

    private static void typeAndContinue(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.yourEmail)).setText(email);
        ((EditText) login.findViewById(R.id.yourPassword)).setText(password);
        // Clicking continue starts the email sign-in or sign-up, and idling runs its completion
        // callbacks.
        login.findViewById(R.id.emailContinueBut).performClick();
        TestSupport.idle();
    }

    private static String[] diaNames() {
        // Dialogue titles indexed by dialogue id; for example, diaNames()[21] is the title of
        // dialogue 21.
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.diaNames);
    }

    // ---- 1-3 Login ----

    @Test
    public void googleAccountSignsInAndGoesOnToThePaymentCheck() throws Exception {
        // The answered result carries the account for that address. Firebase then reports it as
        // the current user, and the email form is never revealed.
        Login login = loginAnswered(Activity.RESULT_OK, GoogleSignIn.resultIntentForTests("pupil@example.org"));
        assertEquals(".LoginPaymentCheck", waitForNext(login));
        assertEquals("pupil@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        assertEquals(View.GONE, login.findViewById(R.id.yourEmail).getVisibility());
    }

    @Test
    public void cancelledGoogleSignInShowsTheEmailFormAndGoogleAgain() throws Exception {
        // On a cancelled result Login starts no new sign-in request. Instead it reveals the email
        // form and error texts, and the Google button is relabelled to try again.
        Login login = loginAnswered(Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        for (int id : new int[] {R.id.yourEmail, R.id.yourPassword, R.id.failError, R.id.failError1, R.id.emailContinueBut, R.id.startButton4}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertEquals(login.getString(R.string.googleAgain), ((TextView) login.findViewById(R.id.startButton4)).getText());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The relabelled button starts the Google sign-in again.
        login.findViewById(R.id.startButton4).performClick();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN",
                shadowOf(login).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void emailFormSignsUpAnUnknownEmailAndGoesOn() throws Exception {
        Login login = loginAnswered(Activity.RESULT_CANCELED, null);
        // An unknown address creates an account with the typed password.
        typeAndContinue(login, "newcomer@example.org", "chosen-secret");
        assertEquals(".LoginPaymentCheck", waitForNext(login));
        FirebaseAuth.getInstance().signOut();
        // Signing in with the email as the password fails and signing in with the typed password
        // succeeds, which shows the account kept the typed password.
        assertFalse(FirebaseAuth.getInstance()
                .signInWithEmailAndPassword("newcomer@example.org", "newcomer@example.org").isSuccessful());
        assertTrue(FirebaseAuth.getInstance()
                .signInWithEmailAndPassword("newcomer@example.org", "chosen-secret").isSuccessful());
    }

    @Test
    public void emailFormSignsAKnownEmailInOnlyWithItsPassword() throws Exception {
        // The learner from setUp, whose account already exists.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Login login = loginAnswered(Activity.RESULT_CANCELED, null);
        // A wrong password for a known address leaves nobody signed in and shows the emailWrong
        // toast.
        typeAndContinue(login, TestSupport.EMAIL, "guessed-word");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(login.getString(R.string.emailWrong), ShadowToast.getTextOfLatestToast());
        // Signing in with the right password (the address itself) restores the same uid as before.
        typeAndContinue(login, TestSupport.EMAIL, TestSupport.EMAIL);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(".LoginPaymentCheck", waitForNext(login));
    }

    @Test
    public void emailFormRejectsAnEmptyOrMalformedEmail() throws Exception {
        Login login = loginAnswered(Activity.RESULT_CANCELED, null);
        // An empty address puts the "required" error on the field and makes no sign-in attempt.
        typeAndContinue(login, "", "chosen-secret");
        assertEquals(login.getString(R.string.required), ((EditText) login.findViewById(R.id.yourEmail)).getError().toString());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // A malformed address gets a toast rather than a field error, and the form stays visible.
        typeAndContinue(login, "not-an-email", "chosen-secret");
        assertEquals(login.getString(R.string.emailWrong), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, login.findViewById(R.id.yourEmail).getVisibility());
        // Waits past any delayed hand-off to show that no screen follows a rejected form.
        Thread.sleep(700);
        assertNull(TestSupport.nextScreen(login));
    }

    @Test
    public void signedInLearnerGoesStraightOnToThePaymentCheck() throws Exception {
        // A learner who is already signed in gets no Google request and is passed straight on.
        Login login = TestSupport.open(Login.class);
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals(".LoginPaymentCheck", waitForNext(login));
    }

    // ---- 4 LoginPaymentCheck ----

    @Test
    public void newLearnerIsRecordedUnpaidAndSentToTheLevelFinder() throws Exception {
        // There is no stored record, so the check treats the learner as new.
        LoginPaymentCheck check = paymentCheck();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(".LevelFinder", next.getComponent().getShortClassName());
        assertEquals("ONBOARDING", next.getStringExtra("FROM_ACTIVITY"));
        // A new learner's record is written with userStatus 0, the prefs status 4 and a timer
        // stamped today.
        assertEquals(0L, TestSupport.read("userStatus"));
        assertEquals(4, status());
        assertEquals(LocalDateTime.now().toLocalDate(),
                LocalDateTime.parse((String) TestSupport.read("globalTimerState"), STAMP).toLocalDate());
    }

    @Test
    public void returningLearnerIsSentToTheReminderWithTheStoredDialogueAndStage() throws Exception {
        // A stored dialogue 9 at stage 4 with userStatus 1 sends the learner to the reminder.
        seed("lastDia", 9, "lastStage", 4, "userStatus", 1);
        LoginPaymentCheck check = paymentCheck();
        assertEquals(".LevelReminder", TestSupport.nextScreen(check));
        // LoginPaymentCheck keeps the stored dialogue and stage in static fields that
        // LevelReminder reads later.
        assertEquals(9, LoginPaymentCheck.lastDiaNum);
        assertEquals(4, LoginPaymentCheck.lastStageNum);
        assertEquals(1L, TestSupport.read("transfer"));
        assertEquals(1, status()); // paid in the database, copied to the prefs
    }

    @Test
    public void onlyADialogueWithoutAStageStillCountsAsNew() throws Exception {
        // A dialogue with no stage routes the same way as no record at all.
        seed("lastDia", 9);
        assertEquals(".LevelFinder", TestSupport.nextScreen(paymentCheck()));
    }

    @Test
    public void adminStatusUnlocksAndAnUnverifiedPurchaseDoesNot() throws Exception {
        // A subscription purchase is added to the billing client, but it does not unlock anything:
        // status stays 4 and userStatus stays 0.
        BillingClient.addPurchaseForTests(BillingClient.ProductType.SUBS, new Purchase(
                "{\"orderId\":\"GPA.1\",\"purchaseToken\":\"tok\",\"purchaseState\":0,\"acknowledged\":true}", "c2lnbmF0dXJl"));
        paymentCheck();
        assertEquals(4, status());
        assertEquals(0L, TestSupport.read("userStatus"));

        // An adminStatus of 1 on its own makes the prefs status 1.
        seed("adminStatus", 1);
        paymentCheck();
        assertEquals(1, status());
    }

    @Test
    public void aWeekOldTimerTakesTwentyFromAScoreAboveTwenty() throws Exception {
        // The timer is eight days old and the score is 30, so 30 - 20 leaves 10, and the timer is
        // restamped to today.
        seed("globalTimerState", daysAgo(8), "earnedScore", 30);
        paymentCheck();
        assertEquals(10L, TestSupport.read("earnedScore"));
        assertEquals(LocalDateTime.now().toLocalDate(),
                LocalDateTime.parse((String) TestSupport.read("globalTimerState"), STAMP).toLocalDate());
    }

    @Test
    public void noPenaltyWithinAWeekOrAtTwentyOrBelow() throws Exception {
        // At six days the score and the timer string are left exactly as they were.
        String sixDays = daysAgo(6);
        seed("globalTimerState", sixDays, "earnedScore", 30);
        paymentCheck();
        assertEquals(30L, TestSupport.read("earnedScore"));
        assertEquals(sixDays, TestSupport.read("globalTimerState"));

        // At eight days a score of 20 is not above 20, so it stays 20.
        seed("globalTimerState", daysAgo(8), "earnedScore", 20);
        paymentCheck();
        assertEquals(20L, TestSupport.read("earnedScore"));
    }

    @Test
    public void aMissingTimerIsStartedAndKeepsTheScore() throws Exception {
        // With no timer stored, one is created as a stamp string and the score is kept.
        seed("earnedScore", 12);
        paymentCheck();
        assertEquals(12L, TestSupport.read("earnedScore"));
        assertEquals(String.class, TestSupport.read("globalTimerState").getClass());
    }

    // ---- 5 LevelFinder ----

    @Test
    public void levelFinderOpensListenRepeatOnTheChosenIntroDialogue() {
        LevelFinder finder = TestSupport.open(LevelFinder.class);
        // Tags "0", "1" and "2" pick intro dialogues 20, 21 and 22, so the id is 20 plus the tag.
        finder.getWindow().getDecorView().findViewWithTag("1").performClick();
        Intent next = shadowOf(finder).getNextStartedActivity();
        assertEquals(21, SpeakitDialogs.currentDialogId);
        // Opening the started intent shows ListenRepeat picking up the chosen dialogue's title.
        ListenRepeat listen = TestSupport.open(ListenRepeat.class, next);
        assertEquals(diaNames()[21], ((TextView) listen.findViewById(R.id.diaTitle)).getText().toString());

        finder.getWindow().getDecorView().findViewWithTag("0").performClick();
        assertEquals(20, SpeakitDialogs.currentDialogId);
        finder.getWindow().getDecorView().findViewWithTag("2").performClick();
        assertEquals(22, SpeakitDialogs.currentDialogId);
    }

    // ---- 6 LevelReminder ----

    @Test
    public void reminderResumesTheLastStageOfTheLastDialogue() throws Exception {
        seed("lastDia", 5, "lastStage", 4);
        // Dialogue 5 at stage 4 leads paymentCheck to start the reminder, and that started intent
        // is opened here.
        Intent reminderIntent = shadowOf(paymentCheck()).getNextStartedActivity();
        LevelReminder reminder = TestSupport.open(LevelReminder.class, reminderIntent);
        // The real update check fails here as on a phone without the Play Store; the screen goes on.
        assertNull(TestSupport.nextScreen(reminder));
        assertEquals(diaNames()[5], ((TextView) reminder.findViewById(R.id.alertDia)).getText().toString());
        assertEquals(5, SpeakitDialogs.currentDialogId);
        // The click handlers are called directly with a null view. For dialogue 5, stage 4 leads
        // to Cate, with level 1 set both in Levels and in the stored userLevel.
        reminder.openLatestAct(null);
        assertEquals(".Cate", TestSupport.nextScreen(reminder));
        assertEquals(1, Levels.currentLevel);
        assertEquals(1L, TestSupport.read("userLevel"));
    }

    @Test
    public void reminderMapsEachStageAndTheAlphabetLessonsToTheirScreens() {
        // Pairs of {dialogue, stage}, with each expected screen at the same index. For dialogue 2,
        // stage 0 is DialogHome, stages 1 and 2 are ListenRepeat, 3 is Recreate, 5 is Harry and 6
        // is SpeakTest. Dialogues 24 to 27 at stage 0 open the alphabet screens, and stage 4 is
        // left to the test above.
        int[][] cases = {{2, 0}, {2, 1}, {2, 2}, {2, 3}, {2, 5}, {2, 6}, {24, 0}, {25, 0}, {26, 0}, {27, 0}};
        String[] screens = {".DialogHome", ".ListenRepeat", ".ListenRepeat", ".Recreate", ".Harry", ".SpeakTest",
                ".Alphabet", ".Alphabet2", ".AlphabetKonglish", ".AlphabetPractice1"};
        for (int i = 0; i < cases.length; i++) {
            // The static fields are set directly instead of going through the payment check, so
            // each case costs one screen.
            LoginPaymentCheck.lastDiaNum = cases[i][0];
            LoginPaymentCheck.lastStageNum = cases[i][1];
            LevelReminder reminder = TestSupport.open(LevelReminder.class);
            reminder.openLatestAct(null);
            assertEquals(screens[i], TestSupport.nextScreen(reminder));
            // Dialogue 2 puts the learner on level 0 and the alphabet dialogues on level 7.
            assertEquals(cases[i][0] < 24 ? 0 : 7, Levels.currentLevel);
        }
    }

    @Test
    public void reminderOpensTheLessonListAtTheLevelAndTheSchedule() {
        // Dialogue 14 is on level 3 and dialogue 22 on level 5, both with the dialogue list.
        // Dialogue 26 is on level 7 and opens the alphabet lesson list instead.
        int[] dias = {14, 22, 26};
        String[] screens = {".SpeakitDialogs", ".SpeakitDialogs", ".SpeakitAlphaLessons"};
        int[] levels = {3, 5, 7};
        for (int i = 0; i < dias.length; i++) {
            LoginPaymentCheck.lastDiaNum = dias[i];
            LevelReminder reminder = TestSupport.open(LevelReminder.class);
            reminder.openLatestLev(null);
            assertEquals(screens[i], TestSupport.nextScreen(reminder));
            assertEquals(levels[i], Levels.currentLevel);
        }
        LevelReminder reminder = TestSupport.open(LevelReminder.class);
        // The schedule button opens RepeatTimer whatever the stored dialogue.
        reminder.openSchedule(null);
        assertEquals(".RepeatTimer", TestSupport.nextScreen(reminder));
    }

    // ---- 7 LatestActivityAlert ----

    @Test
    public void latestActivityAlertResumesTheStoredDialogueAndStage() throws Exception {
        seed("lastDia", 9, "lastStage", 3);
        // The seeded values reach the alert only through paymentCheck, which loads them into
        // LoginPaymentCheck's static fields.
        paymentCheck();
        LatestActivityAlert alert = TestSupport.open(LatestActivityAlert.class);
        assertEquals(diaNames()[9], ((TextView) alert.findViewById(R.id.alertDia)).getText().toString());
        assertEquals(9, SpeakitDialogs.currentDialogId);
        // Stage 3 opens Recreate, and dialogue 9 stores userLevel 2.
        alert.findViewById(R.id.latestActBut).performClick();
        assertEquals(".Recreate", TestSupport.nextScreen(alert));
        assertEquals(2L, TestSupport.read("userLevel"));
        // The level button opens the dialogue list with level 2 set.
        alert.findViewById(R.id.latestLevBut).performClick();
        assertEquals(".SpeakitDialogs", TestSupport.nextScreen(alert));
        assertEquals(2, Levels.currentLevel);
    }
}
