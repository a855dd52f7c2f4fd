/*
 * Robolectric tests for the review timer, the score board and the bonus pack screens. Dialogue
 * nodes, scores and time stamps are seeded into the test database with TestSupport.seed; each
 * stamp is LocalDateTime.now() minus an offset, written in the STAMP pattern, so due and expiry
 * rules are checked against real elapsed time. Screens open through TestSupport.open, or through
 * an ActivityController where a lifecycle step matters. Assertions read the visible rows, drawable
 * resource ids, the next started screen and the statics on SpeakitDialogs and BonusMain. setUp
 * resets the static user and admin statuses, because statics outlive a single test.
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
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The review timer, the score board and the bonus pages. */
@RunWith(RobolectricTestRunner.class)
public class ReviewScoreBonusTest {
    /**
     * The pattern of every stored stamp, down to milliseconds; the parse calls in the new-learner
     * test rely on the screen writing this same pattern.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Repeat flags in review order: dialogue() sets the first n to 1, so n = 2 sets repeatCountOne
     * and repeatCountTwo.
     */
    private static final String[] FLAGS = {"repeatCountOne", "repeatCountTwo", "repeatCountThree", "repeatCountFour",
            "repeatCountFinish"};
    /**
     * The four row views of RepeatTimer; shownRows reads only these, so it never returns more than
     * four names.
     */
    private static final int[] ROWS = {R.id.dialogRepeat0, R.id.dialogRepeat1, R.id.dialogRepeat2, R.id.dialogRepeat3};

    @Before
    public void setUp() {
        TestSupport.signIn();
        // Statics keep their values between tests, so the user and admin statuses are reset to the
        // free state here.
        SpeakitDialogs.userStatus = 0;
        SpeakitDialogs.adminStatus = 0;
    }

    // ---- helpers ----

    private static String ago(long seconds) {
        // A stamp the given number of seconds in the past; a negative count gives a future stamp,
        // for example -3600 gives one hour ahead.
        return STAMP.format(LocalDateTime.now().minusSeconds(seconds));
    }

    /** A dialogue node as SpeakTest leaves it: its id, the first `flags` repeat flags, the timer. */
    private static void dialogue(int id, int flags, long secondsAgo) {
        // The whole node is replaced under newDia plus the id, so seeding the same id again with
        // more flags and a new timer acts as one more review.
        Map<String, Object> node = new HashMap<>();
        node.put("dialogId", id);
        node.put("timerState", ago(secondsAgo));
        for (int i = 0; i < flags; i++) {
            node.put(FLAGS[i], 1);
        }
        seed("newDia" + id, node);
    }

    /**
     * Collects the text of the visible rows in row order; hidden rows are skipped, so an empty
     * list means no row is shown.
     */
    private static List<String> shownRows(RepeatTimer timer) {
        List<String> names = new ArrayList<>();
        for (int row : ROWS) {
            TextView text = timer.findViewById(row);
            if (text.getVisibility() == View.VISIBLE) {
                names.add(text.getText().toString());
            }
        }
        return names;
    }

