/*
 * Shows two grids of Korean letter cards with spoken sounds. The upper grid displays entries from
 * one comma-separated resource but speaks the matching entry of a separate whitespace-separated
 * resource. The lower grid displays, speaks and, at even positions, shows tips from three
 * comma-separated resources. Each grid tags its cards with their own 0-based position, so the same
 * index values occur in both grids and only the listener decides which arrays are read. One
 * TextToSpeech engine serves both grids and is shut down in onDestroy, and the navigation methods
 * record progress in Firebase before opening the neighbouring lessons.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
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

public class AlphabetKonglish extends AppCompatActivity implements TipManager.DismissListener {

    String selectedSound;
    String selectedTip;
    GridLayout gridLayout;
    GridLayout gridLayoutB;
    String alphabetKor3Text;
    String[] alphabetKor3Letters;
    String alphabetKor4Text;
    String[] alphabetKor4Letters;
    String[] alphabetKongSounds;
    String[] alphabetKongLetters;
    String alphabetKongText;
    String alphabetKongSoundText;
    String alphabetKongTipText;
    String[] alphabetKongTips;
    TextToSpeech tts;
    ConstraintLayout kongLayout;
    TipManager tooltipHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the layout is set, so content may draw under the system
        // bars; the insets listener pads the root to keep it clear of them.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_alphabet_konglish);
        // Pads the root by the system bar sizes on each inset pass and passes the insets on
        // unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        kongLayout = findViewById(R.id.kongLayout);
        gridLayout = (GridLayout) findViewById(R.id.gridLayout);
        gridLayoutB = (GridLayout) findViewById(R.id.gridLayoutB);
        tooltipHelper = new TipManager(this);
        alphabetKor4Text = getString(R.string.alphabetKor4);
        alphabetKor4Letters = alphabetKor4Text.split(",");
        alphabetKor3Text = getString(R.string.alphabetKor3);
        // These spoken forms are split on whitespace, unlike the displayed letters, which are
        // split on commas; entry k of each is used for card k of the upper grid.
        alphabetKor3Letters = alphabetKor3Text.split("\\s+");
        alphabetKongText = getString(R.string.alphabetKong);
        alphabetKongSoundText = getString(R.string.alphabetKongSound);
        alphabetKongTipText = getString(R.string.alphabetKongTip);
        alphabetKongLetters = alphabetKongText.split(",");
        alphabetKongSounds = alphabetKongSoundText.split(",");
        // Tips are split on commas like the letters and sounds, so a tip containing a comma would
        // shift every later entry by one.
        alphabetKongTips = alphabetKongTipText.split(",");

        // Each grid's child count bounds its own loops. The upper grid needs that many entries in
        // alphabetKor4Letters and alphabetKor3Letters, and the lower grid in alphabetKongLetters
        // and alphabetKongSounds.
        int letterCountB = gridLayoutB.getChildCount();
        int letterCount = gridLayout.getChildCount();
        for (int k = 0; k < letterCount;k++)  {
            CardView card = (CardView) gridLayout.getChildAt(k);
            String curLetter = alphabetKor4Letters[k];
            // Two identical centred text views per card at 14dp, smaller than the 20dp used on the
            // single-grid screens.
            for(int i = 0;i < 2;i++){
                TextView textView = new TextView(this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setTextColor(this.getResources().getColor(R.color.colorAccent));
                textView.setText(curLetter);
                textView.setGravity(Gravity.CENTER);
                card.addView(textView);
            }
        }

        // The lower grid is filled the same way, reading the Kong letters by the lower grid's own
        // index.
        for (int k = 0; k < letterCountB;k++)  {
            CardView card = (CardView) gridLayoutB.getChildAt(k);
            String curLetter = alphabetKongLetters[k];
            for(int i = 0;i < 2;i++){
                TextView textView = new TextView(this);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                textView.setTextColor(this.getResources().getColor(R.color.colorAccent));
                textView.setText(curLetter);
                textView.setGravity(Gravity.CENTER);
                card.addView(textView);
            }
        }

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Korean is set as the language only when the engine did not report ERROR.
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.KOREAN);
                }
            }
        });

        for(int i = 0;i < letterCount;i++) {
            final View cardview = gridLayout.getChildAt(i);
            // Upper-grid tags start at 0. This listener speaks from alphabetKor3Letters, not the
            // array whose text the card displays.
            cardview.setTag(i);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectedSound = alphabetKor3Letters[index];
                    // Half-speed speech; QUEUE_FLUSH cuts off whatever was still being spoken.
                    tts.setSpeechRate(0.5f);
                    tts.speak(selectedSound,TextToSpeech.QUEUE_FLUSH, null, null);
                }
            });
        }

        for(int i = 0;i < letterCountB;i++) {
            final View cardview = gridLayoutB.getChildAt(i);
            // Lower-grid cards are also tagged from 0, so tapping lower card 2 reads
            // alphabetKongSounds[2] and alphabetKongTips[2], independent of upper card 2.
            cardview.setTag(i);
            cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    selectedSound = alphabetKongSounds[index];
                    tts.setSpeechRate(0.5f);
                    tts.speak(selectedSound,TextToSpeech.QUEUE_FLUSH, null, null);
                    // Only even-indexed cards show a tip
                    if (index % 2 == 0) {
                        // For example, with 7 lower-grid cards, taps on cards 0, 2, 4 and 6 show
                        // tips, so the tip array needs at least 7 entries, and its odd entries are
                        // never read.
                        selectedTip = alphabetKongTips[index];
                        // Position 0 is passed here, where the other alphabet screens pass 1; the
                        // Tip builder decides what it means.
                        showTooltip(0,0, v, selectedTip);
                    }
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
        // Releases the shared speech engine used by both grids.
        tts.shutdown();
    }


    /**
     * Builds a tip anchored to the tapped card inside kongLayout, with align 0, the given offset,
     * a maximum width of 400 and the tooltip style and background. The manager is asked to dismiss
     * all tips before this one is shown.
     */
    public void showTooltip(int position, int tooltipTopOffset, View anchor, String tipText) {
        Tip.Builder tooltipBuilder = new Tip.Builder(this, anchor, kongLayout, tipText, position);
        tooltipBuilder.setAlign(0);
        tooltipBuilder.setOffsetY(tooltipTopOffset);
        tooltipBuilder.setMaxWidth(400);
        tooltipBuilder.setTextAppearance(R.style.TooltipTextAppearance);
        tooltipBuilder.setBackgroundColor(getResources().getColor(R.color.lightBack));
        tooltipHelper.dismissAll();
        tooltipHelper.show(tooltipBuilder.build());
    }

    /**
     * Opens the lesson list without finishing this screen.
     */
    public void goBack(View view) {
        Intent backIntent = new Intent(this, SpeakitAlphaLessons.class);
        startActivity(backIntent);
    }

    /**
     * Required by the dismiss listener interface; nothing happens on dismissal.
     */
    @Override
    public void onTipDismissed(View anchor, int position, boolean fromUser) {
    }

    /**
     * Writes 27 to both progress keys for the signed-in user and opens AlphabetPractice1. Only
     * these two keys change, and the next screen starts without waiting for the write.
     */
    public void nextAlpha(View view) {
        String userId = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = rootRef.child("databaseInfo").child(userId);

        Map<String, Object> progressMap = new HashMap<>();
        progressMap.put("lastDia", 27);
        progressMap.put("dialogId", 27);
        userRef.updateChildren(progressMap);
        Intent nextIntent = new Intent(this, AlphabetPractice1.class);
        startActivity(nextIntent);
    }

    /**
     * Writes 25, the same value Alphabet's forward step stores for Alphabet2, and reopens
     * Alphabet2, so moving back leaves progress as if the user had just arrived there.
     */
    public void prevAlpha(View view) {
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
