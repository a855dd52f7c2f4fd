/*
 * Runs one listening stage for a dialogue. onCreate uses SpeakitDialogs.currentDialogId to pick
 * the card lines, their translations, and parallel slow and normal-speed audio tables. Each Next
 * tap goes through harryNextClick to playNextLine, which plays the clip after the current position
 * and reveals the next line card when the clip ends. When the lines run out, restartStage counts a
 * finished pass, adds points through addEarnings and writes both values to Firebase Realtime
 * Database. The listeners attached in onStart read progress and score back into fields shared with
 * the other methods and redraw the five progress icons; onStop detaches them. Once progress
 * reaches 5, Next opens SpeakTest instead, while the speed choice and the chosen avatar image URIs
 * persist in SharedPreferences.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Views and the current position live in instance fields. harryProgress, bonusActive,
 * lastStageUnlocked and repeating are static, so they are shared by every Harry instance,
 * including one started from the stage6 button while another exists.
 */
public class Harry extends AppCompatActivity {
    Resources resources;
    Button repeatButton, nextButton;
    Animation scaleAnimation;
    SharedPreferences prefs;
    ConstraintLayout yourAnswerContainer;
    TextView yourAnswerText, translationText,yourAnswerBottom;
    ImageView polyglotQuote,listenAgainIcon,earningsIcon;
    TextView checkBonus;
    TextView diaTitle;
    ImageView openImageBut;
    Button listenAgainBut, playSoundBut,playFastBut ;
    ConstraintLayout polyglotLayout;
    /**
     * Count of finished passes, drawn against 5 by updateLoopIcons. The dialogue listener sets it
     * from harryState, restartStage raises it by one, the repeatCount branch forces it to 3 and
     * createOnceMore sets it to 4.
     */
    static int harryProgress;
    ImageView loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4;
    TextView earningsText;
    DatabaseReference harryRef, scoreRef;
    ValueEventListener harryListener, scoreListener;
    String userId, dialogKey;
    TextView loopText;
    int score;
    /**
     * Boxed flag set to false at every onStart and to true once a snapshot with a repeatCount
     * child arrives. In that mode addEarnings gives 2 points per pass instead of 1.
     */
    static Boolean bonusActive;
    boolean firstLine;
    /**
     * True means the card shows the showTrans hint; false means it shows currentTranslation. Taps
     * on yourAnswerContainer flip it.
     */
    boolean showTranslation = true;
    /**
     * Translation of the line on the card, loaded by showLine. It stays hidden until the card is
     * tapped.
     */
    String currentTranslation;
    /**
     * Lines for the card, set in onCreate to one of the loaded resource arrays. harryNextClick
     * compares dialogIndex with its length to end a pass, and onCreate compares this reference
     * with each array to pick the avatar.
     */
    String[] dialogLines;
    /**
     * Set by the dialogue listener when harryProgress is 5 or more, and cleared below 5. While it
     * is true, Next opens SpeakTest instead of playing lines.
     */
    static Boolean lastStageUnlocked;
    /**
     * Parallel to dialogLines; showLine reads the same index from both, so the two arrays must be
     * at least as long as any index shown.
     */
    String[] translations;
    String currentLine;
    /**
     * Position in dialogLines; the learner's lines sit at even values.
     */
    int dialogIndex;
    /**
     * Boxed speed flag, set by setSpeed during onCreate before any tap can reach playCurrentLine,
     * playNextLine or harryNextClick, which unbox it.
     */
    Boolean slowSpeed;
    private FirebaseAnalytics analytics;
    /**
     * Parallel to dialogNames. The first loop in onCreate finds currentDialogId here and takes the
     * name at the same position as dialogKey, the child node holding this dialogue's progress. Id
     * 7 sits at position 11 and yields "newDia7", because each name ends in its own id.
     */
    int[] dialogIds = { 20,21,22,23,0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,18,19};
    String[] dialogNames = {"newDia20","newDia21","newDia22","newDia23","newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10", "newDia11", "newDia12", "newDia13", "newDia14", "newDia15", "newDia16", "newDia17","newDia18","newDia19"};
    /**
     * Preference key picked in onCreate by dialogue group, either "imagePreference" or
     * "imagePreference2". onActivityResult stores the picked image URI under this key, and
     * onCreate reads it back on the next visit.
     */
    String imagePrefKey;
    /**
     * Set true by restartStage and back to false by harryNextClick and createOnceMore.
     */
    static Boolean repeating;
    /**
     * Number of leading characters of the say_in_eng string that showLine colours grey. That
     * string must be at least this long, or setSpan throws IndexOutOfBoundsException.
     */
    int prefixLength = 14;
    /**
     * Name of the SharedPreferences file that holds the speed choice, both avatar URIs and the
     * neverHarry marker.
     */
    String prefsName = "com.telvavan.dialogoengkor";


    /**
     * Raw clip ids in play order: entry k is the clip for dialogue position k. playCurrentLine
     * reads it at dialogIndex, and Next and the speed buttons read it at dialogIndex + 1. Each
     * slow array has the same length as its normal-speed counterpart below (7 here and in
     * lev0Dia0AudioA), so switching speed mid-dialogue keeps every index in range.
     */
    int[] slowLev0Dia0AudioA = {
            R.raw.lev0diaslow0_0,
            R.raw.lev0diaslow0_1,
            R.raw.lev0diaslow0_2,
            R.raw.lev0diaslow0_3,
            R.raw.lev0diaslow0_4,
            R.raw.lev0diaslow0_5,
            R.raw.lev0diaslow0_6};
    /**
     * Second half of the split clip list. It fills its own slot in slowAudioIdsList and is indexed
     * from 0 like any other array there.
     */
    int[] slowLev0Dia0AudioB = {
            R.raw.lev0diaslow0_7,
            R.raw.lev0diaslow0_8,
            R.raw.lev0diaslow0_9,
            R.raw.lev0diaslow0_10,
            R.raw.lev0diaslow0_11};
    int[] slowLev0Dia1AudioA = {
            R.raw.lev0diaslow1_0,
            R.raw.lev0diaslow1_1,
            R.raw.lev0diaslow1_2,
            R.raw.lev0diaslow1_3,
            R.raw.lev0diaslow1_4,
            R.raw.lev0diaslow1_5
    };
    int[] slowLev0Dia1AudioB = {
            R.raw.lev0diaslow1_6,
            R.raw.lev0diaslow1_7,
            R.raw.lev0diaslow1_8,
            R.raw.lev0diaslow1_9,
            R.raw.lev0diaslow1_10,
            R.raw.lev0diaslow1_11
    };
    int[] slowLev0Dia2AudioA =  {
            R.raw.lev0diaslow2_0,
            R.raw.lev0diaslow2_1,
            R.raw.lev0diaslow2_2,
            R.raw.lev0diaslow2_3,
            R.raw.lev0diaslow2_4,
            R.raw.lev0diaslow2_5,
            R.raw.lev0diaslow2_6
    };
    int[] slowLev0Dia2AudioB = {
            // same as slowLev0Dia2AudioA[4]!
            R.raw.lev0diaslow2_4,
            R.raw.lev0diaslow2_7,
            R.raw.lev0diaslow2_8,
            R.raw.lev0diaslow2_9,
            R.raw.lev0diaslow2_10,
            R.raw.lev0diaslow2_11
    };

