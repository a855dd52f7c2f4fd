/*
 * Shows a pop-up listing the phrases of one dialogue, picked by Levels.currentLevel and
 * SpeakitDialogs.previewTag. onCreate loads 24 string arrays from resources into `full`, and
 * builds two parallel lists of (level, day) pairs in the same order. It then finds the index whose
 * pair matches, and uses that index to pick the phrases and the comma-separated word and grammar
 * outcome texts. It also stretches the window and plays a sound once it has loaded. Closing runs a
 * right-to-left screen transition.
 */
package com.telvavan.dialogoengkor;

import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import transition.ScreenTransition;

import java.util.ArrayList;

public class ContentPreviewPopUp extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate and released in onDestroy, which also clears the field.
     */
    private SoundPool soundPool;
    private int soundId;

    TextView originalPreview;

    String[] phrases;
    /**
     * Starts as null, so the first `+=` begins the text with the word "null"; the loop below
     * strips it.
     */
    String previewText;

    Resources resources;

    /**
     * Overridden so every way of closing, including closeAnimated, plays the same transition after
     * finishing.
     */
    @Override
    public void finish() {
        super.finish();
        ScreenTransition.apply(this,"right-to-left");
    }
    public void closeAnimated(View v){
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_preview_pop_up);

        ImageView button00 = (ImageView)findViewById(R.id.button00);
        ImageView button11 = (ImageView)findViewById(R.id.button11);
        ImageView button22 = (ImageView)findViewById(R.id.button22);
        ImageView button33 = (ImageView)findViewById(R.id.button33);

        originalPreview = (TextView)findViewById(R.id.originalPreview);

        resources = getResources();
        String[] lev00dia0Rus; String[] lev00dia1Rus; String[] lev00dia2Rus; String[] lev00dia3Rus;

        String[] lev0dia0Rus; String[] lev0dia1Rus; String[] lev0dia2Rus; String[] lev0dia3Rus;
        String[] lev1dia0Rus; String[] lev1dia1Rus; String[] lev1dia2Rus; String[] lev1dia3Rus;
        String[] lev2dia0Rus; String[] lev2dia1Rus; String[] lev2dia2Rus; String[] lev2dia3Rus;
        String[] lev3dia0Rus; String[] lev3dia1Rus; String[] lev3dia2Rus; String[] lev3dia3Rus;
        String[] lev4dia0Rus; String[] lev4dia1Rus; String[] lev4dia2Rus; String[] lev4dia3Rus;
        String[][] full;
        String[] learnedWords;
        String[] learnedGrammar;

        ArrayList<Integer> levels = new ArrayList<>();
        ArrayList<Integer> days = new ArrayList<>();

        int position = 0;

        String learnedWordsText = getString(R.string.learnedWords);
        String learnedGrammarText = getString(R.string.learnedGrammar);

        // set as highlights
        TextView outcomes = (TextView)findViewById(R.id.outcomesNum);
        TextView outcomes2 = (TextView)findViewById(R.id.outcomes2Num);

        // load script
        lev0dia0Rus = resources.getStringArray(R.array.lev0dia0Rus);
        lev0dia1Rus = resources.getStringArray(R.array.lev0dia1Rus);
        lev0dia2Rus = resources.getStringArray(R.array.lev0dia2Rus);
        lev0dia3Rus = resources.getStringArray(R.array.lev0dia3Rus);
        lev1dia0Rus = resources.getStringArray(R.array.lev1dia0Rus);
        lev1dia1Rus = resources.getStringArray(R.array.lev1dia1Rus);
        lev1dia2Rus = resources.getStringArray(R.array.lev1dia2Rus);
        lev1dia3Rus = resources.getStringArray(R.array.lev1dia3Rus);
        lev2dia0Rus = resources.getStringArray(R.array.lev2dia0Rus);
        lev2dia1Rus = resources.getStringArray(R.array.lev2dia1Rus);
        lev2dia2Rus = resources.getStringArray(R.array.lev2dia2Rus);
        lev2dia3Rus = resources.getStringArray(R.array.lev2dia3Rus);
        lev3dia0Rus = resources.getStringArray(R.array.lev3dia0Rus);
        lev3dia1Rus = resources.getStringArray(R.array.lev3dia1Rus);
        lev3dia2Rus = resources.getStringArray(R.array.lev3dia2Rus);
        lev3dia3Rus = resources.getStringArray(R.array.lev3dia3Rus);
        lev4dia0Rus = resources.getStringArray(R.array.lev4dia0Rus);
        lev4dia1Rus = resources.getStringArray(R.array.lev4dia1Rus);
        lev4dia2Rus = resources.getStringArray(R.array.lev4dia2Rus);
        lev4dia3Rus = resources.getStringArray(R.array.lev4dia3Rus);

            lev00dia0Rus = resources.getStringArray(R.array.lev00dia0Rus);
            lev00dia1Rus= resources.getStringArray(R.array.lev00dia1Rus);
            lev00dia2Rus= resources.getStringArray(R.array.lev00dia2Rus);
            lev00dia3Rus = resources.getStringArray(R.array.lev00dia3Rus);


        // learned variable set up
        learnedWords = learnedWordsText.split(",");
        learnedGrammar = learnedGrammarText.split(",");

        // Order must match the (level, day) pairs below: index = level*4 + day. Level 5 maps to
        // the lev00 arrays at indexes 20 to 23.
        full = new String[][]{lev0dia0Rus, lev0dia1Rus, lev0dia2Rus, lev0dia3Rus,
                lev1dia0Rus, lev1dia1Rus, lev1dia2Rus, lev1dia3Rus, lev2dia0Rus, lev2dia1Rus,
                lev2dia2Rus, lev2dia3Rus, lev3dia0Rus, lev3dia1Rus, lev3dia2Rus, lev3dia3Rus,
                lev4dia0Rus, lev4dia1Rus, lev4dia2Rus, lev4dia3Rus,
                lev00dia0Rus, lev00dia1Rus, lev00dia2Rus, lev00dia3Rus};

        // levels and days are parallel lists of 24 entries: entry i is level i/4, day i%4.
        levels.add(0);days.add(0);
        levels.add(0);days.add(1);
        levels.add(0);days.add(2);
        levels.add(0);days.add(3);

        levels.add(1);days.add(0);
        levels.add(1);days.add(1);
        levels.add(1);days.add(2);
        levels.add(1);days.add(3);

        levels.add(2);days.add(0);
        levels.add(2);days.add(1);
        levels.add(2);days.add(2);
        levels.add(2);days.add(3);

        levels.add(3);days.add(0);
        levels.add(3);days.add(1);
        levels.add(3);days.add(2);
        levels.add(3);days.add(3);

        levels.add(4);days.add(0);
        levels.add(4);days.add(1);
        levels.add(4);days.add(2);
        levels.add(4);days.add(3);

        levels.add(5);days.add(0);
        levels.add(5);days.add(1);
        levels.add(5);days.add(2);
        levels.add(5);days.add(3);

        // Keeps the last match. With no match, position stays 0 and the first dialogue is shown.
        // Example: currentLevel 2 and previewTag 1 match at i=9, which picks lev2dia1Rus.
        for (int i = 0; i < levels.size(); i++) {

            if (Levels.currentLevel == levels.get(i)){
                if (days.get(i) == SpeakitDialogs.previewTag){
                    position = i;
                }
            }
        }

        // Acts only at i == position, so learnedWords and learnedGrammar each need more than
        // position comma-separated entries.
        for (int i = 0; i < levels.size(); i++){
            if (position == i){
                outcomes.setText(learnedWords[i]);
                outcomes2.setText(learnedGrammar[i]);

                // create phrases array
                phrases=full[i];
            }
        }

        // create preview text
        for (String p : phrases) {
            // Each phrase becomes its own line, prefixed with "- ".
            previewText+= "- "+ p +System.getProperty("line.separator");

            // remove any "null" text from the preview
            if (previewText.contains("null")){
                // replaceAll takes a regex, and "null" has no special characters, so this removes
                // the leading "null" and also any "null" inside a phrase.
                previewText=previewText.replaceAll("null","");
            }

            // Runs on every pass, so the view ends up with the full text after the last phrase.
            originalPreview.setText(previewText);
        }





        // pop up size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int bottomMargin = 100;

        // The window is made 200 px taller than the display. For example, a 1920 px screen gives a
        // 2120 px window.
        getWindow().setLayout(width, height + bottomMargin*2);


        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        this.soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(audioAttributes).build();
        soundPool.release();
        // The pool used for playback is the one built here; the builder-made pool above is
        // released right away.
        soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);

        // SOUND: loading sound
        soundPool.setOnLoadCompleteListener((pool, id, status) -> pool.play(id, 1f, 1f, 0, 0, 1f));
        // The load-complete listener set above plays the sound as soon as loading finishes, so it
        // plays once when the pop-up opens.
        soundId = soundPool.load(this, R.raw.sound_text_bubble, 1);

    }


    @Override
    public void onClick(View v) {

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the pool's native resources; the field is then null, so the pool must not be used
        // after this.
        soundPool.release();
        soundPool = null;
    }
}
