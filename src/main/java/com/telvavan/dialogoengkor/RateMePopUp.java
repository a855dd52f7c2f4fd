/*
 * Shows the end-of-dialog pop-up that asks the user to rate or share the app, or, after dialog 23
 * for a user without a subscription, offers the subscription options. onCreate chooses rate or
 * share mode from a SharedPreferences flag and picks the message from
 * SpeakitDialogs.currentDialogId. onStart then reads the signed-in user's Firebase Realtime
 * Database node once and, for dialog 23, switches to the subscription layout or to share mode.
 * shareResults acts on the state those steps leave behind: the visible layout, the rated flag, and
 * the expireDate and updates fields. rateMeLater plays a sound and returns to the dialogs.
 */
package com.telvavan.dialogoengkor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class RateMePopUp extends AppCompatActivity {

    /**
     * Replaced in rateMeLater and released in onDestroy; releasePlayer leaves it null.
     */
    MediaPlayer player = new MediaPlayer();
    SharedPreferences preferences;
    Button rateButton;
    Button shareButton;
    TextView popUpContent;
    TextView rateRequestText;
    ImageView resultImage;
    ConstraintLayout textLayout;
    ConstraintLayout descriptionLayout;
    /**
     * True means the shared button opens the store listing; false means it sends a share intent.
     */
    Boolean rated;
    List<String> explainTexts = new ArrayList<String>();
    List<String> rateTexts = new ArrayList<String>();
    String userId;
    DatabaseReference databaseRef;
    /**
     * Hours added to the current time to build expireDate; 240 hours is ten days.
     */
    int expireOffset = 240;
    /**
     * 0 is handled as no subscription; any other value read from the database counts as
     * subscribed.
     */
    int userStatus;

    /**
     * Entries sent with updateChildren; shareResults adds expirePurchase1 to it, and the map keeps
     * its entries from one press to the next.
     */
    Map<String, Object> updates = new HashMap<>();
    LocalDateTime purchaseDate;
    String expireDate;

    /**
     * Called before a new sound player is made and again in onDestroy; the null check makes a
     * repeated call do nothing.
     */
    private void releasePlayer() {
        // If the media player is not null, then it may be currently playing a sound.
        if (player != null) {
            // Regardless of the current state of the media player, release its resources
            // because we no longer need it.
            player.stop();
            player.release();

            // Set the media player back to null. For our code, we've decided that
            // setting the media player to null is an easy way to tell that the media player
            // is not configured to play an audio file at the moment.
            player = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_me_pop_up);

        //update views
        textLayout = findViewById(R.id.textLayout);
        descriptionLayout = findViewById(R.id.descriptionLayout);

        // The rate/share text layout starts visible; only onStart's dialog 23 path for a
        // non-subscriber swaps in the description layout, and shareResults checks which one is
        // showing.
        textLayout.setVisibility(View.VISIBLE);
        descriptionLayout.setVisibility(View.GONE);

        userStatus = 0;

        rateButton = findViewById(R.id.rateItBut2);
        shareButton = findViewById(R.id.shareResults);
        shareButton.setVisibility(View.VISIBLE);
        // initialize at true
        rated = true;

        // The same preferences file holds the rated flag that is read below and written in
        // shareResults.
        preferences = getSharedPreferences("com.telvavan.dialogoengkor", MODE_PRIVATE);

        rateButton = findViewById(R.id.rateItBut2);
        rateButton.setText(R.string.rateItBut2);

        shareButton = findViewById(R.id.shareResults);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        resultImage = findViewById(R.id.imageView3);
        popUpContent = findViewById(R.id.PopUpContent);

        shareButton.setVisibility(View.VISIBLE);

        rateRequestText = findViewById(R.id.rateRequest);

        resultImage.setImageResource(0);

        //add all first texts
        explainTexts.add(getString(R.string.explain46));
        explainTexts.add(getString(R.string.explain46));
        explainTexts.add(getString(R.string.explain59));

        //add all rate me texts
        rateTexts.add(getString(R.string.explain71));
        rateTexts.add(getString(R.string.explain82));
        rateTexts.add(getString(R.string.rateIt3StageEnd));
        rateTexts.add(getString(R.string.rateIt4StageEnd));
        rateTexts.add(getString(R.string.rateIt5StageEnd));

        // Each row holds four dialog ids, and the column decides the message: columns 0 to 2 pick
        // explainTexts 0 to 2 as HTML, and column 3 picks a rate text by id. For example, id 6
        // sits in column 2 of the third row and shows explainTexts.get(2), while id 15 sits in
        // column 3 and shows rateTexts.get(3). An id found in no row leaves the layout text.
        int[][] multiArray = {{20, 21, 22, 23}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}, {16, 17, 18, 19}};

        //reset ratedBoolean
        rated = true;

        //now check if user has already rated this app
        //check for preferences
        if (preferences.getString("ratedAlreadyString", "").equals("ratedAlreadyString")) {
            rateButton.setText(R.string.rateItBut2_0);
            rated = false;
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.rateItShare));
            shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_icon, 0, 0, 0);
            rateRequestText.setText(R.string.rateItShareText);
        } else {
            rated = true;
            shareButton.setText(getString(R.string.rateItBut1));
            rateRequestText.setText(R.string.rateRequest);
            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        for (int i = 0; i < multiArray.length; i++) {
            int element[] = multiArray[i];

            if (SpeakitDialogs.currentDialogId ==element[0]) {
                popUpContent.setText(Html.fromHtml(explainTexts.get(0)));
            }

            if (SpeakitDialogs.currentDialogId ==element[1]) {
                popUpContent.setText(Html.fromHtml(explainTexts.get(1)));

            }

            if (SpeakitDialogs.currentDialogId ==element[2]) {
                popUpContent.setText(Html.fromHtml(explainTexts.get(2)));
            }

            // Id 23 is also in column 3 but matches none of the ids below, so its text is left to
            // onStart.
            if (SpeakitDialogs.currentDialogId ==element[3]) {
                if (SpeakitDialogs.currentDialogId ==3) {
                    popUpContent.setText(rateTexts.get(1));
                }
                // Ids 7 and 11 show the same rate text.
                if (SpeakitDialogs.currentDialogId ==7) {
                    popUpContent.setText(rateTexts.get(2));
                }
                if (SpeakitDialogs.currentDialogId ==11) {
                    popUpContent.setText(rateTexts.get(2));
                }

                if (SpeakitDialogs.currentDialogId ==15) {
                    popUpContent.setText(rateTexts.get(3));
                }

                if (SpeakitDialogs.currentDialogId == 19) {
                    popUpContent.setText(rateTexts.get(4));

                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Nothing in this method runs for a signed-out user, so the layout stays as onCreate left
        // it.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {

                databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                // Reads the user node once; onCancelled does nothing, so a failed read also leaves
                // onCreate's layout in place.
                databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The whole check is skipped unless the node has a newDia23 child.
                        if (dataSnapshot.hasChild("newDia23")) {
                            if (dataSnapshot.hasChild("userStatus")) {
                                // The Realtime Database returns whole numbers as Long, so the
                                // value is cast to long before it is narrowed to int.
                                long status = (long) dataSnapshot.child("userStatus").getValue();
                                userStatus = (int) status;

                            } else {
                                userStatus = 0;
                            }
                            //show pop up info depending on subcription
                            if (userStatus == 0) {
                                //if not subscribed

                                FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child("newDia23").addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }

                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // This callback takes the current time and builds the
                                        // expiry from it. For example, a read at noon gives an
                                        // expireDate ten days later at noon, formatted as
                                        // year-month-day hour:minute:second.millisecond.
                                        purchaseDate = LocalDateTime.now();

                                        //add the expire offset to the current time stamp
                                        LocalDateTime modifiedDate = LocalDateTime.now().plusHours(expireOffset);

                                        //add expire day for firebase
                                        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        expireDate = formatter.format(modifiedDate);

                                        // Only dialog 23 switches to the description layout, and
                                        // that layout routes the next shareResults press to the
                                        // subscription branch.
                                        if (SpeakitDialogs.currentDialogId == 23) {
                                            textLayout.setVisibility(View.GONE);
                                            descriptionLayout.setVisibility(View.VISIBLE);
                                            popUpContent.setText(rateTexts.get(0));
                                            resultImage.setImageResource(R.drawable.ic_level1);
                                            shareButton.setVisibility(View.VISIBLE);
                                            shareButton.setText(R.string.chooseBut);
                                            shareButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                            rateRequestText.setText(R.string.сhooseText);

                                        }
                                    }
                                });
                            } else if (SpeakitDialogs.currentDialogId == 23) {
                                //if already subscribed
                                textLayout.setVisibility(View.VISIBLE);
                                // Subscribers at dialog 23 get the share icon and share request
                                // text with the text layout back in view; rated is not changed
                                // here, so the button still follows the flag set in onCreate.
                                descriptionLayout.setVisibility(View.GONE);

                                shareButton.setVisibility(View.VISIBLE);
                                popUpContent.setText(getString(R.string.explain32));
                                rateRequestText.setText(R.string.rateItShareText);
                                shareButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_icon, 0, 0, 0);


                            }

                        }
                    }
                });
            }
        }
    }

    /**
     * Plays a sound and goes back to the dialogs.
     */
    public void rateMeLater(View view) {

        //release player
        releasePlayer();
        // Create and setup the {@link MediaPlayer} for the audio resource
        player = MediaPlayer.create(RateMePopUp.this, R.raw.sound_text_bubble);

        // Start the audio file
        player.start();

        // This activity is not finished here, so it stays on the back stack beneath the dialogs.
        startActivity(new Intent(RateMePopUp.this, SpeakitDialogs.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees whichever player rateMeLater left running.
        releasePlayer();
    }

    /**
     * The branch depends on which layout onStart left visible, not directly on the dialog id.
     */
    public void shareResults(View view) {
        //if person has not yet purchased
        if (descriptionLayout.getVisibility() == View.VISIBLE) {

            // Sends the map as it stands before this press adds the expiry entry below.
            databaseRef.updateChildren(updates);

            Intent intent = new Intent(RateMePopUp.this, SubscriptionOptions.class);
            startActivity(intent);

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                    // The expiry that onStart's inner callback built is stored under
                    // expirePurchase1 in the user's node.
                    databaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
                    //save expiration date to firebase
                    updates.put("expirePurchase1", expireDate);
                    databaseRef.updateChildren(updates);
                }
            }
        }
        else {
            // In rate mode the press opens the store, then switches to share mode for this
            // activity and, through the preference, for later ones.
            if (rated) {
                //rate button
                try {
                    // The market scheme opens the store app; if no app can handle it,
                    // ActivityNotFoundException falls through to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }

                //update value to false
                rated = false;
                //set rated status to true
                preferences.edit().putString("ratedAlreadyString", "ratedAlreadyString").apply();
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");

                // The level picks the share message: 5 gives share0, 0 gives share1, 1 gives
                // share2, 2 and 3 both give share3, and 4 gives share4. Any other level sends the
                // intent with no text. Each message is followed by a space and the store page
                // address for this package.
                if (Levels.currentLevel == 5) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share0)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                if (Levels.currentLevel == 0) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share1)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                if (Levels.currentLevel == 1) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share2)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                if (Levels.currentLevel == 2) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share3)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                if (Levels.currentLevel == 3) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share3)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                if (Levels.currentLevel == 4) {
                    intent.putExtra(Intent.EXTRA_TEXT, (getResources().getString(R.string.share4)) + " " + "https://play.google.com/store/apps/details?id=" + getPackageName());
                }

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // START CHOOSER
                startActivity(Intent.createChooser(intent, "Send"));
            }
        }
    }
}
