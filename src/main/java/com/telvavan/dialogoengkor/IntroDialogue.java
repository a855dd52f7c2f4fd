/*
 * Shows a transparent dialog titled with one name from the diaNames array, then hands off to
 * DialogHome. A FROM_ACTIVITY extra of FIRSTUSER forces the first name. Otherwise the title
 * follows the static SpeakitDialogs.currentDialogId, which screens such as LatestActivityAlert and
 * LevelFinder set before this one runs.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IntroDialogue extends AppCompatActivity {

    /**
     * Only the length of this array, 24, is read below, where it bounds the loop over dialogue
     * ids.
     */
    int[] dialogueOrder = new int[]{20, 21, 22, 23,0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    Resources res;
    TextView titleText;
    String prefsName = "com.telvavan.dialogoengkor";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_intro_dialogue);
        this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        titleText = (TextView)findViewById(R.id.dialogTitle);
        res = getResources();
        String[] dialogues = res.getStringArray(R.array.diaNames);
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        if (fromActivity != null) {
            if (fromActivity.equals("FIRSTUSER")) {
                // FIRSTUSER always shows the first name, whatever currentDialogId holds.
                titleText.setText(dialogues[0]);
            }else{
                // The title becomes dialogues[SpeakitDialogs.currentDialogId] only when it is between 0 and 23.
                // Any other value keeps the title from the layout, so diaNames needs an entry for
                // every index up to 23.
                for (int i = 0; i < dialogueOrder.length; i++) {
                    if (SpeakitDialogs.currentDialogId == i) {
                        titleText.setText(dialogues[i]);
                    }
                }
            }
        } else {
            // With no extra at all, the same id lookup runs as in the non-FIRSTUSER branch.
            for (int i = 0; i < dialogueOrder.length; i++) {
                if (SpeakitDialogs.currentDialogId == i) {
                    titleText.setText(dialogues[i]);
                }
            }

        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Finishing first means Back from DialogHome does not return to this dialog.
     */
    public void startStageOne(View view) {
        finish();
        Intent intent = new Intent(this, DialogHome.class);
        startActivity(intent);
    }
}