    private static String name(int id) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.diaNames)[id];
    }

    /** The drawable resource an ImageView shows. */
    private static int image(View root, int id) {
        // The shadow reports the resource the drawable was created from, so icons are compared by
        // resource id and not by pixels.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int image(Activity activity, int id) {
        return image(activity.getWindow().getDecorView(), id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Asks the adapter for the row directly, with no view to recycle, so any position can be
     * checked without scrolling the list.
     */
    private static View row(BonusMain bonus, int position) {
        ListView list = bonus.findViewById(R.id.bonusListView);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a pack of the list; returns the screen it starts, or null. */
    private static String tap(BonusMain bonus, int position) {
        ListView list = bonus.findViewById(R.id.bonusListView);
        // The position doubles as the item id; nextScreen then reports what the tap started, or
        // null when it started nothing.
        list.performItemClick(row(bonus, position), position, position);
        return TestSupport.nextScreen(bonus);
    }

    // ---- jobs ----

    @Test
    public void repeatTimerListsADueDialogueOpensItInCateAndRemembersTheClosedTip() {
        // Dialogue 5 with one repeat, reviewed 1900 s ago, is past the 1800 s wait after repeat 1,
        // so it is due and is the only row.
        dialogue(5, 1, 1900);
        RepeatTimer timer = TestSupport.open(RepeatTimer.class);
        assertEquals(List.of(name(5)), shownRows(timer));
        assertEquals(View.GONE, timer.findViewById(R.id.repeatNone).getVisibility());

        timer.findViewById(R.id.dialogRepeat0).performClick();
        Intent next = shadowOf(timer).getNextStartedActivity();
        assertEquals(Cate.class.getName(), next.getComponent().getClassName());
        assertEquals("REPEAT", next.getStringExtra("FROM_ACTIVITY"));
        // Tapping the row makes dialogue 5 current and opens Cate marked as a REPEAT visit.
        assertEquals(5, SpeakitDialogs.currentDialogId);

        timer.findViewById(R.id.closeMeBut).performClick();
        assertEquals(View.GONE, timer.findViewById(R.id.polyglot).getVisibility());
        timer.findViewById(R.id.closeRepeatBut).performClick();
        assertTrue(timer.isFinishing());
        // A new RepeatTimer still hides the tip, so the closed state is stored beyond the
        // activity.
        assertEquals(View.GONE, TestSupport.open(RepeatTimer.class).findViewById(R.id.polyglot).getVisibility());
    }

    @Test
    public void scoreBoardShowsScoreDaysLeftBonusesAndOffersAndOpensItsPages() {
        seed("earnedScore", 45);
        // The stamp is 2 days and a minute old and the expected text is 5 days; the later
        // 6-days-and-a-minute case expects 1 day, so a partly used day counts as a whole remaining
        // day.
        seed("globalTimerState", ago(2 * 86400 + 60));
        ScoreBoard board = TestSupport.open(ScoreBoard.class);
        assertEquals("45", text(board, R.id.earningsAmount));
        assertEquals("Expires in 5 days", text(board, R.id.expDate));
        assertEquals(R.drawable.bonus11, image(board, R.id.access3));
        assertEquals(R.drawable.bonus22, image(board, R.id.access4));
        assertEquals(R.drawable.bonus55, image(board, R.id.discount25));
        assertEquals(R.drawable.bonus66, image(board, R.id.discount50));
        // Opening the board stores expirePurchase1 when no value exists yet.
        assertNotNull(TestSupport.read("expirePurchase1"));

        board.findViewById(R.id.buyMeBut).performClick();
        assertEquals(".SubscriptionOptions", TestSupport.nextScreen(board));
        board.findViewById(R.id.access3).performClick();
        assertEquals(".ListenRepeat", TestSupport.nextScreen(board));
        // access3 opens ListenRepeat on dialogue 2 and access4 on dialogue 3, each set through
        // currentDialogId.
        assertEquals(2, SpeakitDialogs.currentDialogId);
        board.findViewById(R.id.access4).performClick();
        assertEquals(".ListenRepeat", TestSupport.nextScreen(board));
        assertEquals(3, SpeakitDialogs.currentDialogId);
        board.findViewById(R.id.closeBonusBut).performClick();
        assertTrue(board.isFinishing());
    }

    @Test
    public void bonusMainListsThePacksAndOpensOrPreviewsThem() {
        // Purchase type 1: pack 3 shows the open arrow, pack 4 the lock, and pack 7 the preview
        // icon.
        seed("purchaseType", 1);
        BonusMain bonus = TestSupport.open(BonusMain.class);
        View first = row(bonus, 0);
        assertEquals("Bonus title 1", ((TextView) first.findViewById(R.id.bonusRowTitle)).getText().toString());
        assertEquals("Bonus name 1", ((TextView) first.findViewById(R.id.bonusRowName)).getText().toString());
        assertEquals(R.drawable.phrases1, image(first, R.id.bonusPreview));
        assertEquals(R.drawable.arrow_forward, image(row(bonus, 3), R.id.bonusLock));
        assertEquals(R.drawable.ic_lock_4, image(row(bonus, 4), R.id.bonusLock));
        assertEquals(R.drawable.ic_preview, image(row(bonus, 7), R.id.bonusLock));

        assertEquals(".BonusContent", tap(bonus, 2));
        assertEquals(2, BonusMain.selectedIndex);
        // Tapping a preview pack starts nothing; it only shows a dialog, and selectedIndex keeps
        // the previous value 2.
        assertNull(tap(bonus, 7));
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Preview title 1", shadowOf(preview).getTitle().toString());
        assertEquals(2, BonusMain.selectedIndex);

        bonus.findViewById(R.id.closeBonusListBut).performClick();
        assertTrue(bonus.isFinishing());
    }

    @Test
    public void bonusContentLoadsTheSelectedPageAndOffersATryAgainOnAnError() {
        // Index 2 loads the third pack, so the page name and the title are numbered from 1.
        BonusMain.selectedIndex = 2;
        BonusContent content = TestSupport.open(BonusContent.class);
        WebView web = content.findViewById(R.id.webView0);
        View bar = content.findViewById(R.id.progressBarAfter);
        assertEquals("https://bonus-content.example/speakitContentEngKor3/Bonuses/3.party.html",
                shadowOf(web).getLastLoadedUrl());
        assertEquals("Bonus title 3", text(content, R.id.bonusName));
        assertEquals(View.VISIBLE, bar.getVisibility());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The progress bar stays visible until the client reports the page finished.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, bar.getVisibility());

        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP; the page is cleared to about:blank and a
        // retry dialog appears, and its positive button starts BonusContent again and finishes the
        // current screen.
        client.onReceivedError(web, -2, "offline", shadowOf(web).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Check your internet connection and try again.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(content.isFinishing());
        assertEquals(".BonusContent", TestSupport.nextScreen(content));

        BonusContent again = TestSupport.open(BonusContent.class);
        again.findViewById(R.id.goToDiaBut).performClick();
        assertTrue(again.isFinishing());
    }

    // ---- rules ----

    @Test
    public void eachRepeatCountWaitsItsOwnTimeAndAtMostFourRowsShow() {
        // For each k, an even id is seeded 60 s before its wait ends and an odd id 60 s after. For
        // example, with k = 1 (1800 s), id 2 at 1740 s is not due and id 3 at 1860 s is. Ids 1, 3,
        // 5, 7 and 9 are due, but only four rows exist, so name(9) is left out.
        long[] waits = {2160000, 1800, 86400, 230400, 432000}; // after the last repeat, then after repeats 1 to 4
        for (int k = 0; k < 5; k++) {
            // k = 0 stands for a finished dialogue, so it gets all five flags and the longest
            // wait.
            dialogue(2 * k, k == 0 ? 5 : k, waits[k] - 60);
            dialogue(2 * k + 1, k == 0 ? 5 : k, waits[k] + 60);
        }
        assertEquals(List.of(name(1), name(3), name(5), name(7)), shownRows(TestSupport.open(RepeatTimer.class)));
    }

    @Test
    public void nothingDueShowsTheEmptyStateAndTheListFollowsEachChange() {
        // 600 s is short of the 1800 s wait, so nothing is due: the empty notice shows and the
        // popup stays hidden.
        dialogue(3, 1, 600);
        RepeatTimer timer = TestSupport.open(RepeatTimer.class);
        assertEquals(List.of(), shownRows(timer));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.repeatNone).getVisibility());
        assertEquals(View.GONE, timer.findViewById(R.id.repeatPopup).getVisibility());

        // These seeds are written while the screen is open, so the list must follow the database
        // live; dialogue 4 with two repeats is 90000 s past, beyond its 86400 s wait.
        dialogue(4, 2, 90000);
        dialogue(5, 1, 1900);
        assertEquals(List.of(name(4), name(5)), shownRows(timer));
        dialogue(4, 3, 0); // reviewed again: the next wait begins
        assertEquals(List.of(name(5)), shownRows(timer));
        // The popup shows whenever at least one row is due.
        assertEquals(View.VISIBLE, timer.findViewById(R.id.repeatPopup).getVisibility());
    }

    @Test
    public void aStoppedTimerCatchesUpWhenStartedAgain() {
        ActivityController<RepeatTimer> timer = Robolectric.buildActivity(RepeatTimer.class).setup();
        TestSupport.idle();
        // A due dialogue is seeded while the screen is stopped and does not appear; after restart
        // and idle it must appear, so the screen reads the data again when it starts.
        timer.pause().stop();
        dialogue(5, 1, 1900);
        assertEquals(List.of(), shownRows(timer.get()));
        timer.restart().start().resume();
        TestSupport.idle();
        assertEquals(List.of(name(5)), shownRows(timer.get()));
    }

    @Test
    public void aClosedScoreBoardNoLongerFollowsTheScore() {
        seed("earnedScore", 30);
        ActivityController<ScoreBoard> board = Robolectric.buildActivity(ScoreBoard.class).setup();
        TestSupport.idle();
        // After destroy, the new score must not reach the old views, so the screen stops listening
        // when it is destroyed.
        board.pause().stop().destroy();
        seed("earnedScore", 45);
        assertEquals("30", text(board.get(), R.id.earningsAmount));
    }

    @Test
    public void aNewLearnerGetsAZeroScoreAndOffersOpenForTenAndTwentyDays() {
        LocalDateTime before = LocalDateTime.now();
        ScoreBoard board = TestSupport.open(ScoreBoard.class);
        // Nothing was seeded, so opening the board writes a score of 0, stored as a Long.
        assertEquals(0L, TestSupport.read("earnedScore"));
        assertEquals("0", text(board, R.id.earningsAmount));
        assertEquals(board.getString(R.string.scoreBoard8), text(board, R.id.expDate));
        assertEquals(R.drawable.ic_lock, image(board, R.id.access3));
        LocalDateTime start = LocalDateTime.parse((String) TestSupport.read("timerPurchase"), STAMP);
        // timerPurchase is written when the board opens, so it cannot be earlier than the time
        // taken just before.
        assertFalse(start.isBefore(before));
        // The stamps are taken a moment apart: compare to the minute.
        assertEquals(240 * 60, Duration.between(start,
                LocalDateTime.parse((String) TestSupport.read("expirePurchase1"), STAMP)).plusSeconds(30).toMinutes());
        assertEquals(480 * 60, Duration.between(start,
                LocalDateTime.parse((String) TestSupport.read("expirePurchase2"), STAMP)).plusSeconds(30).toMinutes());
    }

    @Test
    public void theLastDayIsSingularAndEachBonusNeedsItsScore() {
        // A score of 64 unlocks discount20 but not discount40.
        seed("earnedScore", 64);
        seed("globalTimerState", ago(6 * 86400 + 60));
        ScoreBoard board = TestSupport.open(ScoreBoard.class);
        assertEquals("Expires in 1 day", text(board, R.id.expDate));
        assertEquals(R.drawable.bonus33, image(board, R.id.discount20));
        assertEquals(R.drawable.ic_lock, image(board, R.id.discount40));
    }

    @Test
    public void storedOffersShowExpiredOrOpenAndKeepTheirStamps() {
        String passed = ago(60);
        seed("expirePurchase1", passed);
        seed("expirePurchase2", passed);
        ScoreBoard board = TestSupport.open(ScoreBoard.class);
        assertEquals(R.drawable.bonus5, image(board, R.id.discount25));
        assertEquals(R.drawable.bonus6, image(board, R.id.discount50));
        assertEquals(passed, TestSupport.read("expirePurchase1"));
        // Stored offer stamps are kept and no timerPurchase is written, so stored offers are never
        // restarted; stamps in the past show the expired images bonus5 and bonus6.
        assertNull(TestSupport.read("timerPurchase"));

        // Stamps one and two hours ahead show the open images again on a newly opened board.
        seed("expirePurchase1", ago(-3600));
        seed("expirePurchase2", ago(-7200));
        board = TestSupport.open(ScoreBoard.class);
        assertEquals(R.drawable.bonus55, image(board, R.id.discount25));
        assertEquals(R.drawable.bonus66, image(board, R.id.discount50));
    }

    @Test
    public void withoutASubscriptionOnlyTheFirstPackOpens() {
        // Both with no stored type and with type 2, packs 1 and 8 stay closed, pack 0 always
        // opens, and selectedIndex becomes 0.
        for (Object purchaseType : new Object[]{null, 2}) {
            seed("purchaseType", purchaseType);
            BonusMain bonus = TestSupport.open(BonusMain.class);
            assertNull(tap(bonus, 1));
            assertNull(tap(bonus, 8));
            assertEquals(".BonusContent", tap(bonus, 0));
            assertEquals(0, BonusMain.selectedIndex);
        }
    }

    @Test
    public void aSubscriberOpensEveryPack() {
        seed("userStatus", 1);
        // SpeakitDialogs is opened first so that it loads the seeded userStatus into its static
        // before BonusMain reads it.
        TestSupport.open(SpeakitDialogs.class);
        BonusMain bonus = TestSupport.open(BonusMain.class);
        assertEquals(R.drawable.arrow_forward, image(row(bonus, 8), R.id.bonusLock));
        assertEquals(".BonusContent", tap(bonus, 8));
        assertEquals(8, BonusMain.selectedIndex);
    }

    @Test
    public void theBonusChosenOnTheOfferMarksItsPacks() {
        SubscriptionOptions offer = TestSupport.open(SubscriptionOptions.class);
        // The intent started by this choice is passed to BonusMain, which shades pack 4 and not
        // pack 3, and locks pack 1 while pack 0 stays open.
        offer.findViewById(R.id.bonusOption2).performClick();
        Intent next = shadowOf(offer).getNextStartedActivity();
        BonusMain bonus = TestSupport.open(BonusMain.class, next);
        assertEquals(View.INVISIBLE, row(bonus, 3).findViewById(R.id.bonusShade).getVisibility());
        assertEquals(View.VISIBLE, row(bonus, 4).findViewById(R.id.bonusShade).getVisibility());
        assertEquals(R.drawable.arrow_forward, image(row(bonus, 0), R.id.bonusLock));
        assertEquals(R.drawable.ic_lock_4, image(row(bonus, 1), R.id.bonusLock));
    }
}
