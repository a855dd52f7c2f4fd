/*
 * Shows a short feedback pop-up over the Recreate exercise and closes it again on a timer.
 * onCreate reads Recreate's static flags in priority order: stageComplete first, then
 * lineComplete, then answerCorrect. Each branch chooses the text, text colour, image, animation
 * and how long the pop-up stays. The chosen duration then feeds a one-shot Timer that calls
 * finish, while closeMe lets the user close it sooner.
 */
package com.telvavan.dialogoengkor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class PopUpRecreate extends Activity {

    TextView contentText;
    ConstraintLayout backgroundLayout;
    ImageView starImage;

    List<String>explainTexts = new ArrayList<String>();
    List<String>extraExplainTexts = new ArrayList<String>();
    List<String>trueLineTexts = new ArrayList<String>();
    List<String>falseLineTexts = new ArrayList<String>();

    /**
     * Static, so the value last drawn is shared by all instances; onCreate draws a new one, from 0
     * to 3, each time the pop-up is created.
     */
    static int randomIndex;

    /**
     * Loads a fresh scale animation on each call and plays it on whatever image starImage holds at
     * that moment, so callers must set the image first.
     */
    public void showStarAnimation(){
        starImage.setVisibility(View.VISIBLE);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.scale2);
        starImage.startAnimation(animation1);
    }

    /**
     * Takes a View so it can serve as a click handler.
     */
    public void closeMe (View view){
        finish();
    }

    /**
     * Delay in milliseconds before the timer closes the pop-up; the 1500 set in onCreate holds
     * only when none of the branches below replaces it.
     */
    int displayDuration;

    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_recreate);
        displayDuration = 1500;

        starImage = findViewById(R.id.starView);
        starImage.setVisibility(View.VISIBLE);
        backgroundLayout = findViewById(R.id.imageView6);

        explainTexts.add(getString(R.string.explain16));
        explainTexts.add(getString(R.string.explain17));
        extraExplainTexts.add(getString(R.string.explain18));

        trueLineTexts.add(getString(R.string.correctLineTrue));
        trueLineTexts.add(getString(R.string.correctLineTrue1));
        trueLineTexts.add(getString(R.string.correctLineTrue2));
        trueLineTexts.add(getString(R.string.correctLineTrue3));

        falseLineTexts.add(getString(R.string.correctLineFalse));
        falseLineTexts.add(getString(R.string.correctLineFalse1));
        falseLineTexts.add(getString(R.string.correctLineFalse2));
        falseLineTexts.add(getString(R.string.correctLineFalse3));

        contentText = findViewById(R.id.loopPopUpContent2);

        Random random = new Random();

        // The index picks one of the four true/false texts in the loops below.
        randomIndex = random.nextInt(trueLineTexts.size());

        // A completed stage wins over the per-line feedback: it stays 7000 ms and plays the star
        // animation, and only at loopCount 3 is the text replaced.
        if (Recreate.stageComplete) {
            displayDuration = 7000;
            if (Recreate.loopCount == 3) {
                contentText.setText(extraExplainTexts.get(0));
                starImage.setVisibility(View.VISIBLE);
                backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
            }
            showStarAnimation();
        }else if (Recreate.stageComplete == false){
        // A completed line, checked only when the stage is not complete, stays 5000 ms; loopCount
        // 1 gets the voice loop ending text and any other count gets the first explain text.
        if (Recreate.lineComplete) {
            starImage.setVisibility(View.VISIBLE);
            if (Recreate.loopCount == 1) {
                contentText.setText(R.string.voiceLoopEndText);
            }else{
                contentText.setText(explainTexts.get(0));
            }
            backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
            contentText.setTextColor(getResources().getColor(R.color.colorPrimary));
            showStarAnimation();
            displayDuration = 5000;
        }else if (Recreate.lineComplete == false){
        // Per-answer feedback is the shortest, at 2000 ms. For example, randomIndex 2 shows
        // correctLineTrue2 for a correct answer or correctLineFalse2 for a wrong one.
        displayDuration=2000;
        //If answer is correct
        if (Recreate.answerCorrect) {
            // This loop is the same as get(randomIndex).
            for (int i=0; i<trueLineTexts.size(); i++ ) {
                if (randomIndex==i) {
                    contentText.setText(trueLineTexts.get(i));
                    contentText.setTextColor(getResources().getColor(R.color.colorPrimary));
                    // The grey coin replaces the star before showStarAnimation, so the scale
                    // animation runs on the coin.
                    starImage.setImageResource(R.drawable.coin_grey);
                    backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                    starImage.setVisibility(View.VISIBLE);
                    showStarAnimation();
                }
            }
            }
        //if answer is false
        else if(Recreate.answerCorrect==false) {

            for (int i=0; i<falseLineTexts.size(); i++ ) {
                if (randomIndex==i) {
                    contentText.setText(falseLineTexts.get(i));
                    contentText.setTextColor(getResources().getColor(R.color.orangeButton));
                    // The wrong-answer branch plays the error drawable's own vector animation
                    // instead of the scale animation.
                    starImage.setImageResource(R.drawable.error_anim);
                    backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                    starImage.setVisibility(View.VISIBLE);
                    //showErrorAnim

                    Drawable drawable = starImage.getDrawable();
                    // The drawable is started only if it is one of the two animated vector types,
                    // the support-library one or the platform one; any other drawable stays still.
                    if (drawable instanceof AnimatedVectorDrawableCompat) {
                        AnimatedVectorDrawableCompat animatedVectorDrawable = (AnimatedVectorDrawableCompat) drawable;
                        animatedVectorDrawable.start();
                    } else if (drawable instanceof AnimatedVectorDrawable) {
                        AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) drawable;
                        animatedVectorDrawable.start();
                    }
                }
            }
            }
            }


        }
        // A transparent window background lets the activity underneath show around the pop-up
        // layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        timer = new Timer();
        // The task runs on the Timer's background thread after displayDuration milliseconds, for
        // example 2000 ms after a single answer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                // The timer's thread ends once this single task has run.
                timer.cancel();
            }
        }, displayDuration);
    }

}
