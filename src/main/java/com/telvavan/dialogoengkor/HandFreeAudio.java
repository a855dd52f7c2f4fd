/*
 * Plays the voice clips of one dialog one after another in a loop, from either a slow or a fast
 * recording, inside a screen-sized window with a transparent background. onCreate picks a slow
 * list and a fast list of raw resource ids from two 24-slot tables, using
 * SpeakitDialogs.currentDialogId, and wires four buttons. A play button builds a new MediaPlayer,
 * records the mode in slowMode and calls playNextClip. Each finished clip fires onCompletion,
 * which calls playNextClip again, so clipIndex walks the list and wraps to 0 after the last entry.
 * The stop buttons and onStop end the chain through resetPlayback, and a separate SoundPool holds
 * one short sound effect that is released in onDestroy.
 */
package com.telvavan.dialogoengkor;

import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

/**
 * The activity is its own OnCompletionListener, so this one instance is registered on each new
 * MediaPlayer and drives the whole clip chain.
 */
public class HandFreeAudio extends AppCompatActivity implements MediaPlayer.OnCompletionListener {

    /**
     * These fields are static, so the chosen lists are shared by every instance of this activity
     * and outlive any single one; onCreate overwrites them only when currentDialogId is in 0..23.
     */
    private static int[] fastResIds;
    private static int[] slowResIds;
    /**
     * Holds whichever of the two lists playNextClip used last; it is reassigned on every call from
     * the mode passed in.
     */
    private static int[] currentResIds;
    /**
     * This is null whenever no playback is set up: the play buttons create it, and releasePlayer
     * and resetPlayback clear it. playNextClip calls it directly and so needs it non-null.
     */
    private MediaPlayer mediaPlayer = null;
    ImageView playFastButton;
    ImageView playSlowButton;
    ImageView stopFastButton;
    ImageView stopSlowButton;

    private SoundPool soundPool;
    /**
     * Holds the id returned by soundPool.load for the bubble sound; playSoundEffect plays this id.
     */
    int soundId;
    // one entry per scene; only its length is used here
    int[]sceneOrder = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    // AUDIO LESSON COLLECTIONS

    // Slow Audio
    int[] slowLev00Dia0 = {
            R.raw.lev00_slowdia0_0,
            R.raw.lev00_slowdia0_1,
            R.raw.lev00_slowdia0_2,
            R.raw.lev00_slowdia0_3,
            R.raw.lev00_slowdia0_4,
            R.raw.lev00_slowdia0_5,
            R.raw.lev00_slowdia0_6,
            R.raw.lev00_slowdia0_7,
            R.raw.lev00_slowdia0_8,
            R.raw.lev00_slowdia0_9,
            R.raw.sound_text_bubble};
    /**
     * Every clip list ends with sound_text_bubble, so each pass through a dialog closes with that
     * sound before playNextClip wraps back to index 0.
     */
    int[] slowLev00Dia1 = {
            R.raw.lev00_slowdia1_0,
            R.raw.lev00_slowdia1_1,
            R.raw.lev00_slowdia1_2,
            R.raw.lev00_slowdia1_3,
            R.raw.lev00_slowdia1_4,
            R.raw.lev00_slowdia1_5,
            R.raw.lev00_slowdia1_6,
            R.raw.lev00_slowdia1_7,
            R.raw.lev00_slowdia1_8,
            R.raw.lev00_slowdia1_9,
            R.raw.lev00_slowdia1_10,
            R.raw.sound_text_bubble};
    int[]slowLev00Dia2 = {
            R.raw.lev00_slowdia2_0,
            R.raw.lev00_slowdia2_1,
            R.raw.lev00_slowdia2_2,
            R.raw.lev00_slowdia2_3,
            R.raw.lev00_slowdia2_4,
            R.raw.lev00_slowdia2_5,
            R.raw.lev00_slowdia2_6,
            R.raw.lev00_slowdia2_7,
            R.raw.lev00_slowdia2_8,
            R.raw.lev00_slowdia2_9,
            R.raw.lev00_slowdia2_10,
            R.raw.lev00_slowdia2_11,
            R.raw.sound_text_bubble};
    int[]slowLev00Dia3 = {
            R.raw.lev00_slowdia3_0,
            R.raw.lev00_slowdia3_1,
            R.raw.lev00_slowdia3_2,
            R.raw.lev00_slowdia3_3,
            R.raw.lev00_slowdia3_4,
            R.raw.lev00_slowdia3_5,
            R.raw.lev00_slowdia3_6,
            R.raw.lev00_slowdia3_7,
            R.raw.lev00_slowdia3_8,
            R.raw.lev00_slowdia3_9,
            R.raw.lev00_slowdia3_10,
            R.raw.lev00_slowdia3_11,
            R.raw.sound_text_bubble};

