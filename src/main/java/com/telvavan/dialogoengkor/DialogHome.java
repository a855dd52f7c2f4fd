/*
 * Shows one selected dialog and lets the user hear it in two ways, then routes the start button by
 * progress and subscription. onCreate picks the title, grammar item, text lines and clip list by
 * the position SpeakitDialogs.currentDialogId. Fast playback steps one MediaPlayer through
 * fastClipIds, moving on in onCompletion. Phrase playback plays phraseIds at 0.75 speed with the
 * header clip between phrases, chained through the completion listeners set in playNextPhrase and
 * playIntroTrack. Each mode stops the other before it starts, and the pause flag and the two
 * indexes are shared across these methods. onStart writes the current dialog to Firebase and
 * listens for lastDia, earnedScore and status flags, which updateStartButton and the start
 * button's click handler read.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements OnCompletionListener only for the fast player, which registers this activity; the
 * phrase player gets its own lambda listeners instead.
 */
public class DialogHome extends AppCompatActivity implements  MediaPlayer.OnCompletionListener {

    TextView titleView, vocabView, grammarView,keyDetailsView, keyInfoView;
    Button startButton;
    ImageView stopFastButton, playFastButton,stopPhraseButton, playPhraseButton,pauseButton, backButton;

    /**
     * Static, so one value is shared by every instance of this activity; onCreate reassigns it for
     * the dialog being shown.
     */
    private static int[] fastClipIds;
    /**
     * Points to the same array object as fastClipIds once onCreate has picked the dialog; both
     * modes play the same clips.
     */
    int [] phraseIds;
    /**
     * Null whenever no fast playback is running; the play-fast click creates it, and
     * stopFastPlayback and releaseFastPlayer release it and set it back to null.
     */
    private MediaPlayer fastPlayer = null;
    /**
     * Null outside phrase playback; the play-phrase click creates it, and resetPhrasePlayback and
     * releasePhrasePlayer release it.
     */
    private MediaPlayer phrasePlayer = null;
    /**
     * Plays the short click sound; built in onCreate and released in onDestroy.
     */
    private SoundPool soundPool;
    /**
     * Id returned by soundPool.load, used by playSound; only valid after the load completes.
     */
    int soundId;
    Resources resources;
    /**
     * wordList and grammarList come from splitting comma-separated strings, so their entries line
     * up by position with the dialogs only as long as the strings keep that order.
     */
    String [] dialogNames, grammarItems, wordList, grammarList;
    String selectedWord,selectedGrammar,dialogKey;
    SharedPreferences prefs;
    ConstraintLayout startButtonLayout;
    /**
     * Boxed Longs because the database listener casts its values to Long; they are compared with
     * int entries of dialogIndex by unboxing to numbers.
     */
    Long earnedScore, lastDialog ;
    /**
     * A value of 1 in either field sends the start button straight to ListenRepeat and paints it
     * as open.
     */
    int userStatus, adminStatus;
    /**
     * level0Dialog*Audio arrays each hold one whole dialog as a single clip list.
     */
    int []level0Dialog0Audio, level0Dialog1Audio, level0Dialog2Audio,level0Dialog3Audio ;
    /**
     * Each First/Second pair holds one dialog split into two halves; for levels 1 to 3 the halves
     * are joined into one list in the phrases table.
     */
    int []level0Dialog0FirstAudio, level0Dialog0SecondAudio,level0Dialog1FirstAudio, level0Dialog1SecondAudio ;
    int []level0Dialog2FirstAudio, level0Dialog2SecondAudio,level0Dialog3FirstAudio, level0Dialog3SecondAudio ;
    int []level1Dialog0FirstAudio, level1Dialog0SecondAudio,level1Dialog1FirstAudio, level1Dialog1SecondAudio ;
    int []level1Dialog2FirstAudio, level1Dialog2SecondAudio,level1Dialog3FirstAudio, level1Dialog3SecondAudio ;
    int []level2Dialog0FirstAudio, level2Dialog0SecondAudio,level2Dialog1FirstAudio, level2Dialog1SecondAudio ;
    int []level2Dialog2FirstAudio, level2Dialog2SecondAudio,level2Dialog3FirstAudio, level2Dialog3SecondAudio ;
    int []level3Dialog0FirstAudio, level3Dialog0SecondAudio,level3Dialog1FirstAudio, level3Dialog1SecondAudio ;
    int []level3Dialog2FirstAudio, level3Dialog2SecondAudio,level3Dialog3FirstAudio, level3Dialog3SecondAudio ;

    /**
     * Text lines of the selected dialog; loadDialogText prints them into vocabView, so they must
     * be set before it runs.
     */
    String [] russianLines;
    /**
     * Both are assigned in onStart and only when a user is signed in.
     */
    DatabaseReference dialogRef, userRef;

