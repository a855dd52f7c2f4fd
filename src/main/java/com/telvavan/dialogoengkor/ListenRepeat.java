/*
 * Runs a listen-and-repeat screen that shows one line of a dialogue per tap. onCreate loads every
 * text array and audio table, keeps the set at index currentDialogId, and wires the buttons.
 * onStart attaches database listeners that restore the pass count and score. nextLineLoad shows a
 * line, plays its clip and advances lineIndex; the tap after the last line ends a pass, raises
 * listenState, awards a point and writes both values back. repeatOnce steps back one line or
 * reopens a finished lesson. A separate recorder path saves the learner's voice to one cache file
 * and plays it back.
 */
package com.telvavan.dialogoengkor;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

import org.threeten.bp.LocalDateTime;

/**
 * Listen-and-repeat stage for the dialogue in SpeakitDialogs.currentDialogId. It plays the dialogue
 * line by line with text, translations, transcript and grammar notes, and counts five full passes.
 * It adds score and lets the learner record and play back their own voice. Progress is stored in
 * the Firebase Realtime Database under databaseInfo and the user's id.
 */
public class ListenRepeat extends AppCompatActivity {

    /**
     * Request code given to requestPermissions in the record button listener;
     * onRequestPermissionsResult updates permissionGranted only when the code it receives equals
     * this value.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * userId is the signed-in user's id and dialogKey is the database key for the current
     * dialogue; onStart fills both and uses them as child names under databaseInfo.
     */
    String
            userId,
    dialogKey;