    /**
     * The lev0 dialogs are each split into an a half and a b half, and each half is its own slot
     * in the clip tables, so a half loops on its own.
     */
    int[] slowLev0Dia0a = {
        R.raw.lev0diaslow0_0,
        R.raw.lev0diaslow0_1,
        R.raw.lev0diaslow0_2,
        R.raw.lev0diaslow0_3,
        R.raw.lev0diaslow0_4,
        R.raw.lev0diaslow0_5,
        R.raw.lev0diaslow0_6,
        R.raw.sound_text_bubble};
    int[] slowLev0Dia0b = {
        R.raw.lev0diaslow0_7,
        R.raw.lev0diaslow0_8,
        R.raw.lev0diaslow0_9,
        R.raw.lev0diaslow0_10,
        R.raw.lev0diaslow0_11,
        R.raw.sound_text_bubble};
    int[]slowLev0Dia1a = {
        R.raw.lev0diaslow1_0,
        R.raw.lev0diaslow1_1,
        R.raw.lev0diaslow1_2,
        R.raw.lev0diaslow1_3,
        R.raw.lev0diaslow1_4,
        R.raw.lev0diaslow1_5,
        R.raw.sound_text_bubble};
    int[]slowLev0Dia1b = {
        R.raw.lev0diaslow1_6,
        R.raw.lev0diaslow1_7,
        R.raw.lev0diaslow1_8,
        R.raw.lev0diaslow1_9,
        R.raw.lev0diaslow1_10,
        R.raw.lev0diaslow1_11,
        R.raw.sound_text_bubble};
    int[]slowLev0Dia2a = {
        R.raw.lev0diaslow2_0,
        R.raw.lev0diaslow2_1,
        R.raw.lev0diaslow2_2,
        R.raw.lev0diaslow2_3,
        R.raw.lev0diaslow2_4,
        R.raw.lev0diaslow2_5,
        R.raw.lev0diaslow2_6,
        R.raw.sound_text_bubble};
    /**
     * This half starts with clip 4, which the a half also plays, and then continues at clip 7.
     */
    int[]slowLev0Dia2b = {
        R.raw.lev0diaslow2_4,
        R.raw.lev0diaslow2_7,
        R.raw.lev0diaslow2_8,
        R.raw.lev0diaslow2_9,
        R.raw.lev0diaslow2_10,
        R.raw.lev0diaslow2_11,
        R.raw.sound_text_bubble};
    /**
     * This half takes clips 0 to 4 and then 9 and 10; clips 5 to 8, 11 and 12 form the b half
     * below.
     */
    int[]slowLev0Dia3a = {R.raw.lev0diaslow3_0,
        R.raw.lev0diaslow3_1,
        R.raw.lev0diaslow3_2,
        R.raw.lev0diaslow3_3,
        R.raw.lev0diaslow3_4,
        R.raw.lev0diaslow3_9,
        R.raw.lev0diaslow3_10,
        R.raw.sound_text_bubble};
    int[]slowLev0Dia3b = {
        R.raw.lev0diaslow3_5,
        R.raw.lev0diaslow3_6,
        R.raw.lev0diaslow3_7,
        R.raw.lev0diaslow3_8,
        R.raw.lev0diaslow3_11,
        R.raw.lev0diaslow3_12,
        R.raw.sound_text_bubble};

