/*
 * Turns the letters and sounds of two pairs of string resources into one "letter - sound" string
 * each and shows them in a plain one-line list. addEntries appends in order, so the first set's
 * entries come before the second's, in the same combined order AlphabetPractice1 builds.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Word list of the alphabet lessons: each letter of Alphabet and Alphabet2 with its sound.
 */
public class Dictionary extends AppCompatActivity {
    ListView dictionaryList;
    /**
     * Filled only in onCreate; the adapter below is built on this same list.
     */
    List<String> entries = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dictionary);
        dictionaryList = (ListView) findViewById(R.id.dictionaryList);

        // split the way Alphabet and Alphabet2 split them
        addEntries(getString(R.string.alphabet0Kor).split(","), getString(R.string.alphabet0KorSound).split(","));
        // The second sound list is split on whitespace, the same way AlphabetPractice1 splits it.
        addEntries(getString(R.string.alphabet0Kor2).split(","), getString(R.string.alphabet0Kor2Sound).split("\\s+"));

        dictionaryList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, entries));
    }

    /**
     * Walks the letters; sounds must be at least as long or the indexing throws, and extra sounds
     * are ignored.
     */
    private void addEntries(String[] letters, String[] sounds) {
        for (int k = 0; k < letters.length; k++) {
            entries.add(letters[k] + " - " + sounds[k]);
        }
    }

    /**
     * Starts the lesson menu without finishing this screen.
     */
    public void goBack(View view) {
        Intent backIntent = new Intent(this, SpeakitAlphaLessons.class);
        startActivity(backIntent);
    }
}
