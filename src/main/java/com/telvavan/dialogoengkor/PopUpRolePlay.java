/*
 * Shows a coin pop-up for a Cate role-play stage and chooses its text from Cate's static flags.
 * finalStageUnlocked shows the single secondary text. Otherwise a completed stage shows a prefix
 * plus one of four explain texts chosen by stageProgress, with bonusActive deciding the prefix.
 * The coin animation and transparent window apply on every path, and the pop-up stays until
 * closeMe finishes it.
 */
package com.telvavan.dialogoengkor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PopUpRolePlay extends Activity {

    TextView contentText;
    ConstraintLayout backgroundLayout;
    ImageView starImage;

    /**
     * Position matters: index k is used for stageProgress k + 1, so any new text must go at the
     * matching index.
     */
    List<String> explainTexts = new ArrayList<String>();

    /**
     * Holds one text, shown only when the final stage is unlocked.
     */
    List<String> secondaryTexts = new ArrayList<String>();

    /**
     * Sets the coin icon first, then plays the scale animation on it.
     */
    public void showCoinAnimation() {

        starImage.setImageResource(R.drawable.ic_coinmenu);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.scale2);
        starImage.startAnimation(animation1);

    }

    /**
     * Takes a View so it can serve as a click handler; nothing else shown here closes this pop-up.
     */
    public void closeMe (View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_role_play);

        //one explain text for each explain index
        explainTexts.add(getString(R.string.explain20));
        explainTexts.add(getString(R.string.explain21));
        explainTexts.add(getString(R.string.explain22));
        explainTexts.add(getString(R.string.explain23));

        //add alternative texts
        secondaryTexts.add(getString(R.string.explain24));

        //get strings to combine
        String firstPrefix = getString(R.string.explain29_0);
        // These are the same prefixes PopUpRoleHarry uses, joined to the explain text by one
        // space.
        String altPrefix = getString(R.string.explain29_1);

        // Views are looked up after the lists are filled but before any of them is used below.
        starImage = findViewById(R.id.starView);
        contentText = findViewById(R.id.loopPopUpContent3);
        backgroundLayout = findViewById(R.id.imageView3);

        Random random = new Random();
        int randomIndex = random.nextInt(explainTexts.size());

        // Set before the branch, so every path gets this background; the final-stage branch sets
        // the same one again.
        backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);

        // finalStageUnlocked wins and shows the single secondary text. Otherwise text appears only
        // when stageComplete is true.
        if (Cate.finalStageUnlocked == false) {

            if (Cate.stageComplete==true) {

                // stageProgress 1 to 4 maps to explainTexts index 0 to 3, and bonusActive picks
                // the prefix. For example, index 2 without the alt prefix shows firstPrefix + " "
                // + explain21. Other indexes leave the layout text.
                if (Cate.stageProgress == 1) {
                    if (Cate.bonusActive) {
                        contentText.setText(altPrefix + " " + explainTexts.get(0));
                    } else {
                        contentText.setText(firstPrefix + " " + explainTexts.get(0));
                    }
                }
                    if (Cate.stageProgress == 2) {
                        if (Cate.bonusActive) {
                            contentText.setText(altPrefix + " " + explainTexts.get(1));
                        } else {
                            contentText.setText(firstPrefix + " " + explainTexts.get(1));
                        }

                    }
                        if (Cate.stageProgress == 3) {
                            if (Cate.bonusActive) {
                                contentText.setText(altPrefix + " " + explainTexts.get(2));
                            } else {
                                contentText.setText(firstPrefix + " " + explainTexts.get(2));
                            }

                        }
                // The inverted test keeps the same mapping: bonusActive false still gives
                // firstPrefix.
                if (Cate.stageProgress == 4) {
                    if (Cate.bonusActive==false) {
                        contentText.setText(firstPrefix + " " + explainTexts.get(3));
                    } else {
                        contentText.setText(altPrefix + " " + explainTexts.get(3));
                    }
                }


                    }
            }else if (Cate.finalStageUnlocked) {
                backgroundLayout.setBackgroundResource(R.drawable.common_google_signin_btn_icon_light_normal_background);
                //change text
                contentText.setText(secondaryTexts.get(0));
            }

        // Runs whether or not any text was set, so an incomplete stage still shows the animated
        // coin over the layout's default text.
        showCoinAnimation();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
}