    int[] slowLev1Dia0 = {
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
            R.raw.lev1diaslow0_11,
            R.raw.sound_text_bubble};
    int[] slowLev1Dia1 = {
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
            R.raw.lev1diaslow1_11,
            R.raw.sound_text_bubble};
    int[]slowLev1Dia2 = {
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
            R.raw.lev1diaslow2_11,
            R.raw.sound_text_bubble};
    int[]slowLev1Dia3 = {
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
            R.raw.lev1diaslow3_13,
            R.raw.sound_text_bubble};

    int[] slowLev2Dia0 = {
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
            R.raw.lev2diaslow0_11,
            R.raw.sound_text_bubble};
    int[] slowLev2Dia1 = {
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
            R.raw.lev2diaslow1_10,
            R.raw.sound_text_bubble};
    int[] slowLev2Dia2 = {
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
            R.raw.lev2diaslow2_11,
            R.raw.sound_text_bubble};
    /**
     * This list is shorter than its neighbours: nine clips plus the closing sound, ten entries in
     * all.
     */
    int[] slowLev2Dia3 = {
            R.raw.lev2diaslow3_0,
            R.raw.lev2diaslow3_1,
            R.raw.lev2diaslow3_2,
            R.raw.lev2diaslow3_3,
            R.raw.lev2diaslow3_4,
            R.raw.lev2diaslow3_5,
            R.raw.lev2diaslow3_6,
            R.raw.lev2diaslow3_7,
            R.raw.lev2diaslow3_8,
            R.raw.sound_text_bubble};

    int[] slowLev3Dia0 = {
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
            R.raw.lev3diaslow0_12,
            R.raw.sound_text_bubble};
    int[] slowLev3Dia1 = {
            R.raw.lev3diaslow1_0,
            R.raw.lev3diaslow1_1,
            R.raw.lev3diaslow1_2,
            R.raw.lev3diaslow1_3,
            R.raw.lev3diaslow1_4,
            R.raw.lev3diaslow1_5,
            R.raw.lev3diaslow1_6,
            R.raw.lev3diaslow1_7,
            R.raw.lev3diaslow1_8,
            R.raw.lev3diaslow1_9,
            R.raw.sound_text_bubble};
    int[] slowLev3Dia2 = {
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
            R.raw.lev3diaslow2_10,
            R.raw.sound_text_bubble};
    int[] slowLev3Dia3 = {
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
            R.raw.lev3diaslow3_11,
            R.raw.sound_text_bubble};

// Fast Audio:
    int[] fastLev00Dia0 = {
            R.raw.lev00_dia0_0,
            R.raw.lev00_dia0_1,
            R.raw.lev00_dia0_2,
            R.raw.lev00_dia0_3,
            R.raw.lev00_dia0_4,
            R.raw.lev00_dia0_5,
            R.raw.lev00_dia0_6,
            R.raw.lev00_dia0_7,
            R.raw.lev00_dia0_8,
            R.raw.lev00_dia0_9,
            R.raw.sound_text_bubble};
    int[] fastLev00Dia1 = {
            R.raw.lev00_dia1_0,
            R.raw.lev00_dia1_1,
            R.raw.lev00_dia1_2,
            R.raw.lev00_dia1_3,
            R.raw.lev00_dia1_4,
            R.raw.lev00_dia1_5,
            R.raw.lev00_dia1_6,
            R.raw.lev00_dia1_7,
            R.raw.lev00_dia1_8,
            R.raw.lev00_dia1_9,
            R.raw.lev00_dia1_10,
            R.raw.sound_text_bubble};
    int[]fastLev00Dia2 = {
            R.raw.lev00_dia2_0,
            R.raw.lev00_dia2_1,
            R.raw.lev00_dia2_2,
            R.raw.lev00_dia2_3,
            R.raw.lev00_dia2_4,
            R.raw.lev00_dia2_5,
            R.raw.lev00_dia2_6,
            R.raw.lev00_dia2_7,
            R.raw.lev00_dia2_8,
            R.raw.lev00_dia2_9,
            R.raw.lev00_dia2_10,
            R.raw.lev00_dia2_11,
            R.raw.sound_text_bubble};
    int[]fastLev00Dia3 = {
            R.raw.lev00_dia3_0,
            R.raw.lev00_dia3_1,
            R.raw.lev00_dia3_2,
            R.raw.lev00_dia3_3,
            R.raw.lev00_dia3_4,
            R.raw.lev00_dia3_5,
            R.raw.lev00_dia3_6,
            R.raw.lev00_dia3_7,
            R.raw.lev00_dia3_8,
            R.raw.lev00_dia3_9,
            R.raw.lev00_dia3_10,
            R.raw.lev00_dia3_11,
            R.raw.sound_text_bubble};


