/*
 * Runs a letter-to-sound quiz over two string resources joined into one list. onCreate builds
 * parallel letters and sounds arrays, adds a text view and a click listener to each card of the
 * grid, then calls showLetter to fill the cards for currentLetter. A right tap advances
 * currentLetter and calls showLetter again, and after the last letter the index wraps to 0. The
 * speech engine switches to Korean only inside its init callback; sayLetter speaks the current
 * sound, and prevAlpha writes progress to the user's database node before starting the previous
 * screen.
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
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.gridlayout.widget.GridLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Alphabet practice (lesson 27): shows a letter of Alphabet and Alphabet2; tapping the card with
 * its sound says right and moves on to the next letter, any other card says wrong.
 */
public class AlphabetPractice1 extends AppCompatActivity {
    GridLayout gridLayout;
    TextView letterText;
    TextView resultText;
    TextView[] choiceTexts;
    /**
     * Read once from the layout; every card index and the modulo in showLetter depend on it.
     */
    int choiceCount;
    String[] letters;
    String[] sounds;
    /**
     * Index into letters and sounds, kept in 0 to letters.length - 1 by the wrap in the click
     * handler.
     */
    int currentLetter;
    /**
     * Set only by showLetter; the click handler compares the tapped card's tag with it.
     */
    int rightChoice;
    TextToSpeech tts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alphabet_practice1);
        gridLayout = (GridLayout) findViewById(R.id.practiceGrid);
        letterText = findViewById(R.id.practiceLetter);
        resultText = findViewById(R.id.practiceResult);
        choiceCount = gridLayout.getChildCount();

        // the letters and sounds of Alphabet and Alphabet2, split the way those screens split them
        String[] letters1 = getString(R.string.alphabet0Kor).split(",");
        String[] sounds1 = getString(R.string.alphabet0KorSound).split(",");
        String[] letters2 = getString(R.string.alphabet0Kor2).split(",");
        // This list is split on whitespace rather than commas, so its entries cannot hold spaces,
        // while first-set sounds such as "sound 3" can; sounds2 needs at least as many entries as
        // letters2 or the copy below throws.
        String[] sounds2 = getString(R.string.alphabet0Kor2Sound).split("\\s+");
        // The second set starts at index letters1.length: with 14 and 10 letters the arrays hold
        // 24 entries and index 14 holds the first letter of the second set.
        letters = new String[letters1.length + letters2.length];
        sounds = new String[letters.length];
        for (int k = 0; k < letters1.length; k++) {
            letters[k] = letters1[k];
            sounds[k] = sounds1[k];
        }
        for (int k = 0; k < letters2.length; k++) {
            letters[letters1.length + k] = letters2[k];
            sounds[letters1.length + k] = sounds2[k];
        }

        choiceTexts = new TextView[choiceCount];
        for (int k = 0; k < choiceCount; k++) {
            // Every grid child must be a CardView, or this cast throws.
            CardView card = (CardView) gridLayout.getChildAt(k);
            TextView textView = new TextView(this);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            textView.setTextColor(this.getResources().getColor(R.color.colorAccent));
            textView.setGravity(Gravity.CENTER);
            card.addView(textView);
            choiceTexts[k] = textView;

            // The tag carries the card index, so the listener can tell which card was tapped.
            card.setTag(k);
            card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    if (index == rightChoice) {
                        resultText.setText(R.string.practiceRight);
                        // On the last letter the done text replaces the right text and the quiz
                        // starts over at index 0.
                        currentLetter++;
                        if (currentLetter == letters.length) {
                            resultText.setText(R.string.practiceDone);
                            currentLetter = 0;
                        }
                        // Only a right tap redraws the cards; a wrong tap leaves rightChoice and
                        // every label as they were.
                        showLetter();
                    } else {
                        resultText.setText(R.string.practiceWrong);
                    }
                }
            });
        }

        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On ERROR the engine keeps its default language.
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.KOREAN);
                }
            }
        });

        // The cards can be filled before the engine reports, since showLetter never touches tts.
        currentLetter = 0;
        showLetter();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }

    /**
     * Shows the current letter; its sound goes on card currentLetter % choiceCount and the sounds
     * of the letters beside it on the other cards.
     */
    public void showLetter() {
        letterText.setText(letters[currentLetter]);
        // The block of sounds shown starts at currentLetter - rightChoice, a multiple of
        // choiceCount that is never negative; with 4 cards and currentLetter 6, rightChoice is 2
        // and cards 0 to 3 show sounds 4 to 7.
        rightChoice = currentLetter % choiceCount;
        for (int k = 0; k < choiceCount; k++) {
            // The modulo wraps a block that runs past the end: with 24 letters, 5 cards and
            // currentLetter 22, rightChoice is 2, the block starts at 20 and card 4 shows sound 0.
            int letter = (currentLetter - rightChoice + k + letters.length) % letters.length;
            choiceTexts[k].setText(sounds[letter]);
        }
    }

    public void sayLetter(View view) {
        // Half rate is set on every call; QUEUE_FLUSH drops anything still being spoken.
        tts.setSpeechRate(0.5f);
        tts.speak(sounds[currentLetter], TextToSpeech.QUEUE_FLUSH, null, null);
    }

    /**
     * Starts the lesson menu without finishing this screen, so this one stays on the back stack.
     */
    public void goBack(View view) {
        Intent backIntent = new Intent(this, SpeakitAlphaLessons.class);
        startActivity(backIntent);
    }

    /**
     * Records step 26, the value for AlphabetKonglish, before returning there.
     */
    public void prevAlpha(View view) {
        String userId = "";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        }

        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        DatabaseReference userRef = rootRef.child("databaseInfo").child(userId);

        Map<String, Object> progressMap = new HashMap<>();
        // Both keys are written in one updateChildren call so they change together; the write is
        // not awaited before the next screen starts.
        progressMap.put("lastDia", 26);
        progressMap.put("dialogId", 26);
        userRef.updateChildren(progressMap);
        Intent prevIntent = new Intent(this, AlphabetKonglish.class);
        startActivity(prevIntent);
    }
}