    // Dialogue numbers and their database keys; the position also picks the grammar url
    int[] dialogIds =  {20,21,22,23,0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Same length and order as dialogIds. For example, currentDialogId 20 is at position 0, so it
     * uses "newDia20" and the first grammar url, while currentDialogId 0 is at position 4.
     */
    String[] dialogKeys = {"newDia20","newDia21","newDia22","newDia23","newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9",
            "newDia10", "newDia11", "newDia12", "newDia13", "newDia14", "newDia15", "newDia16", "newDia17", "newDia18", "newDia19"};


    /**
     * Points shown in earningsAmount. The field is static, so every instance of this screen shares
     * it; onCreate sets it to 0 and the score listener in onStart replaces that with the stored
     * value.
     */
    static int earnedScore;
    /**
     * Number of finished passes through the dialogue, kept in 0..5: nextLineLoad and repeatOnce
     * clamp values above 5 back to 5, and the listen listener does the same for stored values. It
     * is static and reset to 0 in onCreate.
     */
    static int listenState;

    /**
     * Name of the SharedPreferences file opened in onCreate; this class stores the keys speed,
     * never3 and neverAdvGram in it.
     */
    String prefsName = "com.telvavan.dialogoengkor";
    SharedPreferences prefs;

    Button playSlowButton, playFastButton, repeatButton, nextLineButton, listenAgainButton;
    /**
     * dialogueEnded is set when a pass ends. lessonFinished is set once listenState reaches 5, and
     * it makes the next tap in nextLineLoad open the Recreate screen instead of showing a line.
     */
    static Boolean dialogueEnded, lessonFinished;
    /**
     * Both players start as empty MediaPlayer objects and are later replaced by MediaPlayer.create
     * results. stopBubbleSound and releaseLinePlayer free them and set them to null before each
     * new create, so an old player is not left running.
     */
    MediaPlayer bubblePlayer = new MediaPlayer();
    MediaPlayer linePlayer = new MediaPlayer();
    Boolean slowSpeed; // slow - true, fast - false
    TextView dialogLineView, vocabLineView, vocabLineView2, grammarDetailView, transcriptView, diaTitleView, literaryTranslationView, flyingScore, loopText, checkBonusText
            ;
    /**
     * Index of the next line to show. After nextLineLoad shows line k it holds k + 1, which is why
     * replayLine and repeatOnce read index lineIndex - 1 for the line on screen. It returns to 0
     * when a pass ends.
     */
    int lineIndex;
    /**
     * Parallel arrays for the chosen dialogue, picked in onCreate: the same index in each gives
     * the text, first and second translation, grammar note and transcript of one line. Each must
     * be at least as long as englishLines, because nextLineLoad reads all of them at every index
     * below englishLines.length.
     */
    String[] englishLines,translations,secondTranslations,grammarNotes,transcripts;
    /**
     * Raw resource ids of each line's clip at slow and normal speed; slowSpeed picks which array
     * is read. For the same reason as the text arrays, they must cover every index of
     * englishLines.
     */
    int[] slowAudioIds,audioIds;
    ImageView loopIcon0,loopIcon1, loopIcon2, loopIcon3, loopIcon4;
    ImageView hintGrammarButton, closeButton, polyglotQuoteImage;
    ImageView fullGrammarButton, earningsIcon, recordAudioButton, playBackAudioButton;
    TextView hintView, earningsAmount;
    ConstraintLayout grammarPanel, polyglotLayout;
    RelativeLayout fullGrammarPanel;
    WebView grammarWeb;

    Resources resources;
    /**
     * Chooses what repeatOnce does. True steps back one line; false plays from lineIndex and
     * resets the lesson to its last pass. It is true while a line from the second onward is on
     * screen, and false at the first line and at the end of a pass.
     */
    Boolean hasPrevious;

    /**
     * Slow clip ids in line order. onCreate gathers the slow tables into slowAudioSets, and the
     * table at the chosen index becomes slowAudioIds, read with the same index as englishLines.
     */
    int[] slowAudioLev0Dia0A =  {
            R.raw.lev0diaslow0_0,
            R.raw.lev0diaslow0_1,
            R.raw.lev0diaslow0_2,
            R.raw.lev0diaslow0_3,
            R.raw.lev0diaslow0_4,
            R.raw.lev0diaslow0_5,
            R.raw.lev0diaslow0_6
    };
    /**
     * Each table takes its own position in slowAudioSets, so this B table sits at position 1,
     * right after its A table at position 0.
     */
    int[] slowAudioLev0Dia0B =  {
            R.raw.lev0diaslow0_7,
            R.raw.lev0diaslow0_8,
            R.raw.lev0diaslow0_9,
            R.raw.lev0diaslow0_10,
            R.raw.lev0diaslow0_11
    };

    int[] slowAudioLev0Dia1A = {
            R.raw.lev0diaslow1_0,
            R.raw.lev0diaslow1_1,
            R.raw.lev0diaslow1_2,
            R.raw.lev0diaslow1_3,
            R.raw.lev0diaslow1_4,
            R.raw.lev0diaslow1_5
    };
    int[] slowAudioLev0Dia1B = {
            R.raw.lev0diaslow1_6,
            R.raw.lev0diaslow1_7,
            R.raw.lev0diaslow1_8,
            R.raw.lev0diaslow1_9,
            R.raw.lev0diaslow1_10,
            R.raw.lev0diaslow1_11
    };

    int[] slowAudioLev0Dia2A = {
            R.raw.lev0diaslow2_0,
            R.raw.lev0diaslow2_1,
            R.raw.lev0diaslow2_2,
            R.raw.lev0diaslow2_3,
            R.raw.lev0diaslow2_4,
            R.raw.lev0diaslow2_5,
            R.raw.lev0diaslow2_6
    };
    int[] slowAudioLev0Dia2B = {
            R.raw.lev0diaslow2_4,
            R.raw.lev0diaslow2_7,
            R.raw.lev0diaslow2_8,
            R.raw.lev0diaslow2_9,
            R.raw.lev0diaslow2_10,
            R.raw.lev0diaslow2_11

    };

    int[] slowAudioLev0Dia3A = {
            R.raw.lev0diaslow3_0,
            R.raw.lev0diaslow3_1,
            R.raw.lev0diaslow3_2,
            R.raw.lev0diaslow3_3,
            R.raw.lev0diaslow3_4,
            R.raw.lev0diaslow3_9,
            R.raw.lev0diaslow3_10
    };
    int[] slowAudioLev0Dia3B = {
            R.raw.lev0diaslow3_5,
            R.raw.lev0diaslow3_6,
            R.raw.lev0diaslow3_7,
            R.raw.lev0diaslow3_8,
            R.raw.lev0diaslow3_11,
            R.raw.lev0diaslow3_12
    };

    int[] slowAudioLev1Dia0A = {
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

    int[] slowAudioLev1Dia1A = {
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

    int[] slowAudioLev1Dia2A = {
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
    int[] slowAudioLev1Dia3A = {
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

    int[] slowAudioLev2Dia0A = {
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

    int[] slowAudioLev2Dia1A = {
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

    int[] slowAudioLev2Dia2A = {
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
    int[] slowAudioLev2Dia3A = {
            R.raw.lev2diaslow3_0,
            R.raw.lev2diaslow3_1,
            R.raw.lev2diaslow3_2,
            R.raw.lev2diaslow3_3,
            R.raw.lev2diaslow3_4,
            R.raw.lev2diaslow3_5,
            R.raw.lev2diaslow3_6,
            R.raw.lev2diaslow3_7,
            R.raw.lev2diaslow3_8
    };
    int[] slowAudioLev3Dia0A = {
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

    int[] slowAudioLev3Dia1A = {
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

    int[] slowAudioLev3Dia2A = {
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
    int[] slowAudioLev3Dia3A = {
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
            R.raw.lev3diaslow3_11
    };

    /**
     * The intro tables fill positions 20 to 23 of slowAudioSets and audioSets, the same positions
     * diaLines gives to its last four text arrays, so a dialogue id from 20 to 23 plays these
     * clips.
     */
    int[] introSlowAudioDia0 = {
            R.raw.lev0000_slowdia0_0,
            R.raw.lev0000_slowdia0_1,
            R.raw.lev0000_slowdia0_2,
            R.raw.lev0000_slowdia0_3,
            R.raw.lev0000_slowdia0_4,
            R.raw.lev0000_slowdia0_5
    };

    int[] introSlowAudioDia1 = {
            R.raw.lev0000_slowdia1_0,
            R.raw.lev0000_slowdia1_1,
            R.raw.lev0000_slowdia1_2,
            R.raw.lev0000_slowdia1_3,
            R.raw.lev0000_slowdia1_4,
            R.raw.lev0000_slowdia1_5,
            R.raw.lev0000_slowdia1_6
    };
    int[] introSlowAudioDia2 = {
            R.raw.lev0000_slowdia2_0,
            R.raw.lev0000_slowdia2_1,
            R.raw.lev0000_slowdia2_2,
            R.raw.lev0000_slowdia2_3,
            R.raw.lev0000_slowdia2_4,
            R.raw.lev0000_slowdia2_5,
            R.raw.lev0000_slowdia2_6
    };
    int[] introSlowAudioDia3 = {
            R.raw.lev0000_slowdia3_0,
            R.raw.lev0000_slowdia3_1,
            R.raw.lev0000_slowdia3_2,
            R.raw.lev0000_slowdia3_3,
            R.raw.lev0000_slowdia3_4
    };

    int[] introAudioDia0 = {
            R.raw.lev0000_dia0_0,
            R.raw.lev0000_dia0_1,
            R.raw.lev0000_dia0_2,
            R.raw.lev0000_dia0_3,
            R.raw.lev0000_dia0_4,
            R.raw.lev0000_dia0_5
    };

    int[] introAudioDia1 = {
            R.raw.lev0000_dia1_0,
            R.raw.lev0000_dia1_1,
            R.raw.lev0000_dia1_2,
            R.raw.lev0000_dia1_3,
            R.raw.lev0000_dia1_4,
            R.raw.lev0000_dia1_5,
            R.raw.lev0000_dia1_6
    };

    int[] introAudioDia2 = {
            R.raw.lev0000_dia2_0,
            R.raw.lev0000_dia2_1,
            R.raw.lev0000_dia2_2,
            R.raw.lev0000_dia2_3,
            R.raw.lev0000_dia2_4,
            R.raw.lev0000_dia2_5,
            R.raw.lev0000_dia2_6
    };

    int[] introAudioDia3 = {
            R.raw.lev0000_dia3_0,
            R.raw.lev0000_dia3_1,
            R.raw.lev0000_dia3_2,
            R.raw.lev0000_dia3_3,
            R.raw.lev0000_dia3_4
    };

    /**
     * Normal-speed clip ids. onCreate gathers them into audioSets in the same order as
     * slowAudioSets, so audioIds and slowAudioIds come from matching positions.
     */
    int[] audioLev0Dia0A =  {
            R.raw.lev0dia0_0,
            R.raw.lev0dia0_1,
            R.raw.lev0dia0_2,
            R.raw.lev0dia0_3,
            R.raw.lev0dia0_4,
            R.raw.lev0dia0_5,
            R.raw.lev0dia0_6
    };
    int[] audioLev0Dia0B =  {
            R.raw.lev0dia0_7,
            R.raw.lev0dia0_8,
            R.raw.lev0dia0_9,
            R.raw.lev0dia0_10,
            R.raw.lev0dia0_11
    };

    int[] audioLev0Dia1A = {
            R.raw.lev0dia1_0,
            R.raw.lev0dia1_1,
            R.raw.lev0dia1_2,
            R.raw.lev0dia1_3,
            R.raw.lev0dia1_4,
            R.raw.lev0dia1_5
    };
    int[] audioLev0Dia1B = {
            R.raw.lev0dia1_6,
            R.raw.lev0dia1_7,
            R.raw.lev0dia1_8,
            R.raw.lev0dia1_9,
            R.raw.lev0dia1_10,
            R.raw.lev0dia1_11
    };

    int[] audioLev0Dia2A = {
            R.raw.lev0dia2_0,
            R.raw.lev0dia2_1,
            R.raw.lev0dia2_2,
            R.raw.lev0dia2_3,
            R.raw.lev0dia2_4,
            R.raw.lev0dia2_5,
            R.raw.lev0dia2_6
    };
    int[] audioLev0Dia2B = {
            R.raw.lev0dia2_4,
            R.raw.lev0dia2_7,
            R.raw.lev0dia2_8,
            R.raw.lev0dia2_9,
            R.raw.lev0dia2_10,
            R.raw.lev0dia2_11

    };

    int[] audioLev0Dia3A = {
            R.raw.lev0dia3_0,
            R.raw.lev0dia3_1,
            R.raw.lev0dia3_2,
            R.raw.lev0dia3_3,
            R.raw.lev0dia3_4,
            R.raw.lev0dia3_9,
            R.raw.lev0dia3_10
    };
    int[] audioLev0Dia3B = {
            R.raw.lev0dia3_5,
            R.raw.lev0dia3_6,
            R.raw.lev0dia3_7,
            R.raw.lev0dia3_8,
            R.raw.lev0dia3_11,
            R.raw.lev0dia3_12
    };

    int[] audioLev1Dia0 = {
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

    int[] audioLev1Dia1 = {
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

    int[] audioLev1Dia2 = {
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
    int[] audioLev1Dia3 = {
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

    int[] audioLev2Dia0 = {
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

    int[] audioLev2Dia1 = {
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

    int[] audioLev2Dia2 = {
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
    int[] audioLev2Dia3 = {
            R.raw.lev2dia3_0,
            R.raw.lev2dia3_1,
            R.raw.lev2dia3_2,
            R.raw.lev2dia3_3,
            R.raw.lev2dia3_4,
            R.raw.lev2dia3_5,
            R.raw.lev2dia3_6,
            R.raw.lev2dia3_7,
            R.raw.lev2dia3_8
    };
    int[] audioLev3Dia0 = {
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
    int[] audioLev3Dia1 = {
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

    int[] audioLev3Dia2 = {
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
    int[] audioLev3Dia3 = {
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
            R.raw.lev3dia3_11
    };


    /**
     * Read at the position of currentDialogId in dialogIds, so the order must follow dialogIds, not
     * the selected dialogue number.
     */
    String[] grammarUrls = {		// This is a list of urls to Grammar language notes in pop-up panel.

            "https://lessons.example/speakitContentEngKor3/lev0000/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0000/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0000/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0000/dia3/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev0/dia3/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev1/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev1/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev1/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev1/dia3/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev2/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev2/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev2/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev2/dia3/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev3/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev3/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev3/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev3/dia3/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev4/dia0/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev4/dia1/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev4/dia2/dia0-0.html",

            "https://lessons.example/speakitContentEngKor3/lev4/dia3/dia0-0.html"
    };

    /**
     * Recorder and player for the learner's own voice. Each one is created per use and freed in
     * stopRecording, startPlayback or onStop.
     */
    private MediaRecorder recorder = null;
    private MediaPlayer playbackPlayer = null;
    /**
     * Changed only in onRequestPermissionsResult, so it holds the latest answer the system has
     * delivered.
     */
    private boolean permissionGranted = false;
    private String[] permissions = {Manifest.permission.RECORD_AUDIO};
    /**
     * Full path of the single recording file, built in onCreate. Each new recording writes over it
     * and playback reads it.
     */
    private static String audioPath;
    /**
     * recordNext says whether the next record tap starts (true) or stops (false) a recording.
     * playbackPending turns true after the first record toggle and lets the playback button play
     * the file.
     */
    private boolean recordNext;
    private boolean playbackPending;
    /**
     * Set by startRecording and stopRecording. togglePlayback reads it to stop a running recording
     * before playing the file.
     */
    Boolean isRecording;

    /**
     * With true, a running recording is stopped first so its file is finished, and then the file
     * is played. With false, only the bubble sound is stopped.
     */
    private void togglePlayback(boolean playback) {
        if (playback) {
            if (isRecording){
                stopRecording();
            }
            startPlayback();
        } else {
            stopBubbleSound();
        }
    }

    /**
     * Maps the record button's state to start or stop. The caller flips recordNext after each
     * call, so taps alternate between the two.
     */
    private void toggleRecording(boolean recording) {
        if (recording) {
            startRecording();
        } else {
            stopRecording();

        }
    }
    /**
     * A new player is made per tap, after the previous one is freed. If prepare fails, the error
     * is only logged and nothing plays.
     */
    private void startPlayback(){
        if (playbackPlayer != null) playbackPlayer.release();
        playbackPlayer = new MediaPlayer();
        try {
            playbackPlayer.setDataSource(audioPath);
            playbackPlayer.prepare();
            playbackPlayer.start();
        } catch (IOException e) {
            Log.e("AudioRecordTest", "prepare() failed");
        }
    }
    /**
     * MediaRecorder needs the audio source, then the output format, then the output file and
     * encoder, all before prepare. Calling these setters in another order makes them throw, so the
     * order must stay as it is.
     */
    private void startRecording() {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(audioPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
            // Nothing was recorded: the recorder is freed and not started.
            recorder.release();
            recorder = null;
            isRecording = false;
            return;
        }

        // start is reached only after a successful prepare, and only here does isRecording turn
        // true.
        recorder.start();
        isRecording = true;
    }

    /**
     * Stops and frees the bubble player, then nulls it so a second call does nothing.
     */
    private void stopBubbleSound() {
        if (null != bubblePlayer) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }
    /**
     * reset clears the data source before release. Setting the field to null lets this helper run
     * again before the next create without touching a freed player.
     */
    private void releaseLinePlayer() {
        if (null != linePlayer) {
            linePlayer.reset();
            linePlayer.release();
            linePlayer = null;
        }

    }

    /**
     * Has no effect when no recorder exists, so stopping twice, or before any recording, changes
     * nothing.
     */
    private void stopRecording() {
        if (null != recorder) {
            recorder.stop();
            recorder.release();
            recorder = null;
            isRecording=false;
        }
    }

    /**
     * Hides the hint text and its close button and stores the neverAdvGram flag under its own key
     * in the preferences file.
     */
    public void closeHint(View view) {
        hintView.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        prefs.edit().putString("neverAdvGram", "neverAdvGram").apply();
    }



    /**
     * Slides the tip panel out if it is showing and stores never3. The start-up dialogs for
     * dialogues 20 to 22 check that flag before showing the panel again. The panel is set to GONE
     * right after its animation starts.
     */
    public void closeMe(View view) {
        if(polyglotLayout.getVisibility() == View.VISIBLE) {

            Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_out_left);

            polyglotLayout.startAnimation(slideIn);
            prefs.edit().putString("never3", "never3").apply(); //apply() does it in the background, while commit() does it in the foreground
            polyglotLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Same body as closeMe: hides the panel and stores the same never3 flag.
     */
    public void closeMeAlways(View view) {
        if(polyglotLayout.getVisibility() == View.VISIBLE) {

            Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_out_left);

            polyglotLayout.startAnimation(slideIn);
            prefs.edit().putString("never3", "never3").apply(); //apply() does it in the background, while commit() does it in the foreground
            polyglotLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Adds one point, shows it with the coin and number animations, and may then add a one-time
     * bonus. Both callers run it at the end of a pass. The text is set before the bonus, so a
     * bonus shows only at the next update of earningsAmount.
     */
    public void awardPoints() {

        playBubbleSound();
        earnedScore ++;

        Animation coinRotate = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation changeNumber = AnimationUtils.loadAnimation(this, R.anim.sample_anim);

        earningsAmount.setText(Integer.toString(earnedScore));
        earningsIcon.startAnimation(coinRotate);
        earningsAmount.startAnimation(changeNumber);

        // The bonus applies only for dialogue 2 or 1, when listenState is 1 and the score after
        // the increment is below 2. For example, 0 becomes 1, then 1 + 25 = 26 for dialogue 2, or
        // 1 + 10 = 11 for dialogue 1. nextLineLoad raises listenState before calling here, so its
        // first finished pass meets listenState == 1.
        if (SpeakitDialogs.currentDialogId == 2 && listenState == 1) {
            if(earnedScore < 2) {
                earnedScore = earnedScore + 25;
            }
        }
        if(SpeakitDialogs.currentDialogId == 1 && listenState == 1){
            if(earnedScore<2) {
                earnedScore += 10;
            }
        }

        // The milestone dialog appears only when the score, after any bonus, lands exactly on one
        // of these values. A jump past one, as 1 to 26 passes 25, shows nothing. The positive
        // button opens ScoreBoard; the negative one only closes the dialog.
        if (earnedScore == 25 || earnedScore == 45 || earnedScore == 55 || earnedScore == 65 || earnedScore == 80 || earnedScore == 120 ) {

            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                    ListenRepeat.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain88));
            alertDialog.setIcon(R.drawable.ic_coinmenu);
            alertDialog.setMessage(getString(R.string.explain86));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.explain87), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ListenRepeat.this, ScoreBoard.class);
                    startActivity(intent);
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.navigation_drawer_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.show();
            // The window background is set after show, on the window the dialog has just created.
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);

        }
    }
    /**
     * Draws the five pass icons from listenState: icons below it are filled, the one equal to it
     * is highlighted with a fade-in, and those above are grey. For example, listenState 2 fills
     * icons 0 and 1, highlights 2 and greys 3 and 4; at 5 all five are filled. Ids are looked up
     * by the names loopIcon0 to loopIcon4, so the layout must keep those names.
     */
    public void updateLoopIcons(){
        loopText.setText(listenState + " / 5 " );
        for(int i = 0; i <=4; i++){
            if (i < listenState) {
                ImageView diaIcon = (ImageView) findViewById(getResources().getIdentifier("loopIcon" + (i), "id", getPackageName()));
                diaIcon.setImageResource(R.drawable.round_edg_free_course);
                diaIcon.setAlpha(1.0f);}

            else if(i == listenState) {
                ImageView diaIcon = (ImageView) findViewById(getResources().getIdentifier("loopIcon" + (i), "id", getPackageName()));
                diaIcon.setImageResource(R.drawable.round_but_edges);
                Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fadein);
                diaIcon.setAlpha(1.0f);
                diaIcon.startAnimation(fadeIn);

            }
            else if (i > listenState){
                ImageView diaIcon = (ImageView) findViewById(getResources().getIdentifier("loopIcon" + (i), "id", getPackageName()));
                diaIcon.setImageResource(R.drawable.grey_round);
            }
        }
    }
    /**
     * Replays the line on screen, which is at lineIndex - 1 because nextLineLoad has already
     * advanced the index. nextLineLoad and repeatOnce leave the play buttons visible only after
     * showing a line, so lineIndex is at least 1 when these buttons are tapped.
     */
    public void replayLine(){
        releaseLinePlayer();
        linePlayer = MediaPlayer.create(ListenRepeat.this, slowSpeed?slowAudioIds[lineIndex - 1]:audioIds[lineIndex - 1]);
        linePlayer.start();

    }
    /**
     * Handles the next button. Once lessonFinished is set, it only opens Recreate. Otherwise it
     * shows the line at lineIndex and advances, or ends the pass when every line has been shown.
     * Either way it writes listenState and earnedScore at the end. Example with 7 lines: taps one
     * to seven show indexes 0 to 6 and leave lineIndex at 7. The eighth tap finds 7 > 6, resets
     * lineIndex to 0, raises listenState and awards a point.
     */
    public void nextLineLoad(View view) {

        // The tip panel is hidden as soon as the learner moves on.
        if(polyglotLayout.getVisibility() == View.VISIBLE) {
            polyglotLayout.setVisibility(View.INVISIBLE);
        }


        if (lessonFinished){
            startActivity(new Intent(this, Recreate.class));
        }

    else if (!lessonFinished) {
            playSlowButton.setVisibility(View.VISIBLE);
            playFastButton.setVisibility(View.VISIBLE);
            dialogLineView.setVisibility(View.VISIBLE);
            vocabLineView.setVisibility(View.VISIBLE);
            vocabLineView2.setVisibility(View.VISIBLE);

            transcriptView.setVisibility(View.VISIBLE);
            grammarDetailView.setVisibility(View.VISIBLE);
            grammarWeb.setVisibility(View.VISIBLE);




            // The texts are cleared first, so a pass end leaves the views empty instead of still
            // showing the last line.
            dialogLineView.setText("");
            vocabLineView.setText("");
            vocabLineView2.setText("");
            grammarDetailView.setText("");
            transcriptView.setText("");



            nextLineButton.setEnabled(true);
            nextLineButton.setText(R.string.next);

            // Shows the bonus note when the score is exactly 26, the value dialogue 2's bonus
            // gives from a start of 0, and the line about to show is the second of a pass
            // (lineIndex 1).
            if(earnedScore == 26 && lineIndex == 1){
                checkBonusText.setVisibility(View.VISIBLE);
                Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                checkBonusText.startAnimation(fadeOut);
            }

            // The previous button appears from the second line onward. At the first line
            // (lineIndex 0) it is hidden and hasPrevious is false, so repeatOnce cannot step below
            // index 0.
            if (lineIndex <= englishLines.length - 1) {
                if (lineIndex < 1 || lineIndex == englishLines.length) {
                    repeatButton.setVisibility(View.GONE);
                    hasPrevious = false;
                } else {
                    repeatButton.setVisibility(View.VISIBLE);
                    repeatButton.setText(R.string.prev);
                    hasPrevious = true;
                }

                dialogLineView.setText(englishLines[lineIndex]);
                vocabLineView.setText(translations[lineIndex]);
                vocabLineView2.setText(secondTranslations[lineIndex]);
                grammarDetailView.setText(grammarNotes[lineIndex]);
                transcriptView.setText(transcripts[lineIndex]);
                // The old line player is freed before a new one is made, so quick taps do not
                // stack players.
                releaseLinePlayer();
                linePlayer = MediaPlayer.create(ListenRepeat.this, slowSpeed?slowAudioIds[lineIndex]:audioIds[lineIndex]);
                linePlayer.start();


                playSlowButton.setVisibility(View.VISIBLE);
                playFastButton.setVisibility(View.VISIBLE);

                recordAudioButton.setVisibility(View.VISIBLE);
                // Advanced after use, so lineIndex now counts the lines shown in this pass.
                lineIndex++;

            } else if (lineIndex > englishLines.length - 1) {

                // Pass end: the index rewinds for the next pass, and the pass popup and bubble
                // sound play. listenState is raised before awardPoints, so the bonus check sees
                // the new count.
                lineIndex = 0;
                repeatButton.setVisibility(View.GONE);
                hasPrevious = false;
                dialogueEnded = true;
                startActivity(new Intent(this, LoopPopup.class));
                playBubbleSound();

                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);

                recordAudioButton.setVisibility(View.VISIBLE);
                listenState++;
                awardPoints();

                // The next button now starts another pass, and updateLoopIcons redraws the icons
                // with the new count.
                nextLineButton.setText(R.string.repeat1);
                updateLoopIcons();
            }
            // After the fifth pass the lesson is marked finished. The next button leads to the
            // next stage, and the repeat button offers one more pass; hasPrevious is false, so
            // repeatOnce takes its restart path. The play and record buttons are hidden.
            if(listenState == 5) {


                lessonFinished = true;

                nextLineButton.setText(R.string.next_stage4);
                repeatButton.setVisibility(View.VISIBLE);
                repeatButton.setText(R.string.repeat1);
                pulseButtons();
                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);
                recordAudioButton.setVisibility(View.INVISIBLE);
            }

            else  if (listenState > 5) {

                // A value above 5 is clamped back to 5, and the same finished state is set.
                lessonFinished = true;
                listenState = 5;
                nextLineButton.setText(R.string.next_stage4);
                repeatButton.setVisibility(View.VISIBLE);
                repeatButton.setText(R.string.repeat1);
                pulseButtons();
                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);
                recordAudioButton.setVisibility(View.INVISIBLE);
            }
        }
        // Runs on every tap, including the one that opens Recreate. The writes are skipped while
        // the references are null, as they are with no signed-in user. updateChildren changes only
        // the named child and keeps the node's other children.
        Map<String, Object> learningProgress = new HashMap<>();
        learningProgress.put("listenState", listenState);
        if (listenRef != null) listenRef.updateChildren(learningProgress);

        Map<String, Object> scoreValue = new HashMap<>();
        scoreValue.put("earnedScore", earnedScore);
        if (scoreRef != null) scoreRef.updateChildren(scoreValue);
    }

    /**
     * Grows both buttons from half to full size about their centres over 200 ms; the same
     * animation object is started on both.
     */
    public void pulseButtons(){
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f,1.0f,0.5f,1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        scaleAnimation.setDuration(200);
        repeatButton.startAnimation(scaleAnimation);
        nextLineButton.startAnimation(scaleAnimation);

    }

    /**
     * Finds the views, loads every content array and audio table, keeps the set at index
     * currentDialogId, wires the click listeners and restores the speed preference. For dialogues
     * 20 to 23 it also shows an introduction dialog. Pass count, score and finished flags start at
     * zero here; the stored values arrive later through the listeners that onStart adds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_listen_repeat);
        // If the launching intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, this instance finishes
        // and returns before any view lookup or field setup below.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        resources = getResources();



        loopText = (TextView)findViewById(R.id.loopText);
        String[] diaNames = resources.getStringArray(R.array.diaNames);


        closeButton = (ImageView) findViewById(R.id.closeButton);
        closeButton.setVisibility(View.INVISIBLE);

        listenAgainButton = (Button)findViewById(R.id.listenAgainBut);

        checkBonusText = (TextView)findViewById(R.id.checkBonus);
        checkBonusText.setVisibility(View.INVISIBLE);

        polyglotLayout = (ConstraintLayout)findViewById(R.id.polyglot);
        polyglotQuoteImage = (ImageView)findViewById(R.id.polyglotQuote);

        grammarWeb = (WebView) findViewById(R.id.diaHintWeb);
        grammarWeb.setVisibility(View.INVISIBLE);

        lessonFinished = false;
        earningsIcon = (ImageView)findViewById(R.id.earnings);
        earningsAmount = (TextView)findViewById(R.id.earningsAmount);
        flyingScore = (TextView)findViewById(R.id.flyingScore);
        flyingScore.setVisibility(View.INVISIBLE);


        playSlowButton = (Button)findViewById(R.id.playSound1But);
        playFastButton = (Button)findViewById(R.id.playSound1But1);

        recordAudioButton = (ImageView) findViewById(R.id.recordAudio);
        playBackAudioButton = (ImageView) findViewById(R.id.playBackAudio);
        playBackAudioButton.setImageResource(R.drawable.play_audio_rec_back);
        // The playback button stays hidden until a recording has been started.
        playBackAudioButton.setVisibility(View.GONE);
        recordAudioButton.setImageResource(R.drawable.record_audio);

        transcriptView = (TextView)findViewById(R.id.transcript);
        // The recording file sits in the app's external cache directory under one fixed name, so
        // each recording replaces the one before.
        audioPath = getExternalCacheDir().getAbsolutePath();
        audioPath += "/audiorecordtest.3gp";
        Log.i("audioRec", audioPath);

        grammarPanel = (ConstraintLayout)findViewById(R.id.diaBack1);
        grammarPanel.setVisibility(View.INVISIBLE);
        fullGrammarPanel = (RelativeLayout)findViewById(R.id.diaBack);
        fullGrammarPanel.setVisibility(View.INVISIBLE);

        // Starts at 0; the score listener in onStart replaces it with the stored value.
        earnedScore = 0;
        TextView pressMeView = (TextView)findViewById(R.id.pressMeBut);
        TextView pressMeView2 = (TextView)findViewById(R.id.pressMeBut2);
        // The second press-me text serves as the hint that closeHint hides.
        hintView = pressMeView2;



        literaryTranslationView = (TextView)findViewById(R.id.literaryTranslation);
        dialogLineView = (TextView)findViewById(R.id.dialogLineView);

        vocabLineView = (TextView)findViewById(R.id.vocabLineView);
        vocabLineView2 = (TextView)findViewById(R.id.vocabLineView2);

        grammarDetailView = (TextView)findViewById(R.id.grammarDetail);

        nextLineButton = (Button)findViewById(R.id.nextLineBut);
        repeatButton = (Button)findViewById(R.id.repeatBut);

        diaTitleView = (TextView)findViewById(R.id.diaTitle);


        literaryTranslationView.setVisibility(View.GONE);
        //Hide TextViews initially
        vocabLineView.setVisibility(View.INVISIBLE);
        vocabLineView2.setVisibility(View.INVISIBLE);
        grammarDetailView.setVisibility(View.INVISIBLE);
        transcriptView.setVisibility(View.INVISIBLE);

        // The previous button starts hidden, with hasPrevious false to match lineIndex 0.
        repeatButton.setVisibility(View.GONE);
        hasPrevious = false;

        dialogLineView.setVisibility(View.INVISIBLE);
        resources = getResources();

        listenAgainButton = (Button)findViewById(R.id.listenAgainBut);

        hintGrammarButton = (ImageView)findViewById(R.id.hintGramBut);
        hintGrammarButton.setVisibility(View.VISIBLE);
        fullGrammarButton = (ImageView)findViewById(R.id.fullGramBut);
        fullGrammarButton.setVisibility(View.VISIBLE);



        // Text arrays for every dialogue are loaded, but only one set is kept; the loop below
        // picks it. In each group (text, two translations, transcript, grammar), the array picked
        // for a dialogue must be at least as long as its text array.
        String[] diaLevel0C1 = resources.getStringArray(R.array.lev00dia0);
        String[] diaLevel0C2 = resources.getStringArray(R.array.lev00dia1);
        String[] diaLevel0C3 = resources.getStringArray(R.array.lev00dia2);
        String[] diaLevel0C4 = resources.getStringArray(R.array.lev00dia3);

        String[] diaLevel0D1 = resources.getStringArray(R.array.lev0dia0);

        String[] diaLevel0D2 = resources.getStringArray(R.array.lev0dia1);
        String[] diaLevel0D3 = resources.getStringArray(R.array.lev0dia2);
        String[] diaLevel0D4 = resources.getStringArray(R.array.lev0dia3);
        String[] diaLevel1A = resources.getStringArray(R.array.lev1dia0);
        String[] diaLevel1B = resources.getStringArray(R.array.lev1dia1);

        String[] diaLevel1C = resources.getStringArray(R.array.lev1dia2);
        String[] diaLevel1D = resources.getStringArray(R.array.lev1dia3);
        String[] diaLevel2A1 = resources.getStringArray(R.array.lev2dia0);
        String[] diaLevel2B1 = resources.getStringArray(R.array.lev2dia1);

        String[] diaLevel2C1 = resources.getStringArray(R.array.lev2dia2);
        String[] diaLevel2D1 = resources.getStringArray(R.array.lev2dia3);
        String[] diaLevel3A = resources.getStringArray(R.array.lev3dia0);
        String[] diaLevel3B = resources.getStringArray(R.array.lev3dia1);

        String[] diaLevel3C = resources.getStringArray(R.array.lev3dia2);
        String[] diaLevel3D = resources.getStringArray(R.array.lev3dia3);

        String[] diaLevel4A = resources.getStringArray(R.array.lev4dia0);
        String[] diaLevel4B = resources.getStringArray(R.array.lev4dia1);

        String[] diaLevel4C = resources.getStringArray(R.array.lev4dia2);
        String[] diaLevel4D = resources.getStringArray(R.array.lev4dia3);

        String[] diaRussianLevelA0 = resources.getStringArray(R.array.lev00dia0Rus);
        String[] diaRussianLevelA1 = resources.getStringArray(R.array.lev00dia1Rus);
        String[] diaRussianLevelA2 = resources.getStringArray(R.array.lev00dia2Rus);
        String[] diaRussianLevelA3 = resources.getStringArray(R.array.lev00dia3Rus);
        String[]diaRussianLevelB0 = resources.getStringArray(R.array.lev0dia0Rus);
        String[] diaRussianLevelB1 = resources.getStringArray(R.array.lev0dia1Rus);
        String[] diaRussianLevelB2 = resources.getStringArray(R.array.lev0dia2Rus);
        String[] diaRussianLevelB3 = resources.getStringArray(R.array.lev0dia3Rus);
        String[] diaRussianLevelC0 = resources.getStringArray(R.array.lev1dia0Rus);
        String[] diaRussianLevelC1 = resources.getStringArray(R.array.lev1dia1Rus);
        String[] diaRussianLevelC2 = resources.getStringArray(R.array.lev1dia2Rus);
        String[] diaRussianLevelC3 = resources.getStringArray(R.array.lev1dia3Rus);
        String[] diaRussianLevelD0 = resources.getStringArray(R.array.lev2dia0Rus);
        String[] diaRussianLevelD1 = resources.getStringArray(R.array.lev2dia1Rus);
        String[] diaRussianLevelD2 = resources.getStringArray(R.array.lev2dia2Rus);
        String[] diaRussianLevelD3 = resources.getStringArray(R.array.lev2dia3Rus);
        String[] diaRussianLevelE0 = resources.getStringArray(R.array.lev3dia0Rus);
        String[] diaRussianLevelE1 = resources.getStringArray(R.array.lev3dia1Rus);
        String[] diaRussianLevelE2 = resources.getStringArray(R.array.lev3dia2Rus);
        String[] diaRussianLevelE3 = resources.getStringArray(R.array.lev3dia3Rus);
        String[] diaRussianLevelF0 = resources.getStringArray(R.array.lev4dia0Rus);
        String[] diaRussianLevelF1 = resources.getStringArray(R.array.lev4dia1Rus);
        String[] diaRussianLevelF2 = resources.getStringArray(R.array.lev4dia2Rus);
        String[] diaRussianLevelF3 = resources.getStringArray(R.array.lev4dia3Rus);

        ////////SECOND TRANSLATION//////////
        String[] secondTranslationLevelA0 = resources.getStringArray(R.array.lev00dia0Rus2);
        String[] secondTranslationLevelA1 = resources.getStringArray(R.array.lev00dia1Rus2);
        String[] secondTranslationLevelA2 = resources.getStringArray(R.array.lev00dia2Rus2);
        String[] secondTranslationLevelA3 = resources.getStringArray(R.array.lev00dia3Rus2);
        String[]secondTranslationLevelB0 = resources.getStringArray(R.array.lev0dia0Rus2);
        String[] secondTranslationLevelB1 = resources.getStringArray(R.array.lev0dia1Rus2);
        String[] secondTranslationLevelB2 = resources.getStringArray(R.array.lev0dia2Rus2);
        String[] secondTranslationLevelB3 = resources.getStringArray(R.array.lev0dia3Rus2);
        String[] secondTranslationLevelC0 = resources.getStringArray(R.array.lev1dia0Rus2);
        String[] secondTranslationLevelC1 = resources.getStringArray(R.array.lev1dia1Rus2);
        String[] secondTranslationLevelC2 = resources.getStringArray(R.array.lev1dia2Rus2);
        String[] secondTranslationLevelC3 = resources.getStringArray(R.array.lev1dia3Rus2);
        String[] secondTranslationLevelD0 = resources.getStringArray(R.array.lev2dia0Rus2);
        String[] secondTranslationLevelD1 = resources.getStringArray(R.array.lev2dia1Rus2);
        String[] secondTranslationLevelD2 = resources.getStringArray(R.array.lev2dia2Rus2);
        String[] secondTranslationLevelD3 = resources.getStringArray(R.array.lev2dia3Rus2);
        String[] secondTranslationLevelE0 = resources.getStringArray(R.array.lev3dia0Rus2);
        String[] secondTranslationLevelE1 = resources.getStringArray(R.array.lev3dia1Rus2);
        String[] secondTranslationLevelE2 = resources.getStringArray(R.array.lev3dia2Rus2);
        String[] secondTranslationLevelE3 = resources.getStringArray(R.array.lev3dia3Rus2);
        String[] secondTranslationLevelF0 = resources.getStringArray(R.array.lev4dia0Rus2);
        String[] secondTranslationLevelF1 = resources.getStringArray(R.array.lev4dia1Rus2);
        String[] secondTranslationLevelF2 = resources.getStringArray(R.array.lev4dia2Rus2);
        String[] secondTranslationLevelF3 = resources.getStringArray(R.array.lev4dia3Rus2);


        /////////////
        /*****************OUR TRANSCRIPT ARRAYS*****************/
        /////////////

        String[] transcriptA0 = resources.getStringArray(R.array.lev00dia0Transcript);
        String[] transcriptA1 = resources.getStringArray(R.array.lev00dia1Transcript);
        String[] transcriptA2 = resources.getStringArray(R.array.lev00dia2Transcript);
        String[] transcriptA3 = resources.getStringArray(R.array.lev00dia3Transcript);
        String[]transcriptB0 = resources.getStringArray(R.array.lev0dia0Transcript);
        String[] transcriptB1 = resources.getStringArray(R.array.lev0dia1Transcript);
        String[] transcriptB2 = resources.getStringArray(R.array.lev0dia2Transcript);
        String[] transcriptB3 = resources.getStringArray(R.array.lev0dia3Transcript);
        String[] transcriptC0 = resources.getStringArray(R.array.lev1dia0Transcript);
        String[] transcriptC1 = resources.getStringArray(R.array.lev1dia1Transcript);
        String[] transcriptC2 = resources.getStringArray(R.array.lev1dia2Transcript);
        String[] transcriptC3 = resources.getStringArray(R.array.lev1dia3Transcript);
        String[] transcriptD0 = resources.getStringArray(R.array.lev2dia0Transcript);
        String[] transcriptD1 = resources.getStringArray(R.array.lev2dia1Transcript);
        String[] transcriptD2 = resources.getStringArray(R.array.lev2dia2Transcript);
        String[] transcriptD3 = resources.getStringArray(R.array.lev2dia3Transcript);
        String[] transcriptE0 = resources.getStringArray(R.array.lev3dia0Transcript);
        String[] transcriptE1 = resources.getStringArray(R.array.lev3dia1Transcript);
        String[] transcriptE2 = resources.getStringArray(R.array.lev3dia2Transcript);
        String[] transcriptE3 = resources.getStringArray(R.array.lev3dia3Transcript);
        String[] transcriptF0 = resources.getStringArray(R.array.lev4dia0Transcript);
        String[] transcriptF1 = resources.getStringArray(R.array.lev4dia1Transcript);
        String[] transcriptF2 = resources.getStringArray(R.array.lev4dia2Transcript);
        String[] transcriptF3 = resources.getStringArray(R.array.lev4dia3Transcript);


        /////////////
        /*****************Grammar ARRAYS*****************/
        /////////////

        String[] grammarA0 = resources.getStringArray(R.array.lev00dia0gram);
        String[] grammarA1 = resources.getStringArray(R.array.lev00dia1gram);
        String[] grammarA2 = resources.getStringArray(R.array.lev00dia2gram);
        String[] grammarA3 = resources.getStringArray(R.array.lev00dia3gram);
        String[] grammarB0 = resources.getStringArray(R.array.lev0dia0gram);
        String[] grammarB1 = resources.getStringArray(R.array.lev0dia1gram);
        String[] grammarB2 = resources.getStringArray(R.array.lev0dia2gram);
        String[] grammarB3 = resources.getStringArray(R.array.lev0dia3gram);
        String[] grammarC0 = resources.getStringArray(R.array.lev1dia0gram);
        String[] grammarC1 = resources.getStringArray(R.array.lev1dia1gram);
        String[] grammarC2 = resources.getStringArray(R.array.lev1dia2gram);
        String[] grammarC3 = resources.getStringArray(R.array.lev1dia3gram);
        String[] grammarD0 = resources.getStringArray(R.array.lev2dia0gram);
        String[] grammarD1 = resources.getStringArray(R.array.lev2dia1gram);
        String[] grammarD2 = resources.getStringArray(R.array.lev2dia2gram);
        String[] grammarD3 = resources.getStringArray(R.array.lev2dia3gram);
        String[] grammarE0 = resources.getStringArray(R.array.lev3dia0gram);
        String[] grammarE1 = resources.getStringArray(R.array.lev3dia1gram);
        String[] grammarE2 = resources.getStringArray(R.array.lev3dia2gram);
        String[] grammarE3 = resources.getStringArray(R.array.lev3dia3gram);

        String[] grammarF0 = resources.getStringArray(R.array.lev4dia0gram);
        String[] grammarF1 = resources.getStringArray(R.array.lev4dia1gram);
        String[] grammarF2 = resources.getStringArray(R.array.lev4dia2gram);
        String[] grammarF3 = resources.getStringArray(R.array.lev4dia3gram);


        // Indexed by the selected dialogue number: lev0..lev4 first, the lev00 dialogues last
        String[][] diaLines = {diaLevel0D1, diaLevel0D2, diaLevel0D3, diaLevel0D4,
                diaLevel1A,diaLevel1B,diaLevel1C,diaLevel1D,
                diaLevel2A1,diaLevel2B1,diaLevel2C1,diaLevel2D1,
                diaLevel3A, diaLevel3B, diaLevel3C, diaLevel3D,
                diaLevel4A, diaLevel4B, diaLevel4C, diaLevel4D,
                diaLevel0C1, diaLevel0C2, diaLevel0C3, diaLevel0C4

        };

        // Same order as diaLines, so index i gives the translations of diaLines[i]. The second
        // translation, grammar and transcript tables below follow the same order.
        String[][] diaLinesTranslations = {diaRussianLevelB0, diaRussianLevelB1, diaRussianLevelB2, diaRussianLevelB3, diaRussianLevelC0, diaRussianLevelC1, diaRussianLevelC2, diaRussianLevelC3, diaRussianLevelD0, diaRussianLevelD1, diaRussianLevelD2, diaRussianLevelD3, diaRussianLevelE0, diaRussianLevelE1, diaRussianLevelE2, diaRussianLevelE3,diaRussianLevelF0, diaRussianLevelF1, diaRussianLevelF2, diaRussianLevelF3, diaRussianLevelA0, diaRussianLevelA1, diaRussianLevelA2, diaRussianLevelA3};

        String[][] diaLinesTranslations2 = {secondTranslationLevelB0, secondTranslationLevelB1, secondTranslationLevelB2, secondTranslationLevelB3, secondTranslationLevelC0, secondTranslationLevelC1, secondTranslationLevelC2, secondTranslationLevelC3, secondTranslationLevelD0, secondTranslationLevelD1, secondTranslationLevelD2, secondTranslationLevelD3, secondTranslationLevelE0, secondTranslationLevelE1, secondTranslationLevelE2, secondTranslationLevelE3, secondTranslationLevelF0, secondTranslationLevelF1, secondTranslationLevelF2, secondTranslationLevelF3, secondTranslationLevelA0, secondTranslationLevelA1, secondTranslationLevelA2, secondTranslationLevelA3};


        String[][] diaLinesGrammar = {grammarB0, grammarB1, grammarB2, grammarB3, grammarC0, grammarC1, grammarC2, grammarC3, grammarD0, grammarD1, grammarD2, grammarD3, grammarE0, grammarE1, grammarE2, grammarE3, grammarF0, grammarF1, grammarF2, grammarF3, grammarA0, grammarA1, grammarA2, grammarA3};


        String[][] diaLinesTranscript = {transcriptB0, transcriptB1, transcriptB2, transcriptB3, transcriptC0, transcriptC1, transcriptC2, transcriptC3, transcriptD0, transcriptD1, transcriptD2, transcriptD3, transcriptE0, transcriptE1, transcriptE2, transcriptE3, transcriptF0, transcriptF1, transcriptF2, transcriptF3, transcriptA0, transcriptA1, transcriptA2, transcriptA3};

        // Index i is read together with diaLines[i]. Positions 20 to 23 hold the intro clips,
        // matching the last four text arrays in diaLines.
        int[][] slowAudioSets = {slowAudioLev0Dia0A, slowAudioLev0Dia0B, slowAudioLev0Dia1A, slowAudioLev0Dia1B,
                slowAudioLev0Dia2A, slowAudioLev0Dia2B, slowAudioLev0Dia3A, slowAudioLev0Dia3B,
                slowAudioLev1Dia0A, slowAudioLev1Dia1A, slowAudioLev1Dia2A, slowAudioLev1Dia3A,
                slowAudioLev2Dia0A, slowAudioLev2Dia1A, slowAudioLev2Dia2A, slowAudioLev2Dia3A,
                slowAudioLev3Dia0A, slowAudioLev3Dia1A, slowAudioLev3Dia2A, slowAudioLev3Dia3A,
                introSlowAudioDia0, introSlowAudioDia1, introSlowAudioDia2, introSlowAudioDia3};
        int[][] audioSets = {audioLev0Dia0A, audioLev0Dia0B, audioLev0Dia1A, audioLev0Dia1B,
                audioLev0Dia2A, audioLev0Dia2B, audioLev0Dia3A, audioLev0Dia3B,
                audioLev1Dia0, audioLev1Dia1, audioLev1Dia2, audioLev1Dia3,
                audioLev2Dia0, audioLev2Dia1, audioLev2Dia2, audioLev2Dia3,
                audioLev3Dia0, audioLev3Dia1, audioLev3Dia2, audioLev3Dia3,
                introAudioDia0, introAudioDia1, introAudioDia2, introAudioDia3};

        Timer timer = new Timer();


        // These fields are static, so values left by an earlier instance are reset before the
        // screen starts.
        dialogueEnded = false;
        lessonFinished = false;
        listenState = 0;
        ConstraintLayout stageBar = (ConstraintLayout) findViewById(R.id.stageBar);

        loopIcon0 = (ImageView) findViewById(R.id.loopIcon0);
        loopIcon1 = (ImageView)findViewById(R.id.loopIcon1);
        loopIcon2 = (ImageView)findViewById(R.id.loopIcon2);
        loopIcon3 = (ImageView)findViewById(R.id.loopIcon3);
        loopIcon4 = (ImageView)findViewById(R.id.loopIcon4);

        loopIcon0.setImageResource(R.drawable.grey_round);
        loopIcon1.setImageResource(R.drawable.grey_round);
        loopIcon2.setImageResource(R.drawable.grey_round);
        loopIcon3.setImageResource(R.drawable.grey_round);
        loopIcon4.setImageResource(R.drawable.grey_round);

        // Starts before the first line; the first tap of the next button shows index 0.
        lineIndex = 0;

        // Mode 0 is Context.MODE_PRIVATE.
        prefs = this.getSharedPreferences(prefsName, 0);

        // Recording is offered only once a line is shown.
        recordAudioButton.setVisibility(View.INVISIBLE);
        dialogLineView = (TextView)findViewById(R.id.dialogLineView);
        dialogLineView.setVisibility(View.INVISIBLE);

        // Picks the content arrays by currentDialogId as a direct index, not through dialogIds.
        // currentDialogId must be in 0..23 for englishLines and the audio ids to be set.
        for (int i = 0; i < dialogIds.length; i++) {

            // Example: currentDialogId 20 takes diaNames[20] as title, diaLines[20] as text and
            // slowAudioSets[20], which is introSlowAudioDia0.
            if(SpeakitDialogs.currentDialogId == i) {

                diaTitleView.setText(diaNames[i]);

                englishLines = diaLines[i];
                translations = diaLinesTranslations[i];
                secondTranslations = diaLinesTranslations2[i];
                grammarNotes = diaLinesGrammar[i];
                transcripts = diaLinesTranscript[i];
                slowAudioIds  = slowAudioSets[i];
                audioIds = audioSets[i];

            }

            // Runs inside the loop, so the animation restarts on every iteration; only the last
            // start stays on the view.
            Animation coinRotateH = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
            earningsIcon.startAnimation(coinRotateH);

        }
        // Switches to slow clips, stores the choice and replays the line on screen. replayLine
        // reads slowSpeed, so setSpeed must run first.
        playSlowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSpeed("slow");
                listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
                replayLine();
            }
        });

        // Same steps as the slow button, but for normal-speed clips.
        playFastButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setSpeed("fast");
                listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
                replayLine();
            }
        });

        // Each stage button opens one screen with a new intent. Stage 3 starts this same screen
        // class again.
        ImageButton imageStage1 = (ImageButton)findViewById(R.id.stage1);
        imageStage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, DialogHome.class);
                startActivity(intent);
            }
        });

        ImageButton imageStage3 = (ImageButton)findViewById(R.id.stage3);
        imageStage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, ListenRepeat.class);
                startActivity(intent);
            }
        });
        ImageButton imageStage4 = (ImageButton)findViewById(R.id.stage4);
        imageStage4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, Recreate.class);
                startActivity(intent);
                Log.d("ddddsound", "soundsound");
            }
        });

        ImageButton imageStage5 = (ImageButton)findViewById(R.id.stage5);
        imageStage5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, Cate.class);
                startActivity(intent);
            }
        });

        ImageButton imageStage6 = (ImageButton)findViewById(R.id.stage6);
        imageStage6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, Harry.class);
                startActivity(intent);
            }
        });

        ImageButton imageStage7 = (ImageButton)findViewById(R.id.stage7);
        imageStage7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, SpeakTest.class);
                startActivity(intent);
            }
        });
        ImageButton imageStage0 = (ImageButton)findViewById(R.id.stage0);
        imageStage0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, SpeakitDialogs.class);
                startActivity(intent);
            }
        });

        ImageButton imageStage2 = (ImageButton)findViewById(R.id.stage2);
        imageStage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ListenRepeat.this, VocabTraining.class);
                startActivity(intent);
            }
        });

        imageStage1.setImageResource(R.drawable.ic_stage1);
        imageStage2.setImageResource(R.drawable.ic_stage2);
        imageStage3.setImageResource(R.drawable.ic_stage3);
        imageStage4.setImageResource(R.drawable.ic_stage4);
        imageStage5.setImageResource(R.drawable.ic_stage5);
        imageStage6.setImageResource(R.drawable.ic_stage6);
        imageStage7.setImageResource(R.drawable.ic_stage7);
        // Only stage 3 gets the highlighted background, marking the current stage.
        imageStage3.setBackgroundResource(R.drawable.bott_round_1);

        // The bubble sound plays once when the screen is built.
        playBubbleSound();


        // The first record tap starts a recording; playback is not yet allowed.
        recordNext = true;
        playbackPending = false;

        // Each tap asks for the microphone permission, then acts only if permissionGranted is
        // already true. The answer to this request arrives later, in onRequestPermissionsResult,
        // so the check reads the result of an earlier request.
        recordAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(ListenRepeat.this, permissions, REQUEST_RECORD_AUDIO_PERMISSION);
                if (permissionGranted){
                    toggleRecording(recordNext);
                    // Starting a recording reveals the playback button and runs the record icon's
                    // animation if its drawable is an animated vector. Stopping switches to the
                    // other icon and animates that one.
                    if (recordNext){
                        playBackAudioButton.setVisibility(View.VISIBLE);
                        playBackAudioButton.setImageResource(R.drawable.play_audio_rec_back);
                        recordAudioButton.setImageResource(R.drawable.record_audio);
                        Drawable d = recordAudioButton.getDrawable();
                        if(d instanceof AnimatedVectorDrawableCompat)
                            ((AnimatedVectorDrawableCompat)d).start();
                        else if(d instanceof AnimatedVectorDrawable)
                            ((AnimatedVectorDrawable)d).start();
                    }

                    else{
                        recordAudioButton.setImageResource(R.drawable.record_audio_back);
                        Drawable d = recordAudioButton.getDrawable();
                        if(d instanceof AnimatedVectorDrawableCompat)
                            ((AnimatedVectorDrawableCompat)d).start();
                        else if(d instanceof AnimatedVectorDrawable)
                            ((AnimatedVectorDrawable)d).start();                }
                    // The flag alternates so taps switch between start and stop. After this,
                    // playbackPending stays true for the life of the screen.
                    recordNext = !recordNext;
                    playbackPending = true;
                }
            }
        });

        // Plays the saved file, stopping a running recording first. recordNext is then set to
        // true, so the next record tap starts a new recording.
        playBackAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                togglePlayback(playbackPending);
                if(playbackPending){
                    recordAudioButton.setImageResource(R.drawable.record_audio_back);

                }
                recordNext = true;
            }
        });


        // An empty or slow stored value means slow speed; anything else means fast. setSpeed
        // writes back the normalised value, so an unknown value is stored as fast.
        String theSpeed = prefs.getString("speed","");

        theSpeed = (theSpeed.equals("") || theSpeed.equals("slow")) ? "slow" : "fast";

        setSpeed(theSpeed);

        // The play buttons stay hidden until a line is shown.
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        // Both grammar panels start closed, matching the INVISIBLE panels set above; openGrammar
        // and openGrammarDetail flip these flags.
        grammarOpen = false;
        grammarDetailOpen = false;

        // Dialogues 20 to 22 show an introduction dialog whose button opens the tip panel, unless
        // closeMe or closeMeAlways has stored never3. Dialogue 23 shows a different message, and
        // its button only closes the dialog.
        if (SpeakitDialogs.currentDialogId == 20 ) {
            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                    ListenRepeat.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain9_0));
            // Html.fromHtml renders the markup in the string resource, so the message can carry
            // formatting.
            alertDialog.setMessage(Html.fromHtml(getString(R.string.explain9)));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("never3", "").equals("never3")) {
                        polyglotLayout.setVisibility(View.GONE);

                    } else
                    {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);

                        polyglotLayout.startAnimation(slideIn);

                        polyglotQuoteImage.setImageResource(R.drawable.tip_p1stage);


                    }
                }
            });
            alertDialog.show();

            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 21 ) {
            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                    ListenRepeat.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain9_0));
            alertDialog.setMessage(Html.fromHtml(getString(R.string.explain9)));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("never3", "").equals("never3")) {
                        polyglotLayout.setVisibility(View.GONE);

                    } else
                    {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);

                        polyglotLayout.startAnimation(slideIn);

                        polyglotQuoteImage.setImageResource(R.drawable.tip_p1stage);


                    }
                }
            });
            alertDialog.show();

            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
        if (SpeakitDialogs.currentDialogId == 22 ) {
            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                    ListenRepeat.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain9_0));
            // The message depends on the score: above 20 it uses explain50, otherwise the
            // formatted explain9 text.
            alertDialog.setMessage(earnedScore>20 ? getString(R.string.explain50) : Html.fromHtml(getString(R.string.explain9)));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (prefs.getString("never3", "").equals("never3")) {
                        polyglotLayout.setVisibility(View.GONE);

                    } else
                    {
                        polyglotLayout.setVisibility(View.VISIBLE);
                        Animation slideIn = AnimationUtils.loadAnimation(ListenRepeat.this, R.anim.fui_slide_in_right);

                        polyglotLayout.startAnimation(slideIn);

                        polyglotQuoteImage.setImageResource(R.drawable.tip_p1stage);


                    }
                }
            });
            alertDialog.show();

            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

        if (SpeakitDialogs.currentDialogId == 23 ) {
            final AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(
                    ListenRepeat.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain9_0));
            alertDialog.setMessage(getString(R.string.explain50));
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }
    }

    /**
     * Only the answer to the record request updates permissionGranted. It is true when at least
     * one result came back and the first result, RECORD_AUDIO, was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            permissionGranted = grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED;
        }
    }



    private FirebaseAnalytics firebaseAnalytics;

    /**
     * listenRef points at databaseInfo/userId/dialogKey and holds listenState. scoreRef points at
     * the parent databaseInfo/userId and holds earnedScore. Both stay null with no signed-in user.
     */
    DatabaseReference listenRef, scoreRef;
    ValueEventListener listenListener, scoreListener;
    /**
     * Finds the database key for the dialogue. For a signed-in user it attaches listeners that
     * restore the pass count and score, then records this dialogue and stage 2 as the last
     * visited. It logs an open_listening analytics event each time the screen starts.
     */
    @Override
    protected void onStart() {
        super.onStart();



        // currentDialogId must be one of dialogIds, or dialogKey stays null for the child lookup
        // below.
        for (int i = 0; i < dialogIds.length; i++) {

            // Example: currentDialogId 0 matches dialogIds[4], so dialogKey becomes newDia0.
            if(dialogIds[i] == SpeakitDialogs.currentDialogId)
            {
                dialogKey = dialogKeys[i];
            }
        }

        // With no signed-in user, listenRef and scoreRef are never set. nextLineLoad and
        // repeatOnce write through them only once they are set.
        if(FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey) != null) {
                listenRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogKey);
                // addValueEventListener returns the listener it was given, and onStop passes that
                // to removeEventListener. onDataChange runs once with the current data and again
                // after each change.
                listenListener = listenRef.addValueEventListener(new ValueEventListener() {
                    long listenValue;
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild("listenState")) {
                            // The database returns whole numbers as Long, so the value is unboxed
                            // and narrowed to int.
                            listenValue = (Long) dataSnapshot.child("listenState").getValue();
                            listenState = (int) listenValue;

                        } else {
                            listenState = 0;
                        }
                        // A stored 5 restores the finished state: the next button leads on, and
                        // the repeat button offers another pass.
                        if (listenState == 5) {
                            dialogueEnded = true;
                            lessonFinished = true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextLineButton.setText(R.string.next_stage4);
                            repeatButton.setText(R.string.repeat1);
                            pulseButtons();

                        }

                        else if (listenState <= 5) {
                            // Below 5 the lesson is still open, and the next button reads start.
                            if (listenState < 5) {
                                lessonFinished = false;
                                nextLineButton.setVisibility(View.VISIBLE);
                                nextLineButton.setText(R.string.start);
                            }

                        }

                        else {

                            // A stored value above 5 is clamped to 5 and treated as a finished
                            // lesson.
                            lessonFinished = true;
                            dialogueEnded = true;
                            listenState = 5;
                            nextLineButton.setText(R.string.next_stage4);
                            repeatButton.setVisibility(View.VISIBLE);
                            repeatButton.setText(R.string.repeat1);
                            pulseButtons();

                        }

                        loopText.setText(listenState + " / 5 " );

                        // The icons are redrawn for the restored count.
                        updateLoopIcons();

                    }
                });



            }



            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                scoreRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

                // Listens to the whole user node, so it also runs when any child under it changes,
                // including the dialogue node that listenRef writes.
                scoreListener = scoreRef.addValueEventListener(new ValueEventListener() {

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild("earnedScore")) {
                            earnedScore = (int) ((Long) dataSnapshot.child("earnedScore").getValue()).longValue();
                            earningsAmount.setText(Integer.toString(earnedScore));
                        } else {
                            // A missing score sets both the field and the display to 0.
                            earnedScore = 0;
                            earningsAmount.setText(Integer.toString(0));
                        }
                        if (!dataSnapshot.hasChild("firstTimer")) {
                            String firstTimer = LocalDateTime.now().toString();
                            Map<String, Object> firstTimerValue = new HashMap<>();
                            firstTimerValue.put("firstTimer", firstTimer);
                        }
                    }
                });

                // Marks this dialogue and stage 2 as the last visited, on both the user node and
                // the dialogue node.
                Map<String, Object> holderLastDia = new HashMap<>();
                holderLastDia.put("lastDia", SpeakitDialogs.currentDialogId);
                holderLastDia.put("dialogId", SpeakitDialogs.currentDialogId);
                holderLastDia.put("lastStage", 2);
                scoreRef.updateChildren(holderLastDia);

                listenRef.updateChildren(holderLastDia);}}
        // With no line shown and no pass finished, the next button reads start. This also covers
        // the case with no signed-in user, where no listener sets the label.
        if (lineIndex == 0&&listenState==0 ){
            nextLineButton.setText(R.string.start);

        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle parms = new Bundle();
        parms.putInt("open_listening", 1);
        firebaseAnalytics.logEvent("open_listening", parms);

    }

    /**
     * Frees the recorder and the playback player when the screen leaves view, and removes the
     * listeners that onStart adds. The line and bubble players are kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if(playbackPlayer!=null){
            playbackPlayer.release();
            playbackPlayer = null;
        }
        // A listener is set only after its reference, so a non-null listener means a non-null
        // reference here.
        if (listenListener != null) listenRef.removeEventListener(listenListener);
        if (scoreListener != null) scoreRef.removeEventListener(scoreListener);
    }

    /**
     * The line and bubble players live until the screen is destroyed; both helpers check for null
     * before freeing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseLinePlayer();
        stopBubbleSound();
    }

    /**
     * Opens the score board from the bonus view.
     */
    public void openBonus(View view){

        Intent intent = new Intent(ListenRepeat.this, ScoreBoard.class);
        startActivity(intent);
    }
    /**
     * Open state of the full grammar page and of the per-line grammar note panel; each tap of the
     * matching method flips one of them.
     */
    boolean grammarOpen, grammarDetailOpen;
    /**
     * Loads the grammar page for the current dialogue, then opens or closes the panel with a 200
     * ms scale animation anchored at the panel's top-right corner. The page loads on every tap,
     * including the tap that closes the panel. JavaScript is turned on, and setting a plain
     * WebViewClient keeps link navigation inside the WebView.
     */
    public void openGrammar(View view) {
        grammarWeb.clearCache(true);
        grammarWeb.getSettings().setJavaScriptEnabled(true);
        grammarWeb.setWebViewClient(new WebViewClient());

        for (int i = 0; i < dialogIds.length; i++) {

            // A dialogue id missing from dialogIds loads no page and leaves the WebView's earlier
            // content; clearCache above runs either way.
            if (SpeakitDialogs.currentDialogId == dialogIds[i]) {
                grammarWeb.loadUrl(grammarUrls[i]);
            }
        }
        if (grammarOpen) {
            ScaleAnimation fade_out =     // Scale animation for fade out main panel in
                    new ScaleAnimation(1,  0,  1, 0, Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
            fade_out.setDuration(200);
            fullGrammarPanel.startAnimation(fade_out);
            grammarWeb.startAnimation(fade_out);
            grammarWeb.setVisibility(View.INVISIBLE);
            fullGrammarPanel.setVisibility(View.INVISIBLE);
            grammarOpen = false;
        }
        else {
            ScaleAnimation fade_in = //Scale animation for fade in main panel
                    new ScaleAnimation(0, 1, 0, 1,
                            Animation.RELATIVE_TO_SELF, 1f,
                            Animation.RELATIVE_TO_SELF, 0f);
            fade_in.setDuration(200);
            grammarWeb.startAnimation(fade_in);
            grammarWeb.setVisibility(View.VISIBLE);
            fullGrammarPanel.setVisibility(View.VISIBLE);
            fullGrammarPanel.startAnimation(fade_in);
            grammarOpen = true;
        }
    }
    /**
     * Opens or closes the per-line grammar note panel with the same animation as openGrammar, but
     * loads nothing; nextLineLoad and repeatOnce set the note text.
     */
    public void openGrammarDetail(View view) {

        if (grammarDetailOpen) {
            ScaleAnimation fade_out =     // Scale animation for fade out main panel in
                    new ScaleAnimation(1,  0,  1, 0, Animation.RELATIVE_TO_SELF, 1,
                            Animation.RELATIVE_TO_SELF, 0);
            fade_out.setDuration(200);
            grammarPanel.startAnimation(fade_out);
            grammarDetailView.startAnimation(fade_out);
            grammarDetailView.setVisibility(View.INVISIBLE);
            grammarPanel.setVisibility(View.INVISIBLE);
            grammarDetailOpen = false;
        }
        else {
            ScaleAnimation fade_in = //Scale animation for fade in main panel
                    new ScaleAnimation(0, 1, 0, 1,
                            Animation.RELATIVE_TO_SELF, 1f,
                            Animation.RELATIVE_TO_SELF, 0f);
            fade_in.setDuration(200);
            grammarDetailView.startAnimation(fade_in);
            grammarDetailView.setVisibility(View.VISIBLE);
            grammarPanel.setVisibility(View.VISIBLE);
            grammarPanel.startAnimation(fade_in);
            grammarDetailOpen = true;
        }



    }

    /**
     * Only an empty string or slow selects slow; any other text selects fast. The given text is
     * stored unchanged under speed, which onCreate reads back at the next start.
     */
    public void setSpeed(String theSpeed){
        if(theSpeed.equals("") || theSpeed.equals("slow")){
            slowSpeed = true;
            listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
        }

        else{
            slowSpeed = false;
            listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
        }
        prefs.edit().putString("speed", theSpeed).apply();
    }
    public void prevLineLoad(View view){


    }
    /**
     * Frees the previous bubble player before making a new one, so repeated calls do not pile
     * up players.
     */
    public void playBubbleSound(){
        stopBubbleSound();
        bubblePlayer = MediaPlayer.create(ListenRepeat.this, R.raw.sound_text_bubble);
        bubblePlayer.start();
    }

    /**
     * Serves the repeat button in two ways. With hasPrevious true it steps back: lineIndex drops
     * by one and the line at the new lineIndex - 1 is shown, so the next tap of the next button
     * shows the line that was on screen. With hasPrevious false, the state after a pass ends, it
     * reopens the lesson at pass 4. Example: with index 2 on screen lineIndex is 3; a tap makes it
     * 2 and shows index 1.
     */
    public void repeatOnce(View view) {
        nextLineButton.setVisibility(View.VISIBLE);
        if (hasPrevious) {
            lineIndex--;
            if(!lessonFinished){
                if (lessonFinished) {
                    return;
                }

                dialogLineView.setText("");
                vocabLineView.setText("");
                vocabLineView2.setText("");
                grammarDetailView.setText("");
                transcriptView.setText("");

                dialogLineView.setText("");
                nextLineButton.setEnabled(true);
                nextLineButton.setText(R.string.next);

                if (lineIndex <= englishLines.length - 1) {
                    if (lineIndex < 1) {
                        repeatButton.setVisibility(View.GONE);
                        hasPrevious = false;
                    } else {
                        // The button hides once the first line is on screen (lineIndex 1), because
                        // there is no earlier line to step to.
                        repeatButton.setVisibility(lineIndex < 2 ? View.GONE : View.VISIBLE);
                        repeatButton.setText(R.string.prev);
                        hasPrevious = true;
                        dialogLineView.setText(englishLines[lineIndex - 1]);
                        vocabLineView.setText(translations[lineIndex-1]);
                        vocabLineView2.setText(secondTranslations[lineIndex-1]);
                        grammarDetailView.setText(grammarNotes[lineIndex-1]);
                        transcriptView.setText(transcripts[lineIndex-1]);
                        releaseLinePlayer();
                        linePlayer = MediaPlayer.create(ListenRepeat.this, slowSpeed?slowAudioIds[lineIndex - 1]:audioIds[lineIndex - 1]);
                        linePlayer.start();
                        recordAudioButton.setVisibility(View.VISIBLE);
                        playSlowButton.setVisibility(View.VISIBLE);
                        playFastButton.setVisibility(View.VISIBLE);

                    }
                }
                // The previous button stays only while the loops are not all done
                if (listenState != 5 && listenState <= 5) {
                    return;
                }
            }
            // Reached when the lesson was finished or listenState is 5 or more; the previous
            // button is then removed.
            repeatButton.setVisibility(View.GONE);
            hasPrevious = false;
        }
        else {
            // Restart path: makes every line view and button visible again and clears the finished
            // flags.
            nextLineButton.setEnabled(true);
            playSlowButton.setVisibility(View.VISIBLE);
            playFastButton.setVisibility(View.VISIBLE);
            recordAudioButton.setVisibility(View.VISIBLE);

            repeatButton.setVisibility(View.GONE);
            vocabLineView.setVisibility(View.VISIBLE);
            vocabLineView2.setVisibility(View.VISIBLE);
            dialogLineView.setVisibility(View.VISIBLE);
            transcriptView.setVisibility(View.VISIBLE);
            grammarDetailView.setVisibility(View.VISIBLE);
            grammarWeb.setVisibility(View.VISIBLE);
            lessonFinished = false;
            dialogueEnded = false;
            // Set to 4 so the pass that follows brings it back to 5. All five icons take the
            // highlighted look here, not the filled look updateLoopIcons gives finished passes.
            listenState = 4;
            loopIcon0.setImageResource(R.drawable.round_but_edges);
            loopIcon1.setImageResource(R.drawable.round_but_edges);
            loopIcon2.setImageResource(R.drawable.round_but_edges);
            loopIcon3.setImageResource(R.drawable.round_but_edges);
            loopIcon4.setImageResource(R.drawable.round_but_edges);

            dialogLineView.setText("");
            vocabLineView.setText("");
            vocabLineView2.setText("");
            grammarDetailView.setText("");
            transcriptView.setText("");

            nextLineButton.setText(R.string.next);
            // Shows and plays the line at lineIndex, then advances, the same step nextLineLoad
            // takes. After a pass end lineIndex is 0, so this starts from the first line.
            if (lineIndex <= englishLines.length - 1) {

                dialogLineView.setText(englishLines[lineIndex]);
                vocabLineView.setText(translations[lineIndex]);
                vocabLineView2.setText(secondTranslations[lineIndex]);
                grammarDetailView.setText(grammarNotes[lineIndex]);
                transcriptView.setText(transcripts[lineIndex]);
                releaseLinePlayer();
                linePlayer = MediaPlayer.create(ListenRepeat.this, slowSpeed?slowAudioIds[lineIndex]:audioIds[lineIndex]);
                linePlayer.start();

                lineIndex++;


            } else if (lineIndex > englishLines.length - 1) {

                // Ends a pass like nextLineLoad, but awardPoints runs before listenState is
                // raised, so the bonus check sees the old count. From 4, the increment gives 5 and
                // the lesson is finished again.
                lineIndex = 0;
                dialogueEnded = true;

                startActivity(new Intent(this, LoopPopup.class));
                playBubbleSound();

                awardPoints();
                listenState++;

                if (listenState == 5) {
                    dialogueEnded = true;
                    lessonFinished = true;

                    nextLineButton.setText(R.string.next_stage4);
                    repeatButton.setVisibility(View.VISIBLE);
                    repeatButton.setText(R.string.repeat1);
                    pulseButtons();

                    playSlowButton.setVisibility(View.INVISIBLE);
                    playFastButton.setVisibility(View.INVISIBLE);
                    recordAudioButton.setVisibility(View.INVISIBLE);

                }
                else if (listenState > 5) {

                    // Clamps to 5 as nextLineLoad does; this branch does not pulse the buttons.
                    dialogueEnded = true;
                    lessonFinished = true;
                    listenState = 5;
                    nextLineButton.setText(R.string.next_stage4);
                    repeatButton.setVisibility(View.VISIBLE);
                    repeatButton.setText(R.string.repeat1);
                    playSlowButton.setVisibility(View.INVISIBLE);
                    playFastButton.setVisibility(View.INVISIBLE);
                    recordAudioButton.setVisibility(View.INVISIBLE);

                }
                // Saved only on this pass-end path; stepping back or showing a line in this method
                // writes nothing.
                Map<String, Object> holderLoopState = new HashMap<>();
                holderLoopState.put("listenState", listenState);
                if (listenRef != null) listenRef.updateChildren(holderLoopState);

                Map<String, Object> holder = new HashMap<>();
                holder.put("earnedScore", earnedScore);
                if (scoreRef != null) scoreRef.updateChildren(holder);
            }
        }
    }

}