    /**
     * The fast lists mirror the slow ones clip for clip, so the same index in fastClipSets and
     * slowClipSets names the same dialog part at the other speed.
     */
    int[] fastLev0Dia0a = {R.raw.lev0dia0_0, R.raw.lev0dia0_1, R.raw.lev0dia0_2, R.raw.lev0dia0_3, R.raw.lev0dia0_4, R.raw.lev0dia0_5, R.raw.lev0dia0_6, R.raw.sound_text_bubble};
    int[] fastLev0Dia0b = {R.raw.lev0dia0_7, R.raw.lev0dia0_8, R.raw.lev0dia0_9, R.raw.lev0dia0_10, R.raw.lev0dia0_11, R.raw.sound_text_bubble};
    int[]fastLev0Dia1a = {R.raw.lev0dia1_0, R.raw.lev0dia1_1, R.raw.lev0dia1_2, R.raw.lev0dia1_3, R.raw.lev0dia1_4, R.raw.lev0dia1_5, R.raw.sound_text_bubble};
    int[]fastLev0Dia1b = {R.raw.lev0dia1_6, R.raw.lev0dia1_7, R.raw.lev0dia1_8, R.raw.lev0dia1_9, R.raw.lev0dia1_10, R.raw.lev0dia1_11, R.raw.sound_text_bubble};
    int[]fastLev0Dia2a = {R.raw.lev0dia2_0, R.raw.lev0dia2_1, R.raw.lev0dia2_2, R.raw.lev0dia2_3, R.raw.lev0dia2_4, R.raw.lev0dia2_5, R.raw.lev0dia2_6, R.raw.sound_text_bubble};
    int[]fastLev0Dia2b = {R.raw.lev0dia2_4, R.raw.lev0dia2_7, R.raw.lev0dia2_8, R.raw.lev0dia2_9, R.raw.lev0dia2_10, R.raw.lev0dia2_11, R.raw.sound_text_bubble};
    int[]fastLev0Dia3a = {R.raw.lev0dia3_0, R.raw.lev0dia3_1, R.raw.lev0dia3_2, R.raw.lev0dia3_3, R.raw.lev0dia3_4, R.raw.lev0dia3_9, R.raw.lev0dia3_10, R.raw.sound_text_bubble};
    int[]fastLev0Dia3b = {R.raw.lev0dia3_5, R.raw.lev0dia3_6, R.raw.lev0dia3_7, R.raw.lev0dia3_8, R.raw.lev0dia3_11, R.raw.lev0dia3_12, R.raw.sound_text_bubble};

