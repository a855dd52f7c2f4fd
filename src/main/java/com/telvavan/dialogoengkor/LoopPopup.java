/*
 * Reads ListenRepeat's static listenState and earnedScore once in onCreate to choose between a
 * progress message and a done message. It then plays a scale animation on the coin image and makes
 * the window background transparent so the screen below shows through. The text is fixed when the
 * popup is created; later changes to those statics show only in a new popup.
 */
package com.telvavan.dialogoengkor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Popup shown over ListenRepeat after each pass, driven by ListenRepeat's statics. It has no timer
 * and closes only through closeMe.
 */
public class LoopPopup extends AppCompatActivity {

    TextView contentText;
    ConstraintLayout backgroundLayout;
    ImageView starImage;

    /**
     * Sets the coin drawable before starting, so the animation always runs on that image; the
     * animation is loaded again on each call.
     */
    public void showCoinAnimation(){

        starImage.setImageResource(R.drawable.ic_coinmenu);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.scale2);
        starImage.startAnimation(animation1);

    }

    /**
     * Bound from the layout; finishing returns to ListenRepeat beneath.
     */
    public void closeMe (View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loop_popup);

        backgroundLayout = findViewById(R.id.loopPopUpBack);
        contentText = findViewById(R.id.loopPopUpContent);
        starImage = findViewById(R.id.starView);

        // The root's background image is set in code rather than taken from the layout.
        backgroundLayout.setBackgroundResource(R.drawable.gback_1);

        // listenState already counts the pass that has just ended; 5 means the stage is done.
        if (ListenRepeat.listenState >= 5) {
            // The done message takes one format argument, the score.
            contentText.setText(getString(R.string.loopPopUpDone, ListenRepeat.earnedScore));
        } else {
            // The progress message takes the pass count and then the score, so with listenState 3
            // and earnedScore 40 it is formatted with 3 and then 40; the string's placeholders
            // must follow that order.
            contentText.setText(getString(R.string.loopPopUpText, ListenRepeat.listenState, ListenRepeat.earnedScore));
        }

        showCoinAnimation();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
