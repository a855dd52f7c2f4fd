/*
 * Shows the intro's closing dialog over a transparent background and leads on to vocabulary
 * training. Its one button handler starts VocabTraining without finishing, so Back returns to this
 * dialog.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Closing dialog of the intro. Its text and button label depend on SpeakitDialogs.currentDialogId.
 */
public class IntroEnd extends AppCompatActivity {

    Button startDiaButton;
    TextView startTabText;

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setContentView(R.layout.activity_intro_end);

        startTabText = (TextView)findViewById(R.id.startTabText);
        startDiaButton = (Button)findViewById(R.id.startDiaBut);
        // Ids 0 and 1 get the explain6 and watchVidBut strings; every other id, including
        // out-of-range values, gets explain6_1 and startFirstStage.
        if(SpeakitDialogs.currentDialogId == 0 ||SpeakitDialogs.currentDialogId ==1) {
            startTabText.setText(R.string.explain6);
            startDiaButton.setText(R.string.watchVidBut);
        }else{
            startTabText.setText(R.string.explain6_1);
            startDiaButton.setText(R.string.startFirstStage);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Unlike IntroDialogue.startStageOne, this leaves the dialog open beneath the new screen.
     */
    public void startSecondStage(View view){
        startActivity(new Intent(this, VocabTraining.class));
    }
}
