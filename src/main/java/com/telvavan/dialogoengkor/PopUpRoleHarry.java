/*
 * Shows a coin pop-up for a Harry role-play round and picks its text from Harry's static state. An
 * unlocked last stage shows the single alternative text. Otherwise, when repeating, harryProgress
 * picks one of four explain texts and bonusActive picks which prefix goes in front of it. Every
 * path ends in the coin animation, and the pop-up stays until closeMe finishes it.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PopUpRoleHarry extends AppCompatActivity {

    TextView contentText;
    ConstraintLayout backgroundLayout;
    ImageView starImage;

    List<String> explainTexts = new ArrayList<String>();
    List<String> altExplainTexts = new ArrayList<String>();


    /**
     * Swaps the star view to the coin icon before scaling it, so the coin replaces whatever image
     * the layout gave the view.
     */
    public void showCoinAnimation(){

        starImage.setImageResource(R.drawable.ic_coinmenu);
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.scale2);
        starImage.startAnimation(animation1);

    }

    /**
     * Takes a View so it can serve as a click handler; it is the only way shown here to close this
     * pop-up.
     */
    public void closeMe (View view){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_up_role_harry);

        backgroundLayout = findViewById(R.id.imageView3);
        contentText = findViewById(R.id.loopPopUpContent3);

        backgroundLayout.setBackgroundResource(R.drawable.gback_1);

        //add general texts
        explainTexts.add(getString(R.string.explain26));
        // The list order matters: index k holds the text shown for harryProgress k + 1.
        explainTexts.add(getString(R.string.explain27));
        explainTexts.add(getString(R.string.explain28));
        explainTexts.add(getString(R.string.explain29));

        //add alternative texts
        altExplainTexts.add(getString(R.string.explain30));

        starImage = findViewById(R.id.starView);

        // Either prefix is joined to the chosen explain text with a single space.
        String firstPrefix = getString(R.string.explain29_0);
        String altPrefix = getString(R.string.explain29_1);

        Random random = new Random();

        int randomIndex = random.nextInt(explainTexts.size());

        //If the last stage is unlocked
        if (Harry.lastStageUnlocked) {
            // The last-stage text wins over progress; when the last stage is locked and repeating
            // is false, the layout's own text stays.
            backgroundLayout.setBackgroundResource(R.drawable.gback_1);

            //change text
            contentText.setText(altExplainTexts.get(0));
        }else if (Harry.lastStageUnlocked == false) {
            //if the last stage is not yet unlocked
            if (Harry.repeating) {

                // harryProgress 1 to 4 selects explainTexts at progress minus 1, and bonusActive
                // picks altPrefix over firstPrefix. For example, progress 3 with bonusActive true
                // shows altPrefix + " " + explain28. Any other progress leaves the text unchanged.
                if (Harry.harryProgress == 1) {
                    if (Harry.bonusActive) {
                        contentText.setText(altPrefix + " " + explainTexts.get(0));
                    } else {
                        contentText.setText(firstPrefix + " " + explainTexts.get(0));
                    }
                }
                if (Harry.harryProgress == 2) {
                    if (Harry.bonusActive) {
                        contentText.setText(altPrefix + " " + explainTexts.get(1));
                    } else {
                        contentText.setText(firstPrefix + " " + explainTexts.get(1));
                    }
                }
                if (Harry.harryProgress == 3) {
                    if (Harry.bonusActive) {
                        contentText.setText(altPrefix + " " + explainTexts.get(2));
                    } else {
                        contentText.setText(firstPrefix + " " + explainTexts.get(2));
                    }
                }

                // The test is inverted here but keeps the same mapping: no bonus still gives
                // firstPrefix.
                if (Harry.harryProgress == 4) {
                    if (!Harry.bonusActive) {
                        contentText.setText(firstPrefix + " " + explainTexts.get(3));
                    } else {
                        contentText.setText(altPrefix + " " + explainTexts.get(3));
                    }
                }
            }
        }
        // Runs on every path, including the paths that leave the text unchanged.
        showCoinAnimation();

        // A transparent window background lets the screen behind show around the pop-up.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }
}
