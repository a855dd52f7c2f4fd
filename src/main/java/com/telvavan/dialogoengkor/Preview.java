/*
 * Shows the dialog lines with their learned words and grammar for the level in Levels.currentLevel
 * and the stage in SpeakitDialogs.previewTag. onCreate loads 24 dialog string arrays, maps the
 * level and stage to one dialog index, fills the two outcome views and the dialog text from that
 * index, sizes the window and plays a short sound once it has loaded.
 */
package com.telvavan.dialogoengkor;

import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Preview extends AppCompatActivity implements View.OnClickListener {
    String dialogText;
    String[] currentDialogLines;
    TextView  originalText;
    private SoundPool soundPool;
    private int soundId;
    Resources resources;

    @Override
    public void onClick(View v) {
    }
    /**
     * Takes a View so it can serve as a click handler; it only closes the activity.
     */
    public void closeAnimated(View v) {
        this.finish();
    }
    public void finish() {
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        originalText = (TextView) findViewById(R.id.originalPreview);
        resources = this.getResources();

        // Get the string with words and grammar
        String learnedChunks = getString(R.string.learnedWords);
        String learnedGrammar = getString(R.string.learnedGrammar);

        TextView learnedChunksView = (TextView) findViewById(R.id.outcomesNum);
        TextView learnedGrammarView = (TextView) findViewById(R.id.outcomes2Num);
        //DIALOGOS
        String[][] dialogArrays = new String[24][];

        // These four arrays fill slots 20 to 23, the ones that level 5 maps to below.
        String[] lev00dia0 = resources.getStringArray(R.array.lev00dia0Rus);
        String[] lev00dia1 = resources.getStringArray(R.array.lev00dia1Rus);
        String[] lev00dia2 = resources.getStringArray(R.array.lev00dia2Rus);
        String[] lev00dia3 = resources.getStringArray(R.array.lev00dia3Rus);

        dialogArrays[0] = resources.getStringArray(R.array.lev0dia0Rus);
        dialogArrays[1] = resources.getStringArray(R.array.lev0dia1Rus);
        dialogArrays[2] = resources.getStringArray(R.array.lev0dia2Rus);
        dialogArrays[3] = resources.getStringArray(R.array.lev0dia3Rus);

        dialogArrays[4] = resources.getStringArray(R.array.lev1dia0Rus);
        dialogArrays[5] = resources.getStringArray(R.array.lev1dia1Rus);
        dialogArrays[6] = resources.getStringArray(R.array.lev1dia2Rus);
        dialogArrays[7] = resources.getStringArray(R.array.lev1dia3Rus);

        dialogArrays[8] = resources.getStringArray(R.array.lev2dia0Rus);
        dialogArrays[9] = resources.getStringArray(R.array.lev2dia1Rus);
        dialogArrays[10] = resources.getStringArray(R.array.lev2dia2Rus);
        dialogArrays[11] = resources.getStringArray(R.array.lev2dia3Rus);

        dialogArrays[12] = resources.getStringArray(R.array.lev3dia0Rus);
        dialogArrays[13] = resources.getStringArray(R.array.lev3dia1Rus);
        dialogArrays[14] = resources.getStringArray(R.array.lev3dia2Rus);
        dialogArrays[15] = resources.getStringArray(R.array.lev3dia3Rus);

        dialogArrays[16] = resources.getStringArray(R.array.lev4dia0Rus);
        dialogArrays[17] = resources.getStringArray(R.array.lev4dia1Rus);
        dialogArrays[18] = resources.getStringArray(R.array.lev4dia2Rus);
        dialogArrays[19] = resources.getStringArray(R.array.lev4dia3Rus);

        dialogArrays[20] = lev00dia0;
        dialogArrays[21] = lev00dia1;
        dialogArrays[22] = lev00dia2;
        dialogArrays[23] = lev00dia3;


        // Split the string into an array using the delimiter
        String[] wordsArray = learnedChunks.split(",");
        // Both strings must split into at least 24 comma-separated entries, one per dialog index,
        // because entries are picked by that index.
        String[] grammarArray = learnedGrammar.split(",");

        // Each entry: level, stage, dialog index
        int[][] positionArray = {
                {0, 0, 0}, {0, 1, 1}, {0, 2, 2}, {0, 3, 3},
                {1, 0, 4}, {1, 1, 5}, {1, 2, 6}, {1, 3, 7},
                {2, 0, 8}, {2, 1, 9}, {2, 2, 10}, {2, 3, 11},
                {3, 0, 12}, {3, 1, 13}, {3, 2, 14}, {3, 3, 15},
                {4, 0, 16}, {4, 1, 17}, {4, 2, 18}, {4, 3, 19},
                {5, 0, 20}, {5, 1, 21}, {5, 2, 22}, {5, 3, 23}
        };

        // Find the dialog index for the current level and stage
        int positionOfDialog = 0;
        // Each row is level, stage, index, so the index is level times 4 plus stage: level 2 stage
        // 1 gives 9. With no matching row the index stays 0.
        for (int i = 0; i < 24; i++) {
            if (Levels.currentLevel == positionArray[i][0] && positionArray[i][1] == SpeakitDialogs.previewTag) {
                positionOfDialog = positionArray[i][2];
            }
        }

        // Match the correct dialog to words and grammar
        String currentWord = "";
        String currentGrammar = "";
        // Picks the words, grammar and dialog lines at the chosen index; only one iteration can
        // match.
        for (int i = 0; i < 24; i++) {
            if (positionOfDialog == i) {
                currentWord = wordsArray[i];
                currentGrammar = grammarArray[i];
                learnedChunksView.setText(currentWord);
                learnedGrammarView.setText(currentGrammar);

                // Set dialog texts
                this.currentDialogLines = dialogArrays[i];
            }
        }

        // Build the preview text line by line
        for (String element : currentDialogLines) {
            // dialogText starts unset, so the first concatenation adds the text null; the replace
            // strips it, along with any other occurrence of that word in the lines.
            dialogText += "- " + element + System.getProperty("line.separator");
            if (dialogText.contains("null"))
                dialogText = dialogText.replaceAll("null", "");
            originalText.setText(dialogText);
        }


        DisplayMetrics size = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(size);
        int width = size.widthPixels;
        int height = size.heightPixels;

        // Full screen width, and the screen height plus 200 pixels.
        getWindow().setLayout(width, height + 200);

        // Play a sound
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // This builder-made pool is released straight away and replaced by one from the older
        // constructor with up to 6 streams.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(2)
                .setAudioAttributes(audioAttributes)
                .build();

        soundPool.release();
        soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
        // Load the sounds into memory


        soundPool.setOnLoadCompleteListener((pool, id, status) -> pool.play(id, 1, 1, 0, 0, 1));
        // The sound plays from the load-complete listener, at full volume on both channels with no
        // loop, as soon as loading finishes.
        soundId = soundPool.load(this, R.raw.sound_text_bubble, 1);
    }
    /**
     * Releases the pool and drops the reference; the sound stops with the activity.
     */
    public void onDestroy() {
        super.onDestroy();
        soundPool.release();
        soundPool = null;
    }
}
