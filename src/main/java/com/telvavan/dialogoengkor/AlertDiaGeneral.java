/*
 * Shows a two-button dialog screen whose texts and button actions depend on the FROM_ACTIVITY
 * extra. "BUY" sets the sign-up texts and clears isRepeat, and "REPEAT" sets the warning texts and
 * keeps isRepeat true. In repeat mode the yes button opens ListenRepeat and the no button opens
 * Cate. Otherwise yes opens SubscriptionOptions and closes this screen, and no only closes it. The
 * window background is then made transparent.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlertDiaGeneral extends AppCompatActivity {
    /**
     * Both buttons read this when clicked. It starts true, so any extra other than "BUY" keeps the
     * repeat behaviour.
     */
    boolean isRepeat;
    TextView contentText;
    TextView titleText;
    TextView yesButton;
    TextView noButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_dia_general);
        isRepeat = true;
        this.getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);
        contentText = findViewById(R.id.alarmContent);
        titleText = findViewById(R.id.alarmTitle);
        yesButton = findViewById(R.id.alarmYes);
        noButton = findViewById(R.id.alarmNo);
        // A value other than "BUY" or "REPEAT" changes no text, so the layout's own texts stay and
        // isRepeat stays true.
        String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
        if (fromActivity != null) {
            if (fromActivity.equals("BUY")) {
                contentText.setText(getString(R.string.sighUpAlertText));
                titleText.setText(getString(R.string.sighUpAlertTitle));
                yesButton.setText(getString(R.string.sighUpAlertYes));
                noButton.setText(getString(R.string.sighUpAlertNo));
                isRepeat = false;
            } else if (fromActivity.equals("REPEAT")) {
                contentText.setText(getString(R.string.warningAlertText));
                titleText.setText(getString(R.string.warningAlertTitle));
                yesButton.setText(getString(R.string.warningAlertYes));
                noButton.setText(getString(R.string.warningAlertNo));
                isRepeat = true;
            }
        } else finish();
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In repeat mode this screen is not finished, so it stays open under ListenRepeat.
                if (isRepeat) {
                    Intent intent = new Intent(AlertDiaGeneral.this, ListenRepeat.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(AlertDiaGeneral.this, SubscriptionOptions.class);
                    startActivity(intent);
                    finish();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Repeat mode opens Cate, tagged as coming from SPEAKITDIALOGS, and keeps this
                // screen open. Buy mode just closes it.
                if (isRepeat) {
                    Intent diaActivity = new Intent(AlertDiaGeneral.this, Cate.class);
                    diaActivity.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS");
                    startActivity(diaActivity);
                } else finish();
            }
        });
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
