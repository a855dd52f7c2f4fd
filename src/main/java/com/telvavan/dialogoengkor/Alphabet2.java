/*
 * Presents the second grid of Korean letter cards, built the same way as the first. onCreate
 * splits letter, sound and tip resources into parallel arrays indexed by card position, puts each
 * letter on its card, and wires a tap to speak the sound and show the tip. One TextToSpeech engine
 * is shared by all cards and shut down in onDestroy. The forward and back methods each store a
 * progress value in Firebase and open the neighbouring lesson, so the stored value follows the
 * screen the user moves to.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.gridlayout.widget.GridLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import tips.Tip;
import tips.TipManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Alphabet2 extends AppCompatActivity implements TipManager.DismissListener {
    String selectedSound;
    String selectedTip;
    GridLayout gridLayout;
    /**
     * Number of cards in the grid, read once in onCreate; it bounds both loops and every array
     * index used here.
     */
    int letterCount;
    String[] alphabetKor2Sounds;
    String[] alphabetKor2Letters;
    String alphabetKor2SoundText;
    String alphabetKor2Text;
    String[] alphabetKor2Tips;
    String alphabetKor2TipText;
    TextToSpeech tts;
    ConstraintLayout layout;
    TipManager tooltipHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabet2);
        layout = findViewById(R.id.alphaLayout2);
        gridLayout = (GridLayout) findViewById(R.id.gridLayout);
        tooltipHelper = new TipManager(this);
        letterCount = gridLayout.getChildCount();
        alphabetKor2Text = getString(R.string.alphabet0Kor2);
        alphabetKor2Letters = alphabetKor2Text.split(",");
        alphabetKor2SoundText = getString(R.string.alphabet0Kor2Sound);
        // Sounds are split on runs of whitespace, while letters use commas and tips use
        // semicolons, so a sound entry cannot contain a space; index k still pairs all three
        // arrays.
        alphabetKor2Sounds = alphabetKor2SoundText.split("\\s+");
        alphabetKor2TipText = getString(R.string.alphabet0Kor2Tip);
        alphabetKor2Tips = alphabetKor2TipText.split(";");

        for (int k = 0; k < letterCount;k++)  {
            CardView card = (CardView) gridLayout.getChildAt(k);
            String curLetter = alphabetKor2Letters[k];
            String curTip = alphabetKor2Tips[k];
            // Each card gets two identical centred text views showing its letter in the accent
            // colour at 20dp.
            for(int i = 0;i < 2;i++){
                TextView textView = new TextView(this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                textView.setTextColor(this.getResources().getColor(R.color.colorAccent));
                textView.setText(curLetter);
                textView.setGravity(Gravity.CENTER);
                card.addView(textView);
            }
        }

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The Korean locale is applied only when initialisation did not report ERROR.
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.KOREAN);
                }
            }
        });

        for(int i = 0;i < letterCount;i++) {
            final View   cardview = gridLayout.getChildAt(i);
            // The card's grid position is kept as its tag; the listener unboxes it to pick the
            // matching sound and tip.
            cardview.setTag(i);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectedSound = alphabetKor2Sounds[index];
                    // Half-speed speech, and QUEUE_FLUSH discards pending speech so each tap
                    // replaces the one before.
                    tts.setSpeechRate(0.5f);
                    tts.speak(selectedSound,TextToSpeech.QUEUE_FLUSH, null, null);
                    selectedTip = alphabetKor2Tips[index];
                    showTooltip(1,0, v, selectedTip);
                }
            });
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine; no speak call may follow this.
        tts.shutdown();
    }


    /**
     * Builds a tip anchored to the tapped card inside alphaLayout2, using align 0, a maximum width
     * of 400 and the tooltip style and background. The manager is asked to dismiss all tips before
     * showing this one.
     */
    public void showTooltip(int position, int tooltipTopOffset, View anchor, String tipText) {
        Tip.Builder tooltipBuilder = new Tip.Builder(this, anchor, layout, tipText, position);
        tooltipBuilder.setAlign(0);
        tooltipBuilder.setOffsetY(tooltipTopOffset);
        tooltipBuilder.setMaxWidth(400);
        tooltipBuilder.setTextAppearance(R.style.TooltipTextAppearance);
        tooltipBuilder.setBackgroundColor(getResources().getColor(R.color.lightBack));
        tooltipHelper.dismissAll();
        tooltipHelper.show(tooltipBuilder.build());
    }

    /**
     * Opens the lesson list on top of this screen, which is not finished.
     */
    public void goBack(View view) {
        Intent backIntent = new Intent(this, SpeakitAlphaLessons.class);
        startActivity(backIntent);
    }

    /**
     * Required by the dismiss listener interface; nothing is done on dismissal.
     */
    @Override
    public void onTipDismissed(View anchor, int position, boolean fromUser) {
    }

    /**
     * Writes 26 to lastDia and dialogId for the signed-in user, then opens AlphabetKonglish.
     * updateChildren touches only these two keys, and the activity starts without awaiting the
     * write.
     */
    public void nextAlpha(View view) {
        String userId = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = rootRef.child("databaseInfo").child(userId);

        Map<String, Object> progressMap = new HashMap<>();
        progressMap.put("lastDia", 26);
        progressMap.put("dialogId", 26);
        userRef.updateChildren(progressMap);
        Intent nextIntent = new Intent(this, AlphabetKonglish.class);
        startActivity(nextIntent);
    }

    /**
     * Mirror of nextAlpha going back: it writes 24, the value Alphabet's own back step would lead
     * to, and opens Alphabet. For example, Alphabet moving forward writes 25 for this screen, and
     * this method restores 24 when returning.
     */
    public void prevAlpha(View view) {
        String userId = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = rootRef.child("databaseInfo").child(userId);

        Map<String, Object> progressMap = new HashMap<>();
        progressMap.put("lastDia", 24);
        progressMap.put("dialogId", 24);
        userRef.updateChildren(progressMap);
        Intent nextIntent = new Intent(this, Alphabet.class);
        startActivity(nextIntent);
    }
}