    /**
     * Array order, not the number in the resource name, decides which clip plays at each position.
     * Here the A half holds clips 0 to 4 and then 9 and 10, while the B half holds 5 to 8 and then
     * 11 and 12.
     */
    int[] slowLev0Dia3AudioA =   {
            R.raw.lev0diaslow3_0,
            R.raw.lev0diaslow3_1,
            R.raw.lev0diaslow3_2,
            R.raw.lev0diaslow3_3,
            R.raw.lev0diaslow3_4,
            R.raw.lev0diaslow3_9,
            R.raw.lev0diaslow3_10
    };
    int[] slowLev0Dia3AudioB = {
            R.raw.lev0diaslow3_5,
            R.raw.lev0diaslow3_6,
            R.raw.lev0diaslow3_7,
            R.raw.lev0diaslow3_8,
            R.raw.lev0diaslow3_11,
            R.raw.lev0diaslow3_12
    };
    /**
     * Single-array dialogue with one clip per position, twelve in total, matching lev1Dia0Audio in
     * length.
     */
    int[] slowLev1Dia0Audio = {
            R.raw.lev1diaslow0_0,
            R.raw.lev1diaslow0_1,
            R.raw.lev1diaslow0_2,
            R.raw.lev1diaslow0_3,
            R.raw.lev1diaslow0_4,
            R.raw.lev1diaslow0_5,
            R.raw.lev1diaslow0_6,
            R.raw.lev1diaslow0_7,
            R.raw.lev1diaslow0_8,
            R.raw.lev1diaslow0_9,
            R.raw.lev1diaslow0_10,
            R.raw.lev1diaslow0_11
    };
    int[] slowLev1Dia1Audio = {
            R.raw.lev1diaslow1_0,
            R.raw.lev1diaslow1_1,
            R.raw.lev1diaslow1_2,
            R.raw.lev1diaslow1_3,
            R.raw.lev1diaslow1_4,
            R.raw.lev1diaslow1_5,
            R.raw.lev1diaslow1_6,
            R.raw.lev1diaslow1_7,
            R.raw.lev1diaslow1_8,
            R.raw.lev1diaslow1_9,
            R.raw.lev1diaslow1_10,
            R.raw.lev1diaslow1_11
    };
    int[] slowLev1Dia2Audio = {
            R.raw.lev1diaslow2_0,
            R.raw.lev1diaslow2_1,
            R.raw.lev1diaslow2_2,
            R.raw.lev1diaslow2_3,
            R.raw.lev1diaslow2_4,
            R.raw.lev1diaslow2_5,
            R.raw.lev1diaslow2_6,
            R.raw.lev1diaslow2_7,
            R.raw.lev1diaslow2_8,
            R.raw.lev1diaslow2_9,
            R.raw.lev1diaslow2_10,
            R.raw.lev1diaslow2_11
    };
    /**
     * Fourteen clips, the longest list here; its fast counterpart lev1Dia3Audio also has fourteen.
     */
    int[] slowLev1Dia3Audio = {
            R.raw.lev1diaslow3_0,
            R.raw.lev1diaslow3_1,
            R.raw.lev1diaslow3_2,
            R.raw.lev1diaslow3_3,
            R.raw.lev1diaslow3_4,
            R.raw.lev1diaslow3_5,
            R.raw.lev1diaslow3_6,
            R.raw.lev1diaslow3_7,
            R.raw.lev1diaslow3_8,
            R.raw.lev1diaslow3_9,
            R.raw.lev1diaslow3_10,
            R.raw.lev1diaslow3_11,
            R.raw.lev1diaslow3_12,
            R.raw.lev1diaslow3_13
    };
    int[] slowLev2Dia0Audio = {
            R.raw.lev2diaslow0_0,
            R.raw.lev2diaslow0_1,
            R.raw.lev2diaslow0_2,
            R.raw.lev2diaslow0_3,
            R.raw.lev2diaslow0_4,
            R.raw.lev2diaslow0_5,
            R.raw.lev2diaslow0_6,
            R.raw.lev2diaslow0_7,
            R.raw.lev2diaslow0_8,
            R.raw.lev2diaslow0_9,
            R.raw.lev2diaslow0_10,
            R.raw.lev2diaslow0_11
    };
    int[] slowLev2Dia1Audio = {
            R.raw.lev2diaslow1_0,
            R.raw.lev2diaslow1_1,
            R.raw.lev2diaslow1_2,
            R.raw.lev2diaslow1_3,
            R.raw.lev2diaslow1_4,
            R.raw.lev2diaslow1_5,
            R.raw.lev2diaslow1_6,
            R.raw.lev2diaslow1_7,
            R.raw.lev2diaslow1_8,
            R.raw.lev2diaslow1_9,
            R.raw.lev2diaslow1_10
    };
    int[] slowLev2Dia2Audio = {
            R.raw.lev2diaslow2_0,
            R.raw.lev2diaslow2_1,
            R.raw.lev2diaslow2_2,
            R.raw.lev2diaslow2_3,
            R.raw.lev2diaslow2_4,
            R.raw.lev2diaslow2_5,
            R.raw.lev2diaslow2_6,
            R.raw.lev2diaslow2_7,
            R.raw.lev2diaslow2_8,
            R.raw.lev2diaslow2_9,
            R.raw.lev2diaslow2_10,
            R.raw.lev2diaslow2_11
    };
    /**
     * Nine clips, the same count as lev2Dia3Audio.
     */
    int[] slowLev2Dia3Audio = {
            R.raw.lev2diaslow3_0,
            R.raw.lev2diaslow3_1,
            R.raw.lev2diaslow3_2,
            R.raw.lev2diaslow3_3,
            R.raw.lev2diaslow3_4,
            R.raw.lev2diaslow3_5,
            R.raw.lev2diaslow3_6,
            R.raw.lev2diaslow3_7,
            R.raw.lev2diaslow3_8};
    int[] slowLev3Dia0Audio = {
            R.raw.lev3diaslow0_0,
            R.raw.lev3diaslow0_1,
            R.raw.lev3diaslow0_2,
            R.raw.lev3diaslow0_3,
            R.raw.lev3diaslow0_4,
            R.raw.lev3diaslow0_5,
            R.raw.lev3diaslow0_6,
            R.raw.lev3diaslow0_7,
            R.raw.lev3diaslow0_8,
            R.raw.lev3diaslow0_9,
            R.raw.lev3diaslow0_10,
            R.raw.lev3diaslow0_11,
            R.raw.lev3diaslow0_12
    };
    int[] slowLev3Dia1Audio = {
            R.raw.lev3diaslow1_0,
            R.raw.lev3diaslow1_1,
            R.raw.lev3diaslow1_2,
            R.raw.lev3diaslow1_3,
            R.raw.lev3diaslow1_4,
            R.raw.lev3diaslow1_5,
            R.raw.lev3diaslow1_6,
            R.raw.lev3diaslow1_7,
            R.raw.lev3diaslow1_8,
            R.raw.lev3diaslow1_9
    };
    int[] slowLev3Dia2Audio = {
            R.raw.lev3diaslow2_0,
            R.raw.lev3diaslow2_1,
            R.raw.lev3diaslow2_2,
            R.raw.lev3diaslow2_3,
            R.raw.lev3diaslow2_4,
            R.raw.lev3diaslow2_5,
            R.raw.lev3diaslow2_6,
            R.raw.lev3diaslow2_7,
            R.raw.lev3diaslow2_8,
            R.raw.lev3diaslow2_9,
            R.raw.lev3diaslow2_10
    };
    int[] slowLev3Dia3Audio = {
            R.raw.lev3diaslow3_0,
            R.raw.lev3diaslow3_1,
            R.raw.lev3diaslow3_2,
            R.raw.lev3diaslow3_3,
            R.raw.lev3diaslow3_4,
            R.raw.lev3diaslow3_5,
            R.raw.lev3diaslow3_6,
            R.raw.lev3diaslow3_7,
            R.raw.lev3diaslow3_8,
            R.raw.lev3diaslow3_9,
            R.raw.lev3diaslow3_10,
            R.raw.lev3diaslow3_11};
    /**
     * Slow intro clips. They fill the last four slots (20 to 23) of slowAudioIdsList, the same
     * slots that hold the lev00 arrays in the text tables.
     */
    int[] slowIntroDia0Audio = {
            R.raw.lev0000_slowdia0_0,
            R.raw.lev0000_slowdia0_1,
            R.raw.lev0000_slowdia0_2,
            R.raw.lev0000_slowdia0_3,
            R.raw.lev0000_slowdia0_4,
            R.raw.lev0000_slowdia0_5};
    int[] slowIntroDia1Audio = {
            R.raw.lev0000_slowdia1_0,
            R.raw.lev0000_slowdia1_1,
            R.raw.lev0000_slowdia1_2,
            R.raw.lev0000_slowdia1_3,
            R.raw.lev0000_slowdia1_4,
            R.raw.lev0000_slowdia1_5,
            R.raw.lev0000_slowdia1_6};
    int[] slowIntroDia2Audio = {
            R.raw.lev0000_slowdia2_0,
            R.raw.lev0000_slowdia2_1,
            R.raw.lev0000_slowdia2_2,
            R.raw.lev0000_slowdia2_3,
            R.raw.lev0000_slowdia2_4,
            R.raw.lev0000_slowdia2_5,
            R.raw.lev0000_slowdia2_6};
    int[] slowIntroDia3Audio = {
            R.raw.lev0000_slowdia3_0,
            R.raw.lev0000_slowdia3_1,
            R.raw.lev0000_slowdia3_2,
            R.raw.lev0000_slowdia3_3,
            R.raw.lev0000_slowdia3_4};

