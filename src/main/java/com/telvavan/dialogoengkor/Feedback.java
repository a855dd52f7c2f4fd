/*
 * Lets the user rate the app and send feedback by email, shown as a dialog over the previous
 * screen through a transparent window background. The rating button's listener sends ratings above
 * 3 to the app's store listing. Lower ratings reveal the email form, prefilled with a prompt the
 * user can edit. sendMessageOpen reveals the same form without rating first. submitRating builds
 * an email send intent to supportEmail with the typed text, offers it through a chooser, and
 * closes the screen when the chooser starts.
 */
package com.telvavan.dialogoengkor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Feedback extends AppCompatActivity {

    RatingBar ratingBar;
    Button submitRatingButton;
    boolean ratingSent;
    Button sendMessageButton;
    TextView orAnotherActivityText;
    LinearLayout emailLayout;
    private EditText messageEditText;
    // important email details
    String messageText;
    /**
     * Comma-separated recipient list; submitRating splits it on commas, so this single address
     * becomes a one-element array.
     */
    String supportEmail = "info@mail.example";
    String recipientEmail;

    /**
     * Closes the screen without sending anything; it takes a View so it can serve as a click
     * handler.
     */
    public void closeBonus(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The views are looked up first, then both buttons and the helper text are made visible
        // and the rating button gets its listener.
        super.onCreate(bundle);
        setContentView(R.layout.activity_feedback);
        emailLayout = (LinearLayout)findViewById(R.id.emailLinerLayout);
        final EditText myEditText = (EditText)findViewById(R.id.edit_text_to);

        // email message UI
        messageEditText = (EditText)findViewById(R.id.edit_text_message);
        // rating button
        submitRatingButton = (Button)findViewById(R.id.submitRatingBut);
        // The same button is relabeled as a send button by other paths, so each creation resets it
        // to the rating title.
        submitRatingButton.setText(R.string.rate_dialog_title);
        submitRatingButton.setVisibility(View.VISIBLE);
        sendMessageButton = (Button)findViewById(R.id.sendMessageBut);
        sendMessageButton.setVisibility(View.VISIBLE);
        orAnotherActivityText = (TextView)findViewById(R.id.orAnotherAct);
        orAnotherActivityText.setVisibility(View.VISIBLE);
        ratingBar = (RatingBar)findViewById(R.id.myRatingBar);
        submitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ratingSent = true;
                // getRating returns a float, so 3.5 counts as above 3, while exactly 3 opens the
                // email form.
                if (ratingBar.getRating() > 3) {
                    // The market scheme asks an installed store app to open the listing for this
                    // app's package name.
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // If no app handles the market scheme, the store's web page for the same
                        // package is opened instead.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                } else {
                    // otherwise open the e-mail form
                    submitRatingButton.setVisibility(View.INVISIBLE);
                    submitRatingButton.setText(R.string.send_but);
                    emailLayout.setVisibility(View.VISIBLE);
                    // Prefills the message with a prompt string that the user can edit before
                    // sending.
                    messageEditText.setText(R.string.rate_text);
                }
            }
        });
        // transparent window background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the form and the button directly, undoing the INVISIBLE state that the low-rating
     * branch sets.
     */
    public void sendMessageOpen(View view) {
        emailLayout.setVisibility(View.VISIBLE);
        submitRatingButton.setVisibility(View.VISIBLE);
        submitRatingButton.setText(R.string.send_but);
    }

    public void submitRating(View view) {
        // The text is read at send time, so edits made after the form opened are included.
        messageText = messageEditText.getText().toString();
        recipientEmail = supportEmail;
        String[] recipients = recipientEmail.split(",");
        String subject = getString(R.string.subjectEmail2);
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        mIntent.putExtra(Intent.EXTRA_TEXT, messageText);
        // The message/rfc822 type limits the chooser to apps that handle email.
        mIntent.setType("message/rfc822");

        try {
            // try to open an email client in case it is installed
            startActivity(Intent.createChooser(mIntent, "Send message with ..."));
            finish();
            submitRatingButton.setText(R.string.emailClient);
        } catch (ActivityNotFoundException e) {
            //pop up an error message in case an email client is not available in the smartphone
            Toast.makeText(this, R.string.noEmailClient, Toast.LENGTH_SHORT).show();
        }
    }
}
