/*
 * Runs the sentence-rebuilding stage of a dialog lesson: each line of the chosen dialog is split
 * into word tiles, shuffled into a bank of TextViews, and the learner taps them into an answer row
 * and checks the order. onCreate picks the line texts, slow and fast clips and two hint-word sets
 * by SpeakitDialogs.currentDialogId; onStart attaches Realtime Database listeners that load the
 * saved loop count and score, and onStop detaches them. nextLineLoad drives progress, laying out
 * the next line or, once lineIndex passes the last line, counting a finished loop, adding a point
 * and writing both values back. onDoneCreate moves lineIndex on only for a fully correct order,
 * and three finished loops complete the stage until repeatOnce2 drops the count to two. The static
 * flags answerCorrect and stageComplete gate the tile taps and the next button between these
 * steps.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Word slots are found at run time by building view id names, test plus a slot number for the bank
 * and test2 plus a slot number for the answer row, so slot 3 is test3 in the bank and test23 in
 * the answer row; the layout must define those ids.
 */
public class Recreate extends AppCompatActivity {
    /**
     * Position of the line being built in lineTexts; it also indexes slowClipIds, fastClipIds,
     * tipWords1 and tipWords2. onDoneCreate raises it only after a correct answer, and
     * nextLineLoad sets it back to 0 once it has passed the last line.
     */
    int lineIndex;
    /**
     * Raw text of the current line before splitting, taken from lineTexts[lineIndex] in
     * nextLineLoad.
     */
    String currentLine;
    /**
     * Full passes through the dialog that complete the stage; loopCount is clamped to this value
     * and repeatOnce2 sets it to one below.
     */
    private int totalLoops = 3;
    /**
     * Highest icon index that updateLoopIcons repaints, so icons 0 to 2 show progress while
     * loopIcon3 and loopIcon4 are hidden in onCreate.
     */
    private int maxLoopIcon = 2;
    Button doneCreateButton;
    /**
     * Whitespace-separated tokens of currentLine before articles are merged into the following
     * word.
     */
    String[] splitWords;
    /**
     * updateLoopIcons finds the icons by id name rather than through these fields; the fields are
     * used by onCreate and repeatOnce2.
     */
    ImageView loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4;
    /**
     * Finished passes for the current dialog, loaded from recreateState and written back at each
     * loop end. Being static, it is shared by every instance of the activity and is not reset in
     * onCreate.
     */
    static int loopCount;
    /**
     * Set by onDoneCreate when the order is right; while true, wordClick and wordClick2 ignore
     * taps until nextLineLoad clears it for the next line.
     */
    static Boolean answerCorrect;
    /**
     * nextLineButton serves as start, next and next-stage button depending on its label;
     * repeatButton is made visible only in the stage-complete branches.
     */
    Button nextLineButton, repeatButton;
    // Play slow or fast sound buttons and listen again button:
    Button playSlowButton, playFastButton, listenAgainButton;
    /**
     * Chooses between slowClipIds and fastClipIds in playSentence and playSound1; it is set only
     * through setSpeed.
     */
    Boolean slowSpeed;
    TextView hintPhraseText, checkBonusText, diaTitleText, earningsAmountText, loopText, soundHintText;
    RelativeLayout diaBackLayout;
    ImageView earningsIcon, polyglotQuote;
    /**
     * Set when loopCount reaches totalLoops; while true, a press of the next button opens Cate
     * instead of laying out a line.
     */
    static Boolean stageComplete;
    /**
     * True between the end of a loop and the next line being laid out; repeatOnce2 clears it as
     * well.
     */
    static Boolean lineComplete;
    /**
     * listenTipLayout slides in during the second and third passes; polyglotTipLayout is the tip
     * panel opened after the intro alerts.
     */
    ConstraintLayout listenTipLayout, polyglotTipLayout;
    /**
     * Hint words per line, indexed by lineIndex: tipWords1 is shown while loopCount is 1 and
     * tipWords2 while it is 2, so each needs an entry for every line.
     */
    String[] tipWords1, tipWords2;
    WebView hintWebView;
    Resources resources;
    /**
     * Holds the speed choice under the key speed and the tip opt-out under the key never4.
     */
    SharedPreferences prefs;
    // Firebase database:
    String userId;
    /**
     * recreateRef points at databaseInfo/uid/dialogKey, a child of scoreRef at databaseInfo/uid.
     * Both stay null when no user is signed in, which is why the writes in nextLineLoad and
     * repeatOnce2 check them first.
     */
    DatabaseReference recreateRef, scoreRef;
    /**
     * Kept so onStop can detach the listeners that onStart attached.
     */
    ValueEventListener recreateListener, scoreListener;
    /**
     * Local mirror of earnedScore; incrementScore raises it and nextLineLoad and repeatOnce2 write
     * it back.
     */
    int score;
    // Name with which shared preferences will be accessed:
    String prefsName = "com.telvavan.dialogoengkor";
    /**
     * Count of positions where the chosen tile differs from the expected one, recomputed on each
     * check.
     */
    int wrongCount;
    // Dialog ids set by SpeakitDialogs, in the order of dialogKeys:
    int[] dialogIndexes = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    // Firebase keys for dialogs:
    String dialogKey;
    /**
     * Paired by position with dialogIndexes: onStart finds the index whose dialogIndexes entry
     * equals SpeakitDialogs.currentDialogId and takes the key there, so dialog id 2 sits at index
     * 6 and maps to newDia2. onCreate instead uses the id itself as the position in its content
     * tables.
     */
    String[] dialogKeys = {"newDia20", "newDia21", "newDia22", "newDia23", "newDia0", "newDia1", "newDia2", "newDia3",
            "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10", "newDia11", "newDia12",
            "newDia13", "newDia14", "newDia15", "newDia16", "newDia17", "newDia18", "newDia19"};
    // Boolean for the first press of next button:
    boolean firstNextPress = true;
    // SPEECH SOUND VARIABLES:
    // Speech sound player - need to be globally accessible to ensure sound can be stopped when a new sentence is played:
    MediaPlayer speechPlayer = new MediaPlayer();
    // Each sentence has slow and fast sound files:
    // Level 0 slow clips, each dialog split into two arrays:
    int [] slowClipsLv0Dia0A = {R.raw.lev0diaslow0_0, R.raw.lev0diaslow0_1, R.raw.lev0diaslow0_2, R.raw.lev0diaslow0_3,
            R.raw.lev0diaslow0_4, R.raw.lev0diaslow0_5, R.raw.lev0diaslow0_6};
    int [] slowClipsLv0Dia0B = {R.raw.lev0diaslow0_7, R.raw.lev0diaslow0_8, R.raw.lev0diaslow0_9, R.raw.lev0diaslow0_10,
            R.raw.lev0diaslow0_11};
    int [] slowClipsLv0Dia1A = {R.raw.lev0diaslow1_0, R.raw.lev0diaslow1_1, R.raw.lev0diaslow1_2, R.raw.lev0diaslow1_3,
            R.raw.lev0diaslow1_4, R.raw.lev0diaslow1_5};
    int [] slowClipsLv0Dia1B = {R.raw.lev0diaslow1_6, R.raw.lev0diaslow1_7, R.raw.lev0diaslow1_8, R.raw.lev0diaslow1_9,
            R.raw.lev0diaslow1_10, R.raw.lev0diaslow1_11};
    int [] slowClipsLv0Dia2A = {R.raw.lev0diaslow2_0, R.raw.lev0diaslow2_1, R.raw.lev0diaslow2_2, R.raw.lev0diaslow2_3,
            R.raw.lev0diaslow2_4, R.raw.lev0diaslow2_5, R.raw.lev0diaslow2_6};
    int [] slowClipsLv0Dia2B = {R.raw.lev0diaslow2_4, R.raw.lev0diaslow2_7, R.raw.lev0diaslow2_8, R.raw.lev0diaslow2_9,
            R.raw.lev0diaslow2_10, R.raw.lev0diaslow2_11};
    int [] slowClipsLv0Dia3A = {R.raw.lev0diaslow3_0, R.raw.lev0diaslow3_1, R.raw.lev0diaslow3_2, R.raw.lev0diaslow3_3,
            R.raw.lev0diaslow3_4, R.raw.lev0diaslow3_9, R.raw.lev0diaslow3_10};
    int [] slowClipsLv0Dia3B = {R.raw.lev0diaslow3_5, R.raw.lev0diaslow3_6, R.raw.lev0diaslow3_7, R.raw.lev0diaslow3_8,
            R.raw.lev0diaslow3_11, R.raw.lev0diaslow3_12};
    int [] slowClipsLv1Dia0 = {R.raw.lev1diaslow0_0, R.raw.lev1diaslow0_1, R.raw.lev1diaslow0_2, R.raw.lev1diaslow0_3,
            R.raw.lev1diaslow0_4, R.raw.lev1diaslow0_5, R.raw.lev1diaslow0_6, R.raw.lev1diaslow0_7, R.raw.lev1diaslow0_8,
            R.raw.lev1diaslow0_9, R.raw.lev1diaslow0_10, R.raw.lev1diaslow0_11};
    int [] slowClipsLv1Dia1 = {R.raw.lev1diaslow1_0, R.raw.lev1diaslow1_1, R.raw.lev1diaslow1_2, R.raw.lev1diaslow1_3,
            R.raw.lev1diaslow1_4, R.raw.lev1diaslow1_5, R.raw.lev1diaslow1_6, R.raw.lev1diaslow1_7, R.raw.lev1diaslow1_8,
            R.raw.lev1diaslow1_9, R.raw.lev1diaslow1_10, R.raw.lev1diaslow1_11};
    int [] slowClipsLv1Dia2 = {R.raw.lev1diaslow2_0, R.raw.lev1diaslow2_1, R.raw.lev1diaslow2_2, R.raw.lev1diaslow2_3,
            R.raw.lev1diaslow2_4, R.raw.lev1diaslow2_5, R.raw.lev1diaslow2_6, R.raw.lev1diaslow2_7, R.raw.lev1diaslow2_8,
            R.raw.lev1diaslow2_9, R.raw.lev1diaslow2_10, R.raw.lev1diaslow2_11};
    int [] slowClipsLv1Dia3 = {R.raw.lev1diaslow3_0, R.raw.lev1diaslow3_1, R.raw.lev1diaslow3_2, R.raw.lev1diaslow3_3,
            R.raw.lev1diaslow3_4, R.raw.lev1diaslow3_5, R.raw.lev1diaslow3_6, R.raw.lev1diaslow3_7, R.raw.lev1diaslow3_8,
            R.raw.lev1diaslow3_9, R.raw.lev1diaslow3_10, R.raw.lev1diaslow3_11, R.raw.lev1diaslow3_12, R.raw.lev1diaslow3_13};
    int [] slowClipsLv2Dia0 = {R.raw.lev2diaslow0_0, R.raw.lev2diaslow0_1, R.raw.lev2diaslow0_2, R.raw.lev2diaslow0_3,
            R.raw.lev2diaslow0_4, R.raw.lev2diaslow0_5, R.raw.lev2diaslow0_6, R.raw.lev2diaslow0_7, R.raw.lev2diaslow0_8,
            R.raw.lev2diaslow0_9, R.raw.lev2diaslow0_10, R.raw.lev2diaslow0_11};
    int [] slowClipsLv2Dia1 = {R.raw.lev2diaslow1_0, R.raw.lev2diaslow1_1, R.raw.lev2diaslow1_2, R.raw.lev2diaslow1_3,
            R.raw.lev2diaslow1_4, R.raw.lev2diaslow1_5, R.raw.lev2diaslow1_6, R.raw.lev2diaslow1_7, R.raw.lev2diaslow1_8,
            R.raw.lev2diaslow1_9, R.raw.lev2diaslow1_10};
    int [] slowClipsLv2Dia2 = {R.raw.lev2diaslow2_0, R.raw.lev2diaslow2_1, R.raw.lev2diaslow2_2, R.raw.lev2diaslow2_3,
            R.raw.lev2diaslow2_4, R.raw.lev2diaslow2_5, R.raw.lev2diaslow2_6, R.raw.lev2diaslow2_7, R.raw.lev2diaslow2_8,
            R.raw.lev2diaslow2_9, R.raw.lev2diaslow2_10, R.raw.lev2diaslow2_11};
    int [] slowClipsLv2Dia3 = {R.raw.lev2diaslow3_0, R.raw.lev2diaslow3_1, R.raw.lev2diaslow3_2, R.raw.lev2diaslow3_3,
            R.raw.lev2diaslow3_4, R.raw.lev2diaslow3_5, R.raw.lev2diaslow3_6, R.raw.lev2diaslow3_7, R.raw.lev2diaslow3_8};
    int [] slowClipsLv3Dia0 = {R.raw.lev3diaslow0_0, R.raw.lev3diaslow0_1, R.raw.lev3diaslow0_2, R.raw.lev3diaslow0_3,
            R.raw.lev3diaslow0_4, R.raw.lev3diaslow0_5, R.raw.lev3diaslow0_6, R.raw.lev3diaslow0_7, R.raw.lev3diaslow0_8,
            R.raw.lev3diaslow0_9, R.raw.lev3diaslow0_10, R.raw.lev3diaslow0_11, R.raw.lev3diaslow0_12};
    int [] slowClipsLv3Dia1 = {R.raw.lev3diaslow1_0, R.raw.lev3diaslow1_1, R.raw.lev3diaslow1_2, R.raw.lev3diaslow1_3,
            R.raw.lev3diaslow1_4, R.raw.lev3diaslow1_5, R.raw.lev3diaslow1_6, R.raw.lev3diaslow1_7, R.raw.lev3diaslow1_8,
            R.raw.lev3diaslow1_9};
    int [] slowClipsLv3Dia2 = {R.raw.lev3diaslow2_0, R.raw.lev3diaslow2_1, R.raw.lev3diaslow2_2, R.raw.lev3diaslow2_3,
            R.raw.lev3diaslow2_4, R.raw.lev3diaslow2_5, R.raw.lev3diaslow2_6, R.raw.lev3diaslow2_7, R.raw.lev3diaslow2_8,
            R.raw.lev3diaslow2_9, R.raw.lev3diaslow2_10};
    int [] slowClipsLv3Dia3 = {R.raw.lev3diaslow3_0, R.raw.lev3diaslow3_1, R.raw.lev3diaslow3_2, R.raw.lev3diaslow3_3,
            R.raw.lev3diaslow3_4, R.raw.lev3diaslow3_5, R.raw.lev3diaslow3_6, R.raw.lev3diaslow3_7, R.raw.lev3diaslow3_8,
            R.raw.lev3diaslow3_9, R.raw.lev3diaslow3_10, R.raw.lev3diaslow3_11};
    // Slow clips for level 0000 dialogs:
    int [] slowClipsLv0000Dia0 = {R.raw.lev0000_slowdia0_0, R.raw.lev0000_slowdia0_1, R.raw.lev0000_slowdia0_2,
            R.raw.lev0000_slowdia0_3, R.raw.lev0000_slowdia0_4, R.raw.lev0000_slowdia0_5};
    int [] slowClipsLv0000Dia1 = {R.raw.lev0000_slowdia1_0, R.raw.lev0000_slowdia1_1, R.raw.lev0000_slowdia1_2,
            R.raw.lev0000_slowdia1_3, R.raw.lev0000_slowdia1_4, R.raw.lev0000_slowdia1_5, R.raw.lev0000_slowdia1_6};
    int [] slowClipsLv0000Dia2 = {R.raw.lev0000_slowdia2_0, R.raw.lev0000_slowdia2_1, R.raw.lev0000_slowdia2_2,
            R.raw.lev0000_slowdia2_3, R.raw.lev0000_slowdia2_4, R.raw.lev0000_slowdia2_5, R.raw.lev0000_slowdia2_6};
    int [] slowClipsLv0000Dia3 = {R.raw.lev0000_slowdia3_0, R.raw.lev0000_slowdia3_1, R.raw.lev0000_slowdia3_2,
            R.raw.lev0000_slowdia3_3, R.raw.lev0000_slowdia3_4};
    int [] fastClipsLv0000Dia0 = {R.raw.lev0000_dia0_0, R.raw.lev0000_dia0_1, R.raw.lev0000_dia0_2,
            R.raw.lev0000_dia0_3, R.raw.lev0000_dia0_4, R.raw.lev0000_dia0_5};
    int [] fastClipsLv0000Dia1 = {R.raw.lev0000_dia1_0, R.raw.lev0000_dia1_1, R.raw.lev0000_dia1_2,
            R.raw.lev0000_dia1_3, R.raw.lev0000_dia1_4, R.raw.lev0000_dia1_5, R.raw.lev0000_dia1_6};
    int [] fastClipsLv0000Dia2 = {R.raw.lev0000_dia2_0, R.raw.lev0000_dia2_1, R.raw.lev0000_dia2_2,
            R.raw.lev0000_dia2_3, R.raw.lev0000_dia2_4, R.raw.lev0000_dia2_5, R.raw.lev0000_dia2_6};
    int [] fastClipsLv0000Dia3 = {R.raw.lev0000_dia3_0, R.raw.lev0000_dia3_1, R.raw.lev0000_dia3_2,
            R.raw.lev0000_dia3_3, R.raw.lev0000_dia3_4};
    // Slow clips of the current dialog:
    int[] slowClipIds;
    // FAST CLIP ARRAYS:
    // Level 0 fast clips, each dialog split into two arrays:
    int [] fastClipsLv0Dia0A = {R.raw.lev0dia0_0, R.raw.lev0dia0_1, R.raw.lev0dia0_2, R.raw.lev0dia0_3,
            R.raw.lev0dia0_4, R.raw.lev0dia0_5, R.raw.lev0dia0_6};
    int [] fastClipsLv0Dia0B = {R.raw.lev0dia0_7, R.raw.lev0dia0_8, R.raw.lev0dia0_9, R.raw.lev0dia0_10,
            R.raw.lev0dia0_11};
    int [] fastClipsLv0Dia1A = {R.raw.lev0dia1_0, R.raw.lev0dia1_1, R.raw.lev0dia1_2, R.raw.lev0dia1_3,
            R.raw.lev0dia1_4, R.raw.lev0dia1_5};
    int [] fastClipsLv0Dia1B = {R.raw.lev0dia1_6, R.raw.lev0dia1_7, R.raw.lev0dia1_8, R.raw.lev0dia1_9,
            R.raw.lev0dia1_10, R.raw.lev0dia1_11};
    int [] fastClipsLv0Dia2A = {R.raw.lev0dia2_0, R.raw.lev0dia2_1, R.raw.lev0dia2_2, R.raw.lev0dia2_3,
            R.raw.lev0dia2_4, R.raw.lev0dia2_5, R.raw.lev0dia2_6};
    int [] fastClipsLv0Dia2B = {R.raw.lev0dia2_4, R.raw.lev0dia2_7, R.raw.lev0dia2_8, R.raw.lev0dia2_9,
            R.raw.lev0dia2_10, R.raw.lev0dia2_11};
    int [] fastClipsLv0Dia3A = {R.raw.lev0dia3_0, R.raw.lev0dia3_1, R.raw.lev0dia3_2, R.raw.lev0dia3_3,
            R.raw.lev0dia3_4, R.raw.lev0dia3_9, R.raw.lev0dia3_10};
    int [] fastClipsLv0Dia3B = {R.raw.lev0dia3_5, R.raw.lev0dia3_6, R.raw.lev0dia3_7, R.raw.lev0dia3_8,
            R.raw.lev0dia3_11, R.raw.lev0dia3_12};
    int [] fastClipsLv1Dia0 = {R.raw.lev1dia0_0, R.raw.lev1dia0_1, R.raw.lev1dia0_2, R.raw.lev1dia0_3,
            R.raw.lev1dia0_4, R.raw.lev1dia0_5, R.raw.lev1dia0_6, R.raw.lev1dia0_7, R.raw.lev1dia0_8,
            R.raw.lev1dia0_9, R.raw.lev1dia0_10, R.raw.lev1dia0_11};
    int [] fastClipsLv1Dia1 = {R.raw.lev1dia1_0, R.raw.lev1dia1_1, R.raw.lev1dia1_2, R.raw.lev1dia1_3,
            R.raw.lev1dia1_4, R.raw.lev1dia1_5, R.raw.lev1dia1_6, R.raw.lev1dia1_7, R.raw.lev1dia1_8,
            R.raw.lev1dia1_9, R.raw.lev1dia1_10, R.raw.lev1dia1_11};
    int [] fastClipsLv1Dia2 = {R.raw.lev1dia2_0, R.raw.lev1dia2_1, R.raw.lev1dia2_2, R.raw.lev1dia2_3,
            R.raw.lev1dia2_4, R.raw.lev1dia2_5, R.raw.lev1dia2_6, R.raw.lev1dia2_7, R.raw.lev1dia2_8,
            R.raw.lev1dia2_9, R.raw.lev1dia2_10, R.raw.lev1dia2_11};
    int [] fastClipsLv1Dia3 = {R.raw.lev1dia3_0, R.raw.lev1dia3_1, R.raw.lev1dia3_2, R.raw.lev1dia3_3,
            R.raw.lev1dia3_4, R.raw.lev1dia3_5, R.raw.lev1dia3_6, R.raw.lev1dia3_7, R.raw.lev1dia3_8,
            R.raw.lev1dia3_9, R.raw.lev1dia3_10, R.raw.lev1dia3_11, R.raw.lev1dia3_12, R.raw.lev1dia3_13};
    int [] fastClipsLv2Dia0 = {R.raw.lev2dia0_0, R.raw.lev2dia0_1, R.raw.lev2dia0_2, R.raw.lev2dia0_3,
            R.raw.lev2dia0_4, R.raw.lev2dia0_5, R.raw.lev2dia0_6, R.raw.lev2dia0_7, R.raw.lev2dia0_8,
            R.raw.lev2dia0_9, R.raw.lev2dia0_10, R.raw.lev2dia0_11};
    int [] fastClipsLv2Dia1 = {R.raw.lev2dia1_0, R.raw.lev2dia1_1, R.raw.lev2dia1_2, R.raw.lev2dia1_3,
            R.raw.lev2dia1_4, R.raw.lev2dia1_5, R.raw.lev2dia1_6, R.raw.lev2dia1_7, R.raw.lev2dia1_8,
            R.raw.lev2dia1_9, R.raw.lev2dia1_10};
    int [] fastClipsLv2Dia2 = {R.raw.lev2dia2_0, R.raw.lev2dia2_1, R.raw.lev2dia2_2, R.raw.lev2dia2_3,
            R.raw.lev2dia2_4, R.raw.lev2dia2_5, R.raw.lev2dia2_6, R.raw.lev2dia2_7, R.raw.lev2dia2_8,
            R.raw.lev2dia2_9, R.raw.lev2dia2_10, R.raw.lev2dia2_11};
    int [] fastClipsLv2Dia3 = {R.raw.lev2dia3_0, R.raw.lev2dia3_1, R.raw.lev2dia3_2, R.raw.lev2dia3_3,
            R.raw.lev2dia3_4, R.raw.lev2dia3_5, R.raw.lev2dia3_6, R.raw.lev2dia3_7, R.raw.lev2dia3_8};
    int [] fastClipsLv3Dia0 = {R.raw.lev3dia0_0, R.raw.lev3dia0_1, R.raw.lev3dia0_2, R.raw.lev3dia0_3,
            R.raw.lev3dia0_4, R.raw.lev3dia0_5, R.raw.lev3dia0_6, R.raw.lev3dia0_7, R.raw.lev3dia0_8,
            R.raw.lev3dia0_9, R.raw.lev3dia0_10, R.raw.lev3dia0_11, R.raw.lev3dia0_12};
    int [] fastClipsLv3Dia1 = {R.raw.lev3dia1_0, R.raw.lev3dia1_1, R.raw.lev3dia1_2, R.raw.lev3dia1_3,
            R.raw.lev3dia1_4, R.raw.lev3dia1_5, R.raw.lev3dia1_6, R.raw.lev3dia1_7, R.raw.lev3dia1_8,
            R.raw.lev3dia1_9};
    int [] fastClipsLv3Dia2 = {R.raw.lev3dia2_0, R.raw.lev3dia2_1, R.raw.lev3dia2_2, R.raw.lev3dia2_3,
            R.raw.lev3dia2_4, R.raw.lev3dia2_5, R.raw.lev3dia2_6, R.raw.lev3dia2_7, R.raw.lev3dia2_8,
            R.raw.lev3dia2_9, R.raw.lev3dia2_10};
    int [] fastClipsLv3Dia3 = {R.raw.lev3dia3_0, R.raw.lev3dia3_1, R.raw.lev3dia3_2, R.raw.lev3dia3_3,
            R.raw.lev3dia3_4, R.raw.lev3dia3_5, R.raw.lev3dia3_6, R.raw.lev3dia3_7, R.raw.lev3dia3_8,
            R.raw.lev3dia3_9, R.raw.lev3dia3_10, R.raw.lev3dia3_11};
    // Fast clips of the current dialog:
    int [] fastClipIds;
    // CORRECT WORDS ARRAY (WORD ORDER IN THE CURRENT SENTENCE) IS GENERATED BY SPLITTING LINE STRING ACCORDING TO CURRENT INDEX
    String[] correctWords;
    // List where chosen words are saved to check if the correct answer is chosen:
    List <String> chosenWords = new ArrayList<>();
    // List where the words in the word bank are saved to populate word bank buttons with each word click:
    List <String> wordBank = new ArrayList<>();
    /**
     * Copy of the shuffled bank for the current line; its size is the tile count of the line, used
     * as the bound when the click handlers clear both rows.
     */
    List <String> originalWordBank = new ArrayList<>();
    /**
     * Working list that Collections.shuffle reorders before it is copied into wordBank and
     * originalWordBank.
     */
    List <String> shuffledWordBank = new ArrayList<>();
    // Lines of the current dialog:
    String[] lineTexts;
    // Analytics:
    FirebaseAnalytics analyticsClient;
    // Bubble sound effect media player:
    MediaPlayer bubblePlayer = new MediaPlayer();