    int[]fastLev1Dia0 = {R.raw.lev1dia0_0, R.raw.lev1dia0_1, R.raw.lev1dia0_2, R.raw.lev1dia0_3, R.raw.lev1dia0_4, R.raw.lev1dia0_5, R.raw.lev1dia0_6, R.raw.lev1dia0_7, R.raw.lev1dia0_8, R.raw.lev1dia0_9, R.raw.lev1dia0_10, R.raw.lev1dia0_11, R.raw.sound_text_bubble};
    int[]fastLev1Dia1 = {R.raw.lev1dia1_0, R.raw.lev1dia1_1, R.raw.lev1dia1_2, R.raw.lev1dia1_3, R.raw.lev1dia1_4, R.raw.lev1dia1_5, R.raw.lev1dia1_6, R.raw.lev1dia1_7, R.raw.lev1dia1_8, R.raw.lev1dia1_9, R.raw.lev1dia1_10, R.raw.lev1dia1_11, R.raw.sound_text_bubble};
    int[]fastLev1Dia2 = {R.raw.lev1dia2_0, R.raw.lev1dia2_1, R.raw.lev1dia2_2, R.raw.lev1dia2_3, R.raw.lev1dia2_4, R.raw.lev1dia2_5, R.raw.lev1dia2_6, R.raw.lev1dia2_7, R.raw.lev1dia2_8, R.raw.lev1dia2_9, R.raw.lev1dia2_10, R.raw.lev1dia2_11,  R.raw.sound_text_bubble};
    int[]fastLev1Dia3 = {R.raw.lev1dia3_0, R.raw.lev1dia3_1, R.raw.lev1dia3_2, R.raw.lev1dia3_3, R.raw.lev1dia3_4, R.raw.lev1dia3_5, R.raw.lev1dia3_6, R.raw.lev1dia3_7, R.raw.lev1dia3_8, R.raw.lev1dia3_9, R.raw.lev1dia3_10, R.raw.lev1dia3_11, R.raw.lev1dia3_12, R.raw.lev1dia3_13, R.raw.sound_text_bubble};

    int[]fastLev2Dia0 = {R.raw.lev2dia0_0, R.raw.lev2dia0_1, R.raw.lev2dia0_2, R.raw.lev2dia0_3, R.raw.lev2dia0_4, R.raw.lev2dia0_5, R.raw.lev2dia0_6, R.raw.lev2dia0_7, R.raw.lev2dia0_8, R.raw.lev2dia0_9, R.raw.lev2dia0_10, R.raw.lev2dia0_11, R.raw.sound_text_bubble};
    int[]fastLev2Dia1 = {R.raw.lev2dia1_0, R.raw.lev2dia1_1, R.raw.lev2dia1_2, R.raw.lev2dia1_3, R.raw.lev2dia1_4, R.raw.lev2dia1_5, R.raw.lev2dia1_6, R.raw.lev2dia1_7, R.raw.lev2dia1_8, R.raw.lev2dia1_9, R.raw.lev2dia1_10, R.raw.sound_text_bubble};
    int[]fastLev2Dia2 = {R.raw.lev2dia2_0, R.raw.lev2dia2_1, R.raw.lev2dia2_2, R.raw.lev2dia2_3, R.raw.lev2dia2_4, R.raw.lev2dia2_5, R.raw.lev2dia2_6, R.raw.lev2dia2_7, R.raw.lev2dia2_8, R.raw.lev2dia2_9, R.raw.lev2dia2_10, R.raw.lev2dia2_11, R.raw.sound_text_bubble};
    int[]fastLev2Dia3 = {R.raw.lev2dia3_0, R.raw.lev2dia3_1, R.raw.lev2dia3_2, R.raw.lev2dia3_3, R.raw.lev2dia3_4, R.raw.lev2dia3_5, R.raw.lev2dia3_6, R.raw.lev2dia3_7, R.raw.lev2dia3_8, R.raw.sound_text_bubble};

