/*
 * Inflates the activity_hint layout when the screen is created and does nothing else.
 */
package com.telvavan.dialogoengkor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityHint extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);
    }
}