    /**
     * Normal-speed intro clips with the same lengths as the slow ones: 6, 7, 7 and 5.
     */
    int[] introDia0Audio = {
            R.raw.lev0000_dia0_0,
            R.raw.lev0000_dia0_1,
            R.raw.lev0000_dia0_2,
            R.raw.lev0000_dia0_3,
            R.raw.lev0000_dia0_4,
            R.raw.lev0000_dia0_5};
    int[] introDia1Audio = {
            R.raw.lev0000_dia1_0,
            R.raw.lev0000_dia1_1,
            R.raw.lev0000_dia1_2,
            R.raw.lev0000_dia1_3,
            R.raw.lev0000_dia1_4,
            R.raw.lev0000_dia1_5,
            R.raw.lev0000_dia1_6};
    int[] introDia2Audio = {
            R.raw.lev0000_dia2_0,
            R.raw.lev0000_dia2_1,
            R.raw.lev0000_dia2_2,
            R.raw.lev0000_dia2_3,
            R.raw.lev0000_dia2_4,
            R.raw.lev0000_dia2_5,
            R.raw.lev0000_dia2_6};
    int[] introDia3Audio = {
            R.raw.lev0000_dia3_0,
            R.raw.lev0000_dia3_1,
            R.raw.lev0000_dia3_2,
            R.raw.lev0000_dia3_3,
            R.raw.lev0000_dia3_4};
    /**
     * Normal-speed clips listed in the same order as slowLev0Dia0AudioA, so a given position names
     * the same utterance at either speed.
     */
    int[] lev0Dia0AudioA =
            {          R.raw.lev0dia0_0,
                    R.raw.lev0dia0_1,
                    R.raw.lev0dia0_2,
                    R.raw.lev0dia0_3,
                    R.raw.lev0dia0_4,
                    R.raw.lev0dia0_5,
                    R.raw.lev0dia0_6
            };
    int[] lev0Dia0AudioB = {
            R.raw.lev0dia0_7,
            R.raw.lev0dia0_8,
            R.raw.lev0dia0_9,
            R.raw.lev0dia0_10,
            R.raw.lev0dia0_11
    };
    int[] lev0Dia1AudioA = {
            R.raw.lev0dia1_0,
            R.raw.lev0dia1_1,
            R.raw.lev0dia1_2,
            R.raw.lev0dia1_3,
            R.raw.lev0dia1_4,
            R.raw.lev0dia1_5
    };
    int[] lev0Dia1AudioB =  {
            R.raw.lev0dia1_6,
            R.raw.lev0dia1_7,
            R.raw.lev0dia1_8,
            R.raw.lev0dia1_9,
            R.raw.lev0dia1_10,
            R.raw.lev0dia1_11
    };
    int[] lev0Dia2AudioA =     {
            R.raw.lev0dia2_0,
            R.raw.lev0dia2_1,
            R.raw.lev0dia2_2,
            R.raw.lev0dia2_3,
            R.raw.lev0dia2_4,
            R.raw.lev0dia2_5,
            R.raw.lev0dia2_6
    };

    int[] lev0Dia2AudioB = {
            // same as lev0Dia2AudioA[4]!
            R.raw.lev0dia2_4,
            R.raw.lev0dia2_7,
            R.raw.lev0dia2_8,
            R.raw.lev0dia2_9,
            R.raw.lev0dia2_10,
            R.raw.lev0dia2_11
    };

    /**
     * Same split as the slow version: clips 0 to 4 plus 9 and 10 here, and 5 to 8 plus 11 and 12
     * in the B array.
     */
    int[] lev0Dia3AudioA =   {
            R.raw.lev0dia3_0,
            R.raw.lev0dia3_1,
            R.raw.lev0dia3_2,
            R.raw.lev0dia3_3,
            R.raw.lev0dia3_4,
            R.raw.lev0dia3_9,
            R.raw.lev0dia3_10
    };
    int[] lev0Dia3AudioB = {
            R.raw.lev0dia3_5,
            R.raw.lev0dia3_6,
            R.raw.lev0dia3_7,
            R.raw.lev0dia3_8,
            R.raw.lev0dia3_11,
            R.raw.lev0dia3_12
    };
    /**
     * Twelve normal-speed clips, paired with slowLev1Dia0Audio.
     */
    int[] lev1Dia0Audio = {
            R.raw.lev1dia0_0,
            R.raw.lev1dia0_1,
            R.raw.lev1dia0_2,
            R.raw.lev1dia0_3,
            R.raw.lev1dia0_4,
            R.raw.lev1dia0_5,
            R.raw.lev1dia0_6,
            R.raw.lev1dia0_7,
            R.raw.lev1dia0_8,
            R.raw.lev1dia0_9,
            R.raw.lev1dia0_10,
            R.raw.lev1dia0_11
    };
    int[] lev1Dia1Audio = {
            R.raw.lev1dia1_0,
            R.raw.lev1dia1_1,
            R.raw.lev1dia1_2,
            R.raw.lev1dia1_3,
            R.raw.lev1dia1_4,
            R.raw.lev1dia1_5,
            R.raw.lev1dia1_6,
            R.raw.lev1dia1_7,
            R.raw.lev1dia1_8,
            R.raw.lev1dia1_9,
            R.raw.lev1dia1_10,
            R.raw.lev1dia1_11
    };
    int[] lev1Dia2Audio = {
            R.raw.lev1dia2_0,
            R.raw.lev1dia2_1,
            R.raw.lev1dia2_2,
            R.raw.lev1dia2_3,
            R.raw.lev1dia2_4,
            R.raw.lev1dia2_5,
            R.raw.lev1dia2_6,
            R.raw.lev1dia2_7,
            R.raw.lev1dia2_8,
            R.raw.lev1dia2_9,
            R.raw.lev1dia2_10,
            R.raw.lev1dia2_11
    };
    int[] lev1Dia3Audio = {
            R.raw.lev1dia3_0,
            R.raw.lev1dia3_1,
            R.raw.lev1dia3_2,
            R.raw.lev1dia3_3,
            R.raw.lev1dia3_4,
            R.raw.lev1dia3_5,
            R.raw.lev1dia3_6,
            R.raw.lev1dia3_7,
            R.raw.lev1dia3_8,
            R.raw.lev1dia3_9,
            R.raw.lev1dia3_10,
            R.raw.lev1dia3_11,
            R.raw.lev1dia3_12,
            R.raw.lev1dia3_13
    };
    int[] lev2Dia0Audio = {
            R.raw.lev2dia0_0,
            R.raw.lev2dia0_1,
            R.raw.lev2dia0_2,
            R.raw.lev2dia0_3,
            R.raw.lev2dia0_4,
            R.raw.lev2dia0_5,
            R.raw.lev2dia0_6,
            R.raw.lev2dia0_7,
            R.raw.lev2dia0_8,
            R.raw.lev2dia0_9,
            R.raw.lev2dia0_10,
            R.raw.lev2dia0_11
    };
    int[] lev2Dia1Audio = {
            R.raw.lev2dia1_0,
            R.raw.lev2dia1_1,
            R.raw.lev2dia1_2,
            R.raw.lev2dia1_3,
            R.raw.lev2dia1_4,
            R.raw.lev2dia1_5,
            R.raw.lev2dia1_6,
            R.raw.lev2dia1_7,
            R.raw.lev2dia1_8,
            R.raw.lev2dia1_9,
            R.raw.lev2dia1_10
    };
    int[] lev2Dia2Audio = {
            R.raw.lev2dia2_0,
            R.raw.lev2dia2_1,
            R.raw.lev2dia2_2,
            R.raw.lev2dia2_3,
            R.raw.lev2dia2_4,
            R.raw.lev2dia2_5,
            R.raw.lev2dia2_6,
            R.raw.lev2dia2_7,
            R.raw.lev2dia2_8,
            R.raw.lev2dia2_9,
            R.raw.lev2dia2_10,
            R.raw.lev2dia2_11
    };
    int[] lev2Dia3Audio = {
            R.raw.lev2dia3_0,
            R.raw.lev2dia3_1,
            R.raw.lev2dia3_2,
            R.raw.lev2dia3_3,
            R.raw.lev2dia3_4,
            R.raw.lev2dia3_5,
            R.raw.lev2dia3_6,
            R.raw.lev2dia3_7,
            R.raw.lev2dia3_8};

