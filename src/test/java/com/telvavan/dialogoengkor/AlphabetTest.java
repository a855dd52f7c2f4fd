/*
 * Drives the alphabet screens under Robolectric. Each test opens a screen through TestSupport,
 * clicks views, and checks the name of the activity that was started, the labels on cards, the
 * last text given to the shadowed speech engine, and the lastDia and dialogId values read back
 * through TestSupport.read. A user is signed in before each test so progress writes have a node to
 * land in. The expectations come from the test resource strings: 14 first-set letters K1 to K14
 * with sounds "sound n", and 10 second-set letters V1 to V10 with sounds "vsoundn".
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.idle;
import static com.telvavan.dialogoengkor.TestSupport.nextScreen;
import static com.telvavan.dialogoengkor.TestSupport.open;
import static com.telvavan.dialogoengkor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The alphabet lessons: the lesson menu, the three letter grids, the practice and the word list. */
@RunWith(RobolectricTestRunner.class)
public class AlphabetTest {

    @Before
    public void setUp() {
        TestSupport.signIn();
    }

    /**
     * Button k must open screens[k] and record lesson 24 + k; the third button, for example, opens
     * AlphabetKonglish and records 26.
     */
    @Test
    public void lessonButtonsRecordTheLessonAndOpenIt() {
        SpeakitAlphaLessons menu = open(SpeakitAlphaLessons.class);
        int[] buttons = {R.id.button0000, R.id.button1111, R.id.button2222, R.id.button3333};
        String[] screens = {".Alphabet", ".Alphabet2", ".AlphabetKonglish", ".AlphabetPractice1"};
        for (int k = 0; k < 4; k++) {
            menu.findViewById(buttons[k]).performClick();
            assertEquals(screens[k], nextScreen(menu));
            assertRecorded(24 + k);
        }
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        SpeakitAlphaLessons menu = open(SpeakitAlphaLessons.class);
        menu.findViewById(R.id.backToLevelsBut).performClick();
        assertEquals(".Levels", nextScreen(menu));
        // Each pair is a visible label and its expected screen; the label also serves as the
        // failure message, so a failure names the button.
        String[][] buttons = {{"Word list", ".Dictionary"}, {"Back to levels", ".Levels"}, {"Levels", ".Levels"},
                {"Bonus", ".BonusMain"}, {"Review", ".RepeatTimer"}, {"Score", ".ScoreBoard"},
                {"Subscribe", ".SubscriptionOptions"}, {"Profile", ".Profile"}, {"Feedback", ".Feedback"}};
        for (String[] button : buttons) {
            button(menu, button[0]).performClick();
            assertEquals(button[0], button[1], nextScreen(menu));
        }
    }