    int[]fastLev3Dia0 = {R.raw.lev3dia0_0, R.raw.lev3dia0_1, R.raw.lev3dia0_2, R.raw.lev3dia0_3, R.raw.lev3dia0_4, R.raw.lev3dia0_5, R.raw.lev3dia0_6, R.raw.lev3dia0_7, R.raw.lev3dia0_8, R.raw.lev3dia0_9, R.raw.lev3dia0_10, R.raw.lev3dia0_11, R.raw.lev3dia0_12, R.raw.sound_text_bubble};
    int[]fastLev3Dia1 = {R.raw.lev3dia1_0, R.raw.lev3dia1_1, R.raw.lev3dia1_2, R.raw.lev3dia1_3, R.raw.lev3dia1_4, R.raw.lev3dia1_5, R.raw.lev3dia1_6, R.raw.lev3dia1_7, R.raw.lev3dia1_8, R.raw.lev3dia1_9, R.raw.sound_text_bubble};
    int[]fastLev3Dia2 = {R.raw.lev3dia2_0, R.raw.lev3dia2_1, R.raw.lev3dia2_2, R.raw.lev3dia2_3, R.raw.lev3dia2_4, R.raw.lev3dia2_5, R.raw.lev3dia2_6, R.raw.lev3dia2_7, R.raw.lev3dia2_8, R.raw.lev3dia2_9, R.raw.lev3dia2_10, R.raw.sound_text_bubble};
    int[]fastLev3Dia3 = {R.raw.lev3dia3_0, R.raw.lev3dia3_1, R.raw.lev3dia3_2, R.raw.lev3dia3_3, R.raw.lev3dia3_4, R.raw.lev3dia3_5, R.raw.lev3dia3_6, R.raw.lev3dia3_7, R.raw.lev3dia3_8, R.raw.lev3dia3_9, R.raw.lev3dia3_10, R.raw.lev3dia3_11, R.raw.sound_text_bubble};


    /**
     * Slots 0 to 7 are the a and b halves of lev0 dialogs 0 to 3, slots 8 to 11 are lev1, 12 to 15
     * are lev2, 16 to 19 are lev3 and 20 to 23 are lev00. For example, currentDialogId 9 selects
     * slowLev1Dia1 and fastLev1Dia1.
     */
    int[][] slowClipSets = {slowLev0Dia0a, slowLev0Dia0b, slowLev0Dia1a, slowLev0Dia1b, slowLev0Dia2a, slowLev0Dia2b, slowLev0Dia3a, slowLev0Dia3b,
                                                                  slowLev1Dia0, slowLev1Dia1, slowLev1Dia2, slowLev1Dia3,
                                                                  slowLev2Dia0, slowLev2Dia1, slowLev2Dia2, slowLev2Dia3,
                                                                  slowLev3Dia0, slowLev3Dia1, slowLev3Dia2, slowLev3Dia3,
                                                                  slowLev00Dia0,  slowLev00Dia1, slowLev00Dia2,  slowLev00Dia3};

    /**
     * This table uses the same 24-slot order as slowClipSets. onCreate reads both tables at the
     * same index, so they must keep the same length and order.
     */
    int[][] fastClipSets = {fastLev0Dia0a, fastLev0Dia0b, fastLev0Dia1a, fastLev0Dia1b, fastLev0Dia2a, fastLev0Dia2b, fastLev0Dia3a, fastLev0Dia3b,
                                                                  fastLev1Dia0, fastLev1Dia1, fastLev1Dia2, fastLev1Dia3,
                                                                  fastLev2Dia0, fastLev2Dia1, fastLev2Dia2, fastLev2Dia3,
                                                                  fastLev3Dia0, fastLev3Dia1, fastLev3Dia2, fastLev3Dia3,
                                                                fastLev00Dia0, fastLev00Dia1, fastLev00Dia2, fastLev00Dia3};


    /**
     * Index of the next clip to load, shared by both modes. Apart from the wrap in playNextClip,
     * only resetPlayback sets it back to 0; releasePlayer leaves it unchanged, so pressing play
     * again continues from the current position unless a stop came first.
     */
    int clipIndex = 0;
    /**
     * onCompletion reads this to choose the list for the next clip; each play button sets it
     * before its first playNextClip call.
     */
    Boolean slowMode = Boolean.TRUE;

