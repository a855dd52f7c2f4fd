/*
 * Shows the activity_before_after layout on a transparent window background, so the screen that
 * opened it stays visible behind it; closeMe finishes the activity to return there.
 */
package com.telvavan.dialogoengkor;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Popup that VocabTraining opens on top of itself for dialogues 0 and 1. It shows the
 * activity_before_after text and closes through closeMe.
 */
public class BeforeAfter extends AppCompatActivity {

    /**
     * Bound from the layout; finishing returns to whatever started this popup.
     */
    public void closeMe(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_before_after);
        // Replaces the window's default background after the content view is set.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