    /**
     * Thirteen clips, an odd count. In harryNextClick, odd and even lengths reach the end of a
     * pass through different branches.
     */
    int[] lev3Dia0Audio = {
            R.raw.lev3dia0_0,
            R.raw.lev3dia0_1,
            R.raw.lev3dia0_2,
            R.raw.lev3dia0_3,
            R.raw.lev3dia0_4,
            R.raw.lev3dia0_5,
            R.raw.lev3dia0_6,
            R.raw.lev3dia0_7,
            R.raw.lev3dia0_8,
            R.raw.lev3dia0_9,
            R.raw.lev3dia0_10,
            R.raw.lev3dia0_11,
            R.raw.lev3dia0_12
    };
    int[] lev3Dia1Audio = {
            R.raw.lev3dia1_0,
            R.raw.lev3dia1_1,
            R.raw.lev3dia1_2,
            R.raw.lev3dia1_3,
            R.raw.lev3dia1_4,
            R.raw.lev3dia1_5,
            R.raw.lev3dia1_6,
            R.raw.lev3dia1_7,
            R.raw.lev3dia1_8,
            R.raw.lev3dia1_9
    };
    int[] lev3Dia2Audio = {
            R.raw.lev3dia2_0,
            R.raw.lev3dia2_1,
            R.raw.lev3dia2_2,
            R.raw.lev3dia2_3,
            R.raw.lev3dia2_4,
            R.raw.lev3dia2_5,
            R.raw.lev3dia2_6,
            R.raw.lev3dia2_7,
            R.raw.lev3dia2_8,
            R.raw.lev3dia2_9,
            R.raw.lev3dia2_10
    };
    int[] lev3Dia3Audio = {
            R.raw.lev3dia3_0,
            R.raw.lev3dia3_1,
            R.raw.lev3dia3_2,
            R.raw.lev3dia3_3,
            R.raw.lev3dia3_4,
            R.raw.lev3dia3_5,
            R.raw.lev3dia3_6,
            R.raw.lev3dia3_7,
            R.raw.lev3dia3_8,
            R.raw.lev3dia3_9,
            R.raw.lev3dia3_10,
            R.raw.lev3dia3_11};
    /**
     * Avatar image on the stage. onCreate fills it from the stored URI or a default drawable, and
     * onActivityResult replaces it after a pick.
     */
    ImageView startImage;
    /**
     * Player for the short bubble effect. Every create of it is preceded by releaseStageSound, so
     * at most one effect player exists at a time.
     */
    MediaPlayer stageSound = new MediaPlayer();
    /**
     * Last URI picked through the document chooser, kept only long enough to load it and store it
     * as a string.
     */
    private Uri imageUri;
    /**
     * Chosen in onCreate from the two lookup tables at the same index as dialogLines. Both stay
     * null when currentDialogId matches no index from 0 to 23.
     */
    int[] slowAudioIds, fastAudioIds;