    /**
     * Stops and frees the bubble player and nulls the field, so a repeated call skips the stop and
     * release.
     */
    private void stopBubbleSound() {
        if (bubblePlayer != null) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }

    /**
     * Resets and frees the current speech player before a new clip is created, so only one
     * sentence plays at a time; the field is null until the next create.
     */
    private void releaseSpeechPlayer() {
        if (speechPlayer != null) {
            speechPlayer.reset();
            speechPlayer.release();
            speechPlayer = null;
        }
    }

    /**
     * Adds one point, plays the bubble sound and pulses the coin icon and amount; it writes
     * nothing to the database, leaving that to the caller. When the new score hits a listed
     * threshold, a bonus notice fades out and an alert offers the score board.
     */
    public void incrementScore() {
        playBubbleSound();
        score++;
        Animation earningsPulse = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation earningsAmountPulse = AnimationUtils.loadAnimation(this, R.anim.sample_anim);
        earningsAmountText.setText(Integer.toString(score));
        earningsIcon.startAnimation(earningsPulse);
        earningsAmountText.startAnimation(earningsAmountPulse);
        // Bonus score alert:
        if (score == 25 || score == 45 || score == 55 ||
        score == 65 || score == 80 || score == 120) {
            checkBonusText.setVisibility(View.VISIBLE);
            Animation oneTimeAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            checkBonusText.startAnimation(oneTimeAnim);
            AlertDialog alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
            alert.setTitle(getString(R.string.explain88));
            alert.setMessage(getString(R.string.explain86));
            alert.setIcon(R.drawable.ic_coinmenu);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.explain87), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    startActivity(new Intent(Recreate.this, ScoreBoard.class));
                }
            });
            // The negative button has an empty listener; the alert still closes, since AlertDialog
            // dismisses on any of its buttons.
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            alert.show();
            // The window exists once show has run, so the background drawable is applied after it.
            alert.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * Hides the listen tip with a slide-out only while it is showing, so taps on a hidden tip do
     * nothing.
     */
    public void closeHint(View view) {
        if (listenTipLayout.getVisibility() == view.VISIBLE) {
            Animation slideOutLeftSmall = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            listenTipLayout.startAnimation(slideOutLeftSmall);
            listenTipLayout.setVisibility(view.GONE);
        }
    }

    /**
     * Hides the tip panel and stores never4, which the intro alerts in onCreate read so the panel
     * is not opened again.
     */
    public void closeMe(View view) {
        if (polyglotTipLayout.getVisibility() == view.VISIBLE) {
            Animation slideOutLeftSmall = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotTipLayout.startAnimation(slideOutLeftSmall);
            prefs.edit().putString("never4", "never4").apply();
            polyglotTipLayout.setVisibility(view.GONE);
        }
    }

    /**
     * Does the same as closeMe, storing never4 as well.
     */
    public void closeMeAlways(View view) {
        if (polyglotTipLayout.getVisibility() == view.VISIBLE) {
            Animation slideOutLeftSmall = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotTipLayout.startAnimation(slideOutLeftSmall);
            prefs.edit().putString("never4", "never4").apply();
            polyglotTipLayout.setVisibility(view.GONE);
        }
    }

    /**
     * Repaints icons 0 to maxLoopIcon from loopCount: below it orange, at it the highlighted style
     * with a fade-in, above it grey. With loopCount 1, icon 0 is orange, icon 1 fades in and icon
     * 2 is grey; with loopCount 3 all three are orange and none fades in.
     */
    public void updateLoopIcons() {
        // The counter reads loopCount over totalLoops, for example 1 / 3.
        loopText.setText(Integer.toString(loopCount) + " / " + totalLoops);
        // Set loop icons according to dialog progress:
        for (int i = 0; i <= maxLoopIcon; i++) {
            if (i < loopCount) {
                // The id name loopIcon0, loopIcon1 and so on is built at run time, so renaming
                // those layout ids breaks the lookup.
                ImageView loopImage = findViewById(getResources().getIdentifier
                        ("loopIcon" + i, "id", getPackageName()));
                loopImage.setImageResource(R.drawable.round_edg_orange);
            } else if (i == loopCount) {
                ImageView loopImage = findViewById(getResources().getIdentifier
                        ("loopIcon" + i, "id", getPackageName()));
                loopImage.setImageResource(R.drawable.round_but_edges);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadein);
                loopImage.setAlpha(1.0F);
                loopImage.startAnimation(anim);
            } else if (i > loopCount) {
                ImageView loopImage = findViewById(getResources().getIdentifier
                        ("loopIcon" + i, "id", getPackageName()));
                loopImage.setImageResource(R.drawable.grey_round);
            }
        }
    }

    /**
     * Releases any clip still playing, then creates and starts the clip at lineIndex from the slow
     * or fast table; lineIndex must be a valid index in the table chosen.
     */
    public void playSentence() {
        releaseSpeechPlayer();
        speechPlayer = MediaPlayer.create(this, slowSpeed ?
                slowClipIds[lineIndex] : fastClipIds[lineIndex]);
        speechPlayer.start();
    }

    /**
     * An empty string counts as slow, matching the default read in onCreate. The string is saved
     * as given and the listen-again background shows the mode, so prefs and listenAgainButton must
     * be assigned before the first call.
     */
    public void setSpeed(String speed) {
        if (speed.equals("") || speed.equals("slow")) {
            slowSpeed = true;
            listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
        } else {
            slowSpeed = false;
            listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
        }
        // Save speed option user preference:
        prefs.edit().putString("speed", speed).apply();
    }

    /**
     * Each call frees the old player and creates a new one for the bubble clip, so rapid calls
     * restart the sound rather than layer it.
     */
    public void playBubbleSound() {
        stopBubbleSound();
        bubblePlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        bubblePlayer.start();
    }

    /**
     * Runs on the next button. With stageComplete set it opens Cate. Otherwise, if lineIndex still
     * points at a line, it builds that line's word bank; if lineIndex has passed the end, it
     * closes the loop, adds a point, saves progress and resets lineIndex to 0. It then picks the
     * hint for the current pass and checks whether loopCount has reached totalLoops.
     */
    public void nextLineLoad(View view) {
        if (polyglotTipLayout.getVisibility() == view.VISIBLE) {
            polyglotTipLayout.setVisibility(view.INVISIBLE);
        }
        // Animate listen again button:
        Animation rotationAnim = AnimationUtils.loadAnimation(this, R.anim.rotate3);
        listenAgainButton.startAnimation(rotationAnim);
        // On the first press, briefly show the sound hint:
        if (firstNextPress) {
            // Top small text tip appears:
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundHintText.setVisibility(view.VISIBLE);
                }
            }, 5000);
            // Sound hint text disappears after 8 s:
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundHintText.setVisibility(view.INVISIBLE);
                }
            }, 8000);
            firstNextPress = false;
        }
        // Button visibility, stage and loop settings after clicking next button:
        // Find flexbox layout holding the word boxes:
        FlexboxLayout flexGrid = findViewById(R.id.flexGrid);
        // A press with stageComplete set opens Cate and leaves this screen in its finished layout
        // with only the next button shown.
        if (stageComplete) {
            // Go to Cate.class upon start:
            startActivity(new Intent(Recreate.this, Cate.class));
            nextLineButton.setVisibility(view.VISIBLE);
            nextLineButton.setText(R.string.next_stage5);
            doneCreateButton.setVisibility(view.INVISIBLE);
            listenAgainButton.setEnabled(false);
            listenAgainButton.setVisibility(view.INVISIBLE);
            playSlowButton.setVisibility(view.INVISIBLE);
            playFastButton.setVisibility(view.INVISIBLE);
            hintPhraseText.setVisibility(view.INVISIBLE);
        } else if (!stageComplete) {
            // Each press short of completion re-enables the next button and restores the play
            // controls before the branch below decides what to show.
            nextLineButton.setText(R.string.next);
            nextLineButton.setEnabled(true);
            listenAgainButton.setVisibility(view.VISIBLE);
            playSlowButton.setVisibility(view.VISIBLE);
            playFastButton.setVisibility(view.VISIBLE);
            hintPhraseText.setVisibility(view.VISIBLE);
            listenAgainButton.setEnabled(true);
            // lineIndex at or below the last index means a line is still to be built; the other
            // branch handles the press after the last line was answered.
            if (lineIndex <= lineTexts.length - 1) {
                lineComplete = false;
                answerCorrect = false;
                // Extra notice when the score stands at 26 while the second line is laid out.
                if (score == 26 && lineIndex == 1) {
                    checkBonusText.setVisibility(view.VISIBLE);
                    Animation oneTimeAnim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                    checkBonusText.startAnimation(oneTimeAnim);
                }
                listenAgainButton.setEnabled(true);
                listenAgainButton.setVisibility(view.VISIBLE);
                playSlowButton.setVisibility(view.VISIBLE);
                playFastButton.setVisibility(view.VISIBLE);
                hintPhraseText.setVisibility(view.VISIBLE);
                // While a line is being built the next button is removed and the done button is
                // visible but disabled until the answer row is full.
                nextLineButton.setVisibility(view.GONE);
                doneCreateButton.setVisibility(view.VISIBLE);
                doneCreateButton.setEnabled(false);
                // Current sentence of the dialog:
                currentLine = lineTexts[lineIndex];
                // Split sentence words into a string array and set them into correct position in the word bank as in the original sentence:
                splitWords = currentLine.split("\\s+"); // \\s+regex takes care of all whitespaces
                // Add words from string array to list:
                List<String> correctWordsList = new ArrayList<>();
                for (int i = 0; i < splitWords.length; i++) {
                    correctWordsList.add(splitWords[i]);
                }
                // Check if any of the words in correctWordsList are "a" or "the",
                // and merge them with the following word:
                for (int i = 0; i < correctWordsList.size(); i++) {
                    if (correctWordsList.get(i).equals("a")) {
                        correctWordsList.remove(i);
                        correctWordsList.set(i, " a " + correctWordsList.get(i));
                    }
                    if (correctWordsList.get(i).equals("the")) {
                        correctWordsList.remove(i);
                        correctWordsList.set(i, " the " + correctWordsList.get(i));
                    }
                }
                // Build correctWords from the merged list:
                correctWords = correctWordsList.toArray(new String[correctWordsList.size()]);
                // Slots test0 to test13 are emptied and hidden, so each line is expected to give
                // at most 14 tiles; the four lists are emptied before any new tile is added.
                for (int i = 0; i < 14; i++) {
                    TextView textview = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
                    textview.setVisibility(view.INVISIBLE);
                    textview.setText("");
                    // Clear chosenWords, wordbank, shuffledWordBank:
                    chosenWords.clear();
                    wordBank.clear();
                    originalWordBank.clear();
                    shuffledWordBank.clear();
                }
                // Check if test2 textviews contain any text and clear them:
                for (int i = 0; i < 14; i++) {
                    // Answer-row ids are test2 followed by the slot number, so slot 0 is test20
                    // and slot 13 is test213; only slots holding text are reset.
                    TextView textview = findViewById(getResources().getIdentifier("test2" + i, "id", getPackageName()));
                    if (textview.getText().toString().length() > 0) {
                        textview.setVisibility(view.INVISIBLE);
                        textview.setText("");
                    }
                }
                // The bank holds the same tiles as correctWords in random order; a repeated word
                // yields one tile per occurrence.
                for (int i = 0; i < correctWords.length; i++) {
                    shuffledWordBank.add(correctWords[i]);
                }
                Collections.shuffle(shuffledWordBank);
                // Tiles fill slots from 0 upward, and wordBank and originalWordBank start as
                // identical copies of the shuffled order.
                for (int i = 0; i < correctWords.length; i++) {
                    TextView textview = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
                    textview.setVisibility(view.VISIBLE);
                    textview.setText(shuffledWordBank.get(i));
                    wordBank.add(shuffledWordBank.get(i));
                    originalWordBank.add(shuffledWordBank.get(i));
                }
                chosenWords.clear();
                // Make the sentence audio play:
                if (loopCount < 1 && lineIndex < lineTexts.length) {
                    playSentence();
                }
            } else if (lineIndex > lineTexts.length - 1) {
                // Count the finished loop:
                loopCount++;
                updateLoopIcons();
                lineComplete = true;
                nextLineButton.setVisibility(view.VISIBLE);
                nextLineButton.setText(R.string.repeat1);
                doneCreateButton.setVisibility(view.INVISIBLE);
                doneCreateButton.setEnabled(false);
                listenAgainButton.setEnabled(false);
                listenAgainButton.setVisibility(view.INVISIBLE);
                playSlowButton.setVisibility(view.INVISIBLE);
                playFastButton.setVisibility(view.INVISIBLE);
                hintPhraseText.setVisibility(view.INVISIBLE);
                // Pop up stage complete message:
                startActivity(new Intent(Recreate.this, PopUpRecreate.class));
                // Add score and put stage results to Firebase db:
                incrementScore();
                // updateChildren changes only recreateState, leaving lastStage and dialogId under
                // the same node as they are.
                Map<String, Object> recreateFlag = new HashMap<>();
                // Save the loop count under the current dialog key:
                recreateFlag.put("recreateState", loopCount);
                // With no signed-in user at onStart both references are null and the writes are
                // skipped, so progress stays only in memory.
                if (recreateRef != null) recreateRef.updateChildren(recreateFlag);
                Map<String, Object> scoreFlag = new HashMap<>();
                // Save the score under the current user:
                scoreFlag.put("earnedScore", score);
                if (scoreRef != null) scoreRef.updateChildren(scoreFlag);
                // Reset line index:
                lineIndex = 0;
            }
            if (loopCount == 1) {
                // Display hint according to the current dialog:
                hintPhraseText.setVisibility(view.VISIBLE);
                hintPhraseText.setText(getString(R.string.createTip0) + " " + tipWords1[lineIndex]);
                if (lineIndex == 2) {
                    listenTipLayout.setVisibility(view.VISIBLE);
                    Animation slideInRightSmall = AnimationUtils.loadAnimation(this, R.anim.fui_slide_in_right);
                    listenTipLayout.startAnimation(slideInRightSmall);
                }
            } else if (loopCount == 2) {
                hintPhraseText.setVisibility(view.VISIBLE);
                hintPhraseText.setText(getString(R.string.createTip1) + " " + tipWords2[lineIndex]);
                if (lineIndex == 1) {
                    listenTipLayout.setVisibility(view.VISIBLE);
                    Animation slideInRightSmall = AnimationUtils.loadAnimation(this, R.anim.fui_slide_in_right);
                    listenTipLayout.startAnimation(slideInRightSmall);
                }
            } else {
                hintPhraseText.setText("");
                hintPhraseText.setVisibility(view.GONE);
            }
            // Stage finishes, last loop has passed:
            if (loopCount == totalLoops) {
                stageComplete = true;
                nextLineButton.setVisibility(view.VISIBLE);
                doneCreateButton.setVisibility(view.INVISIBLE);
                listenAgainButton.setEnabled(false);
                listenAgainButton.setVisibility(view.INVISIBLE);
                playSlowButton.setVisibility(view.INVISIBLE);
                playFastButton.setVisibility(view.INVISIBLE);
                hintPhraseText.setVisibility(view.INVISIBLE);
                nextLineButton.setText(R.string.next_stage5);
                repeatButton.setVisibility(view.VISIBLE);
                listenAgainButton.setEnabled(false);
            } else if (loopCount > totalLoops) {
                stageComplete = true;
                // Number of loops is decreased if the user has gone through the stage more times;
                // it should be maintained at (totalLoops).
                loopCount = totalLoops;
                nextLineButton.setText(R.string.next_stage5);
                repeatButton.setVisibility(view.VISIBLE);
                listenAgainButton.setEnabled(false);
                listenAgainButton.setVisibility(view.INVISIBLE);
                playSlowButton.setVisibility(view.INVISIBLE);
                playFastButton.setVisibility(view.INVISIBLE);
                hintPhraseText.setVisibility(view.INVISIBLE);
                // Pop up stage complete message:
                startActivity(new Intent(Recreate.this, PopUpRecreate.class));
            }
        }
    }

    /**
     * Builds the view state and picks the dialog content; the first line is laid out only later by
     * nextLineLoad. Lookups must come before the calls that use them: prefs and listenAgainButton
     * before setSpeed, and loopText before updateLoopIcons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recreate);
        Intent intent = getIntent();
        // When the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the activity finishes
        // at once and none of the setup below runs.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        resources = getResources();

        loopText = findViewById(R.id.loopText);
        listenTipLayout = findViewById(R.id.listenTip);
        listenTipLayout.setVisibility(View.GONE);

        // Dialog titles, indexed by the same position as the content tables.
        String[] diaNames = resources.getStringArray(R.array.diaNames);
        diaTitleText = findViewById(R.id.diaTitle);
        hintPhraseText = findViewById(R.id.hintPhrase);
        hintPhraseText.setVisibility(View.GONE);
        checkBonusText = findViewById(R.id.checkBonus);
        checkBonusText.setVisibility(View.INVISIBLE);
        polyglotTipLayout = findViewById(R.id.polyglot);
        polyglotQuote = findViewById(R.id.polyglotQuote);
        earningsIcon = findViewById(R.id.earnings);
        earningsAmountText = findViewById(R.id.earningsAmount);
        TextView flyingScore = findViewById(R.id.flyingScore);

        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);
        soundHintText = findViewById(R.id.soundHintText);
        soundHintText.setVisibility(View.INVISIBLE);
        listenAgainButton = findViewById(R.id.listenAgainBut);

        resources = getResources();
        String[] lev00dia0 = resources.getStringArray(R.array.lev00dia0);
        String[] lev00dia1 = resources.getStringArray(R.array.lev00dia1);
        String[] lev00dia2 = resources.getStringArray(R.array.lev00dia2);
        String[] lev00dia3 = resources.getStringArray(R.array.lev00dia3);
        String[] lev0dia0 = resources.getStringArray(R.array.lev0dia0);
        String[] lev0dia1 = resources.getStringArray(R.array.lev0dia1);
        String[] lev0dia2 = resources.getStringArray(R.array.lev0dia2);
        String[] lev0dia3 = resources.getStringArray(R.array.lev0dia3);
        String[] lev1dia0 = resources.getStringArray(R.array.lev1dia0);
        String[] lev1dia1 = resources.getStringArray(R.array.lev1dia1);
        String[] lev1dia2 = resources.getStringArray(R.array.lev1dia2);
        String[] lev1dia3 = resources.getStringArray(R.array.lev1dia3);
        String[] lev2dia0 = resources.getStringArray(R.array.lev2dia0);
        String[] lev2dia1 = resources.getStringArray(R.array.lev2dia1);
        String[] lev2dia2 = resources.getStringArray(R.array.lev2dia2);
        String[] lev2dia3 = resources.getStringArray(R.array.lev2dia3);
        String[] lev3dia0 = resources.getStringArray(R.array.lev3dia0);
        String[] lev3dia1 = resources.getStringArray(R.array.lev3dia1);
        String[] lev3dia2 = resources.getStringArray(R.array.lev3dia2);
        String[] lev3dia3 = resources.getStringArray(R.array.lev3dia3);
        String[] lev4dia0 = resources.getStringArray(R.array.lev4dia0);
        String[] lev4dia1 = resources.getStringArray(R.array.lev4dia1);
        String[] lev4dia2 = resources.getStringArray(R.array.lev4dia2);
        String[] lev4dia3 = resources.getStringArray(R.array.lev4dia3);
        // Tip words for all lessons:
        // Tip words for 00 level:
        String[] lev00dia0Rus2 = resources.getStringArray(R.array.lev00dia0Rus2);
        String[] lev00dia1Rus2 = resources.getStringArray(R.array.lev00dia1Rus2);
        String[] lev00dia2Rus2 = resources.getStringArray(R.array.lev00dia2Rus2);
        String[] lev00dia3Rus2 = resources.getStringArray(R.array.lev00dia3Rus2);
        // Tip words for level 0:
        String[] lev0dia0Rus2 = resources.getStringArray(R.array.lev0dia0Rus2);
        String[] lev0dia1Rus2 = resources.getStringArray(R.array.lev0dia1Rus2);
        String[] lev0dia2Rus2 = resources.getStringArray(R.array.lev0dia2Rus2);
        String[] lev0dia3Rus2 = resources.getStringArray(R.array.lev0dia3Rus2);
        // Tip words for level 1:
        String[] lev1dia0Rus2 = resources.getStringArray(R.array.lev1dia0Rus2);
        String[] lev1dia1Rus2 = resources.getStringArray(R.array.lev1dia1Rus2);
        String[] lev1dia2Rus2 = resources.getStringArray(R.array.lev1dia2Rus2);
        String[] lev1dia3Rus2 = resources.getStringArray(R.array.lev1dia3Rus2);
        // Tip words for level 2:
        String[] lev2dia0Rus2 = resources.getStringArray(R.array.lev2dia0Rus2);
        String[] lev2dia1Rus2 = resources.getStringArray(R.array.lev2dia1Rus2);
        String[] lev2dia2Rus2 = resources.getStringArray(R.array.lev2dia2Rus2);
        String[] lev2dia3Rus2 = resources.getStringArray(R.array.lev2dia3Rus2);
        // Tip words for level 3:
        String[] lev3dia0Rus2 = resources.getStringArray(R.array.lev3dia0Rus2);
        String[] lev3dia1Rus2 = resources.getStringArray(R.array.lev3dia1Rus2);
        String[] lev3dia2Rus2 = resources.getStringArray(R.array.lev3dia2Rus2);
        String[] lev3dia3Rus2 = resources.getStringArray(R.array.lev3dia3Rus2);
        // Tip words for level 4:
        String[] lev4dia0Rus2 = resources.getStringArray(R.array.lev4dia0Rus2);
        String[] lev4dia1Rus2 = resources.getStringArray(R.array.lev4dia1Rus2);
        String[] lev4dia2Rus2 = resources.getStringArray(R.array.lev4dia2Rus2);
        String[] lev4dia3Rus2 = resources.getStringArray(R.array.lev4dia3Rus2);

        String[] lev00dia0Rus = resources.getStringArray(R.array.lev00dia0Rus);
        String[] lev00dia1Rus = resources.getStringArray(R.array.lev00dia1Rus);
        String[] lev00dia2Rus = resources.getStringArray(R.array.lev00dia2Rus);
        String[] lev00dia3Rus = resources.getStringArray(R.array.lev00dia3Rus);

        String[] lev0dia0Rus = resources.getStringArray(R.array.lev0dia0Rus);
        String[] lev0dia1Rus = resources.getStringArray(R.array.lev0dia1Rus);
        String[] lev0dia2Rus = resources.getStringArray(R.array.lev0dia2Rus);
        String[] lev0dia3Rus = resources.getStringArray(R.array.lev0dia3Rus);

        String[] lev1dia0Rus = resources.getStringArray(R.array.lev1dia0Rus);
        String[] lev1dia1Rus = resources.getStringArray(R.array.lev1dia1Rus);
        String[] lev1dia2Rus = resources.getStringArray(R.array.lev1dia2Rus);
        String[] lev1dia3Rus = resources.getStringArray(R.array.lev1dia3Rus);

        String[] lev2dia0Rus = resources.getStringArray(R.array.lev2dia0Rus);
        String[] lev2dia1Rus = resources.getStringArray(R.array.lev2dia1Rus);
        String[] lev2dia2Rus = resources.getStringArray(R.array.lev2dia2Rus);
        String[] lev2dia3Rus = resources.getStringArray(R.array.lev2dia3Rus);

        String[] lev3dia0Rus = resources.getStringArray(R.array.lev3dia0Rus);
        String[] lev3dia1Rus = resources.getStringArray(R.array.lev3dia1Rus);
        String[] lev3dia2Rus = resources.getStringArray(R.array.lev3dia2Rus);
        String[] lev3dia3Rus = resources.getStringArray(R.array.lev3dia3Rus);

        String[] lev4dia0Rus = resources.getStringArray(R.array.lev4dia0Rus);
        String[] lev4dia1Rus = resources.getStringArray(R.array.lev4dia1Rus);
        String[] lev4dia2Rus = resources.getStringArray(R.array.lev4dia2Rus);
        String[] lev4dia3Rus = resources.getStringArray(R.array.lev4dia3Rus);
        // Store all slow clip arrays in one array:
        int[][] slowClipIdsAll = {slowClipsLv0Dia0A, slowClipsLv0Dia0B, slowClipsLv0Dia1A, slowClipsLv0Dia1B,
                slowClipsLv0Dia2A, slowClipsLv0Dia2B, slowClipsLv0Dia3A, slowClipsLv0Dia3B,
                slowClipsLv1Dia0, slowClipsLv1Dia1, slowClipsLv1Dia2, slowClipsLv1Dia3,
                slowClipsLv2Dia0, slowClipsLv2Dia1, slowClipsLv2Dia2, slowClipsLv2Dia3,
                slowClipsLv3Dia0, slowClipsLv3Dia1, slowClipsLv3Dia2, slowClipsLv3Dia3,
                slowClipsLv0000Dia0, slowClipsLv0000Dia1, slowClipsLv0000Dia2, slowClipsLv0000Dia3};
        // Store all fast clip arrays in one array:
        int[][] fastClipIdsAll = {fastClipsLv0Dia0A, fastClipsLv0Dia0B, fastClipsLv0Dia1A, fastClipsLv0Dia1B,
                fastClipsLv0Dia2A, fastClipsLv0Dia2B, fastClipsLv0Dia3A, fastClipsLv0Dia3B,
                fastClipsLv1Dia0, fastClipsLv1Dia1, fastClipsLv1Dia2, fastClipsLv1Dia3,
                fastClipsLv2Dia0, fastClipsLv2Dia1, fastClipsLv2Dia2, fastClipsLv2Dia3,
                fastClipsLv3Dia0, fastClipsLv3Dia1, fastClipsLv3Dia2, fastClipsLv3Dia3,
                fastClipsLv0000Dia0, fastClipsLv0000Dia1, fastClipsLv0000Dia2, fastClipsLv0000Dia3};
        // Store all line text arrays in one array:
        String [][] lineTextsAll = {lev0dia0, lev0dia1, lev0dia2, lev0dia3,
                lev1dia0, lev1dia1, lev1dia2, lev1dia3,
                lev2dia0, lev2dia1, lev2dia2, lev2dia3,
                lev3dia0, lev3dia1, lev3dia2, lev3dia3,
                lev4dia0, lev4dia1, lev4dia2, lev4dia3,
                lev00dia0, lev00dia1, lev00dia2, lev00dia3};
        // Store all tip words set 1 arrays in one array:
        String[][] tipWords1All = {lev0dia0Rus2, lev0dia1Rus2, lev0dia2Rus2, lev0dia3Rus2,
                lev1dia0Rus2, lev1dia1Rus2, lev1dia2Rus2, lev1dia3Rus2,
                lev2dia0Rus2, lev2dia1Rus2, lev2dia2Rus2, lev2dia3Rus2,
                lev3dia0Rus2, lev3dia1Rus2, lev3dia2Rus2, lev3dia3Rus2,
                lev4dia0Rus2, lev4dia1Rus2, lev4dia2Rus2, lev4dia3Rus2,
                lev00dia0Rus2, lev00dia1Rus2, lev00dia2Rus2, lev00dia3Rus2};
        // Store all tip words set 2 arrays in one array:
        String[][] tipWords2All = {lev0dia0Rus, lev0dia1Rus, lev0dia2Rus, lev0dia3Rus,
                lev1dia0Rus, lev1dia1Rus, lev1dia2Rus, lev1dia3Rus,
                lev2dia0Rus, lev2dia1Rus, lev2dia2Rus, lev2dia3Rus,
                lev3dia0Rus, lev3dia1Rus, lev3dia2Rus, lev3dia3Rus,
                lev4dia0Rus, lev4dia1Rus, lev4dia2Rus, lev4dia3Rus,
                lev00dia0Rus, lev00dia1Rus, lev00dia2Rus, lev00dia3Rus};
        Dialog doneRecreateDia = new Dialog(this);
        doneCreateButton = findViewById(R.id.doneCreateBut);
        doneCreateButton.setVisibility(View.INVISIBLE);
        currentLine = "";
        // These static flags are reset because their values would otherwise carry over from an
        // earlier instance; loopCount is left for the database listener in onStart to set.
        stageComplete = false;
        lineComplete = false;
        answerCorrect = false;
        ConstraintLayout stageBar = findViewById(R.id.stageBar);
        loopIcon0 = findViewById(R.id.loopIcon0);
        loopIcon1 = findViewById(R.id.loopIcon1);
        loopIcon2 = findViewById(R.id.loopIcon2);
        loopIcon3 = findViewById(R.id.loopIcon3);
        loopIcon4 = findViewById(R.id.loopIcon4);
        loopIcon0.setImageResource(R.drawable.grey_round);
        loopIcon1.setImageResource(R.drawable.grey_round);
        loopIcon2.setImageResource(R.drawable.grey_round);
        loopIcon3.setImageResource(R.drawable.grey_round);
        loopIcon4.setImageResource(R.drawable.grey_round);
        // Only three icons are used, matching totalLoops.
        loopIcon3.setVisibility(View.GONE);
        loopIcon4.setVisibility(View.GONE);
        nextLineButton = findViewById(R.id.nextLineBut);
        nextLineButton.setVisibility(View.VISIBLE);
        repeatButton = findViewById(R.id.repeatBut);
        repeatButton.setVisibility(View.GONE);
        // This paints from whatever loopCount holds so far; the database listener repaints when
        // the saved count arrives.
        updateLoopIcons();

        // Assign current dialog content to the appropriate arrays prior to stage start:
        // SpeakitDialogs.currentDialogId pulled from SpeakitDialogs:
        for (int i = 0; i < dialogIndexes.length; i++) {
            // The same position picks the line texts, both clip tables, both tip sets and the
            // title, so entry i of every table must belong to one dialog. An id outside 0 to 23
            // matches nothing and leaves lineTexts, the clip tables and the tip words unset.
            if (SpeakitDialogs.currentDialogId == i) {
                // current dialog lines are saved in an array:
                lineTexts = lineTextsAll[i];
                slowClipIds = slowClipIdsAll[i];
                fastClipIds = fastClipIdsAll[i];
                tipWords1 = tipWords1All[i];
                tipWords2 = tipWords2All[i];
                diaTitleText.setText(diaNames[i]);
            }
        }

        // LOAD BOTTOM BAR BUTTONS AND MAKE THEM OPEN THEIR STAGE ON CLICK:
        ImageButton stage1Button = findViewById(R.id.stage1);
        // Each bottom-bar button starts its stage's activity with a plain intent; the stage 4
        // button starts this same class again.
        stage1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, DialogHome.class));
            }
        });

        ImageButton stage3Button = findViewById(R.id.stage3);
        stage3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, ListenRepeat.class));
            }
        });

        ImageButton stage4Button = findViewById(R.id.stage4);
        stage4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, Recreate.class));
            }
        });

        ImageButton stage5Button = findViewById(R.id.stage5);
        stage5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, Cate.class));
            }
        });

        ImageButton stage6Button = findViewById(R.id.stage6);
        stage6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, Harry.class));
            }
        });

        ImageButton stage7Button = findViewById(R.id.stage7);
        stage7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, SpeakTest.class));
            }
        });

        ImageButton stage0Button = findViewById(R.id.stage0);
        stage0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, SpeakitDialogs.class));
            }
        });

        ImageButton stage2Button = findViewById(R.id.stage2);
        stage2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Recreate.this, VocabTraining.class));
            }
        });

        // Find dialog background and hint layouts and hide them so they are removed from display:
        diaBackLayout = findViewById(R.id.diaBack);
        hintWebView = findViewById(R.id.diaHintWeb);
        diaBackLayout.setVisibility(View.INVISIBLE);
        hintWebView.setVisibility(View.INVISIBLE);
        // playBubbleSound then releases this initial player and plays the bubble clip on a new one
        // as the screen opens.
        bubblePlayer.reset();
        playBubbleSound();
        // Set bottom bar icons and highlight the current stage:
        stage1Button.setImageResource(R.drawable.ic_stage1);
        stage2Button.setImageResource(R.drawable.ic_stage2);
        stage3Button.setImageResource(R.drawable.ic_stage3);
        stage4Button.setImageResource(R.drawable.ic_stage4);
        stage5Button.setImageResource(R.drawable.ic_stage5);
        stage6Button.setImageResource(R.drawable.ic_stage6);
        stage7Button.setImageResource(R.drawable.ic_stage7);
        // The stage 4 button gets a distinct background to mark this stage as the current one.
        stage4Button.setBackgroundResource(R.drawable.bott_round_1);
        // DIALOG START:
        // Play slow, play fast and listen again sound buttons set up:
        playSlowButton = findViewById(R.id.playSound1But);
        playFastButton = findViewById(R.id.playSound1But1);
        listenAgainButton = findViewById(R.id.listenAgainBut);
        // Check shared preferences for slow sound option:
        String restoredText = prefs.getString("speed", "");
        // Calling setSpeed here also rewrites the preference and sets the listen-again background,
        // so a stored empty value is saved back as slow.
        if (restoredText.equals("") || restoredText.equals("slow")) {
            // Start at slow speed:
            setSpeed("slow");
        } else {
            setSpeed("fast");
        }
        // The play buttons and hint stay hidden until nextLineLoad lays out a line.
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        hintPhraseText.setVisibility(View.INVISIBLE);
        // SLOW SOUND BUTTON CLICK EVENT LISTENER:
        playSlowButton.setOnClickListener(new View.OnClickListener() {
            // Switching speed also replays the current line at once at the new speed.
            @Override
            public void onClick(View v) {
                setSpeed("slow");
                playSentence();
            }
        });
        // FAST SOUND BUTTON CLICK EVENT LISTENER:
        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("fast");
                playSentence();
            }
        });

        // Intro alerts for particular dialogs:
        if (SpeakitDialogs.currentDialogId == 20) {
            // Dialog ids 20, 21, 22 and 3 open an intro alert on each onCreate; 22 and 3 share one
            // text. Pressing the thanks button opens the tip panel unless never4 is stored.
            AlertDialog alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
            alert.setTitle(getString(R.string.explain15_0));
            // Html.fromHtml lets the string resource carry markup; the alert for dialogs 22 and 3
            // shows its text plain.
            alert.setMessage(Html.fromHtml(getString(R.string.explain15)));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Show Polyglot's quote unless the user opts out:
                            String restoredText = prefs.getString("never4", "");
                            // never4 is the value that closeMe and closeMeAlways store.
                            if (restoredText.equals("never4")) {
                                // Avoid showing polyglot's tips to users who opted out of them:
                                polyglotTipLayout.setVisibility(View.GONE);
                            } else {
                                polyglotTipLayout.setVisibility(View.VISIBLE);
                                Animation slideInRightSmall = AnimationUtils.loadAnimation(Recreate.this, R.anim.fui_slide_in_right);
                                polyglotTipLayout.startAnimation(slideInRightSmall);
                                polyglotQuote.setImageResource(R.drawable.tip_p2stage);
                            }
                        }
                    });
            alert.show();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 21) {
            AlertDialog alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
            alert.setTitle(getString(R.string.explain60_1));
            alert.setMessage(Html.fromHtml(getString(R.string.explain39)));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Show Polyglot's quote unless the user opts out:
                            String restoredText = prefs.getString("never4", "");
                            if (restoredText.equals("never4")) {
                                // Avoid showing polyglot's tips to users who opted out of them:
                                polyglotTipLayout.setVisibility(View.GONE);
                            } else {
                                polyglotTipLayout.setVisibility(View.VISIBLE);
                                Animation slideInRightSmall = AnimationUtils.loadAnimation(Recreate.this, R.anim.fui_slide_in_right);
                                polyglotTipLayout.startAnimation(slideInRightSmall);
                                polyglotQuote.setImageResource(R.drawable.tip_p2stage);
                            }
                        }
                    });
            alert.show();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 22 || SpeakitDialogs.currentDialogId == 3) {
            AlertDialog alert = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
            alert.setTitle(getString(R.string.explain60_1));
            alert.setMessage(getString(R.string.explain65));
            alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String restoredText = prefs.getString("never4", "");
                            // Avoid showing polyglot's tips to users who opted out of them:
                            if (restoredText.equals("never4")) {
                                polyglotTipLayout.setVisibility(View.GONE);
                            } else {
                                polyglotTipLayout.setVisibility(View.VISIBLE);
                                Animation slideInRightSmall = AnimationUtils.loadAnimation(Recreate.this, R.anim.fui_slide_in_right);
                                polyglotTipLayout.startAnimation(slideInRightSmall);
                                polyglotQuote.setImageResource(R.drawable.tip_p2stage);
                            }
                        }
                    });
            alert.show();
            alert.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    // Click on done creating sentence:
    public void onDoneCreate(View v) {
        // Check if correct words have been chosen
        // and show the result pop-up:
        wrongCount = 0;
        // Compares slot by slot over the expected length, so chosenWords needs at least that many
        // entries; wordClick enables the done button only when the counts are equal. With expected
        // [I, see, " a cat"] and chosen [see, I, " a cat"], wrongCount is 2.
        for (int i = 0; i < correctWords.length; i++) {
            if (!correctWords[i].equals(chosenWords.get(i))) {
                if (!correctWords[i].equals(chosenWords.get(i))) {
                    wrongCount++;
                }
            }
        }
        // On a wrong order the chosen tiles stay in place and the play buttons return for another
        // listen; lineIndex does not move.
        if (wrongCount > 0) {
            answerCorrect = false;
            listenAgainButton.setVisibility(View.VISIBLE);
            playSlowButton.setVisibility(View.VISIBLE);
            playFastButton.setVisibility(View.VISIBLE);
        }
        else if (wrongCount == 0) {
            // A correct order locks the tiles through answerCorrect and moves lineIndex on, so the
            // next press loads the following line or ends the loop.
            answerCorrect = true;
            nextLineButton.setVisibility(View.VISIBLE);
            doneCreateButton.setVisibility(View.INVISIBLE);
            listenAgainButton.setVisibility(View.INVISIBLE);
            playSlowButton.setVisibility(View.INVISIBLE);
            playFastButton.setVisibility(View.INVISIBLE);
            wrongCount = 0;
            lineIndex++;
        }
        // PopUpRecreate opens after every check, right or wrong.
        startActivity(new Intent(this, PopUpRecreate.class));
        playBubbleSound();
    }

    /**
     * Resolves dialogKey, then, for a signed-in user, attaches one listener for the dialog's saved
     * loop count and one for the user's score, and records this stage and dialog as the last
     * visited. An open event is logged on every start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Firebase user and database reference where level data will be saved:
        // Selecting the current dialog:
        for (int i = 0; i < dialogIndexes.length; i++) {
            // Dialog key is stored as a String and retrieved when it is registered as equal to
            // an id (position) of a dialog with an assigned key:
            if (dialogIndexes[i] == SpeakitDialogs.currentDialogId) {
                dialogKey = dialogKeys[i];
            }
        }
        // Retrieving data from Firebase:
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Without a signed-in user nothing below the check runs, so on a fresh instance both
            // references and both listeners stay null and progress is neither loaded nor saved.
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Referencing the Firebase Realtime database and retrieving the stage state:
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey) != null) {
                // Associates the current user and current dialog with the stage keys in the Firebase tree:
                recreateRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);
                // The listener fires once with the current data and again on each change,
                // including this activity's own writes to recreateState, so finishing a loop or
                // repeating the stage reapplies this button state.
                recreateListener = recreateRef.addValueEventListener(new ValueEventListener() {
                    long recreateValue;
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.hasChild("recreateState")) {
                            // Realtime Database returns whole numbers as Long, hence the cast
                            // through long before narrowing to int.
                            recreateValue = (long) snapshot.child("recreateState").getValue();
                            loopCount = (int) recreateValue;
                        } else {
                            loopCount = 0;
                        }
                        loopText.setText(Integer.toString(loopCount) + " / " + totalLoops);
                        updateLoopIcons();
                        // At exactly totalLoops the stage shows as finished with repeat offered;
                        // above it the count is clamped and the method returns after hiding the
                        // play controls itself; below it the next button reads start.
                        if (loopCount == totalLoops) {
                            stageComplete = true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextLineButton.setText(R.string.next_stage5);
                        } else if (loopCount > totalLoops) {
                            stageComplete = true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextLineButton.setText(R.string.next_stage5);
                            listenAgainButton.setEnabled(false);
                            listenAgainButton.setVisibility(View.INVISIBLE);
                            playSlowButton.setVisibility(View.INVISIBLE);
                            playFastButton.setVisibility(View.INVISIBLE);
                            hintPhraseText.setVisibility(View.INVISIBLE);
                            loopCount = totalLoops;
                            return;
                        } else if (loopCount < totalLoops) {
                            stageComplete = false;
                            nextLineButton.setVisibility(View.VISIBLE);
                            nextLineButton.setText(R.string.start);
                        } else {
                            return;
                        }
                        // Play controls stay hidden until nextLineLoad lays out a line, whatever
                        // count arrived.
                        listenAgainButton.setEnabled(false);
                        listenAgainButton.setVisibility(View.INVISIBLE);
                        playSlowButton.setVisibility(View.INVISIBLE);
                        playFastButton.setVisibility(View.INVISIBLE);
                        hintPhraseText.setVisibility(View.INVISIBLE);
                    }

                    // Read failures are ignored, leaving loopCount and the view as they were.
                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
            }
            // Earnings and score:
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                // Associates the current user with the score:
                scoreRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                // Keeps score in step with earnedScore, showing 0 when none is stored; local
                // writes of earnedScore come back through here too.
                scoreListener = scoreRef.addValueEventListener(new ValueEventListener() {
                     @Override
                     public void onDataChange(DataSnapshot snapshot) {
                         if (snapshot.hasChild("earnedScore")) {
                             long value = (long) snapshot.child("earnedScore").getValue();
                             score = (int) value;
                             earningsAmountText.setText(Integer.toString(score));
                         } else {
                             score = 0;
                             earningsAmountText.setText(Integer.toString(0));
                         }
                     }
                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
                // lastStage 3 and the dialog id are merged into both the user node and the dialog
                // node, without touching their other children.
                Map<String, Object> lastStageFlag = new HashMap<>();
                // lastStage value defines which stage the user has been at last:
                lastStageFlag.put("lastStage", 3);
                // dialogId corresponds to the current dialog:
                lastStageFlag.put("dialogId", SpeakitDialogs.currentDialogId);
                scoreRef.updateChildren(lastStageFlag);
                recreateRef.updateChildren(lastStageFlag);
            }
        }
        // Analytics initialization:
        analyticsClient = FirebaseAnalytics.getInstance(this);
        Bundle params = new Bundle();
        params.putInt("open_constructor", 1);
        // Log event:
        analyticsClient.logEvent("open_constructor", params);
    }

    /**
     * The listeners added in onStart are removed here, so each start has one of each.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // recreateRef and scoreRef stay set here; the next onStart replaces both the references
        // and the listeners.
        if (recreateListener != null) recreateRef.removeEventListener(recreateListener);
        if (scoreListener != null) scoreRef.removeEventListener(scoreListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this neither player field holds a player.
        stopBubbleSound();
        releaseSpeechPlayer();
    }

    /**
     * Opens the same score board as the positive button of the bonus alert.
     */
    public void openBonus(View view) {
        startActivity(new Intent(Recreate.this, ScoreBoard.class));
    }

    /**
     * Same playback as playSentence: releases the last clip and plays the one at lineIndex at the
     * current speed.
     */
    public void playSound1(View view) {
        // Create a new MediaPlayer instance each time the button is clicked
        releaseSpeechPlayer();
        speechPlayer = MediaPlayer.create(this, slowSpeed ?
                slowClipIds[lineIndex] : fastClipIds[lineIndex]);
        speechPlayer.start();
    }

    // Click on repeat:
    public void repeatOnce2(View view) {
        // Reset stage state so it looks as if stage were starting from beginning:
        nextLineButton.setEnabled(true);
        nextLineButton.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.GONE);
        doneCreateButton.setVisibility(View.INVISIBLE);
        nextLineButton.setText(R.string.start);
        lineComplete = false;
        stageComplete = false;
        // With loopCount at totalLoops minus 1, that is 2, one more full pass brings it back to 3
        // and completes the stage again; lineIndex is left as it is.
        loopCount = (totalLoops - 1);
        // All five icons get the highlighted style directly; the per-loop colours return only when
        // updateLoopIcons next runs, such as from the database listener after the write below.
        loopIcon0.setImageResource(R.drawable.round_but_edges);
        loopIcon1.setImageResource(R.drawable.round_but_edges);
        loopIcon2.setImageResource(R.drawable.round_but_edges);
        loopIcon3.setImageResource(R.drawable.round_but_edges);
        loopIcon4.setImageResource(R.drawable.round_but_edges);
        Map<String, Object> recreateFlag = new HashMap<>();
        // Save the loop count under the current dialog key:
        recreateFlag.put("recreateState", loopCount);
        // The lowered count is saved at once, so leaving the stage now resumes at 2 of 3.
        if (recreateRef != null) recreateRef.updateChildren(recreateFlag);
        Map<String, Object> scoreFlag = new HashMap<>();
        // Save the score under the current user:
        scoreFlag.put("earnedScore", score);
        if (scoreRef != null) scoreRef.updateChildren(scoreFlag);
    }

    // FUNCTIONS:
    public void wordClick(View v) {
        // Handles a tap on a bank tile: the word is appended to the answer, both rows are cleared
        // and redrawn from wordBank and chosenWords, and the done button appears only when the
        // answer has as many tiles as the line. Taps are ignored after a correct check until the
        // next line is laid out.
        if (answerCorrect) return;
        TextView clickedWord = (TextView)v;
        String clickedText = clickedWord.getText().toString();
        // add clicked words to the list:
        chosenWords.add(clickedText);
        // Remove the selected word from word bank list:
        for (int i = 0; i < wordBank.size(); i++) {
            if (clickedWord.getText().toString() == wordBank.get(i)) {
                wordBank.remove(i);
            }
        }
        // Clear all test & test2& wordbank words:
        for (int i = 0; i < originalWordBank.size(); i++) {
            // Clearing runs up to originalWordBank.size(), the tile count of the line, in both
            // rows.
            TextView textviews = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
            if (textviews.getText().toString().length() > 0) {
                textviews.setText("");
                textviews.setVisibility(View.INVISIBLE);
            }
            TextView oldTextViews = findViewById(getResources().getIdentifier("test2" + i, "id", getPackageName()));
            if (oldTextViews.getText().toString().length() > 0) {
                oldTextViews.setText("");
                oldTextViews.setVisibility(View.INVISIBLE);
            }
        }
        // Set word bank wordbank to the updated list, without the word that was clicked:
        for (int i = 0; i < wordBank.size(); i++) {
            // Tiles are redrawn from slot 0, so the remaining bank words close up with no gaps.
            TextView textview = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
            textview.setText(wordBank.get(i));
            textview.setVisibility(View.VISIBLE);
        }
        // Set word bank test2 textviews to the list of the words clicked:
        for (int i = 0; i < chosenWords.size(); i++) {
            TextView textview2 =
                    findViewById(getResources().getIdentifier("test2" + i, "id", getPackageName()));
            textview2.setText(chosenWords.get(i));
            textview2.setVisibility(View.VISIBLE);
        }
        // For a three-tile line the done button becomes usable on the third chosen tile and is
        // hidden again if a tile is taken back.
        if (correctWords.length == chosenWords.size()) {
            doneCreateButton.setEnabled(true);
            doneCreateButton.setVisibility(View.VISIBLE);
        }
        else if (correctWords.length != chosenWords.size()) {
            doneCreateButton.setEnabled(false);
            doneCreateButton.setVisibility(View.INVISIBLE);
        }
        listenAgainButton.setVisibility(View.VISIBLE);
    }

    public void wordClick2(View v) {
        // Handles a tap on an answer tile: the word goes back into wordBank and both rows are
        // redrawn as in wordClick, answer row first.
        if (answerCorrect) return;
        TextView clickedWord = (TextView)v;
        // Add the currently clicked word to existing wordbank because it was removed from it previously:
        wordBank.add(clickedWord.getText().toString());
        // Remove the selected word from chosen words list:
        for (int i = 0; i < chosenWords.size(); i++) {
            if (clickedWord.getText().toString() == chosenWords.get(i)) {
                chosenWords.remove(i);
            }
        }
        // Clear all test & test2 words:
        for (int i = 0; i < originalWordBank.size(); i++) {
            TextView textviews = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
            if (textviews.getText().toString().length() > 0) {
                textviews.setText("");
                textviews.setVisibility(View.INVISIBLE);
            }
            TextView oldTextViews = findViewById(getResources().getIdentifier("test2" + i, "id", getPackageName()));
            if (oldTextViews.getText().toString().length() > 0) {
                oldTextViews.setText("");
                oldTextViews.setVisibility(View.INVISIBLE);
            }
        }
        // Set word bank test2 textviews to the updated list, without the word that was clicked:
        for (int i = 0; i < chosenWords.size(); i++) {
            TextView textview2 = findViewById(getResources().getIdentifier("test2" + i, "id", getPackageName()));
            textview2.setText(chosenWords.get(i));
            textview2.setVisibility(View.VISIBLE);
        }
        // Set word bank wordbank to the list of words not chosen:
        for (int i = 0; i < wordBank.size(); i++) {
            TextView textview = findViewById(getResources().getIdentifier("test" + i, "id", getPackageName()));
            textview.setText(wordBank.get(i));
            textview.setVisibility(View.VISIBLE);
        }
        // Either branch leaves the done button disabled; only wordClick enables it.
        if (correctWords.length != chosenWords.size()) {
            doneCreateButton.setEnabled(false);
            doneCreateButton.setVisibility(View.INVISIBLE);
        }
        else {
            doneCreateButton.setEnabled(false);
        }
    }
}
