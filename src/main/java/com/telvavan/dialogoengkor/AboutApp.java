/*
 * Shows an about screen: two text views are filled from HTML string resources, a close image
 * finishes the activity, and the root view is padded by the system bar insets so nothing sits
 * under them.
 */
package com.telvavan.dialogoengkor;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class AboutApp extends AppCompatActivity {

    TextView textView;
    TextView hiddenTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        hiddenTextView = findViewById(R.id.textView59Hide);
        textView = findViewById(R.id.textView59);
        String aboutApp = getResources().getString(R.string.threekeys);
        String hiddenKeys = getResources().getString(R.string.keyDetails);

        // Flag 0 parses the resource in legacy HTML mode, so markup tags render as styled text
        // instead of showing literally; the hidden view's text is parsed the same way.
        textView.setText(Html.fromHtml(aboutApp, 0));
        hiddenTextView.setText(Html.fromHtml(hiddenKeys, 0));

        ImageView btn = (ImageView) findViewById(R.id.closeButton3);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Each inset pass pads the root by the current system bar sizes and returns the insets
        // unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
    }
}
