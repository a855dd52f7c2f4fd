/*
 * Exercises the level pickers, the dialogue picker, its two previews and the hands-free player
 * under Robolectric. Tests seed values under the signed-in user's node through TestSupport.seed,
 * set statics the screens read such as Levels.currentLevel, SpeakitDialogs.previewTag or
 * currentDialogId, open a screen and compare drawables by resource id, started screens, toasts,
 * preferences and values read back. Several tests drive lifecycle controllers by hand to check
 * that screens react to data only while shown and release media when destroyed. The expectations
 * follow one layout: level L holds dialogues 4 × L to 4 × L + 3, and the title shows L + 2.
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.seed;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The level and dialogue pickers: Levels, Levels2, SpeakitDialogs, the previews and HandFreeAudio. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    /**
     * Millisecond timestamp format for seeded timerState values, also used to parse the timer the
     * legacy migration writes.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Status icons of the four slots in slot order; slotIcons reads them in this order.
     */
    private static final int[] SLOT_ICONS = {R.id.button0000, R.id.button1111, R.id.button2222, R.id.button3333};

    @Before
    public void setUp() {
        TestSupport.signIn();
    }

    // ---- helpers ----

    /** SpeakitDialogs on the level, after seeding the learner's node. */
    private static SpeakitDialogs dialogs(int level, Object... pathsAndValues) {
        // Seeding comes before the level is set and the screen opened, so the screen's first read
        // already sees the data; pathsAndValues alternates a path and its value.
        seed(pathsAndValues);
        Levels.currentLevel = level;
        return TestSupport.open(SpeakitDialogs.class);
    }

    /** The view showing the label as its text or content description. */
    private static View labelled(Activity screen, String label) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            // Exact comparison of a TextView's text, or of any other view's content description,
            // after the looser case-insensitive substring search.
            if (label.contentEquals(view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription())) {
                return view;
            }
        }
        throw new AssertionError("no view labelled " + label);
    }

    /**
     * Returns the started screen as nextScreen reports it, a dotted class name such as ".Levels",
     * or null when nothing started.
     */
    private static String click(Activity screen, View view) {
        view.performClick();
        return TestSupport.nextScreen(screen);
    }

    /**
     * Compares by the resource id the drawable was created from, so checks name R.drawable ids
     * rather than pixels.
     */
    private static int image(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Slot order 0 to 3, so arrays compare slot by slot.
     */
    private static int[] slotIcons(Activity screen) {
        int[] icons = new int[4];
        for (int i = 0; i < 4; i++) {
            icons[i] = image(screen, SLOT_ICONS[i]);
        }
        return icons;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Local time minus ago, e.g. 31 minutes back to make a half-hour timer run out.
     */
    private static String stamp(Duration ago) {
        return STAMP.format(LocalDateTime.now().minus(ago));
    }

    /**
     * Reads the app's private preferences file; null means the key was never written.
     */
    private static String prefs(String key) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.telvavan.dialogoengkor",
                Context.MODE_PRIVATE).getString(key, null);
    }

    // ---- Levels and Levels2 ----

    @Test
    public void levelTapSavesTheLevelAndOpensItsDialogues() {
        // Tag "3" stores userLevel 3, and the dialogue screen then shows "Level 5" with dia13 in
        // the first slot: its first dialogue is 12, and slot images run one past the dialogue id.
        Levels levels = TestSupport.open(Levels.class);
        levels.getWindow().getDecorView().findViewWithTag("3").performClick();
        TestSupport.idle();

        assertEquals(3L, TestSupport.read("userLevel"));
        Intent next = shadowOf(levels).getNextStartedActivity();
        assertEquals(SpeakitDialogs.class.getName(), next.getComponent().getClassName());
        SpeakitDialogs dialogs = TestSupport.open(SpeakitDialogs.class, next);
        assertEquals("Level 5", text(dialogs, R.id.levelTitle));
        assertEquals(R.drawable.dia13, image(dialogs, R.id.button0));
    }

    @Test
    public void levels2TapReachesSpeakitDialogsOnItsLevel() {
        // Same flow from Levels2: tag "2" stores 2 and shows "Level 4" with dia9, the image of
        // dialogue 8.
        Levels2 levels = TestSupport.open(Levels2.class);
        levels.getWindow().getDecorView().findViewWithTag("2").performClick();
        TestSupport.idle();

        assertEquals(2L, TestSupport.read("userLevel"));
        Intent next = shadowOf(levels).getNextStartedActivity();
        SpeakitDialogs dialogs = TestSupport.open(SpeakitDialogs.class, next);
        assertEquals("Level 4", text(dialogs, R.id.levelTitle));
        assertEquals(R.drawable.dia9, image(dialogs, R.id.button0));
    }

    @Test
    public void reviewScheduleButtonShowsOnceADialogueHasAFirstRepeat() {
        // Both screens stay open while the seed changes, so the review button follows live data: a
        // listened-only dialogue keeps it hidden and the first repeat flag shows it on both.
        Activity[] screens = {TestSupport.open(Levels.class), TestSupport.open(Levels2.class)};
        seed("newDia4/dialogId", 4, "newDia4/listenState", 2);
        for (Activity screen : screens) {
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.yourRevSched).getVisibility());
        }
        seed("newDia4/repeatCountOne", 1);
        for (Activity screen : screens) {
            assertEquals(View.VISIBLE, screen.findViewById(R.id.yourRevSched).getVisibility());
        }
    }

    @Test
    public void levelsTipClosesForGoodAndLevels2TipForNowOrForGood() {
        // Levels2's Close hides the tip with INVISIBLE and stores nothing, while Levels' Close
        // uses GONE and stores neverLevel, which a freshly opened Levels honours; the "Don't show
        // again" view found at the start is clicked last and sets GONE.
        Levels2 levels2 = TestSupport.open(Levels2.class);
        View always = labelled(levels2, "Don't show again");
        labelled(levels2, "Close").performClick();
        assertEquals(View.INVISIBLE, levels2.findViewById(R.id.polyglot).getVisibility());
        assertNull(prefs("neverLevel"));

        Levels levels = TestSupport.open(Levels.class);
        assertEquals(View.VISIBLE, levels.findViewById(R.id.polyglot).getVisibility());
        labelled(levels, "Close").performClick();
        assertEquals(View.GONE, levels.findViewById(R.id.polyglot).getVisibility());
        assertEquals("neverLevel", prefs("neverLevel"));
        assertEquals(View.GONE, TestSupport.open(Levels.class).findViewById(R.id.polyglot).getVisibility());
        always.performClick();
        assertEquals(View.GONE, levels2.findViewById(R.id.polyglot).getVisibility());
    }

    @Test
    public void levelsFromOnboardingForwardOnceAndReadOnlyWhileShown() {
        // With userStatus 1 and the ONBOARDING extra each picker forwards straight to
        // ListenRepeat. A repeat flag seeded while stopped does not reveal the review button, and
        // after restart, with the node removed, no further screen starts, so the forward happens
        // only once.
        seed("userStatus", 1);
        for (Class<? extends Activity> type : new Class[] {Levels.class, Levels2.class}) {
            Intent onboarding = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("FROM_ACTIVITY", "ONBOARDING");
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, onboarding).setup();
            assertEquals(".ListenRepeat", TestSupport.nextScreen(screen.get()));
            screen.pause().stop();
            seed("newDia4/dialogId", 4, "newDia4/repeatCountOne", 1);
            assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.yourRevSched).getVisibility());
            seed("newDia4", null);
            screen.restart().resume();
            assertNull(TestSupport.nextScreen(screen.get()));
        }
    }

    @Test
    public void signedOutLearnerStillMovesThroughThePickers() {
        // Signed out, every picker still starts its next screen: tag "5" opens SpeakitDialogs,
        // slot 0 opens ListenRepeat and the first lesson button opens Alphabet.
        FirebaseAuth.getInstance().signOut();
        TestSupport.open(Levels2.class);
        Levels levels = TestSupport.open(Levels.class);
        assertEquals(".SpeakitDialogs", click(levels, levels.getWindow().getDecorView().findViewWithTag("5")));
        SpeakitDialogs.userStatus = 0; // as in a new process: nothing is read for a signed-out user
        SpeakitDialogs dialogs = TestSupport.open(SpeakitDialogs.class);
        assertEquals(".ListenRepeat", click(dialogs, dialogs.findViewById(R.id.button0)));
        SpeakitAlphaLessons lessons = TestSupport.open(SpeakitAlphaLessons.class);
        assertEquals(".Alphabet", click(lessons, lessons.findViewById(R.id.button0000)));
    }

    @Test
    public void levelsBottomButtonsOpenTheirScreens() {
        // Runs for both level screens; the review button is found by id, the others by visible
        // label.
        for (Class<? extends Activity> type : new Class[] {Levels.class, Levels2.class}) {
            Activity screen = TestSupport.open(type);
            assertEquals(".BonusMain", click(screen, labelled(screen, "Bonus")));
            assertEquals(".Feedback", click(screen, labelled(screen, "Feedback")));
            assertEquals(".SubscriptionOptions", click(screen, labelled(screen, "Subscribe")));
            assertEquals(".ScoreBoard", click(screen, labelled(screen, "Score")));
            assertEquals(".RepeatTimer", click(screen, screen.findViewById(R.id.yourRevSched)));
        }
    }

    // ---- SpeakitDialogs: the slots ----

    @Test
    public void subscriberSeesTheLevelsFourDialoguesWithTheirProgress() {
        // userStatus 1 opens every slot of level 1, dialogues 4 to 7: untouched dialogues show the
        // start icon, a listenState gives the continue icon and a first repeat flag gives done.
        SpeakitDialogs dialogs = dialogs(1, "userStatus", 1,
                "newDia5/dialogId", 5, "newDia5/listenState", 2,
                "newDia6/dialogId", 6, "newDia6/repeatCountOne", 1);

        assertEquals("Level 3", text(dialogs, R.id.levelTitle));
        assertArrayEquals(new int[] {R.drawable.dia5, R.drawable.dia6, R.drawable.dia7, R.drawable.dia8}, new int[] {
            image(dialogs, R.id.button0), image(dialogs, R.id.button1), image(dialogs, R.id.button2), image(dialogs, R.id.button3)});
        assertArrayEquals(new int[] {R.drawable.startdiabut2, R.drawable.ic_continue, R.drawable.ic_done,
            R.drawable.startdiabut2}, slotIcons(dialogs));
    }

    @Test
    public void freeUsersPlayLevelFiveOnlyWithTheCoinThresholds() {
        // A free user with 30 coins on level 5 gets three open slots and a locked fourth; on level
        // 0 every slot is locked and button000 is hidden.
        SpeakitDialogs levelFive = dialogs(5, "earnedScore", 30);
        assertArrayEquals(new int[] {R.drawable.startdiabut2, R.drawable.startdiabut2, R.drawable.startdiabut2,
            R.drawable.ic_lock}, slotIcons(levelFive));

        SpeakitDialogs levelZero = dialogs(0);
        int lock = R.drawable.ic_lock;
        assertArrayEquals(new int[] {lock, lock, lock, lock}, slotIcons(levelZero));
        assertEquals(View.INVISIBLE, levelZero.findViewById(R.id.button000).getVisibility());
    }

    @Test
    public void adminStatusOneOpensEveryLevelAndTwoLocksThemAsForFreeUsers() {
        int start = R.drawable.startdiabut2;
        int lock = R.drawable.ic_lock;
        // adminStatus 1 unlocks level 0 without a subscription, while adminStatus 2 locks it even
        // with userStatus 1.
        assertArrayEquals(new int[] {start, start, start, start}, slotIcons(dialogs(0, "adminStatus", 1)));
        assertArrayEquals(new int[] {lock, lock, lock, lock}, slotIcons(dialogs(0, "adminStatus", 2, "userStatus", 1)));
    }

    // ---- SpeakitDialogs: a slot tap ----

    @Test
    public void slotTapRecordsTheDialogueAndResumesItsSavedStage() {
        // Slot 2 of level 1 is dialogue 6 (4 × 1 + 2); the saved lastStage 3 opens Recreate, and
        // the tap writes lastDia, dialogId and the static currentDialogId.
        SpeakitDialogs dialogs = dialogs(1, "userStatus", 1,
                "newDia6/dialogId", 6, "newDia6/listenState", 1, "newDia6/lastStage", 3);

        assertEquals(".Recreate", click(dialogs, dialogs.findViewById(R.id.button2)));
        assertEquals(6L, TestSupport.read("lastDia"));
        assertEquals(6L, TestSupport.read("dialogId"));
        assertEquals(6, SpeakitDialogs.currentDialogId);
        // Null here shows the tap started exactly one screen.
        assertNull(TestSupport.nextScreen(dialogs));
    }

    @Test
    public void savedStageNamesTheScreenAndARepeatedDialogueOpensCate() {
        // lastStage 0 to 2 all open ListenRepeat, 4 Cate, 5 Harry and 6 SpeakTest; each click
        // reads the stage seeded just before it while the screen stays open.
        SpeakitDialogs dialogs = dialogs(2, "userStatus", 1, "newDia9/dialogId", 9, "newDia9/listenState", 1);
        int[] stages = {0, 1, 2, 4, 5, 6};
        String[] expected = {".ListenRepeat", ".ListenRepeat", ".ListenRepeat", ".Cate", ".Harry", ".SpeakTest"};
        for (int i = 0; i < stages.length; i++) {
            seed("newDia9/lastStage", stages[i]);
            assertEquals("lastStage " + stages[i], expected[i], click(dialogs, dialogs.findViewById(R.id.button1)));
        }
        // Slot 0 is dialogue 8, which has no node, so it starts at ListenRepeat.
        assertEquals(".ListenRepeat", click(dialogs, dialogs.findViewById(R.id.button0)));

        seed("newDia10/dialogId", 10, "newDia10/repeatCountOne", 1);
        // A dialogue with a repeat flag and no saved stage opens Cate.
        assertEquals(".Cate", click(dialogs, dialogs.findViewById(R.id.button2)));
    }

    @Test
    public void freeUserTapsStartNewDialoguesOpenRepeatedOnesAndAskForCoinsOrASubscription() {
        // Free user on level 5 with 30 coins: slot 0 starts ListenRepeat with the
        // SPEAKITDIALOGSBEGINNING extra, slot 1 holds repeated dialogue 21 and opens Cate, and
        // slot 3 sends the user to the score board.
        SpeakitDialogs dialogs = dialogs(5, "earnedScore", 30, "newDia21/dialogId", 21, "newDia21/repeatCountOne", 1);

        dialogs.findViewById(R.id.button0).performClick();
        Intent next = shadowOf(dialogs).getNextStartedActivity();
        assertEquals(ListenRepeat.class.getName(), next.getComponent().getClassName());
        assertEquals("SPEAKITDIALOGSBEGINNING", next.getStringExtra("FROM_ACTIVITY"));

        assertEquals(".Cate", click(dialogs, dialogs.findViewById(R.id.button1)));

        assertEquals(".ScoreBoard", click(dialogs, dialogs.findViewById(R.id.button3)));
        // The toast's 15 is what is missing: slot 3 needs 45 coins and the user holds 30.
        assertEquals("You need 15 more coins.", ShadowToast.getTextOfLatestToast());

        // On a level free users cannot open, a slot tap leads to the subscription screen instead.
        Levels.currentLevel = 2;
        SpeakitDialogs locked = TestSupport.open(SpeakitDialogs.class);
        assertEquals(".SubscriptionOptions", click(locked, locked.findViewById(R.id.button0)));
    }

    // ---- SpeakitDialogs: the review queue ----

    @Test
    public void dialogueIsMarkedForReviewWhenItsTimerHasRunOut() {
        // With one repeat flag, 31 minutes since timerState marks dialogue 20 for review while 29
        // minutes leaves dialogue 21 done, so the wait lies between the two.
        SpeakitDialogs dialogs = dialogs(5,
                "newDia20/dialogId", 20, "newDia20/repeatCountOne", 1, "newDia20/timerState", stamp(Duration.ofMinutes(31)),
                "newDia21/dialogId", 21, "newDia21/repeatCountOne", 1, "newDia21/timerState", stamp(Duration.ofMinutes(29)));

        assertEquals(R.drawable.ic_review, image(dialogs, R.id.button0000));
        assertEquals(R.drawable.ic_done, image(dialogs, R.id.button1111));
    }

    @Test
    public void theNumberOfRepeatFlagsChoosesTheReviewThreshold() {
        // With two flags, 2 hours is still done but 25 hours is due, so the wait grows with the
        // flag count; dialogue 22 with all six flags stays done even after 1000 hours, and
        // dialogue 23 has no node and shows the start icon.
        SpeakitDialogs dialogs = dialogs(5, "userStatus", 1,
                "newDia20/dialogId", 20, "newDia20/repeatCountOne", 1, "newDia20/repeatCountTwo", 1,
                "newDia20/timerState", stamp(Duration.ofHours(2)),
                "newDia21/dialogId", 21, "newDia21/repeatCountOne", 1, "newDia21/repeatCountTwo", 1,
                "newDia21/timerState", stamp(Duration.ofHours(25)),
                "newDia22/dialogId", 22, "newDia22/repeatCountOne", 1, "newDia22/repeatCountTwo", 1,
                "newDia22/repeatCountThree", 1, "newDia22/repeatCountFour", 1, "newDia22/repeatCountFive", 1,
                "newDia22/repeatCountFinish", 1, "newDia22/timerState", stamp(Duration.ofHours(1000)));

        assertArrayEquals(new int[] {R.drawable.ic_done, R.drawable.ic_review, R.drawable.ic_done,
            R.drawable.startdiabut2}, slotIcons(dialogs));
    }

    @Test
    public void aReviewDoneMeanwhileIsNoLongerMarkedOnReturn() {
        seed("userStatus", 1, "newDia20/dialogId", 20, "newDia20/repeatCountOne", 1,
                "newDia20/timerState", stamp(Duration.ofHours(1)));
        Levels.currentLevel = 5;
        ActivityController<SpeakitDialogs> screen = Robolectric.buildActivity(SpeakitDialogs.class).setup();
        TestSupport.idle();
        assertEquals(R.drawable.ic_review, image(screen.get(), R.id.button0000));

        // Stopped, then given a second flag and a fresh timer; after restart the icon drops from
        // review back to done, so the state is worked out again when the screen returns.
        screen.pause().stop();
        seed("newDia20/repeatCountTwo", 1, "newDia20/timerState", stamp(Duration.ZERO));
        screen.restart().start().resume();
        TestSupport.idle();
        assertEquals(R.drawable.ic_done, image(screen.get(), R.id.button0000));
    }

    @Test
    public void dialoguesReadOnlyWhileShownAndRefillTheirListsOnEachRead() {
        // A legacy dia3 key seeded while stopped is consumed after restart: the key is gone and
        // dialogue 7 joins repeatedDialogs after 4. Dialogue 4 was listened before and is now
        // repeated, and listenedDialogs is empty, so both lists are rebuilt on each read rather
        // than appended to.
        seed("userStatus", 1, "newDia4/dialogId", 4, "newDia4/listenState", 1);
        Levels.currentLevel = 1;
        ActivityController<SpeakitDialogs> screen = Robolectric.buildActivity(SpeakitDialogs.class).setup();
        TestSupport.idle();
        screen.pause().stop();
        seed("dia3", 7, "newDia4/repeatCountOne", 1);
        assertEquals(7L, TestSupport.read("dia3"));
        screen.restart().resume();
        TestSupport.idle();
        assertNull(TestSupport.read("dia3"));
        assertEquals(Arrays.asList(4, 7), screen.get().repeatedDialogs);
        assertTrue(screen.get().listenedDialogs.isEmpty());
    }

    // ---- SpeakitDialogs: the legacy migration ----

    @SuppressWarnings("unchecked")
    @Test
    public void legacyDiaKeysBecomeNewDiaNodes() {
        // dia3 = 7 with userCateState 2 and userListenState 2 becomes the node newDia7 with the
        // values checked below and a timerState between now and three minutes ahead; the old keys
        // are deleted and slot 3 of level 1, dialogue 7, shows done.
        SpeakitDialogs dialogs = dialogs(1, "userStatus", 1, "dia3", 7, "userCateState", 2, "userListenState", 2);

        Map<String, Object> node = (Map<String, Object>) TestSupport.read("newDia7");
        assertEquals(7L, node.get("dialogId"));
        assertEquals(5L, node.get("cateState"));
        assertEquals(5L, node.get("harryState"));
        assertEquals(5L, node.get("listenState"));
        assertEquals(3L, node.get("recreateState"));
        assertEquals(1L, node.get("repeatCountOne"));
        LocalDateTime timer = LocalDateTime.parse((String) node.get("timerState"), STAMP);
        assertTrue(timer.isAfter(LocalDateTime.now()) && timer.isBefore(LocalDateTime.now().plusMinutes(3)));
        assertNull(TestSupport.read("dia3"));
        assertNull(TestSupport.read("userCateState"));
        assertNull(TestSupport.read("userListenState"));
        assertEquals(R.drawable.ic_done, image(dialogs, R.id.button3333));
    }

    // ---- SpeakitDialogs: the other buttons ----

    @Test
    public void dialoguesNavigationButtonsOpenTheirScreens() {
        // Each navigation target is reached by visible label, except the back button, found by id.
        SpeakitDialogs dialogs = dialogs(5);
        assertEquals(".Levels", click(dialogs, labelled(dialogs, "Levels")));
        assertEquals(".Levels", click(dialogs, dialogs.findViewById(R.id.backToLevelsBut)));
        assertEquals(".SubscriptionOptions", click(dialogs, labelled(dialogs, "Subscribe")));
        assertEquals(".ScoreBoard", click(dialogs, labelled(dialogs, "Score")));
        assertEquals(".BonusMain", click(dialogs, labelled(dialogs, "Bonus")));
        assertEquals(".Feedback", click(dialogs, labelled(dialogs, "Feedback")));
    }

    @Test
    public void dialoguesTipHidesForTheReviewTimerAndClosesForGood() {
        // The review button hides the tip with INVISIBLE and stores nothing, so a new screen shows
        // it again; "Don't show again" hides it with GONE, stores never, and a later open keeps it
        // GONE.
        SpeakitDialogs dialogs = dialogs(5);
        assertEquals(".RepeatTimer", click(dialogs, dialogs.findViewById(R.id.yourRevSched)));
        assertEquals(View.INVISIBLE, dialogs.findViewById(R.id.polyglot).getVisibility());
        assertNull(prefs("never"));

        dialogs = dialogs(5);
        assertEquals(View.VISIBLE, dialogs.findViewById(R.id.polyglot).getVisibility());
        labelled(dialogs, "Don't show again").performClick();
        assertEquals(View.GONE, dialogs.findViewById(R.id.polyglot).getVisibility());
        assertEquals("never", prefs("never"));
        assertEquals(View.GONE, dialogs(5).findViewById(R.id.polyglot).getVisibility());
    }

    // ---- ContentPreviewPopUp and Preview ----

    @Test
    public void contentPreviewShowsTheTappedDialogueAndPlaysItsSound() {
        SpeakitDialogs dialogs = dialogs(1);
        // button222 previews slot 2 and stores that slot in the static previewTag; the picker then
        // slides out to the left, and the popup shows 6, dialogue 6 of level 1, with the
        // lev1dia2Rus lines.
        dialogs.findViewById(R.id.button222).performClick();
        assertEquals(2, SpeakitDialogs.previewTag);
        assertEquals(android.R.anim.slide_in_left, shadowOf(dialogs).getPendingTransitionEnterAnimationResourceId());
        ContentPreviewPopUp preview = TestSupport.open(ContentPreviewPopUp.class, shadowOf(dialogs).getNextStartedActivity());
        assertPreviewShows(preview, 6, R.array.lev1dia2Rus);
        assertEquals(R.anim.fui_slide_in_right, shadowOf(preview).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void previewShowsTheDialogueOfLevelAndSlot() {
        // Level 5 slot 3 gives a count of 23 and the lev00dia3Rus lines, read from the statics
        // rather than from an intent.
        Levels.currentLevel = 5;
        SpeakitDialogs.previewTag = 3;
        ActivityController<Preview> controller = Robolectric.buildActivity(Preview.class).setup();
        assertPreviewShows(controller.get(), 23, R.array.lev00dia3Rus);
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(controller.get(), "soundPool")); // released
    }

    /** A preview's counts and lines, its bubble sound, and its close button. */
    private static void assertPreviewShows(Activity preview, int count, int linesArray) {
        // Words and Grammar both show the dialogue id as their count.
        assertEquals("Words " + count, text(preview, R.id.outcomesNum));
        assertEquals("Grammar " + count, text(preview, R.id.outcomes2Num));
        assertEquals(lines(linesArray), text(preview, R.id.originalPreview));
        SoundPool pool = ReflectionHelpers.getField(preview, "soundPool");
        // The pool plays only after its load callback fires, so the bubble sound's load is
        // reported by hand first.
        shadowOf(pool).notifyResourceLoaded(R.raw.sound_text_bubble, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.sound_text_bubble));
        preview.findViewById(R.id.closePreview).performClick();
        assertTrue(preview.isFinishing());
    }

    private static String lines(int array) {
        // Builds the expected text as "- " plus each line plus the platform line separator,
        // trailing separator included.
        StringBuilder text = new StringBuilder();
        for (String line : RuntimeEnvironment.getApplication().getResources().getStringArray(array)) {
            text.append("- ").append(line).append(System.getProperty("line.separator"));
        }
        return text.toString();
    }

    // ---- HandFreeAudio ----

    @Test
    public void handsFreePlaysTheDialogueLineAfterLineUntilStopped() {
        // The "hands-free 1" button of level 5 selects dialogue 21 and opens the player; its slow
        // set starts with the lev00_slowdia1_0 clip.
        SpeakitDialogs dialogs = dialogs(5);
        labelled(dialogs, "hands-free 1").performClick();
        assertEquals(21, SpeakitDialogs.currentDialogId);
        HandFreeAudio audio = TestSupport.open(HandFreeAudio.class, shadowOf(dialogs).getNextStartedActivity());

        audio.findViewById(R.id.playSlowBut).performClick();
        MediaPlayer player = ReflectionHelpers.getField(audio, "mediaPlayer");
        assertTrue(player.isPlaying());
        int[] clips = ReflectionHelpers.getStaticField(HandFreeAudio.class, "currentResIds");
        assertEquals(R.raw.lev00_slowdia1_0, clips[0]);
        // clipIndex already points at the next clip once the first is playing.
        assertEquals(1, audio.clipIndex);
        // Advancing the main looper 450 ms moves two clips on, so clips follow one another through
        // posted work on that looper.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(450));
        assertEquals(3, audio.clipIndex);
        assertTrue(player.isPlaying());

        // Stop releases the player, resets the index to 0 and enables the fast button again.
        audio.findViewById(R.id.stopSlowBut).performClick();
        assertNull(ReflectionHelpers.getField(audio, "mediaPlayer"));
        assertEquals(0, audio.clipIndex);
        assertTrue(audio.findViewById(R.id.playFastBut).isEnabled());
    }

    @Test
    public void handsFreeLoopsTheFastSetUntilClosed() {
        // Dialogue 9's fast set starts with lev1dia1_0, and playing it disables the slow button.
        SpeakitDialogs.currentDialogId = 9;
        ActivityController<HandFreeAudio> controller = Robolectric.buildActivity(HandFreeAudio.class).setup();
        HandFreeAudio audio = controller.get();
        audio.findViewById(R.id.playFastBut).performClick();
        assertFalse(audio.findViewById(R.id.playSlowBut).isEnabled());
        int[] clips = ReflectionHelpers.getStaticField(HandFreeAudio.class, "currentResIds");
        assertEquals(R.raw.lev1dia1_0, clips[0]);
        // Waits 200 ms per clip plus 100 ms, enough to pass the whole set once; clipIndex back at
        // 1 with the player still playing shows the set started over.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200L * clips.length + 100));
        assertEquals(1, audio.clipIndex);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(audio, "mediaPlayer")).isPlaying());

        // Close finishes the screen, and after destroy the player field is null.
        labelled(audio, "Close").performClick();
        assertTrue(audio.isFinishing());
        controller.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(audio, "mediaPlayer"));
    }
}
