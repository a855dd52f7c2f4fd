/*
 * Presents a grid of Korean letter cards. onCreate splits three string resources into parallel
 * letter, sound and tip arrays, writes each letter onto its card, and gives every card a listener
 * that speaks its sound through one shared TextToSpeech engine and shows its tip anchored to the
 * card. A card's position in the grid indexes all three arrays, so each array needs at least as
 * many entries as the grid has children. The navigation methods record progress in Firebase before
 * starting another lesson, and onDestroy releases the speech engine.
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

public class Alphabet extends AppCompatActivity implements TipManager.DismissListener {
    String selectedSound;
    String selectedTip;
    GridLayout gridLayout;
    int letterCount;
    String[] alphabetSounds;
    String[] alphabetKorLetters;
    String alphabetSoundText;
    String alphabetKorText;
    String[] alphabetTips;
    String alphabetTipText;
    TextToSpeech tts;
    ConstraintLayout layout;
    TipManager tooltipHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabet);
        gridLayout = (GridLayout) findViewById(R.id.gridLayoutA);
        layout = findViewById(R.id.alphaLayout);
        tooltipHelper = new TipManager(this);
        letterCount = gridLayout.getChildCount();
        alphabetKorText = getString(R.string.alphabet0Kor);
        alphabetKorLetters = alphabetKorText.split(",");
        alphabetSoundText = getString(R.string.alphabet0KorSound);
        alphabetSounds = alphabetSoundText.split(",");
        alphabetTipText = getString(R.string.alphabet0KorTip);
        // Tips are split on semicolons rather than commas, so a tip may itself contain commas;
        // entry k of each array belongs to card k.
        alphabetTips = alphabetTipText.split(";");

        for (int k = 0; k < letterCount;k++)  {
            CardView card = (CardView) gridLayout.getChildAt(k);
            String curLetter = alphabetKorLetters[k];
            String curTips = alphabetTips[k];
            // Adds two identical centred text views to the card, both showing the letter in the
            // accent colour at 20dp.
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
                // The Korean locale is set only when the engine reports a status other than ERROR.
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.KOREAN);
                }
            }
        });

        for(int i = 0;i < letterCount;i++) {
            final View   cardview= gridLayout.getChildAt(i);
            // The index is stored as the card's tag so the listener can recover which card was
            // tapped; the cast unboxes the stored Integer.
            cardview.setTag(i);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectedSound = alphabetSounds[index];

                    // Rate 0.5 speaks at half the normal speed, and QUEUE_FLUSH drops anything
                    // still queued, so a new tap cuts off the previous letter.
                    tts.setSpeechRate(0.5f);
                    tts.speak(selectedSound,TextToSpeech.QUEUE_FLUSH, null, null);
                    selectedTip = alphabetTips[index];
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
        // Releases the engine created in onCreate; it cannot be used after this call.
        tts.shutdown();
    }


    /**
     * Builds a tip anchored to the given view inside alphaLayout, with align 0, the given vertical
     * offset, a maximum width of 400 and the app's tooltip style and background. It then asks the
     * manager to dismiss every tip before showing the new one.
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
     * Starts the lesson list as a new activity without finishing this one, so this screen stays on
     * the back stack.
     */
    public void goBack(View view) {
        Intent backIntent = new Intent(this, SpeakitAlphaLessons.class);
        startActivity(backIntent);
    }

    /**
     * Required by TipManager.DismissListener; dismissals need no handling on this screen.
     */
    @Override
    public void onTipDismissed(View anchor, int position, boolean fromUser) {
    }

    /**
     * Writes 25 to both progress keys under the signed-in user's uid, then opens Alphabet2.
     * updateChildren changes only these two keys, and the next screen starts without waiting for
     * the write. Across these lessons the value always matches the screen being opened: 24 for
     * Alphabet, 25 for Alphabet2, 26 for AlphabetKonglish and 27 for AlphabetPractice1.
     */
    public void nextAlpha(View view) {
        String userId = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = rootRef.child("databaseInfo").child(userId);

        Map<String, Object> progressMap = new HashMap<>();
        progressMap.put("lastDia", 25);
        progressMap.put("dialogId", 25);
        userRef.updateChildren(progressMap);
        Intent nextIntent = new Intent(this, Alphabet2.class);
        startActivity(nextIntent);
    }
}
