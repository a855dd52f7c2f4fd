/*
 * Drives stages five to seven of a dialogue: Cate passes, Harry rounds, the SpeakTest page and its
 * older variant, plus their alerts and popups. Each tap advances the main looper one second, so
 * clips started by a click end before the next check. Every pass or round raises the dialogue's
 * cateState or harryState in the stored record and adds to earnedScore, and a fifth one unlocks
 * the next stage. Finishing SpeakTest stores the last stage, advances the repeat counter and
 * review timer, and keeps the highest dialogue. started() empties the queue of started intents, so
 * each check sees only screens from the latest action.
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Stages 5 to 7: Cate, Harry, SpeakTest (and SpeakTestOld), their popups and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StagesFiveToSevenTest {
    /**
     * The format of stored timers and expiry stamps, used to parse them back.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    @Before
    public void setUp() {
        // Each test starts signed in on dialogue 2 at level 0, and tests that need another
        // dialogue set currentDialogId themselves.
        TestSupport.signIn();
        SpeakitDialogs.currentDialogId = 2;
        Levels.currentLevel = 0;
    }

    // ---- helpers ----

    /** Clicks the view with that id, then lets the clips it started play to their end. */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // One second of looper time is what the tests allow for a clip to play out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(Activity screen, int id, int times) {
        // Each repeated tap gets its own second, so a clip's end can move the drill on before the
        // next click.
        for (int i = 0; i < times; i++) {
            tap(screen, id);
        }
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The short class names of every screen started since the last call, newest first. */
    private static List<String> started(Activity from) {
        // Idling first lets pending starts reach the queue. The loop then empties it.
        TestSupport.idle();
        List<String> names = new ArrayList<>();
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // An intent without a component, such as a share chooser, is listed by its action.
            // Others are listed by their class name with the package prefix removed.
            names.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName().replace("com.telvavan.dialogoengkor.", ""));
        }
        return names;
    }

    private static String last(Activity from) {
        List<String> names = started(from);
        // Also discards every older start, so a later call starts from an empty queue.
        return names.isEmpty() ? null : names.get(0);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog() {
        // The most recent AlertDialog shown by any screen in the test.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Confirms the latest dialog (its button's listener runs on the main looper). */
    private static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    /**
     * The popup builds its text from the stored state when it opens, so call this only after the
     * pass or round has been recorded.
     */
    private static String popUpText(Class<? extends Activity> popUp) {
        return text(TestSupport.open(popUp), R.id.loopPopUpContent3);
    }

    // ---- jobs ----

    @Test
    public void cateDrillCountsPassesAndLeadsToHarry() {
        Cate cate = TestSupport.open(Cate.class);
        // Before the first click the drill button reads "Start".
        assertEquals("Start", text(cate, R.id.nextCate));
        cate.findViewById(R.id.nextCate).performClick();
        assertFalse(shown(cate, R.id.yourAnswerContainer)); // the prompt clip plays first
        // After one second the prompt clip has ended and the answer box appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(cate, R.id.yourAnswerContainer));
        assertTrue(text(cate, R.id.yourAnswerText1).startsWith("Answer in English:"));
        assertTrue(text(cate, R.id.yourAnswerText1).endsWith("Dialogue 2, line 1 (translation)"));

        // Tapping the answer box swaps in the English line, and tapping it again goes back to the
        // prompt.
        tap(cate, R.id.yourAnswerContainer);
        assertEquals("Dialogue 2, line 1 (English)", text(cate, R.id.yourAnswerText2));
        tap(cate, R.id.yourAnswerContainer);
        assertEquals("Tap to show the translation", text(cate, R.id.yourAnswerText2));
        tap(cate, R.id.listenAgainBut1);
        tap(cate, R.id.playSound1But1);
        // playSound1But1 stores "fast" as the speed and playSound1But stores "slow".
        assertEquals("fast", prefs().getString("speed", ""));
        tap(cate, R.id.playSound1But);
        assertEquals("slow", prefs().getString("speed", ""));

        tap(cate, R.id.nextCate, 3); // lines 3 and 5, then the pass ends
        // The first pass ends: cateState and earnedScore are both 1 and the role-play popup opens.
        assertEquals("PopUpRolePlay", last(cate));
        assertEquals(1L, TestSupport.read("newDia2/cateState"));
        assertEquals(1L, TestSupport.read("earnedScore"));
        // The loop counter carries a trailing space.
        assertEquals("1 / 5 ", text(cate, R.id.loopText));
        assertEquals("Prefix 0: Role play pass 1 text.", popUpText(PopUpRolePlay.class));

        tap(cate, R.id.nextCate, 16); // four more passes
        assertEquals(5L, TestSupport.read("newDia2/cateState"));
        assertEquals(6L, TestSupport.read("earnedScore")); // the fifth pass pays twice
        assertEquals("PopUpRolePlay", last(cate));
        assertEquals("Role play final stage unlocked text.", popUpText(PopUpRolePlay.class));
        // After the fifth pass the repeat button appears and the next click opens Harry.
        assertTrue(shown(cate, R.id.repeatBut));
        tap(cate, R.id.nextCate);
        assertEquals("Harry", last(cate));

        // Repeat drops the state to 4, so one more pass of four clicks brings it back to 5.
        tap(cate, R.id.repeatBut);
        assertEquals(4L, TestSupport.read("newDia2/cateState"));
        assertEquals("Start", text(cate, R.id.nextCate));
        tap(cate, R.id.nextCate, 4);
        assertEquals(5L, TestSupport.read("newDia2/cateState"));
    }

    @Test
    public void aSecondCateLeavesTheFirstOnItsLine() {
        Cate first = TestSupport.open(Cate.class);
        tap(first, R.id.nextCate);
        // The stage button starts a second Cate, which is opened while the first keeps its place.
        first.findViewById(R.id.stage5).performClick();
        TestSupport.open(Cate.class, shadowOf(first).getNextStartedActivity());
        tap(first, R.id.listenAgainBut1); // back on the first: the answer it shows plays again
        tap(first, R.id.nextCate);
        assertTrue(text(first, R.id.yourAnswerText1).endsWith("Dialogue 2, line 3 (translation)"));
    }

    @Test
    public void cateAndHarryFollowTheDatabaseOnlyWhileStarted() {
        for (Class<? extends Activity> stage : List.of(Cate.class, Harry.class)) {
            // The values are seeded before setup so the first read shows 3 and 0.
            seed("earnedScore", 3, "newDia2/cateState", 0, "newDia2/harryState", 0);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(stage).setup();
            TestSupport.idle();
            screen.pause().stop();
            seed("earnedScore", 9, "newDia2/cateState", 2, "newDia2/harryState", 2);
            // Changes made while the screen is stopped do not reach it; after the restart it shows
            // 9 and 2.
            assertEquals("3", text(screen.get(), R.id.earningsAmount));
            assertEquals("0 / 5 ", text(screen.get(), R.id.loopText));
            screen.restart().start().resume();
            TestSupport.idle();
            assertEquals("9", text(screen.get(), R.id.earningsAmount));
            assertEquals("2 / 5 ", text(screen.get(), R.id.loopText));
        }
    }

    @Test
    public void alertDialogsShowTheirTextsAndOpenTheirTargets() {
        // The REPEAT extra gives the warning texts, and yes opens ListenRepeat.
        Intent repeat = new Intent(RuntimeEnvironment.getApplication(), AlertDiaGeneral.class).putExtra("FROM_ACTIVITY", "REPEAT");
        AlertDiaGeneral general = TestSupport.open(AlertDiaGeneral.class, repeat);
        assertEquals("Warning title", text(general, R.id.alarmTitle));
        assertEquals("Warning text.", text(general, R.id.alarmContent));
        tap(general, R.id.alarmYes);
        assertEquals("ListenRepeat", last(general));
        general.findViewById(R.id.alarmNo).performClick();
        Intent toCate = shadowOf(general).getNextStartedActivity();
        // No opens Cate with SPEAKITDIALOGS, and Cate then opens the lessons dialog with
        // SPEAKITDIALOGS2.
        assertEquals("SPEAKITDIALOGS", toCate.getStringExtra("FROM_ACTIVITY"));

        Cate cate = TestSupport.open(Cate.class, toCate);
        Intent toLessons = shadowOf(cate).getNextStartedActivity();
        assertEquals("SPEAKITDIALOGS2", toLessons.getStringExtra("FROM_ACTIVITY"));
        AlertDialogLessons lessons = TestSupport.open(AlertDialogLessons.class, toLessons);
        assertEquals("Dialogue 2", text(lessons, R.id.alarmLessonsTitle));
        assertEquals("Repeat info message.", text(lessons, R.id.alarmLessonsContent));
        tap(lessons, R.id.alarmLessonsYes);
        // Yes only closes the lessons dialog.
        assertTrue(lessons.isFinishing());
        lessons = TestSupport.open(AlertDialogLessons.class, new Intent(RuntimeEnvironment.getApplication(),
                AlertDialogLessons.class).putExtra("FROM_ACTIVITY", "LISTENREPEAT"));
        assertTrue(shown(lessons, R.id.alarmLessonsNo));
        tap(lessons, R.id.alarmLessonsNo);
        // No in the LISTENREPEAT variant stores "no" under showAgain.
        assertEquals("no", lessons.getSharedPreferences("com.telvavan.dialogoengkor", 0).getString("showAgain", null));

        Intent buy = new Intent(RuntimeEnvironment.getApplication(), AlertDiaGeneral.class).putExtra("FROM_ACTIVITY", "BUY");
        general = TestSupport.open(AlertDiaGeneral.class, buy);
        assertEquals("Sign-up title", text(general, R.id.alarmTitle));
        // The BUY variant shows the sign-up texts, and yes opens SubscriptionOptions and finishes
        // the dialog.
        tap(general, R.id.alarmYes);
        assertEquals("SubscriptionOptions", last(general));
        assertTrue(general.isFinishing());
        assertTrue(TestSupport.open(AlertDialogLessons.class).isFinishing()); // no extra: nothing to say

        Intent cateInfo = new Intent(RuntimeEnvironment.getApplication(), AlertDialogLessons.class).putExtra("FROM_ACTIVITY", "CATE");
        assertEquals("Cate info title", text(TestSupport.open(AlertDialogLessons.class, cateInfo), R.id.alarmLessonsTitle));
        // The copied intent keeps the target class and only its extra is replaced, so each open
        // differs by the extra alone.
        Intent listen = new Intent(cateInfo).putExtra("FROM_ACTIVITY", "LISTENREPEAT");
        assertEquals("Speak info title", text(TestSupport.open(AlertDialogLessons.class, listen), R.id.alarmLessonsTitle));
    }

    @Test
    public void harryRoundsCountAndLeadToTheLastStage() {
        SpeakitDialogs.currentDialogId = 21; // seven lines: the learner speaks the last one
        Harry harry = TestSupport.open(Harry.class);
        // Harry shows an intro dialog on open that has to be confirmed before the round starts.
        ok();
        tap(harry, R.id.nextHarry);
        assertTrue(text(harry, R.id.yourAnswerText1).startsWith("Say in English:"));
        assertTrue(text(harry, R.id.yourAnswerText1).endsWith("line 0 (translation)"));
        tap(harry, R.id.yourAnswerContainer);
        assertTrue(text(harry, R.id.yourAnswerText2).endsWith("line 0 (English)"));

        tap(harry, R.id.nextHarry); // the other speaker's line 1 plays, then line 2 is shown
        assertTrue(text(harry, R.id.yourAnswerText1).endsWith("line 2 (translation)"));
        tap(harry, R.id.playSound1But1);
        assertEquals("fast", prefs().getString("speed", ""));
        tap(harry, R.id.playSound1But);
        tap(harry, R.id.listenAgainBut1);

        tap(harry, R.id.nextHarry, 2);
        assertTrue(text(harry, R.id.yourAnswerText1).endsWith("line 6 (translation)"));
        assertFalse(shown(harry, R.id.playSound1But)); // no line 7 to replay after the last one
        tap(harry, R.id.nextHarry);
        assertEquals("PopUpRoleHarry", last(harry));
        assertEquals(1L, TestSupport.read("newDia21/harryState"));
        assertEquals("Prefix 0: Harry round 1 text.", popUpText(PopUpRoleHarry.class));

        // Sixteen more taps make four rounds of four. Five rounds leave earnedScore at 5 here,
        // where Cate's five passes gave 6.
        tap(harry, R.id.nextHarry, 16);
        assertEquals(5L, TestSupport.read("newDia21/harryState"));
        assertEquals(5L, TestSupport.read("earnedScore"));
        assertEquals("Harry final stage unlocked text.", popUpText(PopUpRoleHarry.class));
        tap(harry, R.id.nextHarry);
        assertEquals("SpeakTest", last(harry));

        tap(harry, R.id.repeatBut);
        // Repeat drops harryState to 4 and resets the button to "Start".
        assertEquals(4L, TestSupport.read("newDia21/harryState"));
        assertEquals("Start", text(harry, R.id.nextHarry));
    }

    @Test
    public void speakTestLoadsThePageAndFinishingSchedulesTheReview() {
        // Both earlier stages are complete before the last stage opens.
        seed("newDia2/cateState", 5);
        seed("newDia2/harryState", 5);
        SpeakTest test = TestSupport.open(SpeakTest.class);
        WebView page = test.findViewById(R.id.webView0);
        // The page URL is built from level 0 and dialogue 2.
        assertEquals("http://content.example/speakitContentEngKor3/lev0/dia2/dia0-03.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shown(test, R.id.progressBarAfter));
        // Calling onPageFinished directly stands for the load completing. It hides the spinner and
        // stores stage 6 both globally and for the dialogue.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(shown(test, R.id.progressBarAfter));
        assertEquals(6L, TestSupport.read("lastStage"));
        assertEquals(6L, TestSupport.read("newDia2/lastStage"));

        // Going back one second keeps a timer written in the same instant later than the mark.
        LocalDateTime before = LocalDateTime.now().minusSeconds(1);
        tap(test, R.id.finishDialogBut);
        // Finishing opens the rating popup, stores 2 as the highest dialogue, sets repeatCountOne
        // to 1 and restamps the review timer.
        assertEquals("RateMePopUp", last(test));
        assertEquals(2L, TestSupport.read("highestDialog"));
        assertEquals(1L, TestSupport.read("newDia2/repeatCountOne"));
        assertTrue(LocalDateTime.parse((String) TestSupport.read("newDia2/timerState"), STAMP).isAfter(before));

        tap(test, R.id.goTrainAgainBut);
        // Train again opens Cate and the bonus button opens ScoreBoard.
        assertEquals("Cate", last(test));
        tap(test, R.id.openBonusBut);
        assertEquals("ScoreBoard", last(test));

        assertTrue(shown(test, R.id.polyglot));
        // closeMeAlwaysBut stores neverTest, after which both SpeakTest variants keep the tip
        // panel hidden.
        tap(test, R.id.closeMeAlwaysBut);
        assertFalse(shown(test, R.id.polyglot));
        assertEquals("neverTest", prefs().getString("neverTest", "")); // the app's own prefs file
        assertFalse(shown(TestSupport.open(SpeakTest.class), R.id.polyglot));
        assertFalse(shown(TestSupport.open(SpeakTestOld.class), R.id.polyglot));
    }

    @Test
    public void speakTestOldWorksWhenStartedDirectly() {
        seed("newDia2/cateState", 5);
        seed("newDia2/harryState", 5);
        SpeakTestOld old = TestSupport.open(SpeakTestOld.class);
        WebView page = old.findViewById(R.id.webView0);
        // The older variant loads the same page path from a different host and also shows a tip.
        assertEquals("http://lessons.example/speakitContentEngKor3/lev0/dia2/dia0-03.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Tip: placeholder tip for the last stage.", text(old, R.id.polyglotQuote));
        assertEquals(6L, TestSupport.read("newDia2/lastStage"));
        tap(old, R.id.finishDialogBut);
        assertEquals("RateMePopUp", last(old));
        assertEquals(2L, TestSupport.read("highestDialog"));
        assertEquals(1L, TestSupport.read("newDia2/repeatCountOne"));
        tap(old, R.id.goTrainAgainBut);
        assertEquals("Cate", last(old));
        // The plain close button in the older variant also stores neverTest.
        tap(old, R.id.closeMeBut);
        assertEquals("neverTest", prefs().getString("neverTest", ""));
    }

    @Test
    public void lastStagePagesFollowTheDialogue() {
        // Dialogue 17 maps to the page of lev4/dia1 on both hosts.
        SpeakitDialogs.currentDialogId = 17;
        WebView page = TestSupport.open(SpeakTest.class).findViewById(R.id.webView0);
        assertEquals("http://content.example/speakitContentEngKor3/lev4/dia1/dia0-03.html", shadowOf(page).getLastLoadedUrl());
        page = TestSupport.open(SpeakTestOld.class).findViewById(R.id.webView0);
        assertEquals("http://lessons.example/speakitContentEngKor3/lev4/dia1/dia0-03.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void rateMePopUpRatesThenSharesAndOffersTheSubscription() {
        RateMePopUp rate = TestSupport.open(RateMePopUp.class);
        // On the first open nothing has been rated, so the button rates. It opens the store page
        // and records ratedAlreadyString.
        assertEquals("Explanation 59 placeholder text", text(rate, R.id.PopUpContent));
        assertEquals("Rate it", text(rate, R.id.shareResults));
        rate.findViewById(R.id.shareResults).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals("market://details?id=com.telvavan.dialogoengkor", store.getDataString());
        assertEquals("ratedAlreadyString", prefs().getString("ratedAlreadyString", ""));

        rate = TestSupport.open(RateMePopUp.class);
        assertEquals("Share", text(rate, R.id.shareResults));
        rate.findViewById(R.id.shareResults).performClick();
        // Once rated, the button opens a chooser that wraps a text intent ending in the store
        // link.
        Intent share = shadowOf(rate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Share text 1 https://play.google.com/store/apps/details?id=com.telvavan.dialogoengkor",
                share.getStringExtra(Intent.EXTRA_TEXT));
        tap(rate, R.id.rateItBut2);
        // rateItBut2 opens the dialogue list.
        assertEquals("SpeakitDialogs", last(rate));

        SpeakitDialogs.currentDialogId = 23;
        seed("newDia23/cateState", 1);
        // For dialogue 23 with cateState 1, the popup offers the subscription. "Choose" opens
        // SubscriptionOptions and stores expirePurchase1 about 240 hours ahead, and the 239 to 241
        // window allows for test timing.
        rate = TestSupport.open(RateMePopUp.class);
        assertTrue(shown(rate, R.id.descriptionLayout));
        assertEquals("Explanation 71", text(rate, R.id.PopUpContent));
        assertEquals("Choose", text(rate, R.id.shareResults));
        tap(rate, R.id.shareResults);
        assertEquals("SubscriptionOptions", last(rate));
        LocalDateTime expires = LocalDateTime.parse((String) TestSupport.read("expirePurchase1"), STAMP);
        assertTrue(expires.isAfter(LocalDateTime.now().plusHours(239)) && expires.isBefore(LocalDateTime.now().plusHours(241)));

        seed("userStatus", 1); // a subscriber is thanked, not offered the subscription
        rate = TestSupport.open(RateMePopUp.class);
        assertEquals("Explanation 32", text(rate, R.id.PopUpContent));
        assertFalse(shown(rate, R.id.descriptionLayout));
    }

    // ---- rules ----

    /** The picked picture once Glide has put it in place of the default one (null if it never does). */
    private static Drawable picked(Activity screen, Drawable before) throws InterruptedException {
        ImageView image = screen.findViewById(R.id.startImage);
        // Polls up to 100 times at 50 ms, about five seconds, until the image differs from the one
        // shown before, since Glide loads off the main thread.
        for (int i = 0; i < 100 && (image.getDrawable() == null || image.getDrawable() == before); i++) {
            Thread.sleep(50);
            TestSupport.idle();
        }
        return image.getDrawable() == before ? null : image.getDrawable();
    }

    private static void pick(Activity screen, Uri picture) {
        screen.findViewById(R.id.openImageBut).performClick();
        // Peeking leaves the picker request in the queue. The result is then handed back with the
        // picture as its data.
        Intent request = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertEquals("image/*", request.getType());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
        // The read grant outlives the process, so the saved picture loads after a restart.
        assertEquals(picture, screen.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void avatarPickerStoresAndShowsThePictureOfItsSpeaker() throws Exception {
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Reads of the content URI are served from a drawable in the source tree. The relative
        // path resolves against the test's working directory.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picture,
                () -> png("src/main/res/drawable/gback_1.png"));
        Cate cate = TestSupport.open(Cate.class);
        Drawable before = ((ImageView) cate.findViewById(R.id.startImage)).getDrawable();
        pick(cate, picture);
        assertEquals(picture.toString(), prefs().getString("imagePreference2", "")); // dialogue 2: Cate's "guy" group
        assertTrue(picked(cate, before) instanceof BitmapDrawable);
        cate = TestSupport.open(Cate.class);
        // On a fresh Cate there is no earlier image to compare, so null waits for any drawable at
        // all.
        assertTrue(picked(cate, null) instanceof BitmapDrawable);
        assertFalse(shown(cate, R.id.uploadText));

        Harry harry = TestSupport.open(Harry.class);
        pick(harry, picture);
        assertEquals(picture.toString(), prefs().getString("imagePreference", "")); // Harry pairs the other way
    }

    private static java.io.InputStream png(String file) {
        try {
            // The supplier cannot throw a checked exception, so IOException is rethrown unchecked.
            return new java.io.FileInputStream(file);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void cateIntroDialogSlidesInTheTipPanelUntilItIsClosed() {
        // Dialogue 20 has both an intro dialog and a tip panel.
        SpeakitDialogs.currentDialogId = 20;
        Cate cate = TestSupport.open(Cate.class);
        assertEquals("Placeholder: how this stage works.", shadowOf(dialog()).getMessage().toString());
        ok();
        assertTrue(shown(cate, R.id.polyglot));
        tap(cate, R.id.nextCate); // a drill click only puts it away for now
        assertFalse(shown(cate, R.id.polyglot));
        assertEquals("", prefs().getString("never2", ""));

        cate = TestSupport.open(Cate.class);
        ok();
        // closeMeBut stores never2, and from then on the panel stays hidden after the dialog.
        tap(cate, R.id.closeMeBut);
        assertEquals("never2", prefs().getString("never2", ""));
        cate = TestSupport.open(Cate.class);
        ok();
        assertFalse(shown(cate, R.id.polyglot));

        SpeakitDialogs.currentDialogId = 23; // its dialog has no tip panel
        // Clearing the prefs removes never2, so a hidden panel on dialogue 23 comes from the
        // dialogue itself.
        prefs().edit().clear().commit();
        cate = TestSupport.open(Cate.class);
        assertEquals("Placeholder: tip for this dialogue.", shadowOf(dialog()).getMessage().toString());
        ok();
        assertFalse(shown(cate, R.id.polyglot));
    }

    @Test
    public void cateOddDialoguePlaysItsLastLineAloneBeforeThePassEnds() {
        SpeakitDialogs.currentDialogId = 21; // seven lines
        Cate cate = TestSupport.open(Cate.class);
        tap(cate, R.id.nextCate, 4);
        assertFalse(shown(cate, R.id.yourAnswerContainer));
        assertEquals(null, last(cate));
        tap(cate, R.id.nextCate);
        assertEquals("PopUpRolePlay", last(cate));
        assertEquals(1L, TestSupport.read("newDia21/cateState"));
    }

    @Test
    public void repeatedDialogueRestartsCateAndHarryAtThreeWithDoubleCoins() {
        // A completed Cate that was repeated once, with 23 coins.
        seed("newDia2/cateState", 5);
        seed("newDia2/repeatCountOne", 1);
        seed("earnedScore", 23);
        Cate cate = TestSupport.open(Cate.class);
        // Opening the screen drops cateState to 3.
        assertEquals(3L, TestSupport.read("newDia2/cateState"));
        assertEquals("3 / 5 ", text(cate, R.id.loopText));
        tap(cate, R.id.nextCate, 4);
        // One pass raises the state to 4 and pays double coins: 23 + 2 = 25. The popup uses the
        // repeat's prefix 1.
        assertEquals(4L, TestSupport.read("newDia2/cateState"));
        assertEquals(25L, TestSupport.read("earnedScore"));
        assertEquals("Prefix 1: Role play pass 4 text.", popUpText(PopUpRolePlay.class));
        ok(); // 25 coins: the milestone offer
        assertEquals("ScoreBoard", last(cate));

        Harry harry = TestSupport.open(Harry.class);
        // Harry, unseeded, also starts at 3.
        assertEquals(3L, TestSupport.read("newDia2/harryState"));
        tap(harry, R.id.nextHarry, 4); // six lines: line 5 plays, then the round ends
        assertEquals(4L, TestSupport.read("newDia2/harryState"));
        // One round takes the score to 27, that is 25 + 2.
        assertEquals(27L, TestSupport.read("earnedScore"));
        assertEquals("Prefix 1: Harry round 4 text.", popUpText(PopUpRoleHarry.class));
    }

    private static void finishSpeakTest(int dialogue, int cateState, int harryState, String counter) {
        // Seeds the dialogue's stage states and optionally one repeat counter set to 1, then
        // finishes SpeakTest.
        SpeakitDialogs.currentDialogId = dialogue;
        seed("newDia" + dialogue + "/cateState", cateState);
        seed("newDia" + dialogue + "/harryState", harryState);
        if (counter != null) {
            seed("newDia" + dialogue + "/" + counter, 1);
        }
        tap(TestSupport.open(SpeakTest.class), R.id.finishDialogBut);
    }

    @Test
    public void speakTestAdvancesTheRepeatCounterOnlyWhenCateAndHarryAreDone() {
        // With harryState at 4, finishing sets neither the counter nor the timer.
        finishSpeakTest(3, 5, 4, null);
        assertNull(TestSupport.read("newDia3/repeatCountOne"));
        assertNull(TestSupport.read("newDia3/timerState"));
        finishSpeakTest(4, 5, 5, "repeatCountTwo");
        // repeatCountTwo moves on to repeatCountThree and leaves repeatCountFour unset.
        assertEquals(1L, TestSupport.read("newDia4/repeatCountThree"));
        assertNull(TestSupport.read("newDia4/repeatCountFour"));
        finishSpeakTest(5, 5, 5, "repeatCountFour");
        // repeatCountFour moves on to repeatCountFinish, and the review timer is stamped.
        assertEquals(1L, TestSupport.read("newDia5/repeatCountFinish"));
        assertNotNull(TestSupport.read("newDia5/timerState"));
    }

    @Test
    public void finishingAnEarlierDialogueKeepsTheHighestOne() {
        finishSpeakTest(21, 5, 4, null); // a new learner: nothing stored yet
        assertEquals(21L, TestSupport.read("highestDialog"));
        finishSpeakTest(5, 5, 4, null); // after the intro dialogues in course order
        finishSpeakTest(3, 5, 4, null);
        // 5 survives finishing dialogue 3, so an earlier dialogue does not overwrite a later one.
        assertEquals(5L, TestSupport.read("highestDialog"));
        // The current dialogue is still 3 from the last finishSpeakTest call.
        tap(TestSupport.open(SpeakTestOld.class), R.id.finishDialogBut); // dialogue 3 again
        assertEquals(5L, TestSupport.read("highestDialog"));
        // Seeding null removes the value, so dialogue 23 is stored as if by a new learner.
        seed("highestDialog", null);
        SpeakitDialogs.currentDialogId = 23;
        tap(TestSupport.open(SpeakTestOld.class), R.id.finishDialogBut);
        assertEquals(23L, TestSupport.read("highestDialog"));
    }

    @Test
    public void speakTestOldOpensAndFinishesSignedOut() {
        FirebaseAuth.getInstance().signOut();
        SpeakTestOld old = TestSupport.open(SpeakTestOld.class);
        // Signed out, the older variant opens and finishes but starts no screen.
        tap(old, R.id.finishDialogBut);
        assertNull(last(old)); // the rating screen is for signed-in learners
    }

    @Test
    public void lastStageScreensFollowTheLearnerOnlyWhileStarted() {
        ActivityController<SpeakTest> test = Robolectric.buildActivity(SpeakTest.class).setup();
        ActivityController<SpeakTestOld> old = Robolectric.buildActivity(SpeakTestOld.class).setup();
        TestSupport.idle();
        test.pause().stop();
        old.pause().stop();
        seed("highestDialog", 7);
        // While stopped, both screens keep their default highest dialogue of 20.
        assertEquals(20, test.get().highestDialog);
        assertEquals(20, old.get().highestDialog);
        test.restart();
        old.restart();
        TestSupport.idle();
        // The restart picks up the seeded 7.
        assertEquals(7, test.get().highestDialog);
        assertEquals(7, old.get().highestDialog);
    }

    @Test
    public void speakTestLoadErrorOffersToTryAgain() {
        SpeakTest test = TestSupport.open(SpeakTest.class);
        WebView page = test.findViewById(R.id.webView0);
        // Error code -2 passed straight to the client replaces the page with about:blank and shows
        // a dialog.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "offline", shadowOf(page).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        ok();
        // Confirming the dialog finishes the screen and starts a new SpeakTest.
        assertTrue(test.isFinishing());
        assertEquals("SpeakTest", last(test));
    }

}