    /**
     * Shows or hides the two speed buttons and the replay button together. playNextLine hides them
     * while a clip plays, and its completion callback shows them only when a clip follows the
     * newly reached line.
     */
    private void setButtonsVisible(boolean visible) {
        if (visible) {
            playSoundBut.setVisibility(View.VISIBLE);
            playFastBut.setVisibility(View.VISIBLE);

            listenAgainBut.setVisibility(View.VISIBLE);
        }
        else {
            playSoundBut.setVisibility(View.INVISIBLE);
            playFastBut.setVisibility(View.INVISIBLE);

            listenAgainBut.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the card text as the greyed say_in_eng prompt, a space, two line breaks and the line
     * itself, and loads that line's translation without displaying it. For lineNum 2 the card
     * shows dialogLines[2], and translations[2] waits for the first tap. lineNum must be valid in
     * both arrays.
     */
    private void showLine(int lineNum) {
        currentLine = dialogLines[lineNum];
        String yourAnswer = getResources().getString(R.string.say_in_eng);
        SpannableStringBuilder structuredLine = new SpannableStringBuilder(yourAnswer);
        structuredLine.setSpan(new ForegroundColorSpan(Color.GRAY), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        structuredLine.append(" ");
        structuredLine.append('\n');
        structuredLine.append('\n');
        structuredLine.append(currentLine);
        currentTranslation = translations[lineNum];
        // This returns to the hint state, so the first tap on the card after a new line shows
        // that line's translation.
        showTranslation = true;
        translationText.setText(getResources().getString(R.string.showTrans));
        yourAnswerText.setText(structuredLine);
    }

    /**
     * Showing the card also shows the replay icon and starts the scale animation, loaded fresh on
     * each call. Hiding skips any animation.
     */
    private void setAnswerVisible(boolean visible) {
        if (visible) {
            yourAnswerContainer.setVisibility(View.VISIBLE);
            listenAgainIcon.setVisibility(View.VISIBLE);
            scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
            yourAnswerContainer.startAnimation(scaleAnimation);
        }
        else {
            yourAnswerContainer.setVisibility(View.INVISIBLE);
            listenAgainIcon.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Stops and frees the effect player and then nulls the field, so a second call does nothing.
     * Callers create a new player right after.
     */
    private void releaseStageSound() {
        if (stageSound != null) {
            stageSound.stop();
            stageSound.release();
            stageSound = null;
        }
    }

    /**
     * Frees the line player before each new clip so that two lines never overlap. The null check
     * lets it run again after a previous release.
     */
    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Sets the animated drawable and starts it through whichever class the platform inflated: the
     * compat class on older systems, the framework AnimatedVectorDrawable otherwise. Any other
     * drawable type is left static.
     */
    public void animateReplace(View v) {
        openImageBut.setImageResource(R.drawable.replace_icon_anim);
        Drawable drawable = openImageBut.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * Slides the tip panel out and stores neverHarry. The alerts in onCreate check that value and
     * keep the panel hidden on later visits. Does nothing when the panel is not visible.
     */
    public void closeMe(View v) {
        if (polyglotLayout.getVisibility()==View.VISIBLE) {
            Animation animation= AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(animation);
            prefs.edit().putString("neverHarry", "neverHarry").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Same effect as closeMe, including storing neverHarry.
     */
    public void closeMeAlways(View v) {
        if (polyglotLayout.getVisibility()==View.VISIBLE) {
            Animation animation= AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(animation);
            prefs.edit().putString("neverHarry", "neverHarry").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets progress back to 4, one pass short of the SpeakTest unlock, resets the icons and writes
     * harryState. The dialogue listener fires on this write with harryProgress at 4, so
     * lastStageUnlocked becomes false and the bar redraws with four passes done and the fifth
     * current.
     */
    public void createOnceMore(View v) {
        nextButton.setEnabled(true);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.start);
        repeatButton.setVisibility(View.GONE);
        repeating = false;
        lastStageUnlocked=false;
        harryProgress = 4;
        loopIcon0.setImageResource(R.drawable.round_but_edges);
        loopIcon1.setImageResource(R.drawable.round_but_edges);
        loopIcon2.setImageResource(R.drawable.round_but_edges);
        loopIcon3.setImageResource(R.drawable.round_but_edges);
        loopIcon4.setImageResource(R.drawable.round_but_edges);
        Map<String, Object> createOnceMore = new HashMap<>();
        createOnceMore.put("harryState", harryProgress);
        harryRef.updateChildren(createOnceMore);
    }

    /**
     * Call this before the score is saved, since restartStage reads score right after. Each call
     * adds 2 points in bonus mode, otherwise 1. bonusActive is a boxed Boolean set in onStart,
     * so calling this before onStart would unbox null.
     */
    public void addEarnings() {
        restartBubbleSound();

        // Unboxes bonusActive. Example: from score 24, a bonus pass gives 26 and a normal pass
        // gives 25.
        if (bonusActive==true) {
            score += 2;
        }
        else {
            score +=1;
        }
        // Extra 10 points for dialogue 1 on the first finished pass, since restartStage has just
        // raised harryProgress to 1, and only while the score is under 23. From 5, a normal pass
        // gives 6 and then 16.
        if (SpeakitDialogs.currentDialogId == 1 && harryProgress == 1) {
            if (score < 23) score += 10;
        }

        Animation rotAnimation = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.sample_anim);
        earningsText.setText(Integer.toString(score));
        earningsIcon.startAnimation(rotAnimation);
        earningsText.startAnimation(anim);
        // The milestone alert fires only on exact values, so a jump of 2 or 10 can pass over one.
        // For example, 24 + 2 gives 26 and no alert for 25 appears.
        if(score==25||score==45||score==55||score==65||score==80||score==120) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain88));
            myAlertDialog.setIcon(R.drawable.ic_coinmenu);
            myAlertDialog.setMessage(getString(R.string.explain86));
            // The positive button opens ScoreBoard; the negative button only dismisses the alert.
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.explain87), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Harry.this, ScoreBoard.class));
                }
            });

            myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * Ends one pass. It rewinds dialogIndex, opens PopUpRoleHarry, hides the card, then counts the
     * pass and its points and writes harryState and earnedScore. addEarnings must run before the
     * score map is built, or the old score is saved. Both writes return through the onStart
     * listeners, which set lastStageUnlocked once progress reaches 5.
     */
    public void restartStage() {
        repeating=true;
        dialogIndex=0;
        Intent popUpIntent = new Intent(Harry.this, PopUpRoleHarry.class);
        startActivity(popUpIntent);
        nextButton.setVisibility(View.VISIBLE);
        setAnswerVisible(false);
        showLine(0);
        setButtonsVisible(false);
        nextButton.setText(R.string.repeat1);
        harryProgress += 1;
        addEarnings();
        Map<String, Object> harryProgressMap = new HashMap<>();
        harryProgressMap.put("harryState", harryProgress);
        // Both references are null when no user is signed in, because onStart assigns them only
        // then. Progress then lives only in the static field.
        if (harryRef != null) harryRef.updateChildren(harryProgressMap);
        Map<String, Object> newScore = new HashMap<>();
        newScore.put("earnedScore", score);
        if (scoreRef != null) scoreRef.updateChildren(newScore);
        updateLoopIcons(harryProgress);
    }

    /**
     * Draws the five-step bar: icons below progress get the done drawable, the icon at progress
     * gets the current drawable with a fade-in, and the rest turn grey. Progress 2 gives done,
     * done, current, grey, grey, and 5 or more marks all five done. Views are looked up by the
     * name "loopIcon" + i, so the layout ids must follow that pattern.
     */
    public void updateLoopIcons(int progress) {
        loopText.setText(progress + " / " + 5 + " ");

        for (int i = 0; i <= 4; i++) {
            if (i < progress) {
                ImageView imageView = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                imageView.setImageResource(R.drawable.round_edg_free_course);
            } else if (i == progress) {
                ImageView imageView = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                imageView.setImageResource(R.drawable.round_but_edges);
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
                imageView.setAlpha(1f);
                imageView.startAnimation(fadeIn);

            } else if (i > progress) {
                ImageView imageView = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                imageView.setImageResource(R.drawable.grey_round);
            }
        }
    }
    /**
     * Next handler. Once the stage is unlocked it opens SpeakTest; otherwise it either steps
     * through the dialogue with playNextLine or ends the pass with restartStage.
     */
    public void harryNextClick(View v) {
        Timer timer = new Timer();
        nextButton.setText(R.string.next);
        startImage.setVisibility(View.VISIBLE);
        if (polyglotLayout.getVisibility()==View.VISIBLE) {
            polyglotLayout.setVisibility(View.INVISIBLE);
        }

        // Once the last stage is unlocked, Next opens SpeakTest instead of stepping through lines.
        // The second test below keeps the two paths exclusive.
        if (lastStageUnlocked) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next_stage7);
            startActivity(new Intent(this, SpeakTest.class));
        }
        if (!lastStageUnlocked) {
            nextButton.setText(R.string.next);
            repeating = false;
            lastStageUnlocked = false;
            // Shows checkBonus only when the score is exactly 26 and the second learner line
            // (dialogIndex 4) is current.
            if ((score==26)&&(dialogIndex==4)) {
                checkBonus.setVisibility(View.VISIBLE);
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                checkBonus.startAnimation(fadeIn);
            }

            // An even-length dialogue ends when the position two ahead equals the length. With 12
            // lines, dialogIndex 0 to 8 go to playNextLine; at 10, 10 + 2 equals 12, so the last
            // clip at index 11 plays here and the pass restarts.
            if (dialogLines.length%2==0) {
                if (dialogIndex + 2 != dialogLines.length && dialogIndex + 2 <= dialogLines.length) {
                    playNextLine();
                } else {
                    releasePlayer();
                    // Plays the final clip without a completion callback, so no card reappears.
                    // restartStage runs at once while the clip is still playing.
                    player = MediaPlayer.create(this, slowSpeed ? slowAudioIds[dialogIndex + 1] : fastAudioIds[dialogIndex + 1]);
                    player.start();
                    restartStage();
                }
            }
            else {
                if (dialogIndex + 1 != dialogLines.length && dialogIndex + 1 <= dialogLines.length) {
                    playNextLine();
                } else {
                    restartStage();
                }
            }
        }

    }
    /**
     * Replays the clip at dialogIndex, the line now on the card, at the stored speed. The replay
     * icon and taps on the card's lower area both call it.
     */
    public void playCurrentLine() {
        if (slowSpeed) {
            releasePlayer();
            player = MediaPlayer.create(this, slowAudioIds[dialogIndex]);
            player.start();
        }
        else {
            releasePlayer();
            player = MediaPlayer.create(this, fastAudioIds[dialogIndex]);
            player.start();
        }
    }
    /**
     * Plays clip dialogIndex + 1 at normal speed whatever slowSpeed holds. Its button handler
     * saves fast as the speed first, so later lines follow that choice.
     */
    public void playFastAudio() {
        releasePlayer();
        player = MediaPlayer.create(this, fastAudioIds[dialogIndex + 1]);
        player.start();
    }
    /**
     * Slow counterpart of playFastAudio, reading the same index from the slow table.
     */
    public void playSlowAudio() {
        releasePlayer();
        player = MediaPlayer.create(this, slowAudioIds[dialogIndex + 1]);
        player.start();
    }

    /**
     * The first call only displays line dialogIndex and starts nothing; the player it creates is
     * released on the next call. Later calls play clip dialogIndex + 1 and advance dialogIndex by
     * 2 right after starting. The completion callback therefore runs with the advanced value and
     * reveals the line just reached.
     */
    public void playNextLine() {
        releasePlayer();
        player = MediaPlayer.create(this, slowSpeed ? slowAudioIds[dialogIndex + 1] :  fastAudioIds[dialogIndex + 1]);

        if (firstLine) {
            showLine(dialogIndex);
            setAnswerVisible(true);
            setButtonsVisible(false);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next);
            firstLine = false;
        }

        else {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Reads dialogIndex after the advance below. For 12 lines, when dialogIndex
                    // goes from 8 to 10, 11 < 12 holds and the buttons appear; with 13 lines at
                    // 12, 13 < 13 is false and they stay hidden.
                    setButtonsVisible(dialogIndex + 1 < dialogLines.length);
                    showLine(dialogIndex);
                    setAnswerVisible(true);
                    releaseStageSound();
                    // Uses the application context because this callback runs after playback and
                    // may outlive the moment it was set.
                    stageSound = MediaPlayer.create(getApplicationContext(), R.raw.sound_text_bubble);
                    stageSound.start();
                    nextButton.setVisibility(View.VISIBLE);
                }
            });
            // Hidden while a clip plays, so Next cannot be tapped again until the completion
            // callback shows it.
            nextButton.setVisibility(View.INVISIBLE);
            player.start();
            setButtonsVisible(false);
            setAnswerVisible(false);
            // The advance runs right after start, before playback ends, so a replay tap during
            // playback already uses the new index.
            dialogIndex += 2;
        }
    }
    /**
     * Starts the sound icon animation in the same way as animateReplace; it runs before each
     * replay from the icon.
     */
    public void animateSoundIcon() {
        listenAgainIcon.setImageResource(R.drawable.ic_icon_sound1);
        Drawable drawable = listenAgainIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }
    /**
     * Line player. It starts as an empty MediaPlayer so that the first releasePlayer has an object
     * to free, and every play method replaces it with MediaPlayer.create.
     */
    MediaPlayer player = new MediaPlayer();

    /**
     * An empty string or "slow" selects the slow clips, and any other value selects normal speed.
     * The string is saved exactly as given, which is why onCreate passes "slow" instead of a
     * missing preference.
     */
    public void setSpeed(String speed) {
        if (speed.equals("") || speed.equals("slow")) {
            slowSpeed = true;
            listenAgainBut.setBackgroundResource(R.drawable.slow_but_on);
        }
        else {
            slowSpeed = false;
            listenAgainBut.setBackgroundResource(R.drawable.fast_but_on);
        }
        prefs.edit().putString("speed", speed).apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    if (returnedIntent != null && returnedIntent.getData() != null) {
                        imageUri = returnedIntent.getData();
                        // The read grant is kept, so the saved URI still loads after a restart.
                        getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        RequestBuilder thisImage = Glide.with(this).load(imageUri).circleCrop();
                        thisImage.into(startImage);
                        String imageKey = imageUri.toString();
                        Log.i("imageKey", imageKey);
                        SharedPreferences.Editor edit = prefs.edit();
                        // Only the two known keys are written, so imagePrefKey decides which
                        // avatar slot the picked image replaces. commit writes synchronously
                        // before the method returns.
                        if (imagePrefKey.equals("imagePreference"))
                            edit.putString("imagePreference", imageKey);
                        if (imagePrefKey.equals("imagePreference2"))
                            edit.putString("imagePreference2", imageKey);
                        edit.commit();
                    }
                }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harry);
        Intent intent = getIntent();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        resources = getResources();
        // These arrays become dialogLines, the text shown on the card for each position.
        String [] level0dia0RusFresh = resources.getStringArray(R.array.lev0dia0Rus);
        String [] level0dia1RusFresh = resources.getStringArray(R.array.lev0dia1Rus);
        String [] level0dia2RusFresh = resources.getStringArray(R.array.lev0dia2Rus);
        String [] level0dia3RusFresh = resources.getStringArray(R.array.lev0dia3Rus);
        String [] level1dia0RusFresh = resources.getStringArray(R.array.lev1dia0Rus);
        String [] level1dia1RusFresh = resources.getStringArray(R.array.lev1dia1Rus);
        String [] level1dia2RusFresh = resources.getStringArray(R.array.lev1dia2Rus);
        String [] level1dia3RusFresh = resources.getStringArray(R.array.lev1dia3Rus);
        String [] level2dia0RusFresh = resources.getStringArray(R.array.lev2dia0Rus);
        String [] level2dia1RusFresh = resources.getStringArray(R.array.lev2dia1Rus);
        String [] level2dia2RusFresh = resources.getStringArray(R.array.lev2dia2Rus);
        String [] level2dia3RusFresh = resources.getStringArray(R.array.lev2dia3Rus);
        String [] level3dia0RusFresh = resources.getStringArray(R.array.lev3dia0Rus);
        String [] level3dia1RusFresh = resources.getStringArray(R.array.lev3dia1Rus);
        String [] level3dia2RusFresh = resources.getStringArray(R.array.lev3dia2Rus);
        String [] level3dia3RusFresh = resources.getStringArray(R.array.lev3dia3Rus);
        String [] level4dia0RusFresh = resources.getStringArray(R.array.lev4dia0Rus);
        String [] level4dia1RusFresh = resources.getStringArray(R.array.lev4dia1Rus);
        String [] level4dia2RusFresh = resources.getStringArray(R.array.lev4dia2Rus);
        String [] level4dia3RusFresh = resources.getStringArray(R.array.lev4dia3Rus);
        String [] lev00dia0RusFresh = resources.getStringArray(R.array.lev00dia0Rus);
        String [] lev00dia1RusFresh = resources.getStringArray(R.array.lev00dia1Rus);
        String [] lev00dia2RusFresh = resources.getStringArray(R.array.lev00dia2Rus);
        String [] lev00dia3RusFresh = resources.getStringArray(R.array.lev00dia3Rus);
        loopText = (TextView)findViewById(R.id.loopText);
        firstLine = true;
        String [] dialogTitles = resources.getStringArray(R.array.diaNames);
        diaTitle = findViewById(R.id.diaTitle);
        checkBonus = findViewById(R.id.checkBonus);
        checkBonus.setVisibility(View.INVISIBLE);
        polyglotLayout = findViewById(R.id.polyglot);
        polyglotQuote = findViewById(R.id.polyglotQuote);
        earningsIcon = findViewById(R.id.earnings);
        earningsText = findViewById(R.id.earningsAmount);
        TextView flyingScore = findViewById(R.id.flyingScore);
        playSoundBut =  findViewById(R.id.playSound1But);
        playFastBut =  findViewById(R.id.playSound1But1);
        listenAgainBut =  findViewById(R.id.listenAgainBut);
        // harryProgress is static, so it is cleared here for the new instance; the listener in
        // onStart later replaces it with the stored value.
        harryProgress=0;
        Context context = getApplicationContext();
        playSoundBut =  findViewById(R.id.playSound1But);
        playFastBut =  findViewById(R.id.playSound1But1);
        listenAgainIcon =  findViewById(R.id.listenAgainBut1);
        playSoundBut.setVisibility(View.INVISIBLE);
        playFastBut.setVisibility(View.INVISIBLE);
        listenAgainBut.setVisibility(View.INVISIBLE);
        listenAgainIcon.setVisibility(View.INVISIBLE);
        // Replaces the initial empty effect player and plays the bubble sound once when the stage
        // opens.
        releaseStageSound();
        stageSound = MediaPlayer.create(this, R.raw.sound_text_bubble);
        stageSound.start();
        Timer timer = new Timer();
        // The static flags are cleared here, so a new instance starts locked even if a previous
        // one had unlocked SpeakTest.
        repeating=false;
        lastStageUnlocked=false;
        startImage = findViewById(R.id.startImage);
        startImage.setImageResource(R.drawable.default_guy_icon_old);
        startImage.setVisibility(View.VISIBLE);
        yourAnswerContainer = findViewById(R.id.yourAnswerContainer);
        yourAnswerText =  findViewById(R.id.yourAnswerText1);
        translationText =  findViewById(R.id.yourAnswerText2);
        translationText.setText(getResources().getString(R.string.showTrans));
        yourAnswerContainer.setVisibility(View.INVISIBLE);
        yourAnswerBottom = findViewById(R.id.yourAnswerContainerBottom);
        prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        openImageBut = findViewById(R.id.openImageBut);
        currentTranslation = "";
        Resources res = getResources();
        // These arrays become translations, revealed by tapping the card.
        String [] level0dia0 = res.getStringArray(R.array.lev0dia0);
        String [] level0dia1 = res.getStringArray(R.array.lev0dia1);
        String [] level0dia2 = res.getStringArray(R.array.lev0dia2);
        String [] level0dia3 = res.getStringArray(R.array.lev0dia3);
        String [] level1dia0 = res.getStringArray(R.array.lev1dia0);
        String [] level1dia1 = res.getStringArray(R.array.lev1dia1);
        String [] level1dia2 = res.getStringArray(R.array.lev1dia2);
        String [] level1dia3 = res.getStringArray(R.array.lev1dia3);
        String [] level2dia0 = res.getStringArray(R.array.lev2dia0);
        String [] level2dia1 = res.getStringArray(R.array.lev2dia1);
        String [] level2dia2 = res.getStringArray(R.array.lev2dia2);
        String [] level2dia3 = res.getStringArray(R.array.lev2dia3);
        String [] level3dia0 = res.getStringArray(R.array.lev3dia0);
        String [] level3dia1 = res.getStringArray(R.array.lev3dia1);
        String [] level3dia2 = res.getStringArray(R.array.lev3dia2);
        String [] level3dia3 = res.getStringArray(R.array.lev3dia3);
        String [] level4dia0 = res.getStringArray(R.array.lev4dia0);
        String [] level4dia1 = res.getStringArray(R.array.lev4dia1);
        String [] level4dia2 = res.getStringArray(R.array.lev4dia2);
        String [] level4dia3 = res.getStringArray(R.array.lev4dia3);
        String [] lev00dia0 = res.getStringArray(R.array.lev00dia0);
        String [] lev00dia1 = res.getStringArray(R.array.lev00dia1);
        String [] lev00dia2 = res.getStringArray(R.array.lev00dia2);
        String [] lev00dia3 = res.getStringArray(R.array.lev00dia3);

        // The text tables and dialogTitles list the same 24 dialogues in the same order, so one
        // index selects matching lines, translations and title.
        String[][] dialogTranslations = {
                level0dia0,
                level0dia1,
                level0dia2,
                level0dia3,
                level1dia0,
                level1dia1,
                level1dia2,
                level1dia3,
                level2dia0,
                level2dia1,
                level2dia2,
                level2dia3,
                level3dia0,
                level3dia1,
                level3dia2,
                level3dia3,
                level4dia0,
                level4dia1,
                level4dia2,
                level4dia3,
                lev00dia0,
                lev00dia1,
                lev00dia2,
                lev00dia3
        };
        String[][] dialogLinesRus = {
                level0dia0RusFresh,
                level0dia1RusFresh,
                level0dia2RusFresh,
                level0dia3RusFresh,
                level1dia0RusFresh,
                level1dia1RusFresh,
                level1dia2RusFresh,
                level1dia3RusFresh,
                level2dia0RusFresh,
                level2dia1RusFresh,
                level2dia2RusFresh,
                level2dia3RusFresh,
                level3dia0RusFresh,
                level3dia1RusFresh,
                level3dia2RusFresh,
                level3dia3RusFresh,
                level4dia0RusFresh,
                level4dia1RusFresh,
                level4dia2RusFresh,
                level4dia3RusFresh,
                lev00dia0RusFresh,
                lev00dia1RusFresh,
                lev00dia2RusFresh,
                lev00dia3RusFresh
        };
        // Twenty-four entries, the same count as the text tables, and indexed by the same i in the
        // loop below.
        int[][] slowAudioIdsList = {
                slowLev0Dia0AudioA,
                slowLev0Dia0AudioB,
                slowLev0Dia1AudioA,
                slowLev0Dia1AudioB,
                slowLev0Dia2AudioA,
                slowLev0Dia2AudioB,
                slowLev0Dia3AudioA,
                slowLev0Dia3AudioB,
                slowLev1Dia0Audio,
                slowLev1Dia1Audio,
                slowLev1Dia2Audio,
                slowLev1Dia3Audio,
                slowLev2Dia0Audio,
                slowLev2Dia1Audio,
                slowLev2Dia2Audio,
                slowLev2Dia3Audio,
                slowLev3Dia0Audio,
                slowLev3Dia1Audio,
                slowLev3Dia2Audio,
                slowLev3Dia3Audio,
                slowIntroDia0Audio,
                slowIntroDia1Audio,
                slowIntroDia2Audio,
                slowIntroDia3Audio
        };
        int[][] fastAudioIdsList = {
                lev0Dia0AudioA,
                lev0Dia0AudioB,
                lev0Dia1AudioA,
                lev0Dia1AudioB,
                lev0Dia2AudioA,
                lev0Dia2AudioB,
                lev0Dia3AudioA,
                lev0Dia3AudioB,
                lev1Dia0Audio,
                lev1Dia1Audio,
                lev1Dia2Audio,
                lev1Dia3Audio,
                lev2Dia0Audio,
                lev2Dia1Audio,
                lev2Dia2Audio,
                lev2Dia3Audio,
                lev3Dia0Audio,
                lev3Dia1Audio,
                lev3Dia2Audio,
                lev3Dia3Audio,
                introDia0Audio,
                introDia1Audio,
                introDia2Audio,
                introDia3Audio
        };
        // Maps the dialogue id to its database key through the two parallel field arrays.
        // dialogKey stays null when the id is not listed.
        for (int j = 0; j < dialogIds.length; j++) {
            if (SpeakitDialogs.currentDialogId == dialogIds[j]) {
                dialogKey = dialogNames[j];
            }
        }
        // Here the id itself is the index into every table. Ids outside 0 to 23 leave dialogLines,
        // translations and both audio arrays null.
        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.currentDialogId == i) {
                dialogLines = dialogLinesRus[i];
                translations = dialogTranslations[i];
                slowAudioIds = slowAudioIdsList[i];
                fastAudioIds = fastAudioIdsList[i];
                diaTitle.setText(dialogTitles[i]);
            }
        }
        // dialogLines holds one of the array objects loaded above, so == identifies the dialogue.
        // This group uses the guy avatar and imagePreference2. An empty stored URI keeps the
        // default drawable; otherwise Glide loads the stored image circle-cropped.
        if (dialogLines==level0dia1RusFresh ||dialogLines==level1dia0RusFresh ||dialogLines==level1dia1RusFresh ||dialogLines==level1dia3RusFresh ||dialogLines==level2dia2RusFresh ||dialogLines==level2dia0RusFresh ||dialogLines==level3dia1RusFresh ||dialogLines==level3dia0RusFresh ||dialogLines==level4dia0RusFresh) {
            startImage.setImageResource(R.drawable.default_guy_icon_old);
            imagePrefKey = "imagePreference2";
            String url = prefs.getString("imagePreference2", "");
            if (url.equalsIgnoreCase(""))
                startImage.setImageResource(R.drawable.default_guy_icon_old);
            else {
                RequestBuilder thisImage = Glide.with(this).load(url).circleCrop();
                thisImage.into(startImage);
            }
        }
        // This group uses the girl avatar and imagePreference. The two groups together cover all
        // 24 arrays with no overlap, so exactly one block runs whenever dialogLines was set.
        if (dialogLines==lev00dia0RusFresh||dialogLines==lev00dia1RusFresh||dialogLines==lev00dia2RusFresh||dialogLines==lev00dia3RusFresh||dialogLines==level0dia0RusFresh||dialogLines==level0dia2RusFresh||dialogLines==level0dia3RusFresh||dialogLines==level1dia2RusFresh||dialogLines==level2dia1RusFresh||dialogLines==level2dia3RusFresh||dialogLines==level3dia2RusFresh||dialogLines==level3dia3RusFresh||dialogLines==level4dia1RusFresh||dialogLines==level4dia2RusFresh||dialogLines==level4dia3RusFresh )
        {
            startImage.setImageResource(R.drawable.default_girl_icon_old);
            imagePrefKey = "imagePreference";
            String url = prefs.getString("imagePreference", "");
            if (url.equalsIgnoreCase(""))
                startImage.setImageResource(R.drawable.default_girl_icon_old);
            else {
                RequestBuilder thisImage = Glide.with(this).load(url).circleCrop();
                thisImage.into(startImage);
            }
        }
        dialogIndex=0;
        repeatButton = findViewById(R.id.repeatBut);
        nextButton =findViewById(R.id.nextHarry);
        nextButton.setText(R.string.start);
        repeatButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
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

        // Shows all five icons as done and "5 / 5" until the dialogue listener from onStart
        // replaces this with the stored progress.
        updateLoopIcons(5);

        // Each tap flips between the hint and the translation. Because showLine resets the flag to
        // true, the first tap on a new line always reveals its translation.
        yourAnswerContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTranslation= !showTranslation;
                if (showTranslation == true) translationText.setText(getResources().getString(R.string.showTrans));
                else translationText.setText(currentTranslation);
            }
        });
        // Stage bar: each button opens the activity for its stage, so this screen can be left for
        // any other stage at any time.
        final ImageButton stage1 = (ImageButton) findViewById(R.id.stage1);
        stage1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, DialogHome.class));
            }
        });
        final ImageButton stage3 = (ImageButton) findViewById(R.id.stage3);
        stage3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, ListenRepeat.class));
            }
        });
        final ImageButton stage4 = (ImageButton) findViewById(R.id.stage4);
        stage4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, Recreate.class));
            }
        });

        final ImageButton stage5 = (ImageButton) findViewById(R.id.stage5);
        stage5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, Cate.class));
            }
        });

        final ImageButton stage6 = (ImageButton) findViewById(R.id.stage6);
        stage6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Starts Harry again. The new instance shares the static progress fields with this
                // one.
                startActivity(new Intent(Harry.this, Harry.class));
            }
        });
        final ImageButton stage7 = (ImageButton) findViewById(R.id.stage7);
        stage7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, SpeakTest.class));
            }
        });

        final ImageButton stage0 = (ImageButton) findViewById(R.id.stage0);
        stage0.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, SpeakitDialogs.class));
            }
        });
        final ImageButton stage2 = (ImageButton) findViewById(R.id.stage2);
        stage2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(Harry.this, VocabTraining.class));
            }
        });
        // Replays the line on the card from the icon, with its animation.
        listenAgainIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                animateSoundIcon();
                playCurrentLine();
            }
        });
        yourAnswerBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                playCurrentLine();
            }
        });
        // setting icons
        stage1.setImageResource(R.drawable.ic_stage1);
        stage2.setImageResource(R.drawable.ic_stage2);
        stage3.setImageResource(R.drawable.ic_stage3);
        stage4.setImageResource(R.drawable.ic_stage4);
        stage5.setImageResource(R.drawable.ic_stage5);
        stage6.setImageResource(R.drawable.ic_stage6);
        stage7.setImageResource(R.drawable.ic_stage7);
        stage6.setBackgroundResource(R.drawable.bott_round_1);
        stage6.setBackgroundResource(R.drawable.bott_round_1);
        // Restores the saved speed. A missing or "slow" value goes through setSpeed("slow") and
        // anything else through setSpeed("fast"), which also sets the replay button's background.
        String speed = prefs.getString("speed", "");
        if (speed.equals("") || speed.equals("slow")) {
            setSpeed("slow");
        }
        else {
            setSpeed("fast");
        }
        playSoundBut.setVisibility(View.INVISIBLE);
        playFastBut.setVisibility(View.INVISIBLE);
        // Saves slow as the speed and plays clip dialogIndex + 1 from the slow table.
        playSoundBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSpeed("slow");
                listenAgainBut.setBackgroundResource(R.drawable.slow_but_on);
                playSlowAudio();
            }
        });
        // Saves fast as the speed and plays clip dialogIndex + 1 from the normal-speed table.
        playFastBut.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setSpeed("fast");
                listenAgainBut.setBackgroundResource(R.drawable.fast_but_on);
                playFastAudio();
            }
        });
        // Runs the replace icon animation once when the screen opens.
        animateReplace(openImageBut);

        // For ids 20, 21 and 22, confirming the explanation alert slides in the tip panel unless
        // neverHarry was stored by closeMe or closeMeAlways. Ids 23 and 0 show only the
        // explanation.
        if (SpeakitDialogs.currentDialogId == 20) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain25_0));
            myAlertDialog.setMessage(getString(R.string.explain25));
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotLayout.setVisibility(View.GONE);
                    }
                    else {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation animation= AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotLayout.startAnimation(animation);
                        polyglotQuote.setImageResource(R.drawable.tip_p4stage);
                    }
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 22) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain60_1));
            myAlertDialog.setMessage(getString(R.string.explain42));
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotLayout.setVisibility(View.GONE);
                    }
                    else {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation animation= AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotLayout.startAnimation(animation);
                        polyglotQuote.setImageResource(R.drawable.tip_p4stage);
                    }
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 21) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain60_1));
            myAlertDialog.setMessage(getString(R.string.explain25));
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("neverHarry", "").equals("neverHarry")) {
                        polyglotLayout.setVisibility(View.GONE);
                    }
                    else {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation animation= AnimationUtils.loadAnimation(Harry.this, R.anim.fui_slide_in_right);
                        polyglotLayout.startAnimation(animation);
                        polyglotQuote.setImageResource(R.drawable.tip_p4stage);
                    }
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 23) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain60_1));
            myAlertDialog.setMessage(getString(R.string.explain68));
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 0) {

            AlertDialog myAlertDialog = new AlertDialog.Builder(new ContextThemeWrapper(Harry.this, R.style.AlertDialogCustom)).create();
            myAlertDialog.setTitle(getString(R.string.explain60_1));
            myAlertDialog.setMessage(getString(R.string.explain68));
            myAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            myAlertDialog.show();
            myAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset on every start so that the first snapshot with a repeatCount child forces progress
        // to 3 once.
        bonusActive=false;
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if( FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey)!=null)

            {
                harryRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);
                harryListener = harryRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // bonusActive guards the reset to 3 so it runs at most once per onStart,
                        // however many snapshots arrive. Later snapshots that still have a
                        // repeatCount child leave harryProgress as it is and do not read
                        // harryState.
                        if (dataSnapshot.hasChild("repeatCountOne")||dataSnapshot.hasChild("repeatCountTwo")||dataSnapshot.hasChild("repeatCountThree")||dataSnapshot.hasChild("repeatCountFour")) {
                            // repeat counts already exist for this dialogue: progress starts at 3
                            if (bonusActive==false) {
                                harryProgress = 3;
                                Map<String, Object> progressRO = new HashMap<>();
                                progressRO.put("harryState", harryProgress);
                                harryRef.updateChildren(progressRO);
                            }
                            bonusActive=true;
                        }
                        else {
                            if (dataSnapshot.hasChild("harryState")) {
                                // Realtime Database returns whole numbers as Long, hence the cast
                                // through long before narrowing to int.
                                long storedProgress = (long) dataSnapshot.child("harryState").getValue();
                                harryProgress =  (int)storedProgress;
                            }
                            else {
                                harryProgress=0;
                            }

                        }
                        // Unlocking at 5 shows the repeat button and relabels Next. The next tap
                        // takes the lastStageUnlocked path in harryNextClick; createOnceMore
                        // undoes the unlock.
                        if (harryProgress >= 5) {
                            lastStageUnlocked=true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setText(R.string.next_stage7);
                        }
                        else if (harryProgress < 5) {
                            lastStageUnlocked=false;
                        }
                        loopText.setText(harryProgress + " / " + 5 + " ");
                        updateLoopIcons(harryProgress);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
            if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId)!=null) {
                scoreRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                scoreListener = scoreRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Keeps score in step with the stored earnedScore and treats a missing
                        // value as 0. restartStage writes the new score, and this listener then
                        // reads the same value back.
                        if (dataSnapshot.hasChild("earnedScore")) {
                            long storedScore = (long) dataSnapshot.child("earnedScore").getValue();
                            score = (int) storedScore;
                        } else
                            score = 0;
                        earningsText.setText(Integer.toString(score));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
                // Writes lastStage 5 and the dialogue id at both the user node and the dialogue
                // node, marking this stage as the most recent one.
                Map<String, Object> lastDialog = new HashMap<>();
                lastDialog.put("lastStage", 5);
                lastDialog.put("dialogId", SpeakitDialogs.currentDialogId);
                scoreRef.updateChildren(lastDialog);
                harryRef.updateChildren(lastDialog);
            }
        }
        // The card starts hidden on every start; the next playNextLine reveals it.
        yourAnswerContainer.setVisibility(View.INVISIBLE);

        // Logs an open_harry analytics event with value 1 on every start, including a return from
        // another screen.
        analytics=FirebaseAnalytics.getInstance(Harry.this);
        Bundle bundle = new Bundle();
        bundle.putInt("open_harry",1);
        analytics.logEvent("open_harry",bundle);

    }

    /**
     * The listeners added in onStart are removed here, so each start has one of each.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The listeners are removed only when they were attached; without a signed-in user, both
        // stay null and nothing is removed.
        if (harryListener != null) harryRef.removeEventListener(harryListener);
        if (scoreListener != null) scoreRef.removeEventListener(scoreListener);
    }

    /**
     * Opens ScoreBoard, the same screen reached from the milestone alert in addEarnings.
     */
    public void openBonus (View v) {
        startActivity(new Intent(Harry.this, ScoreBoard.class));
    }

    /**
     * Opens the document picker for images with request code 1, which onActivityResult matches.
     * ACTION_OPEN_DOCUMENT is the action whose results allow takePersistableUriPermission there.
     */
    public void openImageChooserMale(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Replaces any effect player with a fresh one and plays the bubble sound. addEarnings calls it
     * at the start of every award.
     */
    public void restartBubbleSound() {
        releaseStageSound();
        stageSound = MediaPlayer.create(this, R.raw.sound_text_bubble);
        stageSound.start();
    }
}