    /**
     * Loads the clip at clipIndex from the list for mode into the existing player, starts it and
     * advances clipIndex. The player must be non-null and both static lists must be set before
     * this is called.
     */
    private void playNextClip(String mode) {

        // Both play buttons stay disabled while the chain runs; resetPlayback enables them again.
        playSlowButton.setEnabled(false);
        playFastButton.setEnabled(false);
        AssetFileDescriptor afdd;

        // Any mode other than the literal "fast" selects the slow list.
        if (mode == "fast") {
            currentResIds = fastResIds;
        } else {
            currentResIds = slowResIds;
        }

        // A list of n entries plays indexes 0 to n-1; once clipIndex reaches n, the else branch
        // wraps.
        if (clipIndex < currentResIds.length) {
            // openRawResourceFd returns a descriptor plus an offset and length, because a raw
            // resource sits inside the package file rather than in its own file.
            afdd = getResources().openRawResourceFd(currentResIds[clipIndex]);

            try {
                // reset puts the player back in its idle state, which setDataSource requires,
                // whether it was playing, had completed or was freshly created.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(afdd.getFileDescriptor(), afdd.getStartOffset(), afdd.getDeclaredLength());
                // prepare is synchronous, so the clip is ready by the time start runs below; the
                // descriptor is closed only after the player has been set up from it.
                mediaPlayer.prepare();
                afdd.close();
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }
        } else {
            // wrap around to the first clip of the set
            clipIndex = 0;
            // For example, slowLev0Dia0b has 6 entries: after index 5, the closing sound,
            // clipIndex is 6, so this branch loads index 0 and the increment below leaves
            // clipIndex at 1.
            afdd = getResources().openRawResourceFd(currentResIds[clipIndex]);

            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(afdd.getFileDescriptor(), afdd.getStartOffset(), afdd.getDeclaredLength());
                mediaPlayer.prepare();
                afdd.close();
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            }

        }

        // Starting here is all that keeps the chain going: when this clip ends, onCompletion calls
        // this method again, so no loop is needed.
        mediaPlayer.start();