    @Test
    public void englishCourseFallsBackToTheWebStorePage() {
        SpeakitAlphaLessons menu = open(SpeakitAlphaLessons.class);
        // With activity checks on, only intents that something resolves can start; the web intent
        // registered below is the only one that does.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app answers market:
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.engchi"));
        // A made-up browser that answers exactly the web intent, so the fallback start succeeds.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, browser);
        button(menu, "English course").performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web.getData(), started.getData());
    }

    @Test
    public void alphabetSpeaksEachLetterInKoreanWithItsTip() {
        Alphabet screen = open(Alphabet.class);
        ViewGroup grid = screen.findViewById(R.id.gridLayoutA);
        String[] letters = screen.getString(R.string.alphabet0Kor).split(",");
        // One card per comma-separated letter; labels are one-based, so card 13 shows "K14".
        assertEquals(letters.length, grid.getChildCount());
        assertEquals("K14", label(grid, 13));
        ShadowTextToSpeech tts = ready(screen.tts);
        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick(); // replaces the first tap's tip
        assertEquals("sound 3", tts.getLastSpokenText());
        // The language is Korean only because ready fired the success callback.
        assertEquals(Locale.KOREAN, tts.getCurrentLanguage());
        // The tip carries the tapped card's text, and only one tip exists after two taps.
        assertTip("Tip 3, placeholder", screen.findViewById(R.id.alphaLayout));
        screen.findViewById(R.id.nextAlphaBut).performClick();
        assertEquals(".Alphabet2", nextScreen(screen));
        assertRecorded(25);
        screen.findViewById(R.id.goBackBut).performClick();
        assertEquals(".SpeakitAlphaLessons", nextScreen(screen));
    }

    @Test
    public void alphabet2SpeaksItsLettersAndStepsBothWays() {
        Alphabet2 screen = open(Alphabet2.class);
        ViewGroup grid = screen.findViewById(R.id.gridLayout);
        assertEquals(screen.getString(R.string.alphabet0Kor2).split(",").length, grid.getChildCount());
        ShadowTextToSpeech tts = ready(screen.tts);
        // Card 9 is the tenth letter, so it shows V10 and speaks vsound10.
        grid.getChildAt(9).performClick();
        assertEquals("V10", label(grid, 9));
        assertEquals("vsound10", tts.getLastSpokenText());
        assertTip("Tip 10, placeholder", screen.findViewById(R.id.alphaLayout2));
        screen.findViewById(R.id.nextAlphaBut).performClick();
        assertEquals(".AlphabetKonglish", nextScreen(screen));
        // Next records 26 and previous records 24, the lessons of the screens they open.
        assertRecorded(26);
        screen.findViewById(R.id.prevAlphaBut).performClick();
        assertEquals(".Alphabet", nextScreen(screen));
        assertRecorded(24);
    }

    @Test
    public void konglishSpeaksBothGridsAndTipsTheSecond() {
        AlphabetKonglish screen = open(AlphabetKonglish.class);
        ViewGroup gridA = screen.findViewById(R.id.gridLayout);
        ViewGroup gridB = screen.findViewById(R.id.gridLayoutB);
        ViewGroup root = screen.findViewById(R.id.kongLayout);
        ShadowTextToSpeech tts = ready(screen.tts);
        // A grid A card speaks but adds no tip, while a grid B card speaks and adds one.
        gridA.getChildAt(4).performClick();
        assertEquals("R5", label(gridA, 4));
        assertEquals("rsound5", tts.getLastSpokenText());
        assertEquals(0, tips(root).size());
        gridB.getChildAt(2).performClick();
        assertEquals("W3", label(gridB, 2));
        assertEquals("wsound 3", tts.getLastSpokenText());
        assertTip("Tip 3", root);
        screen.findViewById(R.id.nextAlphaBut).performClick();
        assertEquals(".AlphabetPractice1", nextScreen(screen));
        assertRecorded(27);
        screen.findViewById(R.id.prevAlphaBut).performClick();
        assertEquals(".Alphabet2", nextScreen(screen));
        assertRecorded(25);
    }

    @Test
    public void konglishOddCardsSpeakWithoutATip() {
        AlphabetKonglish screen = open(AlphabetKonglish.class);
        ViewGroup gridB = screen.findViewById(R.id.gridLayoutB);
        ShadowTextToSpeech tts = ready(screen.tts);
        // The sixth card of grid B speaks like the third but adds no tip.
        gridB.getChildAt(5).performClick();
        assertEquals("wsound 6", tts.getLastSpokenText());
        assertEquals(0, tips(screen.findViewById(R.id.kongLayout)).size());
    }

    @Test
    public void speechStaysInTheDefaultLanguageWhenTheEngineFails() {
        Alphabet screen = open(Alphabet.class);
        // Firing the listener with ERROR leaves no language set on the engine.
        shadowOf(screen.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(shadowOf(screen.tts).getCurrentLanguage());
    }

    @Test
    public void letterScreensShutTheirSpeechEngineDownWhenClosed() {
        for (Class<? extends Activity> screen : List.of(Alphabet.class, Alphabet2.class, AlphabetKonglish.class)) {
            // Built through a controller so the full destroy can run; the tts field is read by
            // reflection before destroy, and afterwards its shadow must report shutdown.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            TextToSpeech tts = ReflectionHelpers.getField(controller.get(), "tts");
            controller.pause().stop().destroy();
            assertTrue(screen.getSimpleName(), shadowOf(tts).isShutdown());
        }
    }

    @Test
    public void practiceAsksTheSoundOfEachLetter() {
        AlphabetPractice1 screen = open(AlphabetPractice1.class);
        ShadowTextToSpeech tts = ready(screen.tts);
        TextView letter = screen.findViewById(R.id.practiceLetter);
        TextView result = screen.findViewById(R.id.practiceResult);
        ViewGroup grid = screen.findViewById(R.id.practiceGrid);
        // The first letter's sound sits on card 0, because rightChoice is 0 % card count.
        assertEquals("K1", letter.getText().toString());
        letter.performClick();
        assertEquals("sound 1", tts.getLastSpokenText());
        assertEquals(Locale.KOREAN, tts.getCurrentLanguage());
        // A wrong tap shows the wrong text and leaves the cards unchanged, so card 0 still says
        // "sound 1".
        grid.getChildAt(1).performClick();
        assertEquals(screen.getString(R.string.practiceWrong), result.getText().toString());
        assertEquals("sound 1", label(grid, 0));
        // The right tap moves to K2, whose sound is on card 1 because 1 % card count is 1 when
        // there are at least two cards.
        grid.getChildAt(0).performClick();
        assertEquals(screen.getString(R.string.practiceRight), result.getText().toString());
        assertEquals("K2", letter.getText().toString());
        assertEquals("sound 2", label(grid, 1));
        // prevAlpha records 26 before opening AlphabetKonglish.
        screen.findViewById(R.id.prevAlphaBut).performClick();
        assertEquals(".AlphabetKonglish", nextScreen(screen));
        assertRecorded(26);
        screen.findViewById(R.id.goBackBut).performClick();
        assertEquals(".SpeakitAlphaLessons", nextScreen(screen));
    }

    @Test
    public void practiceRunsOnIntoAlphabet2AndStartsOverWhenDone() {
        // Taps by label rather than position: the n-th letter seen needs the card saying "sound n"
        // up to n = 14 and "vsound(n - 14)" after, so the 15th, V1, needs "vsound1". After 24
        // right taps the index wraps, the done text shows and K1 is back.
        AlphabetPractice1 screen = open(AlphabetPractice1.class);
        TextView letter = screen.findViewById(R.id.practiceLetter);
        ViewGroup grid = screen.findViewById(R.id.practiceGrid);
        List<String> seen = new ArrayList<>();
        for (int k = 0; k < 24; k++) {
            seen.add(letter.getText().toString());
            tapCardSaying(grid, seen.size() <= 14 ? "sound " + seen.size() : "vsound" + (seen.size() - 14));
        }
        assertEquals("V1", seen.get(14));
        assertEquals("V10", seen.get(23));
        assertEquals(screen.getString(R.string.practiceDone),
                ((TextView) screen.findViewById(R.id.practiceResult)).getText().toString());
        assertEquals("K1", letter.getText().toString());
    }

    @Test
    public void dictionaryListsEveryLetterWithItsSound() {
        Dictionary screen = open(Dictionary.class);
        ListView list = screen.findViewById(R.id.dictionaryList);
        // 24 entries, 14 from the first set and 10 from the second, each joined with " - ".
        assertEquals(24, list.getAdapter().getCount());
        assertEquals("K1 - sound 1", list.getAdapter().getItem(0));
        assertEquals("V10 - vsound10", list.getAdapter().getItem(23));
        screen.findViewById(R.id.goBackBut).performClick();
        assertEquals(".SpeakitAlphaLessons", nextScreen(screen));
    }

    // ---- helpers ----

    private static void assertRecorded(int lesson) {
        // The values come back as Long, so the lesson is widened before comparing; an Integer 26
        // would not equal a Long 26.
        assertEquals((long) lesson, read("lastDia"));
        assertEquals((long) lesson, read("dialogId"));
    }

    /** The engine reports ready, as a phone's would after the screen opens. */
    private static ShadowTextToSpeech ready(TextToSpeech tts) {
        ShadowTextToSpeech shadow = shadowOf(tts);
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadow;
    }

    private static String label(ViewGroup grid, int card) {
        // The card's first child must be a TextView, or the cast fails.
        return ((TextView) ((ViewGroup) grid.getChildAt(card)).getChildAt(0)).getText().toString();
    }

    private static void tapCardSaying(ViewGroup grid, String sound) {
        // Clicks the first card whose label matches exactly and fails naming the sound if none
        // does.
        for (int k = 0; k < grid.getChildCount(); k++) {
            if (label(grid, k).equals(sound)) {
                grid.getChildAt(k).performClick();
                return;
            }
        }
        throw new AssertionError("no card says " + sound);
    }

    private static View button(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any case-insensitive substring, so "Levels" would also find
        // "Back to levels"; the loop keeps only an exact match.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return view;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The tip bubbles: the TextViews that the tip manager adds to the screen's root layout. */
    private static List<TextView> tips(ViewGroup root) {
        List<TextView> tips = new ArrayList<>();
        // Only direct children of root are checked; nested text views are not counted.
        for (int k = 0; k < root.getChildCount(); k++) {
            if (root.getChildAt(k) instanceof TextView) {
                tips.add((TextView) root.getChildAt(k));
            }
        }
        return tips;
    }

    /** The one tip the screen shows, with the text of the tapped card. */
    private static void assertTip(String text, ViewGroup root) {
        // Runs pending main-looper work first, so a tip added by a posted action is counted.
        idle();
        List<TextView> tips = tips(root);
        assertEquals(1, tips.size());
        assertEquals(text, tips.get(0).getText().toString());
    }
}
