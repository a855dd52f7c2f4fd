/*
 * Runs one listening stage for the dialogue selected by SpeakitDialogs.currentDialogId. onCreate
 * picks that dialogue's lines, translations and slow and fast clip tables by row, and each call to
 * cateNextClick plays the clip at lineIndex and, when the clip ends, shows the following line as
 * the answer and moves lineIndex on by two. A finished pass raises stageProgress, adds earnings
 * and writes both to Firebase; once stageProgress reaches 5 the next button opens Harry, and
 * createOnceMore sets it back to 4. onStart attaches listeners that reload the stage count, bonus
 * mode and score for a signed-in user, and onStop detaches them.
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

public class Cate extends AppCompatActivity {
    /**
     * Parallel line arrays for the current dialogue, both taken from the same row in onCreate: the
     * answer shown is dialogLines[k] and its translation is translationLines[k], read at the same
     * k in the completion listener of cateNextClick.
     */
    String[] translationLines;
    String[] dialogLines;
    Resources resources;
    SharedPreferences prefs;
    /**
     * Bound in onCreate. The three play buttons stay hidden until a clip finishes, and
     * nextButton's label switches between the start, next, repeat and next-stage strings as
     * stageProgress and finalStageUnlocked change.
     */
    Button playSlowButton, playFastButton, listenAgainButton, nextButton, repeatButton;
    String userId;
    ConstraintLayout yourAnswerContainer;
    TextView yourAnswerBottom, checkBonus, loopText;
    ImageView soundIcon, startImage, closeButton, openImageButton;
    TextView yourAnswerText, translationText, uploadText;
    ImageView earningsIcon;
    TextView earningsText;
    /**
     * Translation of the answer now on screen, set by the completion listener. Tapping the answer
     * container shows it in place of the show-translation label. It starts as an empty string, so
     * a tap before the first answer shows blank text.
     */
    String currentTranslation;
    /**
     * Static, so every Cate instance reads the same value. onCreate and createOnceMore clear both
     * flags. finalStageUnlocked decides whether cateNextClick opens Harry or plays lines; the
     * stage snapshot sets it when stageProgress is 5 or more.
     */
    static Boolean stageComplete;
    static Boolean finalStageUnlocked;
    /**
     * Chosen by setSpeed, which onCreate calls before any click, and read by cateNextClick and
     * playCurrentLine to pick the slow or fast clip table for the same line index.
     */
    Boolean useSlowAudio;
    Animation scaleAnimation;
    /**
     * Rows of the slowAudio and fastAudio tables built in onCreate. Entry k is the clip for
     * dialogue line k, and both arrays are indexed with the same lineIndex.
     */
    int[] slowAudioIds;
    int[] fastAudioIds;
    private FirebaseAnalytics analytics;
    /**
     * databaseRef points at databaseInfo/<uid>/<dialogName> and scoreRef at databaseInfo/<uid>.
     * Both stay null until onStart runs for a signed-in user, which is why every write in
     * cateNextClick and createOnceMore checks for null first.
     */
    DatabaseReference databaseRef;
    DatabaseReference scoreRef;
    /**
     * The listener objects are kept so that onStop can detach exactly the listeners that onStart
     * attached.
     */
    ValueEventListener stageListener, scoreListener;
    /**
     * imagePrefKey names the SharedPreferences key ("imagePreference" or "imagePreference2") that
     * holds the portrait for this dialogue. onCreate sets it and onActivityResult writes the
     * picked image under it. dialogName is the Firebase child key for the dialogue.
     */
    String imagePrefKey, dialogName;
    /**
     * lineIndex belongs to this instance. stageProgress and bonusActive are static, so all Cate
     * instances share them: onCreate resets stageProgress to 0 and onStart clears bonusActive,
     * and the snapshot that follows each start sets both again from this dialogue's node.
     */
    int lineIndex;
    static int stageProgress;
    static Boolean bonusActive;
    /**
     * Local copy of the earnedScore value. scoreListener overwrites it from Firebase, and
     * addEarnings raises it before cateNextClick writes it back.
     */
    int earnings;
    /**
     * Tip panel that slides in after the intro dialogs for ids 20 to 22. closeMe and closeMeAlways
     * slide it out and store "never2" so that it stays hidden on later visits.
     */
    ConstraintLayout polyglotLayout;
    ImageView polyglotQuote, loopIcon0, loopIcon1, loopIcon2, loopIcon3, loopIcon4;

    /**
     * Parallel arrays: position i pairs an id with a name, and onCreate matches currentDialogId
     * against the ids. For example id 0 sits at position 4, next to "newDia0", and id 20 sits at
     * position 0, next to "newDia20".
     */
    int[] dialogIds = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    String [] dialogNames = {"newDia20", "newDia21", "newDia22", "newDia23", "newDia0", "newDia1", "newDia2",
                        "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10",
                        "newDia11", "newDia12", "newDia13", "newDia14", "newDia15", "newDia16", "newDia17",
                        "newDia18", "newDia19"};

    /**
     * Stops and frees the bubble player, then nulls the field so the next create starts from a
     * fresh player and a second call does nothing.
     */
    private void releaseBubblePlayer() {
        if (bubblePlayer != null) {
            bubblePlayer.stop();
            bubblePlayer.release();
            bubblePlayer = null;
        }
    }

    /**
     * Does nothing unless the tip panel is showing. Otherwise it slides the panel out and stores
     * "never2", which the intro dialog handlers in onCreate check before showing the panel again.
     */
    public void closeMe(View view) {
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slide_out_left = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slide_out_left);
            prefs.edit().putString("never2", "never2").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Carries out the same steps as closeMe, so pressing either control hides the tip panel on
     * later visits as well.
     */
    public void closeMeAlways(View view) {
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slide_out_left = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slide_out_left);
            prefs.edit().putString("never2", "never2").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replays the line shown as the answer. Once the completion listener has moved lineIndex on by
     * two, lineIndex - 1 is that line. For example, after the first answer (dialogLines[1])
     * lineIndex is 2, so clip 1 plays at the current speed.
     */
    public void playCurrentLine() {
        // Frees any clip that is still playing first, so two line clips never sound at once.
        releasePlayer();
        if (useSlowAudio) {
            player = MediaPlayer.create(this, slowAudioIds[lineIndex - 1]);
        } else {
            player = MediaPlayer.create(this, fastAudioIds[lineIndex - 1]);
        }
        player.start();
    }

    /**
     * Replays the prompt clip at fast speed. lineIndex - 2 is the clip the last click played; with
     * lineIndex 2, clip 0 plays. playFastButton calls this after setSpeed("fast").
     */
    public void playFastAudio() {
        releasePlayer();
        player = MediaPlayer.create(this, fastAudioIds[lineIndex - 2]);
        player.start();
    }

    /**
     * Slow counterpart of playFastAudio: with lineIndex 4, the slow clip 2 plays, which is the
     * prompt that the second click played.
     */
    public void playSlowAudio() {
        releasePlayer();
        player = MediaPlayer.create(this, slowAudioIds[lineIndex - 2]);
        player.start();
    }

    /**
     * Sets the image again on every call so the animation restarts from its first frame. The
     * result is started as whichever of the two animated-vector classes it loaded as.
     */
    public void animateSoundIcon() {
        soundIcon.setImageResource(R.drawable.ic_icon_sound1);
        Drawable drawable = soundIcon.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * An empty string and "slow" both select slow audio, and any other value selects fast. The
     * background of listenAgainButton shows the choice. The string is stored exactly as passed,
     * and onCreate reads it back at the next start.
     */
    public void setSpeed(String speed) {
        if (speed.equals("")) {
            useSlowAudio = true;
            listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
        } else if (speed.equals("slow")) {
            useSlowAudio = true;
            listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
        } else {
            useSlowAudio = false;
            listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
        }
        prefs.edit().putString("speed", speed).apply();
    }

    /**
     * Restarts the replace-icon animation on openImageButton. It uses the same two-class check as
     * animateSoundIcon, and onCreate calls it once at the end of setup.
     */
    public void animateReplace(View view) {
        openImageButton.setImageResource(R.drawable.replace_icon_anim);
        Drawable drawable = openImageButton.getDrawable();
        if (drawable instanceof AnimatedVectorDrawableCompat) {
            ((AnimatedVectorDrawableCompat) drawable).start();
        } else if (drawable instanceof AnimatedVectorDrawable) {
            ((AnimatedVectorDrawable) drawable).start();
        }
    }

    /**
     * Hides the upload hint and its close button. cateNextClick shows them again when
     * stageProgress is 2, lineIndex is 2 and earnings are below 30.
     */
    public void closeHint(View view) {
        uploadText.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * Frees the previous bubble sound first, so repeated calls restart the sound instead of
     * stacking players.
     */
    public void playBubbleSound() {
        releaseBubblePlayer();
        bubblePlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        bubblePlayer.start();
    }

    /**
     * Adds two points when bonusActive is set and one otherwise, then animates the counter. It
     * reads bonusActive, which onStart assigns, so it has to run after onStart. It only changes
     * the local count; the callers write earnedScore to Firebase.
     */
    public void addEarnings() {
        playBubbleSound();
        if (bonusActive) {
            earnings += 2;
        } else {
            earnings += 1;
        }

        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.sample_anim_rot);
        Animation starExplode = AnimationUtils.loadAnimation(this, R.anim.sample_anim);
        earningsText.setText(Integer.toString(earnings));
        earningsIcon.startAnimation(rotate);
        earningsText.startAnimation(starExplode);

        // The check compares exact totals. Without bonus, going from 24 to 25 opens the dialog. In
        // bonus mode, going from 24 to 26 steps over 25 and matches nothing.
        if (earnings == 25 || earnings == 45 || earnings == 55 || earnings == 65 ||
                earnings == 80 || earnings == 120) {

            // The ContextThemeWrapper applies the AlertDialogCustom style to the dialog. The
            // positive button opens ScoreBoard and the negative button only closes the dialog.
            final AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain88));
            alertDialog.setMessage(getString(R.string.explain86));
            alertDialog.setIcon(R.drawable.ic_coinmenu);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.explain87),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Cate.this, ScoreBoard.class);
                            startActivity(intent);
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.navigation_drawer_close),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            alertDialog.show();
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }

    }

    /**
     * Starts the stage over for one more pass: the flags are cleared so cateNextClick plays lines
     * again, and stageProgress is set to 4, so a single completed pass brings it back to 5. For
     * example, from 5 it goes to 4, and one full pass reaches 5 again and unlocks Harry.
     */
    public void createOnceMore(View view) {
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setText(R.string.start);
        repeatButton.setVisibility(View.GONE);
        yourAnswerContainer.setVisibility(View.INVISIBLE);
        yourAnswerBottom.setVisibility(View.INVISIBLE);
        soundIcon.setVisibility(View.INVISIBLE);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);

        // Evaluated before stageProgress is overwritten below, so it tests the value from before
        // this reset.
        if (earnings == 26 && lineIndex == 1 && stageProgress == 4) {
            checkBonus.setVisibility(View.VISIBLE);
            Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            checkBonus.startAnimation(fadeout);
        }

        stageComplete = false;
        finalStageUnlocked = false;
        stageProgress = 4;

        // All five icons get the highlight drawable here, and loopText keeps its previous count
        // until the next call to updateLoopIcons.
        loopIcon0.setImageResource(R.drawable.round_but_edges);
        loopIcon1.setImageResource(R.drawable.round_but_edges);
        loopIcon2.setImageResource(R.drawable.round_but_edges);
        loopIcon3.setImageResource(R.drawable.round_but_edges);
        loopIcon4.setImageResource(R.drawable.round_but_edges);

        // The second setText replaces the start label set above, so the button ends up reading
        // next.
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.next);

        // For a signed-in user this write fires the stage listener. Seeing a value below 5, the
        // listener sets the button label to start and redraws the icons for 4.
        Map<String, Object> updates = new HashMap<>();
        updates.put("cateState", stageProgress);
        if (databaseRef != null) databaseRef.updateChildren(updates);
    }

    /**
     * Draws the five-step progress bar for a state from 0 to 5. For example, state 2 marks icons 0
     * and 1 as achieved, highlights icon 2 with a fade-in and greys out icons 3 and 4.
     */
    public void updateLoopIcons(int state) {

        // Update the loop text to reflect state out of 5
        loopText.setText(state + " / 5 ");

        // Iterate over the total number of possible stages, which is 5
        int totalStages = 5;
        // i runs from 0 to 4. State 5 therefore marks every icon as achieved and highlights none,
        // and state 0 highlights the first icon and greys the other four.
        for (int i = 0; i <= totalStages - 1; i++) {
            if (i < state) {
                // For stages less than the current state, set loop icons to an 'achieved' state
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.round_edg_free_course);
            } else if (i == state) {
                // For the current stage, highlight the corresponding loop icon
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.round_but_edges);
                Animation fadein = AnimationUtils.loadAnimation(this, R.anim.fadein);
                // Alpha is set back to full before the fade-in starts, so the icon ends fully
                // visible even if it was faded earlier.
                loopIcon.setAlpha(1f);
                loopIcon.startAnimation(fadein);
            } else if (i > state) {
                // For stages beyond the current state, set loop icons to a 'not started' state
                ImageView loopIcon = findViewById(getResources().getIdentifier("loopIcon" + i, "id", getPackageName()));
                loopIcon.setImageResource(R.drawable.grey_round);
            }
        }
    }

    /**
     * Handler for the next button. It hides the answer controls, then either opens Harry when the
     * final stage is unlocked or moves one step through the dialogue based on lineIndex. After
     * that it runs the unlock check at the bottom against stageProgress.
     */
    public void cateNextClick(View view) {
        new Timer();

        // A click while the tip panel is showing hides it without storing "never2", so it can
        // appear again on a later visit.
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            polyglotLayout.setVisibility(View.INVISIBLE);
        }

        yourAnswerContainer.setVisibility(View.INVISIBLE);
        yourAnswerBottom.setVisibility(View.INVISIBLE);
        soundIcon.setVisibility(View.INVISIBLE);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);
        nextButton.setVisibility(View.GONE);

        // Once the final stage is unlocked, a click plays no line and leaves lineIndex and
        // stageProgress unchanged; it only opens Harry.
        if (finalStageUnlocked) {
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setText(R.string.next_stage6);

            Intent i2 = new Intent(this, Harry.class);
            startActivity(i2);

        } else if (!finalStageUnlocked) {
            nextButton.setText(R.string.next);

            // The bonus hint depends on values from before any change this click makes: earnings
            // of exactly 26 and lineIndex 4.
            if (earnings == 26 && lineIndex == 4) {
                checkBonus.setVisibility(View.VISIBLE);
                Animation fadeout = AnimationUtils.loadAnimation(this, R.anim.fadeout);
                checkBonus.startAnimation(fadeout);
            }

            // With lineIndex 2, the first answer has just been shown. This offers the portrait
            // upload hint, which closeHint or a picked image hides.
            if (stageProgress == 2 && lineIndex == 2 && earnings < 30) {
                uploadText.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
            }

            // The three branches compare lineIndex with the last index of dialogLines. With 12
            // lines (last index 11), clicks at 0, 2, …, 10 play a prompt and show an answer, and
            // lineIndex 12 ends the pass. With 7 lines (last index 6), clicks at 0, 2 and 4 take
            // this branch, lineIndex 6 plays the lone last line, and 7 ends the pass. Only one
            // branch runs per click, because lineIndex changes only inside the completion
            // listeners.
            if (lineIndex < dialogLines.length - 1) {

                // Play the next line, then show the answer line
                if (lineIndex == 0) {
                    playSlowButton.setVisibility(View.INVISIBLE);
                    playFastButton.setVisibility(View.INVISIBLE);
                    nextButton.setVisibility(View.INVISIBLE);
                }

                stageComplete = false;
                finalStageUnlocked = false;

                // releasePlayer discards the old player together with its completion listener. A
                // click while a clip is still playing therefore leaves lineIndex where it was, and
                // the same line is played again.
                releasePlayer();
                if (useSlowAudio) {
                    // This clip is line lineIndex of the dialogue. When it finishes, the listener
                    // shows line lineIndex + 1 as the answer and moves lineIndex on by two. For
                    // example, with lineIndex 0, clip 0 plays, dialogLines[1] is shown, and
                    // lineIndex becomes 2.
                    player = MediaPlayer.create(this, slowAudioIds[lineIndex]);
                } else {
                    player = MediaPlayer.create(this, fastAudioIds[lineIndex]);
                }
                // The listener runs after playback ends, so the answer, the replay buttons and the
                // next button appear only once the clip has been heard in full.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        yourAnswerContainer.setVisibility(View.VISIBLE);
                        soundIcon.setVisibility(View.VISIBLE);
                        playSlowButton.setVisibility(View.VISIBLE);
                        playFastButton.setVisibility(View.VISIBLE);
                        listenAgainButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);

                        String prefix = resources.getString(R.string.answer_in_eng);
                        SpannableStringBuilder builder = new SpannableStringBuilder(prefix);
                        // The gray span covers the first prefixLength (16) characters of
                        // answer_in_eng. SpannableStringBuilder.setSpan throws if that string is
                        // shorter than 16 characters, so translated resources must keep at least
                        // that length.
                        builder.setSpan(new ForegroundColorSpan(Color.GRAY), 0, prefixLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        // dialogLines[lineIndex + 1] exists because this branch requires
                        // lineIndex below the last index. translationLines is read at the same
                        // index, so it must be at least as long as dialogLines.
                        String answerWord = dialogLines[lineIndex + 1];
                        // A space and two line breaks put the answer line on its own paragraph
                        // below the gray prefix.
                        builder.append(" ");
                        builder.append('\n');
                        builder.append('\n');
                        builder.append(answerWord);

                        yourAnswerText.setText(builder);
                        currentTranslation = translationLines[lineIndex + 1];
                        // The flag is reset with every new answer, so the first tap on the
                        // container reveals this answer's translation rather than hiding it.
                        showTranslation = true;
                        translationText.setText(resources.getString(R.string.showTrans));
                        scaleAnimation = AnimationUtils.loadAnimation(Cate.this, R.anim.scale);
                        yourAnswerContainer.startAnimation(scaleAnimation);

                        //Play bubble sound when answer shown
                        releaseBubblePlayer();
                        bubblePlayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_text_bubble);
                        bubblePlayer.start();
                        // From here on, lineIndex - 2 is the prompt clip just played and lineIndex
                        // - 1 is the answer line. playSlowAudio, playFastAudio and playCurrentLine
                        // rely on these offsets.
                        lineIndex = lineIndex + 2;
                    }
                });
                player.start();

            } else if (lineIndex == (dialogLines.length)-1) {

                // Last line of the dialogue
                nextButton.setVisibility(View.VISIBLE);

                // This branch plays the final line alone, with no answer shown. Since lineIndex
                // moves in steps of two from 0, it is reached only when dialogLines has an odd
                // length.
                releasePlayer();
                // The clip table must have at least dialogLines.length entries, because this
                // branch reads index dialogLines.length - 1.
                if (useSlowAudio) {
                    player = MediaPlayer.create(this, slowAudioIds[lineIndex]);
                } else {
                    player = MediaPlayer.create(this, fastAudioIds[lineIndex]);
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        yourAnswerContainer.setVisibility(View.INVISIBLE);
                        yourAnswerBottom.setVisibility(View.INVISIBLE);
                        soundIcon.setVisibility(View.INVISIBLE);
                        playSlowButton.setVisibility(View.INVISIBLE);
                        playFastButton.setVisibility(View.INVISIBLE);
                        listenAgainButton.setVisibility(View.INVISIBLE);
                        // Moves lineIndex from the last index to dialogLines.length, so the next
                        // click takes the completion branch. With 7 lines, lineIndex goes from 6
                        // to 7.
                        lineIndex = lineIndex + 1;
                    }
                });
                player.start();

            } else if (lineIndex > dialogLines.length-1) {

                // On completion of all dialogue audio clips
                stageComplete = true;
                // Back to 0, so the next pass starts from the first line again.
                lineIndex = 0;
                startActivity(new Intent(this, PopUpRolePlay.class));

                repeatButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
                // The button is hidden again a few lines below. For a signed-in user the cateState
                // write further down fires the stage listener, which shows the button again with
                // the start or next-stage label.
                nextButton.setText(R.string.repeat1);

                // Each full pass adds one step: a pass started at 3 ends at 4, and the unlock
                // check below runs when the result is 5.
                stageProgress = stageProgress + 1;
                soundIcon.setVisibility(View.INVISIBLE);
                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);
                listenAgainButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);

                addEarnings();

                // Both writes run only after onStart has created the references for a signed-in
                // user. The score write then comes back through scoreListener with the same value.
                Map<String, Object> updates = new HashMap<>();
                updates.put("cateState", stageProgress);
                if (databaseRef != null) databaseRef.updateChildren(updates);

                Map<String, Object> earning = new HashMap<>();
                earning.put("earnedScore", earnings);
                if (scoreRef != null) scoreRef.updateChildren(earning);

                updateLoopIcons(stageProgress);
            }

            // On completion of a stage and unlocking of the next stage
            if(stageProgress == 5 || stageProgress > 5) {
                finalStageUnlocked = true;
                stageProgress = 5;

                nextButton.setText(R.string.next_stage6);
                // The repeat button is offered next to the next-stage button, which leads to Harry
                // on the next click. repeatButton presumably triggers createOnceMore, which hides
                // it again.
                repeatButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

                yourAnswerContainer.setVisibility(View.INVISIBLE);
                yourAnswerBottom.setVisibility(View.INVISIBLE);
                soundIcon.setVisibility(View.INVISIBLE);
                playSlowButton.setVisibility(View.INVISIBLE);
                playFastButton.setVisibility(View.INVISIBLE);
                listenAgainButton.setVisibility(View.INVISIBLE);

                addEarnings();

                Map<String, Object> updates = new HashMap<>();
                updates.put("cateState", stageProgress);
                if (databaseRef != null) databaseRef.updateChildren(updates);

                Map<String, Object> earning = new HashMap<>();
                earning.put("earnedScore", earnings);
                if (scoreRef != null) scoreRef.updateChildren(earning);

                updateLoopIcons(stageProgress);
            }
        }
    }

    public void openBonus(View view) {
        startActivity(new Intent(this, ScoreBoard.class));
    }

    /**
     * reset followed by release frees the clip. Nulling the field lets the next play create a new
     * player and makes a second call harmless.
     */
    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    /**
     * Clip tables for slow speed. Entry k of a table is the clip for line k, and onCreate places
     * each table in the slowAudio row at the same position as its fast counterpart in fastAudio.
     * Both are indexed with the same lineIndex, so a slow table and its fast partner need the same
     * length, at least dialogLines.length.
     */
    int[] slowLev0Dia0AudioA = { R.raw.lev0diaslow0_0,
                                R.raw.lev0diaslow0_1,
                                R.raw.lev0diaslow0_2,
                                R.raw.lev0diaslow0_3,
                                R.raw.lev0diaslow0_4,
                                R.raw.lev0diaslow0_5,
                                R.raw.lev0diaslow0_6 };

    int[] slowLev0Dia0AudioB = { R.raw.lev0diaslow0_7,
                                R.raw.lev0diaslow0_8,
                                R.raw.lev0diaslow0_9,
                                R.raw.lev0diaslow0_10,
                                R.raw.lev0diaslow0_11 };

    int[] slowLev0Dia1AudioA = { R.raw.lev0diaslow1_0,
                                R.raw.lev0diaslow1_1,
                                R.raw.lev0diaslow1_2,
                                R.raw.lev0diaslow1_3,
                                R.raw.lev0diaslow1_4,
                                R.raw.lev0diaslow1_5 };

    int[] slowLev0Dia1AudioB = { R.raw.lev0diaslow1_6,
                                R.raw.lev0diaslow1_7,
                                R.raw.lev0diaslow1_8,
                                R.raw.lev0diaslow1_9,
                                R.raw.lev0diaslow1_10,
                                R.raw.lev0diaslow1_11};

    int[] slowLev0Dia2AudioA = { R.raw.lev0diaslow2_0,
                                R.raw.lev0diaslow2_1,
                                R.raw.lev0diaslow2_2,
                                R.raw.lev0diaslow2_3,
                                R.raw.lev0diaslow2_4,
                                R.raw.lev0diaslow2_5,
                                R.raw.lev0diaslow2_6};

    int[] slowLev0Dia2AudioB = { R.raw.lev0diaslow2_4,
                                R.raw.lev0diaslow2_7,
                                R.raw.lev0diaslow2_8,
                                R.raw.lev0diaslow2_9,
                                R.raw.lev0diaslow2_10,
                                R.raw.lev0diaslow2_11};

    int[] slowLev0Dia3AudioA = { R.raw.lev0diaslow3_0,
                                R.raw.lev0diaslow3_1,
                                R.raw.lev0diaslow3_2,
                                R.raw.lev0diaslow3_3,
                                R.raw.lev0diaslow3_4,
                                R.raw.lev0diaslow3_9,
                                R.raw.lev0diaslow3_10};

    int[] slowLev0Dia3AudioB = { R.raw.lev0diaslow3_5,
                                R.raw.lev0diaslow3_6,
                                R.raw.lev0diaslow3_7,
                                R.raw.lev0diaslow3_8,
                                R.raw.lev0diaslow3_11,
                                R.raw.lev0diaslow3_12};

    /**
     * These twelve slow tables fill rows 8 to 19 of slowAudio, in level and dialogue order.
     */
    int[] slowLev1Dia0Audio = { R.raw.lev1diaslow0_0,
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
                                R.raw.lev1diaslow0_11};

    int[] slowLev1Dia1Audio = { R.raw.lev1diaslow1_0,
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
                                R.raw.lev1diaslow1_11};

    int[] slowLev1Dia2Audio = { R.raw.lev1diaslow2_0,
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
                                R.raw.lev1diaslow2_11};

    int[] slowLev1Dia3Audio = { R.raw.lev1diaslow3_0,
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
                                R.raw.lev1diaslow3_13};

    int[] slowLev2Dia0Audio = { R.raw.lev2diaslow0_0,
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
                                R.raw.lev2diaslow0_11};

    int[] slowLev2Dia1Audio = { R.raw.lev2diaslow1_0,
                                R.raw.lev2diaslow1_1,
                                R.raw.lev2diaslow1_2,
                                R.raw.lev2diaslow1_3,
                                R.raw.lev2diaslow1_4,
                                R.raw.lev2diaslow1_5,
                                R.raw.lev2diaslow1_6,
                                R.raw.lev2diaslow1_7,
                                R.raw.lev2diaslow1_8,
                                R.raw.lev2diaslow1_9,
                                R.raw.lev2diaslow1_10};

    int[] slowLev2Dia2Audio = { R.raw.lev2diaslow2_0,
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
                                R.raw.lev2diaslow2_11};

    int[] slowLev2Dia3Audio = { R.raw.lev2diaslow3_0,
                                R.raw.lev2diaslow3_1,
                                R.raw.lev2diaslow3_2,
                                R.raw.lev2diaslow3_3,
                                R.raw.lev2diaslow3_4,
                                R.raw.lev2diaslow3_5,
                                R.raw.lev2diaslow3_6,
                                R.raw.lev2diaslow3_7,
                                R.raw.lev2diaslow3_8};

    int[] slowLev3Dia0Audio = { R.raw.lev3diaslow0_0,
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
                                R.raw.lev3diaslow0_12 };

    int[] slowLev3Dia1Audio = { R.raw.lev3diaslow1_0,
                                R.raw.lev3diaslow1_1,
                                R.raw.lev3diaslow1_2,
                                R.raw.lev3diaslow1_3,
                                R.raw.lev3diaslow1_4,
                                R.raw.lev3diaslow1_5,
                                R.raw.lev3diaslow1_6,
                                R.raw.lev3diaslow1_7,
                                R.raw.lev3diaslow1_8,
                                R.raw.lev3diaslow1_9};

    int[] slowLev3Dia2Audio = { R.raw.lev3diaslow2_0,
                                R.raw.lev3diaslow2_1,
                                R.raw.lev3diaslow2_2,
                                R.raw.lev3diaslow2_3,
                                R.raw.lev3diaslow2_4,
                                R.raw.lev3diaslow2_5,
                                R.raw.lev3diaslow2_6,
                                R.raw.lev3diaslow2_7,
                                R.raw.lev3diaslow2_8,
                                R.raw.lev3diaslow2_9,
                                R.raw.lev3diaslow2_10};

    int[] slowLev3Dia3Audio = { R.raw.lev3diaslow3_0,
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
     * The four slowIntro tables fill rows 20 to 23 of slowAudio, the same rows that hold the lev00
     * text arrays in translations and rusLines.
     */
    int[] slowIntroDia0Audio = { R.raw.lev0000_slowdia0_0,
                                R.raw.lev0000_slowdia0_1,
                                R.raw.lev0000_slowdia0_2,
                                R.raw.lev0000_slowdia0_3,
                                R.raw.lev0000_slowdia0_4,
                                R.raw.lev0000_slowdia0_5};

    int[] slowIntroDia1Audio = { R.raw.lev0000_slowdia1_0,
                                R.raw.lev0000_slowdia1_1,
                                R.raw.lev0000_slowdia1_2,
                                R.raw.lev0000_slowdia1_3,
                                R.raw.lev0000_slowdia1_4,
                                R.raw.lev0000_slowdia1_5,
                                R.raw.lev0000_slowdia1_6};

    int[] slowIntroDia2Audio = { R.raw.lev0000_slowdia2_0,
                                R.raw.lev0000_slowdia2_1,
                                R.raw.lev0000_slowdia2_2,
                                R.raw.lev0000_slowdia2_3,
                                R.raw.lev0000_slowdia2_4,
                                R.raw.lev0000_slowdia2_5,
                                R.raw.lev0000_slowdia2_6};

    int[] slowIntroDia3Audio = { R.raw.lev0000_slowdia3_0,
                                R.raw.lev0000_slowdia3_1,
                                R.raw.lev0000_slowdia3_2,
                                R.raw.lev0000_slowdia3_3,
                                R.raw.lev0000_slowdia3_4};

    /**
     * Fast-speed tables for rows 20 to 23 of fastAudio, paired with the slowIntro tables above.
     */
    int[] introDia0Audio = { R.raw.lev0000_dia0_0,
                            R.raw.lev0000_dia0_1,
                            R.raw.lev0000_dia0_2,
                            R.raw.lev0000_dia0_3,
                            R.raw.lev0000_dia0_4,
                            R.raw.lev0000_dia0_5};

    int[] introDia1Audio = { R.raw.lev0000_dia1_0,
                            R.raw.lev0000_dia1_1,
                            R.raw.lev0000_dia1_2,
                            R.raw.lev0000_dia1_3,
                            R.raw.lev0000_dia1_4,
                            R.raw.lev0000_dia1_5,
                            R.raw.lev0000_dia1_6};

    int[] introDia2Audio = { R.raw.lev0000_dia2_0,
                            R.raw.lev0000_dia2_1,
                            R.raw.lev0000_dia2_2,
                            R.raw.lev0000_dia2_3,
                            R.raw.lev0000_dia2_4,
                            R.raw.lev0000_dia2_5,
                            R.raw.lev0000_dia2_6};

    int[] introDia3Audio = { R.raw.lev0000_dia3_0,
                            R.raw.lev0000_dia3_1,
                            R.raw.lev0000_dia3_2,
                            R.raw.lev0000_dia3_3,
                            R.raw.lev0000_dia3_4};

    /**
     * The lev0 A and B tables fill rows 0 to 7 of fastAudio, in the same order as the slow lev0
     * tables fill slowAudio.
     */
    int[] lev0Dia0AudioA = {R.raw.lev0dia0_0,
                            R.raw.lev0dia0_1,
                            R.raw.lev0dia0_2,
                            R.raw.lev0dia0_3,
                            R.raw.lev0dia0_4,
                            R.raw.lev0dia0_5,
                            R.raw.lev0dia0_6};

    int[] lev0Dia0AudioB = {R.raw.lev0dia0_7,
                            R.raw.lev0dia0_8,
                            R.raw.lev0dia0_9,
                            R.raw.lev0dia0_10,
                            R.raw.lev0dia0_11};

    int[] lev0Dia1AudioA = {R.raw.lev0dia1_0,
                            R.raw.lev0dia1_1,
                            R.raw.lev0dia1_2,
                            R.raw.lev0dia1_3,
                            R.raw.lev0dia1_4,
                            R.raw.lev0dia1_5};

    int[] lev0Dia1AudioB = {R.raw.lev0dia1_6,
                            R.raw.lev0dia1_7,
                            R.raw.lev0dia1_8,
                            R.raw.lev0dia1_9,
                            R.raw.lev0dia1_10,
                            R.raw.lev0dia1_11};

    int[] lev0Dia2AudioA = {R.raw.lev0dia2_0,
                            R.raw.lev0dia2_1,
                            R.raw.lev0dia2_2,
                            R.raw.lev0dia2_3,
                            R.raw.lev0dia2_4,
                            R.raw.lev0dia2_5,
                            R.raw.lev0dia2_6};

    int[] lev0Dia2AudioB = {R.raw.lev0dia2_4,
                            R.raw.lev0dia2_7,
                            R.raw.lev0dia2_8,
                            R.raw.lev0dia2_9,
                            R.raw.lev0dia2_10,
                            R.raw.lev0dia2_11};

    int[] lev0Dia3AudioA = {R.raw.lev0dia3_0,
                            R.raw.lev0dia3_1,
                            R.raw.lev0dia3_2,
                            R.raw.lev0dia3_3,
                            R.raw.lev0dia3_4,
                            R.raw.lev0dia3_9,
                            R.raw.lev0dia3_10};

    int[] lev0Dia3AudioB = {R.raw.lev0dia3_5,
                            R.raw.lev0dia3_6,
                            R.raw.lev0dia3_7,
                            R.raw.lev0dia3_8,
                            R.raw.lev0dia3_11,
                            R.raw.lev0dia3_12};

    /**
     * The fast tables for levels 1 to 3 fill rows 8 to 19 of fastAudio, matching the slow tables
     * at the same rows.
     */
    int[] lev1Dia0Audio = {R.raw.lev1dia0_0,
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
                            R.raw.lev1dia0_11};

    int[] lev1Dia1Audio = {R.raw.lev1dia1_0,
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
                            R.raw.lev1dia1_11};

    int[] lev1Dia2Audio = {R.raw.lev1dia2_0,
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
                            R.raw.lev1dia2_11};

    int[] lev1Dia3Audio = {R.raw.lev1dia3_0,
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
                            R.raw.lev1dia3_13};

    int[] lev2Dia0Audio = {R.raw.lev2dia0_0,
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
                            R.raw.lev2dia0_11};

    int[] lev2Dia1Audio = {R.raw.lev2dia1_0,
                            R.raw.lev2dia1_1,
                            R.raw.lev2dia1_2,
                            R.raw.lev2dia1_3,
                            R.raw.lev2dia1_4,
                            R.raw.lev2dia1_5,
                            R.raw.lev2dia1_6,
                            R.raw.lev2dia1_7,
                            R.raw.lev2dia1_8,
                            R.raw.lev2dia1_9,
                            R.raw.lev2dia1_10};

    int[] lev2Dia2Audio = {R.raw.lev2dia2_0,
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
                            R.raw.lev2dia2_11};

    int[] lev2Dia3Audio = {R.raw.lev2dia3_0,
                            R.raw.lev2dia3_1,
                            R.raw.lev2dia3_2,
                            R.raw.lev2dia3_3,
                            R.raw.lev2dia3_4,
                            R.raw.lev2dia3_5,
                            R.raw.lev2dia3_6,
                            R.raw.lev2dia3_7,
                            R.raw.lev2dia3_8};

    int[] lev3Dia0Audio = {R.raw.lev3dia0_0,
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
                            R.raw.lev3dia0_12};

    int[] lev3Dia1Audio = {R.raw.lev3dia1_0,
                            R.raw.lev3dia1_1,
                            R.raw.lev3dia1_2,
                            R.raw.lev3dia1_3,
                            R.raw.lev3dia1_4,
                            R.raw.lev3dia1_5,
                            R.raw.lev3dia1_6,
                            R.raw.lev3dia1_7,
                            R.raw.lev3dia1_8,
                            R.raw.lev3dia1_9};

    int[] lev3Dia2Audio = {R.raw.lev3dia2_0,
                            R.raw.lev3dia2_1,
                            R.raw.lev3dia2_2,
                            R.raw.lev3dia2_3,
                            R.raw.lev3dia2_4,
                            R.raw.lev3dia2_5,
                            R.raw.lev3dia2_6,
                            R.raw.lev3dia2_7,
                            R.raw.lev3dia2_8,
                            R.raw.lev3dia2_9,
                            R.raw.lev3dia2_10};

    int[] lev3Dia3Audio = {R.raw.lev3dia3_0,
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
     * Number of leading characters of answer_in_eng that the completion listener colours gray.
     */
    int prefixLength = 16;
    /**
     * Starts as an idle MediaPlayer, so the first releasePlayer call has something to release.
     * After that it holds the clip created for the current line.
     */
    MediaPlayer player = new MediaPlayer();
    TextView diaTitle;
    /**
     * Holds the bubble sound player. It starts idle and is replaced by each playBubbleSound call
     * or answer.
     */
    MediaPlayer bubblePlayer = new MediaPlayer();
    /**
     * SharedPreferences file that holds the speed, the "never2" marker and both portrait keys.
     */
    String prefsName = "com.telvavan.dialogoengkor";
    /**
     * true means the container shows the show-translation label, so the next tap reveals
     * currentTranslation.
     */
    boolean showTranslation = true;
    private Uri imageUri;

    /**
     * Receives the image picked through openImageChooserFemale and uses it as the portrait for
     * this dialogue.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PICK_IMAGE must equal the request code 1 passed to startActivityForResult in
        // openImageChooserFemale.
        int PICK_IMAGE = 1;
        // A cancelled pick, or a result without a URI, leaves the portrait and stored keys
        // unchanged.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            // The read grant is kept, so the saved URI still loads after a restart.
            getContentResolver().takePersistableUriPermission(imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Glide loads the image in the background, crops it to a circle and shows it in
            // startImage.
            RequestBuilder<Drawable> thumbnail = Glide.with(this).load(imageUri).circleCrop();
            thumbnail.into(startImage);
            String imageKey = imageUri.toString();
            SharedPreferences.Editor editor = prefs.edit();
            // The key chosen here is the one onCreate reads back for this dialogue, so the picked
            // image appears again at the next start.
            if (imagePrefKey.equals("imagePreference")) {
                editor.putString("imagePreference", imageKey);
            } else if (imagePrefKey.equals("imagePreference2")) {
                editor.putString("imagePreference2", imageKey);
            }
            // commit writes synchronously, unlike apply used for the other preference writes.
            editor.commit();
            uploadText.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ACTION_OPEN_DOCUMENT returns a document URI on which onActivityResult can take a persistable
     * read grant. The image goes under whichever key imagePrefKey holds, for either portrait.
     */
    public void openImageChooserFemale(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        startActivityForResult(intent, 1);
    }

    /**
     * Binds the views, selects the dialogue's text and clip rows, restores the portrait and speed,
     * wires the click handlers and shows the intro dialog for the selected id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cate);

        // When the launch intent carries this flag, setup stops before any field is assigned.
        // Android then calls onDestroy without calling onStart.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 ) {
            finish(); // Finish the activity immediately
            return;
        }

        resources = getResources();
        loopText = findViewById(R.id.loopText);

        // titles is indexed by the same row i as the text and clip tables further down.
        String[] titles = resources.getStringArray(R.array.diaNames);

        closeButton = findViewById(R.id.closeButton);
        uploadText = findViewById(R.id.uploadText);
        uploadText.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);

        checkBonus = findViewById(R.id.checkBonus);
        checkBonus.setVisibility(View.INVISIBLE);

        polyglotLayout = findViewById(R.id.polyglot);
        polyglotQuote = findViewById(R.id.polyglotQuote);

        diaTitle = findViewById(R.id.diaTitle);
        earningsIcon = findViewById(R.id.earnings);
        earningsText = findViewById(R.id.earningsAmount);
        TextView star = findViewById(R.id.flyingScore);

        // Sets dialogName, which onStart uses as a Firebase child key. An id missing from
        // dialogIds leaves dialogName null.
        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.currentDialogId == dialogIds[i]) {
                dialogName = dialogNames[i];
            }
        }

        // The bubble sound starts here, and playBubbleSound below frees this player and starts the
        // sound again.
        releaseBubblePlayer();
        bubblePlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        bubblePlayer.start();

        // prefs has to be loaded before setSpeed and the portrait restore further down, because
        // both read or write it.
        prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

        Context context = getApplicationContext();
        playSlowButton = findViewById(R.id.playSound1But);
        playFastButton = findViewById(R.id.playSound1But1);
        listenAgainButton = findViewById(R.id.listenAgainBut);
        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.INVISIBLE);
        yourAnswerBottom = findViewById(R.id.yourAnswerContainerBottom);
        yourAnswerBottom.setVisibility(View.INVISIBLE);

        String[] lev00dia0Eng = resources.getStringArray(R.array.lev00dia0);
        String[] lev00dia1Eng = resources.getStringArray(R.array.lev00dia1);
        String[] lev00dia2Eng = resources.getStringArray(R.array.lev00dia2);
        String[] lev00dia3Eng = resources.getStringArray(R.array.lev00dia3);

        // translationLines comes from this table and dialogLines from rusLines below. Both keep
        // the lev00 arrays in rows 20 to 23.
        String[][] translations = {
                resources.getStringArray(R.array.lev0dia0),
                resources.getStringArray(R.array.lev0dia1),
                resources.getStringArray(R.array.lev0dia2),
                resources.getStringArray(R.array.lev0dia3),
                resources.getStringArray(R.array.lev1dia0),
                resources.getStringArray(R.array.lev1dia1),
                resources.getStringArray(R.array.lev1dia2),
                resources.getStringArray(R.array.lev1dia3),
                resources.getStringArray(R.array.lev2dia0),
                resources.getStringArray(R.array.lev2dia1),
                resources.getStringArray(R.array.lev2dia2),
                resources.getStringArray(R.array.lev2dia3),
                resources.getStringArray(R.array.lev3dia0),
                resources.getStringArray(R.array.lev3dia1),
                resources.getStringArray(R.array.lev3dia2),
                resources.getStringArray(R.array.lev3dia3),

                resources.getStringArray(R.array.lev4dia0),
                resources.getStringArray(R.array.lev4dia1),
                resources.getStringArray(R.array.lev4dia2),
                resources.getStringArray(R.array.lev4dia3),

                lev00dia0Eng, lev00dia1Eng, lev00dia2Eng, lev00dia3Eng
        };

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

        // 24 rows, in the same order as translations: levels 0 to 4, then the four lev00 arrays in
        // rows 20 to 23.
        String [][] rusLines = {
                lev0dia0Rus, lev0dia1Rus, lev0dia2Rus, lev0dia3Rus,
                lev1dia0Rus, lev1dia1Rus, lev1dia2Rus, lev1dia3Rus,
                lev2dia0Rus, lev2dia1Rus, lev2dia2Rus, lev2dia3Rus,
                lev3dia0Rus, lev3dia1Rus, lev3dia2Rus, lev3dia3Rus,
                lev4dia0Rus, lev4dia1Rus, lev4dia2Rus, lev4dia3Rus,

                lev00dia0Rus, lev00dia1Rus, lev00dia2Rus, lev00dia3Rus,

        };

        // Row i of slowAudio and fastAudio is taken by the same i as the text rows in the loop
        // below.
        int[][] slowAudio = {slowLev0Dia0AudioA, slowLev0Dia0AudioB, slowLev0Dia1AudioA, slowLev0Dia1AudioB,
                slowLev0Dia2AudioA, slowLev0Dia2AudioB, slowLev0Dia3AudioA, slowLev0Dia3AudioB,
                slowLev1Dia0Audio, slowLev1Dia1Audio, slowLev1Dia2Audio, slowLev1Dia3Audio,
                slowLev2Dia0Audio, slowLev2Dia1Audio, slowLev2Dia2Audio, slowLev2Dia3Audio,
                slowLev3Dia0Audio, slowLev3Dia1Audio, slowLev3Dia2Audio, slowLev3Dia3Audio,
                slowIntroDia0Audio, slowIntroDia1Audio, slowIntroDia2Audio, slowIntroDia3Audio};

        int[][] fastAudio = {lev0Dia0AudioA, lev0Dia0AudioB, lev0Dia1AudioA, lev0Dia1AudioB,
                lev0Dia2AudioA, lev0Dia2AudioB, lev0Dia3AudioA, lev0Dia3AudioB,
                lev1Dia0Audio, lev1Dia1Audio, lev1Dia2Audio, lev1Dia3Audio,
                lev2Dia0Audio, lev2Dia1Audio, lev2Dia2Audio, lev2Dia3Audio,
                lev3Dia0Audio, lev3Dia1Audio, lev3Dia2Audio, lev3Dia3Audio,
                introDia0Audio, introDia1Audio, introDia2Audio, introDia3Audio};

        soundIcon = findViewById(R.id.listenAgainBut1);
        listenAgainButton = findViewById(R.id.listenAgainBut);
        ImageView hintsIcon = findViewById(R.id.hintGramBut);
        soundIcon.setVisibility(View.INVISIBLE);

        // Both static flags are cleared at every create, which also affects any other Cate
        // instance that is still alive.
        stageComplete = false;
        finalStageUnlocked = false;
        startImage = findViewById(R.id.startImage);
        startImage.setImageResource(R.drawable.default_girl_icon_old);
        startImage.setVisibility(View.VISIBLE);

        currentTranslation = "";

        yourAnswerText = findViewById(R.id.yourAnswerText1);
        translationText = findViewById(R.id.yourAnswerText2);
        translationText.setText(getResources().getString(R.string.showTrans));

        yourAnswerContainer = findViewById(R.id.yourAnswerContainer);
        yourAnswerContainer.setVisibility(View.INVISIBLE);

        soundIcon.setVisibility(View.INVISIBLE);
        // Both start at 0. For a signed-in user the stage snapshot in onStart then replaces
        // stageProgress.
        lineIndex = 0;
        stageProgress = 0;
        repeatButton = findViewById(R.id.repeatBut);
        nextButton = findViewById(R.id.nextCate);
        repeatButton.setVisibility(View.GONE);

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

        // Draws all five icons as achieved and "5 / 5" until the stage snapshot redraws them with
        // the stored count.
        updateLoopIcons(5);
        playBubbleSound();

        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.currentDialogId == i) {
                // currentDialogId is used here as a direct row index, unlike the name lookup
                // above, which goes through dialogIds. All four tables are read at the same row
                // and each holds 24 rows, so row i of translations, rusLines, slowAudio and
                // fastAudio must describe the same dialogue, line for line. An id outside 0 to 23
                // matches no row and leaves dialogLines and the audio tables null.
                translationLines = translations[i];
                dialogLines = rusLines[i];
                slowAudioIds = slowAudio[i];
                fastAudioIds = fastAudio[i];
                diaTitle.setText(titles[i]);
            }
        }

        openImageButton = findViewById(R.id.openImageBut);

        // == compares array identity, not contents. It matches because dialogLines was taken from
        // rusLines, which holds these same local arrays; a freshly loaded copy of the resource
        // would match neither list. Together the two lists name all 24 rows, so every valid id
        // sets imagePrefKey, which onActivityResult reads.
        if (dialogLines == lev0dia1Rus || dialogLines == lev1dia0Rus || dialogLines == lev1dia1Rus ||
                dialogLines == lev1dia3Rus || dialogLines == lev2dia0Rus || dialogLines == lev2dia2Rus ||
                dialogLines == lev3dia0Rus || dialogLines == lev3dia1Rus || dialogLines == lev4dia0Rus) {
            // Same default portrait and hint text set again before looking up a saved image.
            startImage.setImageResource(R.drawable.default_girl_icon_old);
            uploadText.setText(R.string.uploadTextCate);
            imagePrefKey = "imagePreference";
            // An empty string means no image has been picked yet. Otherwise Glide loads the stored
            // URI string and the upload hint is hidden.
            String imageUri = prefs.getString("imagePreference", "");
            if (!imageUri.equalsIgnoreCase("")) {
                RequestBuilder<Drawable> thumbnail2 = Glide.with(this).load(imageUri).circleCrop();
                thumbnail2.into(startImage);
                uploadText.setVisibility(View.INVISIBLE);
            } else {
                startImage.setImageResource(R.drawable.default_girl_icon_old);
                uploadText.setText(R.string.uploadTextCate);
            }

        } else if (dialogLines == lev00dia0Rus || dialogLines == lev00dia1Rus || dialogLines == lev00dia2Rus ||
                dialogLines == lev00dia3Rus || dialogLines == lev0dia0Rus || dialogLines == lev0dia2Rus ||
                dialogLines == lev0dia3Rus || dialogLines == lev1dia2Rus || dialogLines == lev2dia1Rus ||
                dialogLines == lev2dia3Rus || dialogLines == lev3dia2Rus || dialogLines == lev3dia3Rus ||
                dialogLines == lev4dia1Rus || dialogLines == lev4dia2Rus || dialogLines == lev4dia3Rus) {

            startImage.setImageResource(R.drawable.default_guy_icon_old);
            uploadText.setText(R.string.uploadTextHarry);
            imagePrefKey = "imagePreference2";
            String imageUri2 = prefs.getString("imagePreference2", "");
            if (!imageUri2.equalsIgnoreCase("")) {
                RequestBuilder<Drawable> thumbnail3 = Glide.with(this).load(imageUri2).circleCrop();
                thumbnail3.into(startImage);
                uploadText.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
            } else {
                startImage.setImageResource(R.drawable.default_guy_icon_old);
                uploadText.setText(R.string.uploadTextHarry);
            }
        }

        // Each tap flips between the show-translation label and the translation of the current
        // answer.
        yourAnswerContainer.setOnClickListener(v -> {
            showTranslation = !showTranslation;

            if(showTranslation) {
                translationText.setText(getResources().getString(R.string.showTrans));
            } else {
                translationText.setText(currentTranslation);
            }
        });

        // Each stage button starts the matching activity on top of this one.
        ImageButton stage1 = findViewById(R.id.stage1);
        stage1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, DialogHome.class));
            }
        });

        ImageButton stage3 = findViewById(R.id.stage3);
        stage3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, ListenRepeat.class));
            }
        });

        ImageButton stage4 = findViewById(R.id.stage4);
        stage4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, Recreate.class));
            }
        });

        ImageButton stage5 = findViewById(R.id.stage5);
        stage5.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Starts a new Cate. Its onCreate resets the static stageProgress and flags shared
                // with this instance.
                startActivity(new Intent(Cate.this, Cate.class));
            }
        });

        ImageButton stage6 = findViewById(R.id.stage6);
        stage6.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, Harry.class));
            }
        });

        ImageButton stage7 = findViewById(R.id.stage7);
        stage7.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, SpeakTest.class));
            }
        });

        ImageButton stage0 = findViewById(R.id.stage0);
        stage0.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, SpeakitDialogs.class));
            }
        });

        ImageButton stage2 = findViewById(R.id.stage2);
        stage2.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                startActivity(new Intent(Cate.this, VocabTraining.class));
            }
        });

        stage1.setAlpha(1f);
        stage3.setAlpha(1f);
        stage4.setAlpha(1f);
        stage5.setAlpha(1f);

        // Animates the sound icon and replays the current answer line through playCurrentLine.
        soundIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateSoundIcon();
                playCurrentLine();
            }
        });

        yourAnswerBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playCurrentLine();
            }
        });

        stage1.setImageResource(R.drawable.ic_stage1);
        stage2.setImageResource(R.drawable.ic_stage2);
        stage3.setImageResource(R.drawable.ic_stage3);
        stage4.setImageResource(R.drawable.ic_stage4);
        stage5.setImageResource(R.drawable.ic_stage5);
        stage6.setImageResource(R.drawable.ic_stage6);
        stage7.setImageResource(R.drawable.ic_stage7);
        stage5.setBackgroundResource(R.drawable.bott_round_1);

        // An empty or "slow" value selects slow speed and anything else selects fast. Because
        // setSpeed stores what it receives, the stored value is "slow" or "fast" after this runs.
        String speedPreference = prefs.getString("speed", "");
        if (speedPreference.equals("")) {
            setSpeed("slow");
        } else if (speedPreference.equals("slow")) {
            setSpeed("slow");
        } else {
            setSpeed("fast");
        }

        playSlowButton.setVisibility(View.INVISIBLE);
        playFastButton.setVisibility(View.INVISIBLE);

        // Switches to slow speed and replays the last prompt clip at once through playSlowAudio.
        playSlowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("slow");
                listenAgainButton.setBackgroundResource(R.drawable.slow_but_on);
                playSlowAudio();
            }
        });

        // Switches to fast speed and replays the last prompt clip through playFastAudio.
        playFastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSpeed("fast");
                listenAgainButton.setBackgroundResource(R.drawable.fast_but_on);
                playFastAudio();
            }
        });

        animateReplace(openImageButton);

        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        // Check if fromActivity is not null before using it
        if (fromActivity != null) {
            // When opened from SpeakitDialogs, the lesson alert activity is started and tagged
            // with "SPEAKITDIALOGS2" instead of showing the intro dialogs below.
            if (fromActivity.equals("SPEAKITDIALOGS")) {
                Intent intent6 = new Intent(this, AlertDialogLessons.class);
                intent6.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS2");
                startActivity(intent6);
            }
        } else {
            // For ids 20 to 22, pressing the dialog's button slides in the tip panel unless
            // "never2" has been stored by closeMe or closeMeAlways.
            if (SpeakitDialogs.currentDialogId == 20) {

                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain19_0));
                alertDialog.setMessage(getString(R.string.explain19));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (prefs.getString("never2", "").equals("never2")) {
                                    polyglotLayout.setVisibility(View.GONE);
                                } else {
                                    polyglotLayout.setVisibility(View.VISIBLE);
                                    Animation slide_in_right = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                                    polyglotLayout.startAnimation(slide_in_right);
                                    polyglotQuote.setImageResource(R.drawable.tip_p3stage);
                                }
                            }
                        });
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }

            if (SpeakitDialogs.currentDialogId == 21) {

                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain60_1));
                alertDialog.setMessage(getString(R.string.explain40));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (prefs.getString("never2", "").equals("never2")) {
                                    polyglotLayout.setVisibility(View.GONE);
                                } else {
                                    polyglotLayout.setVisibility(View.VISIBLE);
                                    Animation slide_in_right = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                                    polyglotLayout.startAnimation(slide_in_right);
                                    polyglotQuote.setImageResource(R.drawable.tip_p3stage);
                                }
                            }
                        });
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }

            if (SpeakitDialogs.currentDialogId == 22) {

                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain60_1));
                alertDialog.setMessage(getString(R.string.explain54));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (prefs.getString("never2", "").equals("never2")) {
                                    polyglotLayout.setVisibility(View.GONE);
                                } else {
                                    polyglotLayout.setVisibility(View.VISIBLE);
                                    Animation slide_in_right = AnimationUtils.loadAnimation(Cate.this, R.anim.fui_slide_in_right);
                                    polyglotLayout.startAnimation(slide_in_right);
                                    polyglotQuote.setImageResource(R.drawable.tip_p3stage);
                                }
                            }
                        });
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }

            // For ids 23 and 0 the dialog is informational only; its button just closes it.
            if (SpeakitDialogs.currentDialogId == 23) {

                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain60_1));
                alertDialog.setMessage(getString(R.string.explain67));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }

            if (SpeakitDialogs.currentDialogId == 0) {

                final AlertDialog alertDialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(Cate.this, R.style.AlertDialogCustom)).create();
                alertDialog.setTitle(getString(R.string.explain60_1));
                alertDialog.setMessage(getString(R.string.explain67));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                alertDialog.show();
                alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
            }
        }
    }

    /**
     * Reattaches the Firebase listeners on each start and logs an analytics event. Signed-out
     * users get only the analytics event.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Cleared at each start, so the first snapshot carrying a repeat-count child performs the
        // one-time reset to stage 3 again.
        bonusActive = false;

        // Firebase is read and written only for a signed-in user. databaseRef and scoreRef are
        // assigned only inside this branch, and cateNextClick and createOnceMore write through
        // them once they are set.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // databaseRef targets the node of this dialogue under the user's id, named by
            // dialogName from onCreate.
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogName) != null) {

                databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(dialogName);

                // The listener fires once with the current data and again after every change,
                // including the writes this activity makes.
                stageListener = databaseRef.addValueEventListener(new ValueEventListener() {
                    long cateState;

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Any repeat count switches to bonus mode, starting once at stage 3
                        if (dataSnapshot.hasChild("repeatCountOne")) {

                            // Guarded by bonusActive, so the reset to 3 and its write happen once
                            // per start. Later snapshots keep the in-memory stageProgress, which
                            // passes can then raise.
                            if (!bonusActive) {
                                stageProgress = 3;
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("cateState", stageProgress);
                                databaseRef.updateChildren(updates);
                            }

                            bonusActive = true;

                        } else if (dataSnapshot.hasChild("repeatCountTwo")) {

                            if (!bonusActive) {
                                stageProgress = 3;
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("cateState", stageProgress);
                                databaseRef.updateChildren(updates);
                            }

                            bonusActive = true;

                        } else if (dataSnapshot.hasChild("repeatCountThree")) {

                            if (!bonusActive) {
                                stageProgress = 3;
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("cateState", stageProgress);
                                databaseRef.updateChildren(updates);
                            }

                            bonusActive = true;

                        } else if (dataSnapshot.hasChild("repeatCountFour")) {

                            if (!bonusActive) {
                                stageProgress = 3;
                                Map<String, Object> updates = new HashMap<>();
                                updates.put("cateState", stageProgress);
                                databaseRef.updateChildren(updates);
                            }

                            bonusActive = true;

                        } else if (dataSnapshot.hasChild("cateState")) {
                            // The database returns whole numbers as long, so the value is cast to
                            // long first and then narrowed to int.
                            cateState = (long) dataSnapshot.child("cateState").getValue();
                            stageProgress = (int) cateState;

                        } else {
                            // A dialogue node without cateState or repeat counts starts at stage
                            // 0.
                            stageProgress = 0;
                        }

                        // 5 or more unlocks Harry and shows the repeat button; a lower value shows
                        // the start label.
                        if (stageProgress >= 5) {
                            finalStageUnlocked = true;
                            repeatButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setText(R.string.next_stage6);

                        } else if (stageProgress < 5) {
                            finalStageUnlocked = false;
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.setText(R.string.start);
                        }

                        loopText.setText(stageProgress + " / 5 ");
                        updateLoopIcons(stageProgress);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

            }
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                // scoreRef targets the user's node, which holds earnedScore.
                scoreRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

                // lastStage 4 and the current dialogId are written to both the user node and the
                // dialogue node. The second write relies on databaseRef having been set in the
                // block above.
                Map<String, Object> arrival = new HashMap<>();
                arrival.put("lastStage", 4);
                arrival.put("dialogId", SpeakitDialogs.currentDialogId);
                Log.d("cccccqueryPurchases", "updates in harry  " + SpeakitDialogs.currentDialogId);
                scoreRef.updateChildren(arrival);
                databaseRef.updateChildren(arrival);

                // Mirrors earnedScore into earnings and the counter, including the values this
                // activity writes after each pass.
                scoreListener = scoreRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.hasChild("earnedScore")) {
                            // Stored as long, so it is unboxed as long and then narrowed to int. A
                            // missing value resets the counter to 0.
                            earnings = (int) (long) dataSnapshot.child("earnedScore").getValue();
                            earningsText.setText(Integer.toString(earnings));
                        } else {
                            earnings = 0;
                            earningsText.setText(Integer.toString(earnings));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }

        // Logs an open_cate event with the value 1 on every start.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle params1 = new Bundle();
        int loadedActivityCate = 1;
        params1.putInt("open_cate", loadedActivityCate);
        analytics.logEvent("open_cate", params1);
    }

    /**
     * The listeners added in onStart are removed here, so each start has one of each.
     */
    @Override
    protected void onStop() {
        // Removes the listeners through the references that attached them, so a later start does
        // not leave duplicates behind.
        super.onStop();
        if (stageListener != null) databaseRef.removeEventListener(stageListener);
        if (scoreListener != null) scoreRef.removeEventListener(scoreListener);
    }

    @Override
    protected void onDestroy() {
        // Frees both players when the activity is destroyed. The earlier finish in onCreate also
        // leads here.
        super.onDestroy();
        releasePlayer();
        releaseBubblePlayer();
    }
}