        // clipIndex is incremented after start, so it names the clip to load next, not the one now
        // playing.
        clipIndex++;


    }

    /**
     * Frees the current player before a play button builds a new one, so only one MediaPlayer
     * exists at a time. Unlike resetPlayback, it leaves clipIndex and the button states as they
     * are.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Closes the activity; the view argument is not used.
     */
    public void closeAnimated(View v){
        finish();
    }
    
    /**
     * Plays the loaded bubble sound once, at full left and right volume, priority 0, no loop and
     * normal rate 1.
     */
    public void playSoundEffect() {
        soundPool.play(soundId, 1f, 1f, 0, 0, 1);
        Log.i("lalalala5", "I am playing sound");
    }

    /**
     * Tears down playback for the stop buttons and for onStop. clipIndex returns to 0 only when a
     * player existed, but the play buttons are enabled again either way.
     */
    public void resetPlayback() {

        if (mediaPlayer != null) {

            mediaPlayer.reset();

            mediaPlayer.release();
            // Setting the field to null lets releasePlayer and this method skip the released
            // player on their next call.
            mediaPlayer = null;
            clipIndex = 0;

        }
        playSlowButton.setEnabled(true);
        playFastButton.setEnabled(true);
    }

    /**
     * The MediaPlayer calls this when a clip ends, and it continues the chain with the mode last
     * set by a play button. The chain ends once resetPlayback releases the player.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        String mode;
        if (slowMode) {
            mode = "slow";
        } else {
            mode = "fast";
        }
        playNextClip(mode);
    }

    /**
     * Order matters here: the clip lists are picked before the play buttons get listeners that
     * read fastResIds[0] and slowResIds[0].
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hand_free_audio);

        // regular sound effects for the buttons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, the SoundPool is built with attributes that mark its audio as
            // UI sonification; older devices use the constructor with the music stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // At most six sounds can play at once from this pool.
            this.soundPool = new SoundPool.Builder()
                    .setMaxStreams(6)
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            // Same six-stream limit; the last argument, the source quality, is 0.
            this.soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        }
        // The returned id is what playSoundEffect plays, here once the sound has loaded.
        soundPool.setOnLoadCompleteListener((pool, id, status) -> playSoundEffect());
        // The listener is set before load so that the load-complete event cannot be missed, which
        // means the sound plays once as the screen opens.
        soundId = soundPool.load(this, R.raw.sound_text_bubble, 1);

        // Picks the clip-set pair whose index equals SpeakitDialogs.currentDialogId. If that value lies outside
        // 0..23, nothing is assigned here.
        for (int i = 0; i < sceneOrder.length; i++) {
            if (SpeakitDialogs.currentDialogId == i) {
                // For example, currentDialogId 20 gives slowLev00Dia0 and fastLev00Dia0.
                slowResIds = slowClipSets[i];
                fastResIds = fastClipSets[i];
            }
        }

        // These views come from activity_hand_free_audio, so the four ids must exist in that
        // layout for the listener setup below.
        playFastButton = findViewById(R.id.playFastBut);
        playSlowButton = findViewById(R.id.playSlowBut);
        stopFastButton = findViewById(R.id.stopFastBut);
        stopSlowButton = findViewById(R.id.stopSlowBut);

        DisplayMetrics dm = new DisplayMetrics();
        // Reads the full display size in pixels, which sizes the window below.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Keeps the display from sleeping while this activity is shown, so long playback runs
        // unattended.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        int width = dm.widthPixels;
        // For example, a 1080 x 2280 display gives a 1080 x 2380 window, 100 pixels taller than
        // the screen.
        int height = dm.heightPixels+100;
        getWindow().setLayout(width, height);
        // The transparent background lets whatever lies behind the window show through around the
        // layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Both play buttons start enabled; playNextClip disables them while clips run.
        playSlowButton.setEnabled(true);
        playFastButton.setEnabled(true);

        stopFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both stop buttons share the teardown in resetPlayback with onStop.
                resetPlayback();
            }
        });

        // This button behaves the same as the fast stop button; either one ends playback in both
        // modes, since there is only one player.
        stopSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPlayback();
            }
        });

        // Starts the fast list: the old player is freed, and a new one is made and set to report
        // completions before the first clip starts. The bubble sound then plays over it.
        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releasePlayer();
                // create returns a player already prepared with the first fast clip, but
                // playNextClip resets it and loads currentResIds[clipIndex], which is index 0 only
                // on first use or after a stop.
                mediaPlayer = MediaPlayer.create(HandFreeAudio.this, fastResIds[0]);
                mediaPlayer.setOnCompletionListener(HandFreeAudio.this);
                // slowMode is set before playback starts so that onCompletion continues with the
                // fast list.
                slowMode = Boolean.FALSE;
                playNextClip("fast");
                playSlowButton.setEnabled(false);
                playSoundEffect();
            }
        });

        // Runs the same sequence for the slow list, without the sound effect.
        playSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releasePlayer();
                mediaPlayer = MediaPlayer.create(HandFreeAudio.this, slowResIds[0]);
                mediaPlayer.setOnCompletionListener(HandFreeAudio.this);
                slowMode = Boolean.TRUE;
                playNextClip("slow");
                playSlowButton.setEnabled(false);
            }
        });

    }

    /**
     * Releases the SoundPool, whose lifetime runs from onCreate to here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        soundPool.release();
        soundPool = null;
    }

    /**
     * Only forwards to the superclass; playback keeps running while the activity is paused and
     * ends at onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops playback and resets the index whenever the activity leaves the screen, so clips do not
     * keep playing in the background.
     */
    @Override
    public void onStop() {
        super.onStop();
        resetPlayback();
    }


}
