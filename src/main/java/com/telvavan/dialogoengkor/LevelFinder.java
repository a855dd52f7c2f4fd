/*
 * Lets the user pick a starting point by tapping one of three tagged views. Each choice sets
 * SpeakitDialogs.currentDialogId and opens ListenRepeat. Each tap also records a level flag in the
 * shared preferences file named by prefsName.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class LevelFinder extends AppCompatActivity {

  SharedPreferences prefs;
  String prefsName = "com.telvavan.dialogoengkor";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_level_finder);
    prefs = this.getSharedPreferences(prefsName, MODE_PRIVATE);
  }

  public void openOptionDia(View view) {
    // The flag is written before the tag is parsed, so it is saved even when parsing then throws.
    prefs.edit().putString("level", "level").apply();
    // Tags 0, 1 and 2 map to dialogues 20, 21 and 22. Any other number leaves SpeakitDialogs.currentDialogId
    // unchanged, and a non-numeric tag throws NumberFormatException.
    if (Integer.parseInt(view.getTag().toString()) == 0) {
      SpeakitDialogs.currentDialogId = 20;
    }
    if (Integer.parseInt(view.getTag().toString()) == 1) {
      SpeakitDialogs.currentDialogId = 21;
    }
    if (Integer.parseInt(view.getTag().toString()) == 2) {
      SpeakitDialogs.currentDialogId = 22;
    }
    // ListenRepeat starts even when the tag matched no branch, and in that case it gets the
    // previous dialogue id.
    startActivity(new Intent(this, ListenRepeat.class));
  }
}