    // INITIALIZE PLAYING INDEX FOR THE FAST PLAYING
    int fastIndex = 0;
    // INITIALIZE PLAYING INDEX FOR THE PHRASE PLAYING
    int phraseIndex = 0;
    /**
     * Not read anywhere in this class.
     */
    Boolean defaultFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or they return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_home);

        // The preference file name comes from a string resource, so other screens that read the
        // same resource share this file.
        prefs   = getSharedPreferences(getResources().getString(R.string.sharedp), MODE_PRIVATE);
        // Its length bounds the selection loop, while its values are matched against
        // currentDialogId to find dialogKey and against lastDialog to find the free dialogs.
        int[] dialogIndex = getResources().getIntArray(R.array.dialogarray_test);
        String[] dialogKeys = getResources().getStringArray(R.array.diaAarray);
        // Placeholder values until the database listener replaces them; if 5 matches none of
        // dialogIndex[0..3], a start click before data arrives goes to SubscriptionOptions.
        lastDialog  = 5L;
        earnedScore = 0L;
        userStatus  = 0;
        adminStatus = 0;
        startButton = findViewById(R.id.butStartDia);
        startButtonLayout   = findViewById(R.id.startButLayout);
        // Initial label; updateStartButton overwrites it once database values are known.
        startButton.setText(R.string.nowBut);
        titleView       = findViewById(R.id.diaTitle);
        vocabView       = findViewById(R.id.diaHomeVocab);
        grammarView     = findViewById(R.id.diaHomeGrammar);
        keyDetailsView   = findViewById(R.id.textView59Hide);
        keyInfoView     = findViewById(R.id.textView59);
        // Details start hidden; clicking keyInfoView shows them, and clicking the details or
        // closeButton3 hides them.
        keyDetailsView.setVisibility(View.GONE);
        String keyInfoText = getResources().getString(R.string.threekeys);
        String keyDetailsText = getResources().getString(R.string.keyDetails);

        // FROM_HTML_MODE_LEGACY renders the HTML markup held in the string resources as styled
        // text.
        keyInfoView.setText(Html.fromHtml(keyInfoText,Html.FROM_HTML_MODE_LEGACY));
        keyDetailsView.setText(Html.fromHtml(keyDetailsText,Html.FROM_HTML_MODE_LEGACY));
        resources   = getResources();
        String learnedWordsText = getString(R.string.learnedWords);
        String learnedGrammarText = getString(R.string.learnedGrammar);

        grammarItems    = resources.getStringArray(R.array.diaGrammar);
        // Position i of wordList is read for dialog i in loadDialogText, so the string needs at
        // least as many comma-separated entries as the selected position plus one.
        wordList        = learnedWordsText.split(",");
        grammarList     = learnedGrammarText.split(",");
        dialogNames     = resources.getStringArray(R.array.diaNames);
        // Pause only affects phrase playback; fast playback has only play and stop.
        pauseButton     = findViewById(R.id.pausePhraseBut);

        // LESSONS TO CHOOSE FROM

        String[] lev00Dialog0Rus = resources.getStringArray(R.array.lev00dia0Rus);
        String[] lev00Dialog1Rus = resources.getStringArray(R.array.lev00dia1Rus);
        String[] lev00Dialog2Rus = resources.getStringArray(R.array.lev00dia2Rus);
        String[] lev00Dialog3Rus = resources.getStringArray(R.array.lev00dia3Rus);

        // These arrays feed the RussianExamples table by dialog position; each holds the text
        // lines shown for one dialog.
        String[] lev0Dialog0Rus = resources.getStringArray(R.array.lev0dia0Rus);
        String[] lev0Dialog1Rus = resources.getStringArray(R.array.lev0dia1Rus);
        String[] lev0Dialog2Rus = resources.getStringArray(R.array.lev0dia2Rus);
        String[] lev0Dialog3Rus = resources.getStringArray(R.array.lev0dia3Rus);

        String[] lev1Dialog0Rus = resources.getStringArray(R.array.lev1dia0Rus);
        String[] lev1Dialog1Rus = resources.getStringArray(R.array.lev1dia1Rus);
        String[] lev1Dialog2Rus = resources.getStringArray(R.array.lev1dia2Rus);
        String[] lev1Dialog3Rus = resources.getStringArray(R.array.lev1dia3Rus);

        String[] lev2Dialog0Rus = resources.getStringArray(R.array.lev2dia0Rus);
        String[] lev2Dialog1Rus = resources.getStringArray(R.array.lev2dia1Rus);
        String[] lev2Dialog2Rus = resources.getStringArray(R.array.lev2dia2Rus);
        String[] lev2Dialog3Rus = resources.getStringArray(R.array.lev2dia3Rus);

        String[] lev3Dialog0Rus = resources.getStringArray(R.array.lev3dia0Rus);
        String[] lev3Dialog1Rus = resources.getStringArray(R.array.lev3dia1Rus);
        String[] lev3Dialog2Rus = resources.getStringArray(R.array.lev3dia2Rus);
        String[] lev3Dialog3Rus = resources.getStringArray(R.array.lev3dia3Rus);

        String[] lev4Dialog0Rus = resources.getStringArray(R.array.lev4dia0Rus);
        String[] lev4Dialog1Rus = resources.getStringArray(R.array.lev4dia1Rus);
        String[] lev4Dialog2Rus = resources.getStringArray(R.array.lev4dia2Rus);
        String[] lev4Dialog3Rus = resources.getStringArray(R.array.lev4dia3Rus);

        String[] lev5Dialog0Rus = resources.getStringArray(R.array.lev5dia0Rus);
        String[] lev5Dialog1Rus = resources.getStringArray(R.array.lev5dia1Rus);
        String[] lev5Dialog2Rus = resources.getStringArray(R.array.lev5dia2Rus);
        String[] lev5Dialog3Rus = resources.getStringArray(R.array.lev5dia3Rus);

        String[] lev6Dialog0Rus = resources.getStringArray(R.array.lev6dia0Rus);
        String[] lev6Dialog1Rus = resources.getStringArray(R.array.lev6dia1Rus);
        String[] lev6Dialog2Rus = resources.getStringArray(R.array.lev6dia2Rus);
        String[] lev6Dialog3Rus = resources.getStringArray(R.array.lev6dia3Rus);

        // In the table built next, positions 0-19 take levels 0 to 4 in order, 20-23 take the
        // lev00 arrays, 24-27 and 28-31 both take the level 5 arrays, 32-35 level 6 and 36-39
        // level 7, giving 40 entries.
        String[] lev7Dialog0Rus = resources.getStringArray(R.array.lev7dia0Rus);
        String[] lev7Dialog1Rus = resources.getStringArray(R.array.lev7dia1Rus);
        String[] lev7Dialog2Rus = resources.getStringArray(R.array.lev7dia2Rus);
        String[] lev7Dialog3Rus = resources.getStringArray(R.array.lev7dia3Rus);

        // LEVEL 5 LINES ARE USED FOR TWO GROUPS OF DIALOGS
        String[][] RussianExamples = {
                lev0Dialog0Rus,lev0Dialog1Rus,lev0Dialog2Rus, lev0Dialog3Rus,
                lev1Dialog0Rus,lev1Dialog1Rus,lev1Dialog2Rus, lev1Dialog3Rus,
                lev2Dialog0Rus,lev2Dialog1Rus,lev2Dialog2Rus, lev2Dialog3Rus,
                lev3Dialog0Rus,lev3Dialog1Rus,lev3Dialog2Rus, lev3Dialog3Rus,
                lev4Dialog0Rus,lev4Dialog1Rus,lev4Dialog2Rus, lev4Dialog3Rus,
                lev00Dialog0Rus,lev00Dialog1Rus,lev00Dialog2Rus, lev00Dialog3Rus,
                lev5Dialog0Rus,lev5Dialog1Rus,lev5Dialog2Rus, lev5Dialog3Rus,
                lev5Dialog0Rus,lev5Dialog1Rus,lev5Dialog2Rus, lev5Dialog3Rus,
                lev6Dialog0Rus,lev6Dialog1Rus, lev6Dialog2Rus,lev6Dialog3Rus,
                lev7Dialog0Rus,lev7Dialog1Rus, lev7Dialog2Rus,lev7Dialog3Rus,

        } ;

        // INITIALIZE MP3 SPLIT PARTS FOR FASTER PLAYING
        // LEVEL 00
        level0Dialog2Audio = new int[]{
                R.raw.lev0000_dia2_0,
                R.raw.lev0000_dia2_1,
                R.raw.lev0000_dia2_2,
                R.raw.lev0000_dia2_3,
                R.raw.lev0000_dia2_4,
                R.raw.lev0000_dia2_5,
                R.raw.lev0000_dia2_6,
        };

        // The level 00 lists are whole dialogs and take positions 20-23 of the phrases table.
        level0Dialog0Audio   = new int[]{
                R.raw.lev0000_dia0_0,
                R.raw.lev0000_dia0_1,
                R.raw.lev0000_dia0_2,
                R.raw.lev0000_dia0_3,
                R.raw.lev0000_dia0_4,
                R.raw.lev0000_dia0_5,
        };
        level0Dialog1Audio  = new int[]{
                R.raw.lev00_dia1_0,
                R.raw.lev0000_dia1_1,
                R.raw.lev0000_dia1_2,
                R.raw.lev0000_dia1_3,
                R.raw.lev0000_dia1_4,
                R.raw.lev0000_dia1_5,
                R.raw.lev0000_dia1_6,
        };

        level0Dialog3Audio = new int[]{
                R.raw.lev0000_dia3_0,
                R.raw.lev0000_dia3_1,
                R.raw.lev0000_dia3_2,
                R.raw.lev0000_dia3_3,
                R.raw.lev0000_dia3_4,
        };

        // LEVEL 0

        level0Dialog0FirstAudio  = new int[]{
                R.raw.lev0dia0_0,
                R.raw.lev0dia0_1,
                R.raw.lev0dia0_2,
                R.raw.lev0dia0_3,
                R.raw.lev0dia0_4,
                R.raw.lev0dia0_5,
                R.raw.lev0dia0_6,
        };

        level0Dialog0SecondAudio  = new int[]{
                R.raw.lev0dia0_7,
                R.raw.lev0dia0_8,
                R.raw.lev0dia0_9,
                R.raw.lev0dia0_10,
                R.raw.lev0dia0_11,
        };

        level0Dialog1FirstAudio = new int[]{
                R.raw.lev0dia1_0,
                R.raw.lev0dia1_1,
                R.raw.lev0dia1_2,
                R.raw.lev0dia1_3,
                R.raw.lev0dia1_4,
                R.raw.lev0dia1_5,
        };

        level0Dialog1SecondAudio = new int[]{
                R.raw.lev0dia1_6,
                R.raw.lev0dia1_7,
                R.raw.lev0dia1_8,
                R.raw.lev0dia1_9,
                R.raw.lev0dia1_10,
                R.raw.lev0dia1_11,
        };

        level0Dialog2FirstAudio = new int[]{
                R.raw.lev0dia2_0,
                R.raw.lev0dia2_1,
                R.raw.lev0dia2_2,
                R.raw.lev0dia2_3,
                R.raw.lev0dia2_4,
                R.raw.lev0dia2_5,
                R.raw.lev0dia2_6,
        };

        level0Dialog2SecondAudio = new int[]{
                R.raw.lev0dia2_4,
                R.raw.lev0dia2_7,
                R.raw.lev0dia2_8,
                R.raw.lev0dia2_9,
                R.raw.lev0dia2_10,
                R.raw.lev0dia2_11,
        };

        // Clips play in array order, not by the number in their names, so this half plays its
        // listed entries exactly as written here.
        level0Dialog3FirstAudio = new int[]{
                R.raw.lev0dia3_0,
                R.raw.lev0dia3_1,
                R.raw.lev0dia3_2,
                R.raw.lev0dia3_3,
                R.raw.lev0dia3_4,
                R.raw.lev0dia3_9,
                R.raw.lev0dia3_10,
        };

        level0Dialog3SecondAudio = new int[]{
                R.raw.lev0dia3_5,
                R.raw.lev0dia3_6,
                R.raw.lev0dia3_7,
                R.raw.lev0dia3_8,
                R.raw.lev0dia3_11,
                R.raw.lev0dia3_12,
        };

        // LEVEL 1

        level1Dialog0FirstAudio  = new int[]{
                R.raw.lev1dia0_0,
                R.raw.lev1dia0_1,
                R.raw.lev1dia0_2,
                R.raw.lev1dia0_3,
                R.raw.lev1dia0_4,
                R.raw.lev1dia0_5,
        };

        // Joined after level1Dialog0FirstAudio in the phrases table, these 6 clips follow its 6,
        // giving a 12-clip list for that position.
        level1Dialog0SecondAudio  = new int[]{
                R.raw.lev1dia0_6,
                R.raw.lev1dia0_7,
                R.raw.lev1dia0_8,
                R.raw.lev1dia0_9,
                R.raw.lev1dia0_10,
                R.raw.lev1dia0_11,
        };

        level1Dialog1FirstAudio = new int[]{
                R.raw.lev1dia1_0,
                R.raw.lev1dia1_1,
                R.raw.lev1dia1_2,
                R.raw.lev1dia1_3,
                R.raw.lev1dia1_4,
                R.raw.lev1dia1_5

        };

        level1Dialog1SecondAudio = new int[]{
                R.raw.lev1dia1_6,
                R.raw.lev1dia1_7,
                R.raw.lev1dia1_8,
                R.raw.lev1dia1_9,
                R.raw.lev1dia1_10,
                R.raw.lev1dia1_11,
        };

        level1Dialog2FirstAudio = new int[]{
                R.raw.lev1dia2_0,
                R.raw.lev1dia2_1,
                R.raw.lev1dia2_2,
                R.raw.lev1dia2_3,
                R.raw.lev1dia2_4,
                R.raw.lev1dia2_5,
        };

        level1Dialog2SecondAudio = new int[]{
                R.raw.lev1dia2_6,
                R.raw.lev1dia2_7,
                R.raw.lev1dia2_8,
                R.raw.lev1dia2_9,
                R.raw.lev1dia2_10,
                R.raw.lev1dia2_11,
        };

        level1Dialog3FirstAudio = new int[]{
                R.raw.lev1dia3_0,
                R.raw.lev1dia3_1,
                R.raw.lev1dia3_2,
                R.raw.lev1dia3_3,
                R.raw.lev1dia3_4,
                R.raw.lev1dia3_5,
        };

        // Eight clips here, so the joined list for this dialog has 6 + 8 = 14 entries.
        level1Dialog3SecondAudio = new int[]{
                R.raw.lev1dia3_6,
                R.raw.lev1dia3_7,
                R.raw.lev1dia3_8,
                R.raw.lev1dia3_9,
                R.raw.lev1dia3_10,
                R.raw.lev1dia3_11,
                R.raw.lev1dia3_12,
                R.raw.lev1dia3_13,
        };

        // LEVEL 2
        level2Dialog0FirstAudio = new int[]{
                R.raw.lev2dia0_0,
                R.raw.lev2dia0_1,
                R.raw.lev2dia0_2,
                R.raw.lev2dia0_3,
                R.raw.lev2dia0_4,
                R.raw.lev2dia0_5,
        };

        level2Dialog0SecondAudio = new int[]{
                R.raw.lev2dia0_6,
                R.raw.lev2dia0_7,
                R.raw.lev2dia0_8,
                R.raw.lev2dia0_9,
                R.raw.lev2dia0_10,
                R.raw.lev2dia0_11,
        };

        level2Dialog1FirstAudio  = new int[]{
                R.raw.lev2dia1_0,
                R.raw.lev2dia1_1,
                R.raw.lev2dia1_2,
                R.raw.lev2dia1_3,
                R.raw.lev2dia1_4,
                R.raw.lev2dia1_5,
        };

        level2Dialog1SecondAudio  = new int[]{
                R.raw.lev2dia1_6,
                R.raw.lev2dia1_7,
                R.raw.lev2dia1_8,
                R.raw.lev2dia1_9,
                R.raw.lev2dia1_10,
        };

        level2Dialog2FirstAudio = new int[]{
                R.raw.lev2dia2_0,
                R.raw.lev2dia2_1,
                R.raw.lev2dia2_2,
                R.raw.lev2dia2_3,
                R.raw.lev2dia2_4,
                R.raw.lev2dia2_5,
        };

        level2Dialog2SecondAudio = new int[]{
                R.raw.lev2dia2_6,
                R.raw.lev2dia2_7,
                R.raw.lev2dia2_8,
                R.raw.lev2dia2_9,
                R.raw.lev2dia2_10,
                R.raw.lev2dia2_11,
        };

        level2Dialog3FirstAudio = new int[]{
                R.raw.lev2dia3_0,
                R.raw.lev2dia3_1,
                R.raw.lev2dia3_2,
                R.raw.lev2dia3_3,
        };

        // Joined with the four-clip first half at phrases position 15, giving 9 clips; positions
        // 26-27 and 30-31 use the two halves as separate lists.
        level2Dialog3SecondAudio = new int[]{
                R.raw.lev2dia3_4,
                R.raw.lev2dia3_5,
                R.raw.lev2dia3_6,
                R.raw.lev2dia3_7,
                R.raw.lev2dia3_8,
        };

        // LEVEL 3
        level3Dialog0FirstAudio = new int[]{
                R.raw.lev3dia0_0,
                R.raw.lev3dia0_1,
                R.raw.lev3dia0_2,
                R.raw.lev3dia0_3,
                R.raw.lev3dia0_4,
                R.raw.lev3dia0_5,

        };

        level3Dialog0SecondAudio = new int[]{
                R.raw.lev3dia0_6,
                R.raw.lev3dia0_7,
                R.raw.lev3dia0_8,
                R.raw.lev3dia0_9,
                R.raw.lev3dia0_10,
                R.raw.lev3dia0_11,
                R.raw.lev3dia0_12,
        };

        level3Dialog1FirstAudio = new int[]{
                R.raw.lev3dia1_0,
                R.raw.lev3dia1_1,
                R.raw.lev3dia1_2,
                R.raw.lev3dia1_3,
                R.raw.lev3dia1_4,
        };

        level3Dialog1SecondAudio = new int[]{
                R.raw.lev3dia1_5,
                R.raw.lev3dia1_6,
                R.raw.lev3dia1_7,
                R.raw.lev3dia1_8,
                R.raw.lev3dia1_9,
        };

        level3Dialog2FirstAudio = new int[]{
                R.raw.lev3dia2_0,
                R.raw.lev3dia2_1,
                R.raw.lev3dia2_2,
                R.raw.lev3dia2_3,
                R.raw.lev3dia2_4,
        };

        level3Dialog2SecondAudio = new int[]{
                R.raw.lev3dia2_5,
                R.raw.lev3dia2_6,
                R.raw.lev3dia2_7,
                R.raw.lev3dia2_8,
                R.raw.lev3dia2_9,
                R.raw.lev3dia2_10,
        };

        level3Dialog3FirstAudio = new int[]{
                R.raw.lev3dia3_0,
                R.raw.lev3dia3_1,
                R.raw.lev3dia3_2,
                R.raw.lev3dia3_3,
                R.raw.lev3dia3_4,
                R.raw.lev3dia3_5,
        };

        // In the phrases table built next, positions 0-7 hold the level 0 halves one per entry,
        // 8-19 the joined level 1 to 3 dialogs, 20-23 the level 00 lists, 24-31 the level 2 dialog
        // 2 and 3 halves twice over, and 32-39 the level 3 halves, 40 entries in all.
        level3Dialog3SecondAudio = new int[]{
                R.raw.lev3dia3_6,
                R.raw.lev3dia3_7,
                R.raw.lev3dia3_8,
                R.raw.lev3dia3_9,
                R.raw.lev3dia3_10,
                R.raw.lev3dia3_11,
        };

        // AUDIO FILES LISTS BASED ON EACH LESSON FILE
        int[][] phrases = {
                level0Dialog0FirstAudio,level0Dialog0SecondAudio,
                level0Dialog1FirstAudio,level0Dialog1SecondAudio,
                level0Dialog2FirstAudio,level0Dialog2SecondAudio,
                level0Dialog3FirstAudio,level0Dialog3SecondAudio,
                join(level1Dialog0FirstAudio,level1Dialog0SecondAudio), join(level1Dialog1FirstAudio,level1Dialog1SecondAudio),
                join(level1Dialog2FirstAudio,level1Dialog2SecondAudio), join(level1Dialog3FirstAudio,level1Dialog3SecondAudio),
                join(level2Dialog0FirstAudio,level2Dialog0SecondAudio), join(level2Dialog1FirstAudio,level2Dialog1SecondAudio),
                join(level2Dialog2FirstAudio,level2Dialog2SecondAudio), join(level2Dialog3FirstAudio,level2Dialog3SecondAudio),
                join(level3Dialog0FirstAudio,level3Dialog0SecondAudio), join(level3Dialog1FirstAudio,level3Dialog1SecondAudio),
                join(level3Dialog2FirstAudio,level3Dialog2SecondAudio), join(level3Dialog3FirstAudio,level3Dialog3SecondAudio),
                level0Dialog0Audio,level0Dialog1Audio,
                level0Dialog2Audio, level0Dialog3Audio,
                level2Dialog2FirstAudio,level2Dialog2SecondAudio,
                level2Dialog3FirstAudio, level2Dialog3SecondAudio,
                level2Dialog2FirstAudio,level2Dialog2SecondAudio,
                level2Dialog3FirstAudio, level2Dialog3SecondAudio,
                level3Dialog0FirstAudio,level3Dialog0SecondAudio,
                level3Dialog1FirstAudio, level3Dialog1SecondAudio,
                level3Dialog2FirstAudio,level3Dialog2SecondAudio,
                level3Dialog3FirstAudio, level3Dialog3SecondAudio,
        };

        // CREATE AN INSTANCE OF SOUNDPOOL TO PLAY CLICK SOUND
        AudioAttributes    audioAttributes     =  new AudioAttributes.Builder()
                                                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                                        .build();
        // CREATE AN INSTANCE OF SOUNDPOOL AND SET SETTINGS
        soundPool   = new SoundPool.Builder()
                .setMaxStreams(6)
                .setAudioAttributes(audioAttributes)
                .build();
        // PLAY CLICK SOUND ONCE IT IS LOADED
        soundPool.setOnLoadCompleteListener((pool, id, status) -> playSound());
        // Loading is asynchronous; the load-complete listener set just above plays the click once
        // the clip is ready, so the sound is heard when the screen opens.
        soundId = soundPool.load(this, R.raw.sound_text_bubble, 1);
        // CLOSE KEY INFO
        ImageView keyBut = findViewById(R.id.closeButton3);
        // Close icon for the key details panel.
        keyBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyDetailsView.setVisibility(View.GONE);
            }
        });
        // Tapping the short key info reveals the longer details.
        keyInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyDetailsView.setVisibility(View.VISIBLE);
            }
        });
        // Tapping the details themselves hides them again.
        keyDetailsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyDetailsView.setVisibility(View.GONE);
            }
        });

        // STAGE 1 HAS NO ACTION
        ImageButton stage1 = findViewById(R.id.stage1);
        // Empty listener, so tapping this stage does nothing.
        stage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Each stage button below starts another screen on top of this one without finishing it.
        ImageButton stage3 = findViewById(R.id.stage3);
        stage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DialogHome.this,ListenRepeat.class));
            }
        });

        ImageButton stage4 = findViewById(R.id.stage4);
        // Marks this stage as the current one.
        stage4.setBackgroundResource(R.drawable.bott_round_1);
        stage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts this same activity class again for the current dialog.
                startActivity(new Intent(DialogHome.this,DialogHome.class));
            }
        });

        ImageButton stage5 = findViewById(R.id.stage5);
        stage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DialogHome.this,Cate.class));
            }
        });

        ImageButton stage6 = findViewById(R.id.stage6);
        stage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DialogHome.this,Harry.class));
            }
        });

        ImageButton stage7 = findViewById(R.id.stage7);
        stage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DialogHome.this,SpeakTest.class));
            }
        });

        ImageButton stage0 = findViewById(R.id.stage0);
        stage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(DialogHome.this,SpeakitDialogs.class));
            }
        });


        // GET THE ACTUAL SELECTED DIALOG INDEX AND SELECT ITS TITLE, AUDIO CLIPS AND LINES
        for(int i=0; i<dialogIndex.length;i++)
        {
            // The title, clip list and text lines are picked by position, so currentDialogId 3
            // gives dialogNames[3], phrases[3] and RussianExamples[3].
            if(SpeakitDialogs.currentDialogId==i)
            {
                titleView.setText(dialogNames[i]);
                    // Both modes share this array; only positions below dialogIndex.length are
                    // tried, so a larger id leaves these fields unassigned.
                    fastClipIds = phrases[i];
                    phraseIds = phrases[i];
                    russianLines = RussianExamples[i];
            }
            // Unlike the lines above, the key is matched by value: it is the entry of dialogKeys
            // whose dialogIndex value equals currentDialogId.
            if(dialogIndex[i]==SpeakitDialogs.currentDialogId)
            {
                dialogKey = dialogKeys[i];
            }
        }

        playFastButton = findViewById(R.id.playFastBut);
        stopFastButton = findViewById(R.id.stopFastBut);
        playPhraseButton    = findViewById(R.id.playPhraseBut);
        stopPhraseButton    = findViewById(R.id.stopPhraseBut);

        // Disabled while fast playback runs and enabled again by stopFastPlayback.
        playFastButton.setEnabled(true);



        // STOP FAST REVIEWING
        stopFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alpha 155 dims the button that was just used and 255 shows the other one at full
                // strength.
                stopFastButton.getDrawable().setAlpha(155);
                playFastButton.getDrawable().setAlpha(255);
                // Releases the player and rewinds fastIndex, so the next play starts from the
                // first clip.
                stopFastPlayback();
            }
        });

        // PLAY FAST REVIEWING
        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopFastButton.getDrawable().setAlpha(255);
                playFastButton.getDrawable().setAlpha(155);
                // Drops any leftover player before a new one is created for the first clip.
                releaseFastPlayer();
                fastPlayer = MediaPlayer.create(DialogHome.this, fastClipIds[0]);

                // Routes each clip's end to onCompletion, which loads the next clip.
                fastPlayer.setOnCompletionListener(DialogHome.this);
                // Resets the new player and loads fastClipIds[fastIndex] itself, so the clip
                // passed to create only serves to build the player.
                playNextFastClip();
                playFastButton.setEnabled(false);
                playSound();

            }
        });


        // Must run after the selection loop, since it reads russianLines and the selected
        // position.
        loadDialogText();

        // PAUSE PHRASE DIALOG
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dims only the pause icon; stop and play are shown at full strength.
                stopPhraseButton.getDrawable().setAlpha(250);
                playPhraseButton.getDrawable().setAlpha(255);
                pauseButton.getDrawable().setAlpha(155);
                // STOP THE PHRASE PLAYING AND PAUSE IT
                if (phrasePlayer != null && phrasePlayer.isPlaying()) {
                    // The flag keeps onResume and the completion chain from starting the player
                    // again until play is pressed.
                    paused = true;
                    phrasePlayer.pause();
                }

            }
        });

        // STOP PHRASE DIALOG
        stopPhraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Releases the phrase player and rewinds phraseIndex to 0, so the next play starts
                // from the first phrase.
                stopAllAudio();
                stopPhraseButton.getDrawable().setAlpha(150);
                playPhraseButton.getDrawable().setAlpha(255);
                pauseButton.getDrawable().setAlpha(255);
            }
        });


        // PLAY PHRASE DIALOG
        playPhraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPhraseButton.getDrawable().setAlpha(255);
                playPhraseButton.getDrawable().setAlpha(155);
                pauseButton.getDrawable().setAlpha(255);
                // Releasing here leaves phraseIndex as it was, so play after a pause begins at
                // phraseIds[phraseIndex], the phrase after the one interrupted.
                releasePhrasePlayer();
                paused  = false;
                // A fresh player is created, then playNextPhrase resets it and loads the clip at
                // the current index.
                phrasePlayer = MediaPlayer.create(DialogHome.this, phraseIds[0]);
                playNextPhrase();
                playSound();

            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Subscribed users always go on; otherwise dialogs at dialogIndex[2] and [3] need
                // 25 and 45 points, and a dialog outside the first four needs a subscription.
                int status = prefs.getInt("status",0);
                if (userStatus == 1 || adminStatus == 1) {
                    startActivity(new Intent(DialogHome.this, ListenRepeat.class));
                }
                else {

                    // With lastDialog equal to dialogIndex[3] and earnedScore 30, this test fails
                    // and the next one sends the user to ScoreBoard, since 30 < 45; at 50 the user
                    // reaches ListenRepeat.
                    if (lastDialog == dialogIndex[2] && earnedScore < 25)
                    {
                        Intent intent = new Intent(DialogHome.this, ScoreBoard.class);
                        startActivity(intent);
                    }
                    else if (lastDialog == dialogIndex[3] && earnedScore < 45)
                    {
                        Intent intent = new Intent(DialogHome.this, ScoreBoard.class);
                        startActivity(intent);
                    }
                    else if (lastDialog == dialogIndex[0] || lastDialog == dialogIndex[1] || lastDialog == dialogIndex[2] || lastDialog == dialogIndex[3])
                    {
                        Intent intent = new Intent(DialogHome.this, ListenRepeat.class);
                        startActivity(intent);
                    }
                    else
                    {
                        // Any dialog outside the first four leads to the subscription screen for a
                        // non-subscribed user.
                        Intent intent = new Intent(DialogHome.this, SubscriptionOptions.class);
                        startActivity(intent);
                    }
                }

            }
        });

        backButton  = findViewById(R.id.backToLevelsBut);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialog list without finishing this screen.
                Intent intent = new Intent(DialogHome.this, SpeakitDialogs.class);
                startActivity(intent);

            }
        });

        // Pads the root view by the system bar insets so content is not drawn beneath the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (view, insets) -> applyInsetPadding(view, insets));
    }

    // ONE DIALOG'S CLIPS: THE LEVEL 1 TO 3 AUDIO FILES HOLD ONE DIALOG IN TWO HALVES
    private static int[] join(int[] first, int[] second) {
        // copyOf makes an array of the combined length with the first half at the front and zeros
        // after it; for halves of 6 and 6 that gives 12 slots.
        int[] all = Arrays.copyOf(first, first.length + second.length);
        // Copies the second half into slots first.length onward, so 6 + 6 fills positions 6-11.
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    private static WindowInsetsCompat applyInsetPadding(View v, WindowInsetsCompat insets) {
        // Only the system bar insets are used, not cutout or keyboard insets.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        // Returned unconsumed, so child views still receive the insets.
        return insets;
    }
    // AFTER THE INTRO, PLAY THE NEXT PHRASE
    private void onIntroFinished(MediaPlayer mp) {
        // Completes the loop phrase, header, next phrase that phrase playback follows.
        playNextPhrase();
    }
    // AFTER A PHRASE, PLAY THE INTRO AGAIN
    private void onPhraseFinished(MediaPlayer mp) {
        // The header clip plays after every phrase, including the last one, before playNextPhrase
        // finds no more phrases and stops.
        playIntroTrack(); // play intro track
    }

    // FUNCTION TO ADVANCE THE PLAYING TO THE NEXT CLIP IN THE ARRAY
    private void playNextFastClip() {
        // The button stays disabled across the whole sequence and is enabled again only by
        // stopFastPlayback.
        playFastButton.setEnabled(false); // disable until finished
        // Stops and releases any phrase playback, so only one mode plays at a time.
        stopAllAudio();

        // For a 7-clip list, indexes 0 to 6 play in turn; the completion after clip 6 finds
        // fastIndex 7 and goes to the else branch.
        if (fastIndex < fastClipIds.length) {
            // Raw resources are read through a file descriptor with start offset and declared
            // length, since each clip is a slice of the packaged file.
            AssetFileDescriptor afd = getResources().openRawResourceFd(fastClipIds[fastIndex]);
            try {
                // Returns the player to the idle state so a new data source can be set on the same
                // instance.
                fastPlayer.reset(); // reset before reuse
                fastPlayer.setDataSource(
                        afd.getFileDescriptor(),
                        afd.getStartOffset(),
                        afd.getDeclaredLength()
                );
                fastPlayer.prepare(); // Prepare to start
                // The player keeps its own hold on the data after prepare, so the descriptor can
                // be closed here.
                afd.close(); // release file

            } catch (IllegalArgumentException | IllegalStateException | IOException ignored) {}
            fastPlayer.start();
            // Moved on only after start, so the index always points at the next clip to load.
            fastIndex++;
        } else {
            // Reset index and enable button after completion
            stopFastPlayback();
        }
    }
    // METHOD TO HANDLE COMPLETION OF AUDIO TRACK
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the fast player has this activity as its listener, so in practice calls arrive on
        // the else path.
        if (mp == phrasePlayer ) {
            playNextPhrase();
        }
        else {
            // LOAD THE NEXT CLIP ONLY AFTER THE CURRENT CLIP IS COMPLETED
            playNextFastClip();
        }

    }

    // MEDIA PLAYER IN DIALOG (ON PAUSE AND ON RESUME); paused IS SET BY THE PAUSE BUTTON ONLY
    private boolean paused = false;
    /**
     * Pauses only the phrase player; fast playback is stopped in onStop instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (phrasePlayer != null) {

            if (phrasePlayer.isPlaying()) {
                phrasePlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts phrase playback after the screen returns, unless the user paused it with the
        // pause button.
        if (phrasePlayer != null && !paused) {
            phrasePlayer.start();
        }
    }

    // PLAYING THE INTRO FOR THE SELECTED DIALOG
    private void playIntroTrack() {

        // PLAY THE INTRO AUDIO
        try {
            // Reset first because the player still holds the phrase that just finished.
            phrasePlayer.reset(); // reset before reuse
            // Builds an android.resource URI from the package name and the raw resource id of the
            // header clip.
            phrasePlayer.setDataSource(
                    DialogHome.this,
                    Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.header)

            );
            phrasePlayer.prepare(); // Prepare to start
            // When paused, the header is prepared but not started and gets no completion listener,
            // so the chain halts until play is pressed.
            if (!paused) {

                phrasePlayer.start();
                // Set after start, so this listener handles the end of the header and calls
                // onIntroFinished.
                phrasePlayer.setOnCompletionListener(mp -> onIntroFinished(mp));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // PLAYER MANAGEMENT FOR THE PHRASE AND FAST AUDIO
    private void releaseFastPlayer() {
        // Leaves fastIndex as it is; stopFastPlayback is the method that rewinds it.
        if (fastPlayer != null) {
            fastPlayer.reset();
            fastPlayer.release();
            fastPlayer = null;
        }
    }

    // SAVE PROGRESS AND CHECK USER SUBSCRIPTION STATUS

    @Override
    protected void onStart() {
        // Progress is written and read only for a signed-in user; otherwise lastDialog,
        // earnedScore and the status flags keep their defaults.
        super.onStart();
        if(FirebaseAuth.getInstance().getCurrentUser() != null)  {
            // GET SELECTED DIALOG INDEX AND REFERENCE
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

            // One map holds the fields written to both the user node and the dialog node.
            Map<String, Object> progressMap = new HashMap<>();
            int [] dialogIndex = getResources().getIntArray(R.array.dialogarray_test);
            String[] dialogKeys = getResources().getStringArray(R.array.diaAarray);
            if ( FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid).child(dialogKey) != null) {
                // The per-dialog node lives at databaseInfo/uid/dialogKey, so dialogKey must have
                // been set by the loop in onCreate.
                dialogRef   =  FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid).child(dialogKey);
                // Only the dialog node needs to know which dialog id it holds, but the same map
                // goes to both nodes, so the user node gets it too.
                progressMap.put("dialogId", SpeakitDialogs.currentDialogId);
            }
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid) != null) {
                userRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(uid);
                // Records the current dialog as the last one and stage 0; the listener below then
                // reads this value back into lastDialog.
                progressMap.put("lastDia", SpeakitDialogs.currentDialogId);
                progressMap.put("lastStage", 0);
                // updateChildren changes only the listed keys and leaves the rest of the node,
                // such as earnedScore and the status flags, in place.
                userRef.updateChildren(progressMap);
                dialogRef.updateChildren(progressMap);
                // Fires once with the node's current data and again on each change, refreshing the
                // start button each time.
                userRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // Both keys must be present for the stored progress to be used; otherwise
                        // the first free dialog and a zero score are assumed.
                        if(snapshot.hasChild("lastDia") && snapshot.hasChild("lastStage"))
                        {
                            // Integer values in the database come back as Long, which this cast
                            // relies on.
                            lastDialog = (Long) snapshot.child("lastDia").getValue();
                            if (snapshot.hasChild("earnedScore"))
                            {
                                earnedScore = (Long) snapshot.child("earnedScore").getValue();
                                updateStartButton();
                            }
                            else
                            {
                                earnedScore = 0L;
                                updateStartButton();
                            }
                        }
                        else{
                            // With no saved progress, the user is treated as being at the first
                            // dialog, which is free.
                            lastDialog = (long)dialogIndex[0];
                            earnedScore = 0L;
                            updateStartButton();

                        }
                        if (snapshot.hasChild("userStatus"))
                        {
                            // Stored as a number; only the value 1 counts as subscribed in the
                            // checks.
                            long  userSt = (Long) snapshot.child("userStatus").getValue();
                            userStatus = (int) userSt;

                        }

                        if (snapshot.hasChild("adminStatus"))
                        {
                            long  userSt = (Long) snapshot.child("adminStatus").getValue();
                            adminStatus = (int) userSt;

                        }
                        // Called again after the status flags are read, because the earlier calls
                        // ran before userStatus and adminStatus were updated.
                        updateStartButton();
                    }
                });
            }

        }
    }

    // STOP AND RESET THE FAST PLAYER WHEN THE SCREEN STOPS
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen always ends fast playback and enables its button again; phrase
        // playback is only paused, in onPause.
        stopFastPlayback();
    }

    // RELEASE AUDIO RESOURCES
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // RELEASE THE SOUNDPOOL WHEN DONE WITH IT
        soundPool.release();
        soundPool   = null;

        // RELEASE THE MEDIA PLAYER WHEN DONE WITH IT
        if (fastPlayer != null) {
            fastPlayer.reset();
            fastPlayer.release();
            fastPlayer = null;
        }
        if (phrasePlayer != null) {
            phrasePlayer.reset();
            phrasePlayer.release();
            phrasePlayer = null;
        }
    }

    // CLOSE THE SCREEN
    public void closeAnimated(View view) {
        // Only finishes the activity; onStop and onDestroy release the players and the sound pool.
        finish();
    }

    // LOAD SELECTED DIALOG TEXT
    public void loadDialogText(){
        // GET SELECTED DIALOG INDEX AND TEXT
        int[] dialogIndex   = getResources().getIntArray(R.array.dialogarray_test);
        // GET THE ACTUAL SELECTED DIALOG INDEX AND GET THE KEY WORD AND GRAMMAR
        for(int i=0;i<dialogIndex.length; i++)
        {
            // Picks by position, as the selection loop in onCreate does, so currentDialogId 2
            // gives wordList[2] and grammarItems[2].
            if(SpeakitDialogs.currentDialogId ==i)
            {
                selectedWord    = wordList[i];
                selectedGrammar = grammarItems[i];

            }
        }
        // If no position matched, selectedGrammar is still null and the view is left empty.
        grammarView.setText(selectedGrammar);
        for(int i=0; i<russianLines.length; i++) {
            // Each line is prefixed with a dash and ends in a newline, so lines A and B show as
            // "-A", "-B" on separate rows.
            String line = "-"+russianLines[i] + "\n";
            // Appends rather than replaces, so each call adds the lines after whatever the view
            // already holds.
            vocabView.append(line);

        }

    }

    // FUNCTION TO STOP ANY PREVIOUS AUDIO PLAYING
    public void stopAllAudio(){
        super.onStop();
        // Ends phrase playback and rewinds phraseIndex; fast playback is not touched here.
        resetPhrasePlayback();
    }
    // FUNCTION TO RUN THE PHRASE DIALOG PLAYING
    public void playNextPhrase() {

        // Starting or continuing phrases always ends fast playback and enables the fast button.
        stopFastPlayback();

        // For a 12-clip list, phrases 0 to 11 play with a header after each; the call after the
        // last header finds phraseIndex 12 and stops.
        if (phraseIndex < phraseIds.length) {
            // ADVANCE THE PHRASE INDEX
            try {
                // The player still holds the header or the previous phrase, so it must be reset
                // before a new source is set.
                phrasePlayer.reset(); // reset before reuse
                phrasePlayer.setDataSource(
                        DialogHome.this,
                        Uri.parse("android.resource://" + getPackageName() + "/" + phraseIds[phraseIndex])

                );
                phrasePlayer.prepare(); // Prepare to start
                // Speed is set after prepare, so each phrase plays at 0.75 of normal speed.
                phrasePlayer.setPlaybackParams(phrasePlayer.getPlaybackParams().setSpeed(0.75f));
                // Moved on right after loading, so during playback phraseIndex points at the
                // phrase after the one now heard.
                phraseIndex++; // increment for next phrase
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            // Stop and reset index after the last phrase
            resetPhrasePlayback();
            // Leaves without starting anything; the player is already released.
            return;
        }

        // When paused, the phrase is loaded but not started, and the play button later rebuilds
        // the player at this index.
        if (!paused) {
            phrasePlayer.start();
            // Set after start, so the end of this phrase leads into the header clip.
            phrasePlayer.setOnCompletionListener(mp -> onPhraseFinished(mp));
        }
    }

    // FUNCTION TO PLAY SOUND
    public void playSound() {
        // Full volume on both channels, priority 0, no loop and normal rate.
        soundPool.play(soundId,1,1,0,0,1f);
    }

    // RESET THE FAST PLAYER AFTER END OF PLAYING TO REPLAY AGAIN
    public void stopFastPlayback() {
        // Rewinds fastIndex only when a player existed; the button is enabled in every case.
        if (fastPlayer != null) {
            fastPlayer.reset();
            fastPlayer.release();
            fastPlayer = null;
            fastIndex  = 0;
        }
        playFastButton.setEnabled(true); // re-enable
    }
    // RESET THE PHRASE PLAYER AFTER END OF PLAYING TO REPLAY AGAIN
    public void resetPhrasePlayback() {
        // Rewinds phraseIndex only when a player existed, so calling it with no player leaves the
        // index as it was.
        if (phrasePlayer != null) {
            phrasePlayer.reset();
            phrasePlayer.release();
            phrasePlayer = null;
            phraseIndex = 0;
        }
    }
    // RELEASE PHRASE PLAYER FROM MEMORY
    private void releasePhrasePlayer() {
        // Unlike resetPhrasePlayback, keeps phraseIndex, which lets play resume from the next
        // phrase.
        if (phrasePlayer != null) {
            phrasePlayer.reset();
            phrasePlayer.release();
            phrasePlayer = null;
        }
    }

    // UPDATE DILAOG START BUTTON ACCORING TO USER OR ADMIN SUBSCRIPTION STATUS
    public void updateStartButton(){

        // Mirrors the start button's click logic, so a label and its click target agree for the
        // same values.
        int[] dialogIndex   = getResources().getIntArray(R.array.dialogarray_test);
        int status  = prefs.getInt("status",0);
        // A subscribed user or admin always sees the open label and background.
        if (userStatus==1 || adminStatus==1 ) {

            startButton.setText(R.string.nowBut);
            startButtonLayout.setBackgroundResource(R.drawable.round_edg_free_course);

        }
        else
        {
            if (lastDialog == dialogIndex[0] || lastDialog == dialogIndex[1] || lastDialog == dialogIndex[2] || lastDialog == dialogIndex[3])
            {
                startButton.setText(R.string.nowBut);
                startButtonLayout.setBackgroundResource(R.drawable.round_edg_free_course);
                // With lastDialog equal to dialogIndex[2] and earnedScore 10, the label reads the
                // you_need text, then 15, then the you_need_coins text.
                if (lastDialog == dialogIndex[2] && earnedScore < 25)
                {
                    startButton.setText(getString(R.string.you_need)+ " " + (25-earnedScore)+ " " + getString(R.string.you_need_coins));
                }
                else if (lastDialog == dialogIndex[3] && earnedScore < 45)
                {
                    // Same shortfall label for dialogIndex[3] against 45; a score of 40 shows 5.
                    startButton.setText(getString(R.string.you_need)+ " " + (45-earnedScore)+ " " + getString(R.string.you_need_coins));
                }
            }
            else
            {
                // Dialogs outside the first four show the unlock text on a red background for a
                // non-subscribed user.
                startButton.setText(getString(R.string.unlockText));
                startButtonLayout.setBackgroundResource(R.drawable.round_edge_red);
            }
        }
    }



}
