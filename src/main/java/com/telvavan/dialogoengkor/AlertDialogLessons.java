/*
 * Reads the FROM_ACTIVITY extra once in onCreate to pick the title and body text. "CATE" and
 * "LISTENREPEAT" use fixed strings. "SPEAKITDIALOGS2" and "REPEAT" take the title from diaNames at
 * the index in the static SpeakitDialogs.currentDialogId and keep a fixed body. The preferences
 * file opened here is written only by the no button, and the window background is made transparent
 * at the end.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Info dialog whose texts depend on the FROM_ACTIVITY extra. It closes on the yes button or via
 * closeMe; LISTENREPEAT also offers the no button, which stores "showAgain".
 */
public class AlertDialogLessons extends AppCompatActivity {
    Resources resources;
    SharedPreferences prefs;
    TextView contentText;
    TextView titleText;
    TextView yesButton;
    TextView noButton;
    /**
     * Only the length of this array is read, and it limits the title search to indices 0 to 23.
     */
    int[] lessonOrder = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    /**
     * Closes the dialog in the same way as the yes button. No listener in this file calls it.
     */
    public void closeMe(View v) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dialog_lessons);
        resources = getResources();
        // This array is indexed by the current dialog id below. It needs an entry for any id from
        // 0 to 23 that can be current.
        String[] diaNames = resources.getStringArray(R.array.diaNames);
        prefs = this.getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);
        contentText = findViewById(R.id.alarmLessonsContent);
        titleText = findViewById(R.id.alarmLessonsTitle);
        yesButton = findViewById(R.id.alarmLessonsYes);
        noButton = findViewById(R.id.alarmLessonsNo);
        // Hidden before the extra is read. LISTENREPEAT shows it.
        noButton.setVisibility(View.GONE);
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        if (fromActivity != null) {
            if (fromActivity.equals("CATE")) {
                contentText.setText(getString(R.string.whyCateMessage));
                titleText.setText(getString(R.string.whyCateTitle));
            } else if (fromActivity.equals("LISTENREPEAT")) {
                contentText.setText(getString(R.string.explain9));
                titleText.setText(getString(R.string.speakAlertTitle));
                noButton.setVisibility(View.VISIBLE);
            } else if (fromActivity.equals("SPEAKITDIALOGS2") || fromActivity.equals("REPEAT")) {
                // The title is set only when currentDialogId is between 0 and 23. For example, id
                // 5 gives diaNames[5], while id 30 or -1 leaves the layout's title unchanged.
                for (int i = 0; i < lessonOrder.length; i++) {
                    if (SpeakitDialogs.currentDialogId == i) {
                        titleText.setText(diaNames[i]);
                    }
                }
                contentText.setText(getString(R.string.whyRepeatMessage));
            }
        } else finish();
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply() writes "no" under "showAgain" in the background before the dialog
                // closes. Nothing in this file reads it back.
                prefs.edit().putString("showAgain", "no").apply();
                finish();
            }
        });
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
