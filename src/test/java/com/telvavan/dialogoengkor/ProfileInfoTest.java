/*
 * Robolectric tests that drive the profile, feedback, about and intro screens and the alert
 * broadcast receiver for a test account that setUp signs in before every test. The helpers write
 * the user's status into the test database, open a screen, press its views and return what
 * happened: the next started activity, the latest toast or dialog, or the posted notification.
 * Every database write or broadcast is followed by TestSupport.idle so that listeners and
 * receivers have run before anything is asserted. The intro tests set the static
 * SpeakitDialogs.currentDialogId before opening a screen, because the screens read it when they
 * are created.
 */
package com.telvavan.dialogoengkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile, Feedback, the info screens and the notification receiver. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

    /**
     * The Robolectric application, used as the context for broadcasts, the notification service
     * and the package manager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts with a current user; the sign-out and delete
        // tests need that account to act on.
        TestSupport.signIn();
    }

    /**
     * Returns a TextView's text as a String; a ClassCastException is thrown if the id belongs to
     * another kind of view.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The status is written and settled before Profile opens, so the screen's first read already
     * sees it: 0 gives the free-version wording and 1 the full one.
     */
    private Profile profile(long userStatus) {
        TestSupport.user().child("userStatus").setValue(userStatus);
        TestSupport.idle();
        return TestSupport.open(Profile.class);
    }

    /**
     * Opens a new Feedback and submits the given star count; the screen's next started activity,
     * or its visible form, shows which branch that rating took.
     */
    private Feedback rated(int stars) {
        Feedback feedback = TestSupport.open(Feedback.class);
        ((RatingBar) feedback.findViewById(R.id.myRatingBar)).setRating(stars);
        feedback.findViewById(R.id.submitRatingBut).performClick();
        return feedback;
    }

    /**
     * The send button is pressed before the text is typed, and submit comes last so it reads the
     * typed message. Returns the started intent, or null when nothing started, as happens when no
     * email app is available.
     */
    private Intent sendFrom(Feedback feedback, String message) {
        feedback.findViewById(R.id.sendMessageBut).performClick();
        ((EditText) feedback.findViewById(R.id.edit_text_message)).setText(message);
        feedback.findViewById(R.id.submitMessageBut).performClick();
        return shadowOf(feedback).getNextStartedActivity();
    }

    /**
     * Sends an explicit broadcast to AlertReceiver carrying the channel and the message text, then
     * idles so the receiver has posted before the test looks.
     */
    private void alert(String channel, String message) {
        app.sendBroadcast(new Intent(app, AlertReceiver.class)
                .putExtra("channel", channel).putExtra("toastMessage", message));
        TestSupport.idle();
    }

    // --- jobs ---

    @Test
    public void profileShowsIdFreeStatusAndVersionAndUpgradeOpensSubscriptions() {
        // Status 0 is the free tier, so the upgrade button must be visible and must lead to the
        // subscription screen.
        Profile profile = profile(0);
        View screen = profile.findViewById(R.id.main);
        assertEquals("YOUR ID: \n" + TestSupport.EMAIL, text(screen, R.id.emailProf));
        assertEquals("YOUR STATUS:\nYou are using free version", text(screen, R.id.statusPay));
        assertEquals("Version\n1.0", text(screen, R.id.versionNum));
        View upgrade = screen.findViewById(R.id.upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        assertEquals(".SubscriptionOptions", TestSupport.nextScreen(profile));
    }

    @Test
    public void feedbackSendsTheTypedMessageThroughTheEmailChooser() {
        Feedback feedback = TestSupport.open(Feedback.class);
        // The chooser carries the real send intent in EXTRA_INTENT, so the mail fields are checked
        // on the unwrapped intent.
        Intent chooser = sendFrom(feedback, "Hello there");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("info@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(feedback.getString(R.string.subjectEmail2), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Once the message has been handed to the chooser, the screen finishes itself.
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutAppShowsItsHtmlTextsAndCloses() {
        AboutApp about = TestSupport.open(AboutApp.class);
        // fromHtml with flag 0 gives the legacy HTML mode, and the result is compared as plain
        // text, so the check covers the visible wording and not the markup.
        assertEquals(Html.fromHtml(about.getString(R.string.threekeys), 0).toString(),
                text(about.findViewById(R.id.main), R.id.textView59));
        assertEquals(Html.fromHtml(about.getString(R.string.keyDetails), 0).toString(),
                text(about.findViewById(R.id.main), R.id.textView59Hide));
        about.findViewById(R.id.closeButton3).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void introDialogueShowsTheFirstTitleToAFirstUserAndStartsStageOne() {
        // The dialogue id is 5, but the FIRSTUSER extra makes the title show entry 0 of diaNames;
        // without the extra, the last test of the file shows entry 5.
        SpeakitDialogs.currentDialogId = 5;
        IntroDialogue intro = TestSupport.open(IntroDialogue.class,
                new Intent(app, IntroDialogue.class).putExtra("FROM_ACTIVITY", "FIRSTUSER"));
        String[] names = intro.getResources().getStringArray(R.array.diaNames);
        assertEquals(names[0], ((TextView) intro.findViewById(R.id.dialogTitle)).getText().toString());
        intro.findViewById(R.id.startStageOneBut).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(".DialogHome", TestSupport.nextScreen(intro));
    }

    @Test
    public void introEndShowsTheVideoWordingForTheFirstDialoguesAndStartsStageTwo() {
        // Dialogue 1 gets the video wording and leads to VocabTraining; the last test of the file
        // shows that dialogue 5 gets different texts.
        SpeakitDialogs.currentDialogId = 1;
        IntroEnd end = TestSupport.open(IntroEnd.class);
        assertEquals(end.getString(R.string.explain6), ((TextView) end.findViewById(R.id.startTabText)).getText().toString());
        assertEquals(end.getString(R.string.watchVidBut), ((TextView) end.findViewById(R.id.startDiaBut)).getText().toString());
        end.findViewById(R.id.startDiaBut).performClick();
        assertEquals(".VocabTraining", TestSupport.nextScreen(end));
    }

    @Test
    public void alertBroadcastPostsNotificationOneOnItsChannel() throws Exception {
        alert("reminders", "First");
        // Both alerts use notification id 1, so the manager holds a single notification that
        // carries the second text.
        alert("reminders", "Time to practise"); // replaces the first
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getNotification(1);
        assertEquals("reminders", posted.getChannelId());
        // The receiver creates the channel named in the extra before posting to it.
        assertNotNull(manager.getNotificationChannel("reminders"));
        assertEquals("Time to practise", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getReceiverInfo throws NameNotFoundException for a receiver that is not in the manifest,
        // so a non-null result proves the receiver is declared there.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AlertReceiver.class), 0));
    }

    // --- rules and branches ---

    @Test
    public void profileStatusFollowsTheDatabaseAndAdminCountsAsFull() {
        Profile profile = profile(0);
        // Profile is already open; this write alone must change the status text and hide the
        // upgrade button, which shows that the screen listens to the database.
        TestSupport.user().child("userStatus").setValue(1);
        TestSupport.idle();
        assertEquals("YOUR STATUS:\nYou are using full version", text(profile.findViewById(R.id.main), R.id.statusPay));
        assertEquals(View.GONE, profile.findViewById(R.id.upgrade).getVisibility());

        TestSupport.user().child("userStatus").setValue(0);
        // With userStatus back at 0, adminStatus 1 alone still keeps the upgrade button hidden.
        TestSupport.user().child("adminStatus").setValue(1);
        TestSupport.idle();
        assertEquals(View.GONE, profile.findViewById(R.id.upgrade).getVisibility());
    }

    @Test
    public void profileShowsTheNextAccountItsOwnStatusAfterAnAdminSignsOut() {
        // The admin flag is set on the first account before its profile opens; after sign-out, a
        // new account must show its own free status, not the admin's full status.
        TestSupport.user().child("adminStatus").setValue(1);
        profile(1).findViewById(R.id.logOutBut).performClick();
        TestSupport.idle();
        // The second account uses its address as its password, as TestSupport.EMAIL does for the
        // first account.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("free@example.org", "free@example.org");
        Profile profile = profile(0);
        assertEquals("YOUR STATUS:\nYou are using free version", text(profile.findViewById(R.id.main), R.id.statusPay));
    }

    @Test
    public void profileLogOutSignsOutAndOpensLogin() {
        Profile profile = profile(0);
        profile.findViewById(R.id.logOutBut).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(".Login", TestSupport.nextScreen(profile));
    }

    @Test
    public void profileDeleteYesDeletesTheAccountAndOpensLogin() {
        Profile profile = profile(0);
        profile.findViewById(R.id.deleteBut).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.profileDelete3), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A fresh sign-in with the old credentials fails, which proves the account was deleted and
        // not only signed out.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(TestSupport.EMAIL, TestSupport.EMAIL).isSuccessful());
        assertEquals(profile.getString(R.string.profileDelete4), ShadowToast.getTextOfLatestToast());
        assertEquals(".Login", TestSupport.nextScreen(profile));
    }

    @Test
    public void profileDeleteThatFailsSaysWhyAndStays() {
        Profile profile = profile(0);
        profile.findViewById(R.id.deleteBut).performClick();
        // The user is deleted behind the screen's back, so the screen's own delete fails; a toast
        // must explain the failure and no new screen may start.
        FirebaseAuth.getInstance().getCurrentUser().delete(); // gone meanwhile, e.g. from another device
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(TestSupport.nextScreen(profile));
    }

    @Test
    public void profileDeleteNoKeepsTheAccountAndClosesTheScreen() {
        Profile profile = profile(0);
        profile.findViewById(R.id.deleteBut).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        // Choosing No closes the profile, keeps the user and starts nothing.
        assertTrue(profile.isFinishing());
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(TestSupport.nextScreen(profile));
    }

    @Test
    public void feedbackHighRatingOpensTheStoreOrElseTheWebListing() {
        // Four stars opens the store listing. Robolectric does not check by default that an intent
        // can be resolved, so this intent counts as started.
        Intent store = shadowOf(rated(4)).getNextStartedActivity();
        assertEquals("market://details?id=com.telvavan.dialogoengkor", store.getDataString());

        // With activity checking on, only intents that something can handle can start. Only the
        // web ACTION_VIEW is registered, through a fake browser, so five stars must fall back to
        // the web listing.
        shadowOf(app).checkActivities(true);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.telvavan.dialogoengkor");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        assertEquals(web, shadowOf(rated(5)).getNextStartedActivity().getData());
    }

    @Test
    public void feedbackLowRatingOpensTheFormWithTheRateText() {
        // Three stars starts nothing; instead the message form appears, prefilled with rate_text,
        // and the rating submit button is hidden.
        Feedback feedback = rated(3);
        assertNull(shadowOf(feedback).getNextStartedActivity());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.emailLinerLayout).getVisibility());
        assertEquals(feedback.getString(R.string.rate_text), text(feedback.findViewById(R.id.emailLinerLayout), R.id.edit_text_message));
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.submitRatingBut).getVisibility());
    }

    @Test
    public void feedbackWithoutAnEmailAppShowsItsMessageAndStaysOpenUntilClosed() {
        // Activity checking is on and no email handler is registered, so the send cannot start;
        // the screen must toast noEmailClient and stay open until its close button is pressed.
        shadowOf(app).checkActivities(true);
        Feedback feedback = TestSupport.open(Feedback.class);
        assertNull(sendFrom(feedback, "Hello there"));
        assertEquals(feedback.getString(R.string.noEmailClient), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        feedback.findViewById(R.id.closeBonusBut).performClick();
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void introTextsFollowTheCurrentDialogue() {
        SpeakitDialogs.currentDialogId = 5;
        // Without the FIRSTUSER extra, the title follows currentDialogId, entry 5, and IntroEnd
        // switches to the explain6_1 and startFirstStage texts.
        IntroDialogue intro = TestSupport.open(IntroDialogue.class);
        assertEquals(intro.getResources().getStringArray(R.array.diaNames)[5],
                ((TextView) intro.findViewById(R.id.dialogTitle)).getText().toString());
        IntroEnd end = TestSupport.open(IntroEnd.class);
        assertEquals(end.getString(R.string.explain6_1), ((TextView) end.findViewById(R.id.startTabText)).getText().toString());
        assertEquals(end.getString(R.string.startFirstStage), ((TextView) end.findViewById(R.id.startDiaBut)).getText().toString());
    }
}
