/*
 * Robolectric tests that drive the first four dialogue stages through their real activities,
 * checking the screens they open, the text and views they show, the clips they play and the counts
 * they store. Each test picks a dialogue through the static SpeakitDialogs.currentDialogId before
 * opening a screen, and seeds or reads stored values through TestSupport. setUp signs a user in
 * and routes every MediaPlayer source into the shared played list as raw plus a resource id, so
 * tests can compare played clips by id. Tests clear played just before the action whose clips they
 * check.
 */
package com.telvavan.dialogoengkor;

import static com.telvavan.dialogoengkor.TestSupport.seed;
import static com.telvavan.dialogoengkor.TestSupport.nextScreen;
import static com.telvavan.dialogoengkor.TestSupport.open;
import static com.telvavan.dialogoengkor.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Dialogue stages 1 to 4: DialogHome, VocabTraining (BeforeAfter), ListenRepeat (LoopPopup), Recreate (PopUpRecreate). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StagesOneToFourTest.PlaybackParamsShadow.class)
public class StagesOneToFourTest {

    /** Robolectric's MediaPlayer gives null playback params; a real one gives its params. */
    @Implements(MediaPlayer.class)
    public static class PlaybackParamsShadow extends ShadowMediaPlayer {
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return new PlaybackParams();
        }
    }

    /** A recorder whose microphone is busy: prepare fails, and start after that throws as a real one does. */
    @Implements(MediaRecorder.class)
    public static class BusyRecorderShadow {
        @Implementation
        protected void prepare() throws IOException {
            throw new IOException("microphone busy");
        }

        @Implementation
        protected void start() {
            throw new IllegalStateException("not prepared");
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();
    /**
     * URI prefix to which an integer resource id is appended; setUp's transform and clips() both
     * build sources in this form, so played entries compare equal to expected ones.
     */
    private final String raw = "android.resource://" + app.getPackageName() + "/";
    /** Every clip a MediaPlayer is given, each as raw + id. */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.signIn();
        // Before each test, the descriptor transform and media info provider are installed again,
        // because played and raw belong to the new test instance.
        Map<Long, Integer> rawAt = new HashMap<>(); // a clip opened from a file descriptor is named by its offset
        // Each R.raw field is opened once to learn where its data starts; if two resources shared
        // an offset, the later one would win in the map.
        for (Field f : R.raw.class.getFields()) {
            // try-with-resources closes each descriptor after its offset has been read.
            try (AssetFileDescriptor afd = res.openRawResourceFd(f.getInt(null))) {
                rawAt.put(afd.getStartOffset(), f.getInt(null));
            }
        }
        // A clip handed to a player as a descriptor becomes raw plus its id; an offset missing
        // from the map yields raw plus "null", which matches no expected clip.
        DataSource.setFileDescriptorTransform((fd, offset) -> raw + rawAt.get(offset));
        // Every source any player prepares is appended to played, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            // Each clip reports a 200 ms duration and no preparation delay, so play(millis) can
            // run a sequence of clips to completion.
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    // ---- helpers ----

    private List<DataSource> clips(int... ids) {
        List<DataSource> list = new ArrayList<>();
        // Builds sources in the same raw plus id form the transform produces, so list equality
        // works.
        for (int id : ids) list.add(DataSource.toDataSource(raw + id));
        return list;
    }

    /** A dialogue's line array or a companion of it (suffix "Rus", "Rus2", "gram"). */
    private String[] lines(int dialogue, String suffix) {
        // Dialogues 20 and up use the lev00 names: 23 gives "lev00dia3". Lower ones split into
        // level and index: 7 gives "lev1dia3", and 5 gives "lev1dia1".
        String name = dialogue >= 20 ? "lev00dia" + (dialogue - 20) : "lev" + dialogue / 4 + "dia" + dialogue % 4;
        // getIdentifier yields 0 for an unknown name, and getStringArray then throws
        // Resources.NotFoundException.
        return res.getStringArray(res.getIdentifier(name + suffix, "array", app.getPackageName()));
    }

    private int id(String name) {
        return res.getIdentifier(name, "id", app.getPackageName());
    }

    private static String text(Activity a, int id) {
        // The cast works for buttons too, since Button extends TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        // Returns View.VISIBLE, INVISIBLE or GONE, compared directly against those constants in
        // the assertions.
        return a.findViewById(id).getVisibility();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs the main-looper work the click posted, so assertions see its result.
        TestSupport.idle();
    }

    private static void next(Activity a) {
        click(a, R.id.nextLineBut);
    }

    /** Clicks a view and names the screen it starts (screens started before are dropped). */
    private static String opens(Activity a, int id) {
        // nextScreen returns null once the started-activity queue is empty, so only a screen
        // started by this click can be returned.
        while (nextScreen(a) != null) { }
        click(a, id);
        return nextScreen(a);
    }

    private static void play(long millis) {
        // Advances the main looper's clock, so delayed work such as clip completions at 200 ms
        // runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AlertDialog alert() {
        // This may be a dialog left from an earlier screen; tests detect a new one by comparing
        // identity with a reference taken before.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the positive button of the dialog on top. */
    private static void ok() {
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private String pref(String key) {
        // Returns null when the key was never stored.
        return app.getSharedPreferences("com.telvavan.dialogoengkor", 0).getString(key, null);
    }

    /** Taps Next through the lines and once more to end the pass. */
    private static void listenPass(ListenRepeat screen, int lineCount) {
        // lineCount + 1 taps: one per line plus one that ends the pass; with 5 lines that is 6
        // taps.
        for (int i = 0; i <= lineCount; i++) next(screen);
    }

    /** Taps the bank tiles in the order of the line, then Done. */
    private void build(Recreate screen, String line) {
        tiles(screen, line);
        click(screen, R.id.doneCreateBut);
    }

    private void tiles(Recreate screen, String line) {
        // For each word, the first visible bank tile with that text is tapped; break keeps a
        // repeated word from using two tiles, and a word with no visible tile is skipped.
        for (String word : line.split(" ")) {
            for (int i = 0; i < 14; i++) {
                if (shown(screen, id("test" + i)) == View.VISIBLE && text(screen, id("test" + i)).equals(word)) {
                    click(screen, id("test" + i));
                    break;
                }
            }
        }
    }

    /** Builds the lines from the given one on; the Next that ends the pass is left to the caller. */
    private void buildLines(Recreate screen, String[] lines, int from) {
        for (int i = from; i < lines.length; i++) {
            // The caller already shows line from, so Next is tapped only before each later line.
            if (i > from) next(screen);
            build(screen, lines[i]);
        }
    }

    /** Answers the permission request the activity has open, as the system's permission screen does. */
    private static void answerPermission(Activity a, int result) {
        // The permission request appears as an activity started for result; the reply carries the
        // names and results extras the platform's request-permissions result uses.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        TestSupport.idle();
    }

    // ---- stage 1: DialogHome ----

    @Test
    public void dialogHomeShowsTheDialogueReviewsItsClipsAndStartsTheStage() {
        // Set before open, because the screen reads the dialogue id when it is created.
        SpeakitDialogs.currentDialogId = 20;
        seed("userStatus", 1);
        DialogHome home = open(DialogHome.class);

        assertEquals("Dialogue 20", text(home, R.id.diaTitle));
        assertEquals(res.getStringArray(R.array.diaGrammar)[20], text(home, R.id.diaHomeGrammar));
        assertTrue(text(home, R.id.diaHomeVocab).startsWith("-" + lines(20, "Rus")[0] + "\n"));
        click(home, R.id.textView59);
        assertEquals(View.VISIBLE, shown(home, R.id.textView59Hide));
        // Opening DialogHome stores stage 0 both globally and under this dialogue.
        assertEquals(0L, read("lastStage"));
        assertEquals(0L, read("newDia20/lastStage"));

        played.clear();
        click(home, R.id.playFastBut);
        play(10_000);
        List<DataSource> dialogue20 = new ArrayList<>();
        for (int i = 0; i < 6; i++) dialogue20.add(clips(res.getIdentifier("lev0000_dia0_" + i, "raw", app.getPackageName())).get(0));
        // The first clip the player is given is skipped; after it come the six lev0000_dia0 clips
        // in order.
        assertEquals(dialogue20, played.subList(1, played.size())); // after the player's first clip, each clip in turn

        played.clear();
        click(home, R.id.playPhraseBut);
        play(250);
        // With 200 ms clips, 250 ms covers the first phrase clip twice and then the header clip.
        assertEquals(List.of(dialogue20.get(0), dialogue20.get(0), clips(R.raw.header).get(0)), played); // header between phrases
        click(home, R.id.pausePhraseBut);
        play(2_000);
        // While paused, 2 seconds pass with no new clip.
        assertEquals(3, played.size());
        click(home, R.id.playPhraseBut);
        assertEquals(dialogue20.get(1), played.get(played.size() - 1)); // on with the next phrase
        click(home, R.id.stopPhraseBut);
        played.clear();
        play(2_000);
        assertTrue(played.isEmpty());
        click(home, R.id.playPhraseBut);
        assertEquals(dialogue20.get(0), played.get(played.size() - 1)); // stop starts over

        assertEquals(".ListenRepeat", opens(home, R.id.butStartDia));
    }

    @Test
    public void fastReviewPlaysTheClipsListenRepeatPairsWithTheDialogue() {
        // With the speed preference set to fast, ListenRepeat's line clips are the fast ones the
        // fast review plays.
        app.getSharedPreferences("com.telvavan.dialogoengkor", 0).edit().putString("speed", "fast").commit();
        // Level 0 files hold two dialogues, level 1-3 files one in two halves (21 starts with its lev00_dia1_0).
        for (int id : new int[] {1, 7, 8, 13, 15, 19, 22}) {
            SpeakitDialogs.currentDialogId = id;
            ListenRepeat listen = open(ListenRepeat.class);
            played.clear();
            // One Next per line shows and plays each line; the Next that ends the pass is not
            // tapped.
            for (String line : lines(id, "")) next(listen);
            List<DataSource> lineClips = new ArrayList<>(played);

            DialogHome home = open(DialogHome.class);
            played.clear();
            click(home, R.id.playFastBut);
            play(10_000);
            assertEquals("dialogue " + id, lineClips, played.subList(1, played.size()));
        }
    }

    @Test
    public void startButtonFollowsSubscriptionAndCoinRules() {
        // For example, dialogue 22 with 10 coins asks for 15 more and opens ScoreBoard, while 30
        // coins let it start; dialogue 5 needs a subscription even with 100 coins unless the admin
        // status is seeded.
        Object[][] cases = { // dialogue, coins, status key, label, screen
                {22, 10, null, "You need 15 more coins.", ".ScoreBoard"},
                {22, 30, null, "Start now", ".ListenRepeat"},
                {23, 30, null, "You need 15 more coins.", ".ScoreBoard"},
                {20, 0, null, "Start now", ".ListenRepeat"},
                {5, 100, null, "Unlock with a subscription", ".SubscriptionOptions"},
                {5, 0, "adminStatus", "Start now", ".ListenRepeat"},
        };
        for (Object[] c : cases) {
            SpeakitDialogs.currentDialogId = (int) c[0];
            // The coin count is reseeded on every case, so each case sees only its own amount.
            seed("earnedScore", c[1]);
            if (c[2] != null) seed((String) c[2], 1);
            DialogHome home = open(DialogHome.class);
            assertEquals(c[3], text(home, R.id.butStartDia));
            assertEquals(c[4], opens(home, R.id.butStartDia));
        }
    }

    // ---- stage 2: VocabTraining (and the stage bars) ----

    @Test
    public void vocabTrainingLoadsThePageExplainsAndFinishesIntoListenRepeat() {
        SpeakitDialogs.currentDialogId = 0;
        VocabTraining vocab = open(VocabTraining.class);

        // For dialogue 0, VocabTraining opens BeforeAfter at once and shows a dialog.
        assertEquals(".BeforeAfter", nextScreen(vocab));
        assertTrue(alert().isShowing());
        WebView page = vocab.findViewById(R.id.webView0);
        assertEquals("http://lessons.example/speakitContentEngKor3/lev0/dia0/dia0-4.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(vocab, R.id.vocabProgressBar2));
        // The test calls the page-finished hook itself; the progress bar stays visible until it
        // runs.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, shown(vocab, R.id.vocabProgressBar2));
        assertEquals(1L, read("lastStage"));
        assertEquals(1L, read("newDia0/lastStage"));

        assertEquals(".ListenRepeat", opens(vocab, R.id.goFinishBut));
        // Finishing the vocabulary stage stores vocabState 1 for this dialogue.
        assertEquals(1L, read("newDia0/vocabState"));
    }

    @Test
    public void vocabTrainingFinishesIntoListenRepeatSignedOut() {
        // With no user signed in, finishing still opens ListenRepeat.
        FirebaseAuth.getInstance().signOut();
        SpeakitDialogs.currentDialogId = 5;
        assertEquals(".ListenRepeat", opens(open(VocabTraining.class), R.id.goFinishBut));
    }

    @Test
    public void vocabTrainingFollowsItsDialogueOnlyWhileStarted() {
        SpeakitDialogs.currentDialogId = 5;
        ActivityController<VocabTraining> vocab = Robolectric.buildActivity(VocabTraining.class).setup();
        // While stopped, the seeded vocabState is not picked up; the field changes only after
        // restart.
        vocab.pause().stop();
        seed("newDia5/vocabState", 1);
        assertEquals(0, vocab.get().vocabState);
        vocab.restart();
        TestSupport.idle();
        assertEquals(1, vocab.get().vocabState);
    }

    @Test
    public void vocabularyPageExplanationAndBeforeAfterFollowTheDialogue() {
        // For example, dialogue 1 loads the lev0/dia1 page, shows the explanation and opens
        // BeforeAfter, while dialogue 3 shows the explanation without BeforeAfter.
        Object[][] cases = { // dialogue, page folder, explanation shown, BeforeAfter opened
                {20, "lev0000/dia0", false, false}, {1, "lev0/dia1", true, true}, {3, "lev0/dia3", true, false},
                {17, "lev4/dia1", false, false}, {19, "lev4/dia3", false, false},
        };
        for (Object[] c : cases) {
            SpeakitDialogs.currentDialogId = (int) c[0];
            // Saved to tell whether opening this dialogue showed a new dialog.
            AlertDialog before = alert();
            VocabTraining vocab = open(VocabTraining.class);
            WebView page = vocab.findViewById(R.id.webView0);
            assertEquals("http://lessons.example/speakitContentEngKor3/" + c[1] + "/dia0-4.html", shadowOf(page).getLastLoadedUrl());
            assertEquals("dialogue " + c[0], c[2], alert() != before);
            assertEquals("dialogue " + c[0], (boolean) c[3] ? ".BeforeAfter" : null, nextScreen(vocab));
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    public void aPageLoadErrorOffersTryAgainWhichReopensTheScreen() {
        SpeakitDialogs.currentDialogId = 5;
        VocabTraining vocab = open(VocabTraining.class);
        WebView page = vocab.findViewById(R.id.webView0);
        // Error code -2 is WebViewClient.ERROR_HOST_LOOKUP; the screen blanks the page and offers
        // a dialog whose positive button finishes and restarts VocabTraining.
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup", shadowOf(page).getLastLoadedUrl());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertTrue(alert().isShowing());
        ok();
        assertTrue(vocab.isFinishing());
        assertEquals(".VocabTraining", nextScreen(vocab));
    }

    @Test
    public void stageBarsOpenEachStage() {
        SpeakitDialogs.currentDialogId = 6;
        // bar and stages line up by index: bar[i] is expected to open stages[i].
        int[] bar = {R.id.stage0, R.id.stage1, R.id.stage2, R.id.stage3, R.id.stage4, R.id.stage5, R.id.stage6, R.id.stage7};
        String[] stages = ".SpeakitDialogs .DialogHome .VocabTraining .ListenRepeat .Recreate .Cate .Harry .SpeakTest".split(" ");
        for (Class<? extends Activity> screen : List.of(VocabTraining.class, ListenRepeat.class, Recreate.class)) {
            Activity a = open(screen);
            // VocabTraining, ListenRepeat and Recreate share the same bar behaviour for all eight
            // stages.
            for (int i = 0; i < bar.length; i++) assertEquals(screen + " stage" + i, stages[i], opens(a, bar[i]));
        }
        // DialogHome's own bar has no stage 2; its stage 4 button is itself and stage 1 does nothing.
        DialogHome home = open(DialogHome.class);
        // A null entry means the click starts no screen.
        String[] homeStages = {".SpeakitDialogs", null, null, ".ListenRepeat", ".DialogHome", ".Cate", ".Harry", ".SpeakTest"};
        for (int i = 0; i < bar.length; i++) if (i != 2) assertEquals("home stage" + i, homeStages[i], opens(home, bar[i]));
        assertEquals(".SpeakitDialogs", opens(home, R.id.backToLevelsBut));
    }

    // ---- stage 3: ListenRepeat ----

    @Test
    public void listenRepeatShowsEachLineCountsAFinishedPassAndOpensTheGrammarPage() {
        SpeakitDialogs.currentDialogId = 5;
        ListenRepeat listen = open(ListenRepeat.class);
        String[] english = lines(5, "");

        played.clear();
        // The first Next plays its line in the slow form, since no speed preference is stored yet.
        next(listen);
        assertEquals(clips(R.raw.lev0diaslow2_4), played);
        for (int i = 0; i < english.length; i++) {
            if (i > 0) next(listen);
            assertEquals(english[i], text(listen, R.id.dialogLineView));
            assertEquals(lines(5, "Rus")[i], text(listen, R.id.vocabLineView));
            assertEquals(lines(5, "Rus2")[i], text(listen, R.id.vocabLineView2));
            assertEquals(lines(5, "gram")[i], text(listen, R.id.grammarDetail));
        }
        // The Next after the last line ends the pass: LoopPopup opens, one pass and one coin are
        // stored, and the loop text reads "1 / 5 " with a trailing space.
        assertEquals(".LoopPopup", opens(listen, R.id.nextLineBut));
        assertEquals(1L, read("newDia5/listenState"));
        assertEquals(1L, read("earnedScore"));
        assertEquals("1 / 5 ", text(listen, R.id.loopText));

        LoopPopup popup = open(LoopPopup.class);
        // The popup text is the loopPopUpText string formatted with 1 and 1.
        assertEquals(app.getString(R.string.loopPopUpText, 1, 1), text(popup, R.id.loopPopUpContent));

        // fullGramBut toggles the grammar page: the first tap loads it and shows diaBack, the
        // second hides diaBack again.
        click(listen, R.id.fullGramBut);
        WebView page = listen.findViewById(R.id.diaHintWeb);
        assertEquals("https://lessons.example/speakitContentEngKor3/lev1/dia1/dia0-0.html", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.VISIBLE, shown(listen, R.id.diaBack));
        click(listen, R.id.fullGramBut);
        assertEquals(View.INVISIBLE, shown(listen, R.id.diaBack));
    }

    @Test
    public void fivePassesOpenRecreateAndRepeatGivesOneMorePass() {
        SpeakitDialogs.currentDialogId = 7;
        // Four stored passes mean this pass is the fifth, which unlocks Recreate.
        seed("newDia7/listenState", 4);
        ListenRepeat listen = open(ListenRepeat.class);
        assertEquals("4 / 5 ", text(listen, R.id.loopText));
        listenPass(listen, lines(7, "").length);
        assertEquals(5L, read("newDia7/listenState"));
        assertEquals("Next stage", text(listen, R.id.nextLineBut));
        assertEquals(".Recreate", opens(listen, R.id.nextLineBut));

        click(listen, R.id.repeatBut);
        assertEquals(lines(7, "")[0], text(listen, R.id.dialogLineView));
        assertEquals("Next", text(listen, R.id.nextLineBut));
        listenPass(listen, lines(7, "").length - 1);
        assertEquals(5L, read("newDia7/listenState"));

        // Seeding while the screen is open updates it, and a stored 7 is shown as 5 / 5.
        seed("newDia7/listenState", 7); // a stored count above five counts as five
        assertEquals("5 / 5 ", text(listen, R.id.loopText));
        assertEquals("Next stage", text(listen, R.id.nextLineBut));
    }

    @Test
    public void speedChoiceIsRememberedAndPreviousLineStopsAtTheFirst() {
        SpeakitDialogs.currentDialogId = 5;
        String[] english = lines(5, "");
        ListenRepeat listen = open(ListenRepeat.class);
        next(listen);
        played.clear();
        // playSound1But1 selects the fast speed, stores it and replays the current line fast.
        click(listen, R.id.playSound1But1);
        assertEquals("fast", pref("speed"));
        assertEquals(clips(R.raw.lev0dia2_4), played);

        // A newly opened screen reads the stored speed, so its first line plays fast.
        ListenRepeat again = open(ListenRepeat.class);
        played.clear();
        next(again);
        assertEquals(clips(R.raw.lev0dia2_4), played);
        next(again);
        next(again);
        click(again, R.id.repeatBut);
        assertEquals(english[1], text(again, R.id.dialogLineView));
        assertEquals(View.VISIBLE, shown(again, R.id.repeatBut));
        click(again, R.id.repeatBut);
        assertEquals(english[0], text(again, R.id.dialogLineView));
        assertEquals(View.GONE, shown(again, R.id.repeatBut));
        played.clear();
        // playSound1But selects slow, stores it and replays the line slowly.
        click(again, R.id.playSound1But);
        assertEquals("slow", pref("speed"));
        assertEquals(clips(R.raw.lev0diaslow2_4), played);
        next(again);
        assertEquals(english[1], text(again, R.id.dialogLineView));
    }

    @Test
    public void recordingWaitsForThePermissionThenRecordsAndPlaysBack() {
        SpeakitDialogs.currentDialogId = 5;
        ListenRepeat listen = open(ListenRepeat.class);
        next(listen);
        click(listen, R.id.recordAudio);
        // The first record tap asks for the microphone permission instead of recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(listen).getLastRequestedPermission().requestedPermissions[0]);
        // After a denial, a record tap records nothing, so no playback button appears.
        answerPermission(listen, PackageManager.PERMISSION_DENIED);
        click(listen, R.id.recordAudio);
        assertEquals(View.GONE, shown(listen, R.id.playBackAudio));

        answerPermission(listen, PackageManager.PERMISSION_GRANTED);
        click(listen, R.id.recordAudio);
        assertEquals(View.VISIBLE, shown(listen, R.id.playBackAudio));
        played.clear();
        click(listen, R.id.playBackAudio);
        // Playback plays the recording file in the external cache directory.
        assertEquals(List.of(DataSource.toDataSource(listen.getExternalCacheDir().getAbsolutePath() + "/audiorecordtest.3gp")), played);
    }

    @Test
    @Config(shadows = BusyRecorderShadow.class)
    public void aBusyMicrophoneRecordsNothingAndTheScreenGoesOn() {
        SpeakitDialogs.currentDialogId = 5;
        ListenRepeat listen = open(ListenRepeat.class);
        next(listen);
        click(listen, R.id.recordAudio);
        answerPermission(listen, PackageManager.PERMISSION_GRANTED);
        // With prepare failing, two record taps and a playback tap throw nothing out of the test,
        // and Next still advances.
        click(listen, R.id.recordAudio);
        click(listen, R.id.recordAudio);
        click(listen, R.id.playBackAudio);
        next(listen);
        assertEquals(lines(5, "")[1], text(listen, R.id.dialogLineView));
    }

    @Test
    public void listenRepeatFollowsTheDatabaseOnlyWhileStarted() {
        SpeakitDialogs.currentDialogId = 5;
        ActivityController<ListenRepeat> screen = Robolectric.buildActivity(ListenRepeat.class).setup();
        TestSupport.idle();
        screen.pause().stop();
        // While the screen is stopped, seeded values leave the shown coins and pass count
        // unchanged; they appear after restart.
        seed("earnedScore", 9, "newDia5/listenState", 2);
        assertEquals("0", text(screen.get(), R.id.earningsAmount));
        assertEquals("0 / 5 ", text(screen.get(), R.id.loopText));
        screen.restart().start().resume();
        TestSupport.idle();
        assertEquals("9", text(screen.get(), R.id.earningsAmount));
        assertEquals("2 / 5 ", text(screen.get(), R.id.loopText));
    }

    @Test
    public void introTipPanelShowsUntilDismissedAndTheHintCloses() {
        SpeakitDialogs.currentDialogId = 20;
        ListenRepeat listen = open(ListenRepeat.class);
        // The first ok dismisses the dialog shown on open; the tip panel is then visible.
        ok();
        assertEquals(View.VISIBLE, shown(listen, R.id.polyglot));
        // Tapping the quote hides the panel and stores never3, so a later ListenRepeat keeps it
        // hidden.
        click(listen, R.id.polyglotQuote);
        assertEquals(View.GONE, shown(listen, R.id.polyglot));
        assertEquals("never3", pref("never3"));
        ok();

        ListenRepeat again = open(ListenRepeat.class);
        ok();
        assertEquals(View.GONE, shown(again, R.id.polyglot));

        // Closing the hint hides pressMeBut2 and stores neverAdvGram.
        click(again, R.id.closeButton);
        assertEquals(View.GONE, shown(again, R.id.pressMeBut2));
        assertEquals("neverAdvGram", pref("neverAdvGram"));
    }

    @Test
    public void passesEarnCoinsWithFirstPassBonusesAndMilestoneDialog() {
        // For example, dialogue 2 from 0 coins ends its pass with 26, dialogue 1 with 11, and
        // dialogue 5 goes from 24 to 25, the milestone that shows a dialog.
        int[][] cases = {{2, 0, 26}, {1, 0, 11}, {5, 24, 25}}; // dialogue, coins before, coins after one pass
        ListenRepeat listen = null;
        for (int[] c : cases) {
            SpeakitDialogs.currentDialogId = c[0];
            seed("earnedScore", c[1]);
            AlertDialog before = alert();
            listen = open(ListenRepeat.class);
            listenPass(listen, lines(c[0], "").length);
            assertEquals((long) c[2], read("earnedScore"));
            // A new dialog appears only when the pass brings the count to 25.
            assertEquals(c[2] == 25, alert() != before);
        }
        // listen is the last case's screen; after draining its queue, OK on the milestone dialog
        // opens ScoreBoard.
        while (nextScreen(listen) != null) { }
        ok();
        assertEquals(".ScoreBoard", nextScreen(listen));
    }

    // ---- stage 4: Recreate ----

    @Test
    public void recreateBuildsTheLineFromTilesAndAFinishedPassIsStored() {
        SpeakitDialogs.currentDialogId = 23;
        Recreate recreate = open(Recreate.class);
        String[] english = lines(23, "");

        next(recreate);
        List<String> tiles = new ArrayList<>();
        for (int i = 0; i < 14; i++) if (shown(recreate, id("test" + i)) == View.VISIBLE) tiles.add(text(recreate, id("test" + i)));
        List<String> words = new ArrayList<>(Arrays.asList(english[0].split(" ")));
        tiles.sort(null);
        words.sort(null);
        assertEquals(words, tiles);

        // Tapping a bank tile puts its word in answer slot test20; tapping the slot empties it and
        // returns the word to the last used bank position.
        click(recreate, R.id.test0);
        String chosen = text(recreate, R.id.test20);
        click(recreate, R.id.test20);
        assertEquals(View.INVISIBLE, shown(recreate, R.id.test20));
        assertEquals(chosen, text(recreate, id("test" + (words.size() - 1)))); // back at the end of the bank

        // Building the line right and tapping Done opens PopUpRecreate with the correct-answer
        // text.
        build(recreate, english[0]);
        assertEquals(".PopUpRecreate", nextScreen(recreate));
        PopUpRecreate right = open(PopUpRecreate.class);
        assertTrue(text(right, R.id.loopPopUpContent2).startsWith("Correct answer text"));

        next(recreate);
        buildLines(recreate, english, 1);
        assertEquals(".PopUpRecreate", opens(recreate, R.id.nextLineBut));
        assertEquals(1L, read("newDia23/recreateState"));
        assertEquals(1L, read("earnedScore"));
        assertEquals("1 / 3", text(recreate, R.id.loopText));
    }

    @Test
    public void withNoOneSignedInAFinishedPassIsCountedButNotStored() {
        FirebaseAuth.getInstance().signOut();
        // loopCount is static and survives earlier tests in the same process, so it is reset here.
        Recreate.loopCount = 0; // as in a new process: no stored count replaces it
        SpeakitDialogs.currentDialogId = 23;
        Recreate recreate = open(Recreate.class);
        next(recreate);
        buildLines(recreate, lines(23, ""), 0);
        assertEquals(".PopUpRecreate", opens(recreate, R.id.nextLineBut));
        assertEquals("1 / 3", text(recreate, R.id.loopText));
    }

    @Test
    public void aWrongAnswerKeepsTheLineUntilItIsBuiltRight() {
        SpeakitDialogs.currentDialogId = 1;
        String[] english = lines(1, "");
        Recreate recreate = open(Recreate.class);
        next(recreate);
        // Arrays.asList is a view, so reversing it reorders the words; all but the last are
        // placed, leaving Done hidden until the last word fills the answer.
        List<String> reversed = Arrays.asList(english[0].split(" "));
        java.util.Collections.reverse(reversed);
        tiles(recreate, String.join(" ", reversed.subList(0, reversed.size() - 1)));
        assertEquals(View.INVISIBLE, shown(recreate, R.id.doneCreateBut)); // only a full answer can be checked
        build(recreate, reversed.get(reversed.size() - 1));
        assertEquals(".PopUpRecreate", nextScreen(recreate));
        assertTrue(text(open(PopUpRecreate.class), R.id.loopPopUpContent2).startsWith("Wrong answer text"));
        // After a wrong answer the Next button stays hidden.
        assertEquals(View.GONE, shown(recreate, R.id.nextLineBut));

        while (shown(recreate, R.id.test20) == View.VISIBLE) click(recreate, R.id.test20);
        build(recreate, english[0]);
        assertEquals(View.VISIBLE, shown(recreate, R.id.nextLineBut));
        // After a right answer, tapping the first answer slot leaves the word in place.
        click(recreate, R.id.test20); // a right answer stays put
        assertEquals(english[0].split(" ")[0], text(recreate, R.id.test20));
    }

    @Test
    public void threePassesWithTwoKindsOfHintCompleteTheStageAndRepeatReopensIt() {
        SpeakitDialogs.currentDialogId = 1;
        String[] english = lines(1, "");
        Recreate recreate = open(Recreate.class);
        played.clear();
        // In the first pass each line plays its slow clip as it is shown.
        next(recreate);
        buildLines(recreate, english, 0);
        next(recreate);
        assertTrue(played.containsAll(clips(R.raw.lev0diaslow0_7, R.raw.lev0diaslow0_8, R.raw.lev0diaslow0_9,
                R.raw.lev0diaslow0_10, R.raw.lev0diaslow0_11))); // the first pass plays each line

        // The second pass plays no clip and shows the Rus2 line as a hint.
        played.clear();
        next(recreate);
        assertTrue(played.isEmpty());
        assertEquals("Hint: " + lines(1, "Rus2")[0], text(recreate, R.id.hintPhrase));
        // Building the first two lines leads to the listen tip on the third line; closing it hides
        // the tip before the rest are built.
        buildLines(recreate, Arrays.copyOf(english, 2), 0);
        next(recreate);
        assertEquals(View.VISIBLE, shown(recreate, R.id.listenTip));
        click(recreate, R.id.closeHintBut);
        assertEquals(View.GONE, shown(recreate, R.id.listenTip));
        buildLines(recreate, english, 2);
        next(recreate);

        // The third pass shows the Rus line as the hint.
        next(recreate);
        assertEquals("Hint: " + lines(1, "Rus")[0], text(recreate, R.id.hintPhrase));
        buildLines(recreate, english, 0);
        assertEquals(".PopUpRecreate", opens(recreate, R.id.nextLineBut));
        // Only one PopUpRecreate starts for the last pass, and only one coin is added, giving 3
        // coins and 3 stored passes.
        assertNull(nextScreen(recreate)); // the last pass is handled once: one popup, one coin
        assertEquals(3L, read("newDia1/recreateState"));
        assertEquals(3L, read("earnedScore"));
        assertEquals("3", text(recreate, R.id.earningsAmount));
        assertEquals(app.getString(R.string.explain18), text(open(PopUpRecreate.class), R.id.loopPopUpContent2));
        assertEquals(".Cate", opens(recreate, R.id.nextLineBut));

        // Repeat lowers the stored count to 2 and relabels the button Start, reopening the stage
        // for another pass.
        click(recreate, R.id.repeatBut);
        assertEquals(2L, read("newDia1/recreateState"));
        assertEquals("Start", text(recreate, R.id.nextLineBut));
    }
}
