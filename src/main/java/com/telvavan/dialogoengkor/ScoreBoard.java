/*
 * Shows the signed-in user's earned score, the days left out of seven since globalTimerState, and
 * which bonus images are unlocked, reading everything from the user's node under databaseInfo.
 * onCreate registers a live listener that updates the score, the expiry text and the threshold
 * images on every change. It also makes a one-time read that either judges the two stored purchase
 * expiry times or, when they are missing, writes them 240 and 480 hours ahead. Both callbacks set
 * discount25Image and discount50Image, so whichever runs last decides those two images. onDestroy
 * removes the live listener.
 */
package com.telvavan.dialogoengkor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class ScoreBoard extends AppCompatActivity {

    DatabaseReference databaseRef;
    ValueEventListener scoreListener;
    LocalDateTime currentTime;
    TextView earningsText, expDateText;
    ImageView discount20Image, discount40Image, discount25Image, discount50Image;
    ImageView access3Image, access4Image;
    /**
     * Holds a static copy of the last score read, which is set to 0 when the node has none and
     * outlives this activity.
     */
    public static int sharedEarnedScore;
    long earnedScore;
    String timerPurchase, globalTimerState;
    /**
     * Each image unlocks once the score reaches its threshold: the test earnedScore > threshold -
     * 1 is the same as >=, so a score of 45 unlocks bonus11 and bonus22 but not bonus33 at 55.
     */
    int bonus55Threshold = 80, bonus66Threshold=120, bonus11Threshold=25, bonus22Threshold=45, bonus33Threshold=55, bonus44Threshold=65;
    /**
     * Scores below 21 show the scoreBoard8 text instead of the remaining days.
     */
    int minimumScore = 21;
    /**
     * Hours added to the current time when the purchase expiries are first written: 240 hours is
     * ten days and 480 hours twenty days.
     */
    int expiryOffsetOne = 240;
    int expiryOffsetTwo = 480;


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_score_board);

        earningsText = findViewById(R.id.earningsAmount);
        expDateText = findViewById(R.id.expDate);
        discount25Image = findViewById(R.id.discount25);
        discount50Image = findViewById(R.id.discount50);
        discount20Image = findViewById(R.id.discount20);
        discount40Image = findViewById(R.id.discount40);
        access3Image = findViewById(R.id.access3);
        access4Image = findViewById(R.id.access4);
        currentTime = LocalDateTime.now();
        DateTimeFormatter prevfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // timerPurchase starts as the creation time and is overwritten only when new expiries are
        // written.
        timerPurchase = prevfmt.format(currentTime);



        if (FirebaseAuth.getInstance()
                .getCurrentUser() != null) {
            String userId = FirebaseAuth.getInstance()
                    .getCurrentUser().getUid();
            databaseRef = FirebaseDatabase.getInstance()
                    .getReference().child("databaseInfo").child(userId);

            // Fires once with the current data and again on each change to the node, including the
            // writes made further down in this file.
            scoreListener = databaseRef.addValueEventListener(new ValueEventListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.hasChild("earnedScore")){
                        // Firebase returns whole numbers as Long, so the value is cast to Long
                        // before being copied into the static int.
                        earnedScore = (Long) dataSnapshot.child("earnedScore").getValue();
                        sharedEarnedScore =(int) earnedScore;
                        earningsText.setText(Long.toString(earnedScore));


                        if(earnedScore < minimumScore) {

                            expDateText.setText(R.string.scoreBoard8);

                        } else {

                            // With no globalTimerState, the expiry text keeps whatever it showed
                            // before.
                            if(dataSnapshot.hasChild("globalTimerState")){
                                globalTimerState = (String) dataSnapshot.child("globalTimerState").getValue();

                                DateTimeFormatter prevfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                LocalDateTime timerDate = LocalDateTime.parse(globalTimerState, prevfmt);
                                // currentTime is the creation time unless the one-time read below
                                // has already replaced it.
                                Duration elapsedTime = Duration.between(timerDate, currentTime);

                                // scoreBoard3 is used when the number shown, 7 minus the elapsed
                                // days, is exactly 1 and scoreBoard4 otherwise; 2 days give 5.
                                if (7 - elapsedTime.toDays() == 1) {
                                    expDateText.setText(getString(R.string.scoreBoard1)+" "+
                                            (7 - elapsedTime.toDays())+ " " + getString(R.string.scoreBoard3));
                                } else {
                                    expDateText.setText(getString(R.string.scoreBoard1)+" "+
                                            (7 - elapsedTime.toDays())+ " " + getString(R.string.scoreBoard4));
                                }

                            }
                        }

                    } else {
                        // A node without earnedScore gets 0 written, which fires this listener
                        // again with the score present; the earnedScore field keeps its previous
                        // value, initially 0, for the image checks below.
                        sharedEarnedScore = 0;
                        Map<String, Object> data = new HashMap<>();
                        data.put("earnedScore", sharedEarnedScore);
                        databaseRef.updateChildren(data);

                    }
                    // These checks run on every callback and never set an image back, so once an
                    // image is unlocked it stays unlocked even if the score later falls.
                    if(earnedScore > bonus11Threshold - 1){
                        access3Image.setImageResource(R.drawable.bonus11);
                    }
                    if(earnedScore > bonus22Threshold - 1) {
                        access4Image.setImageResource(R.drawable.bonus22);
                    }
                    if(earnedScore > bonus33Threshold - 1) {
                        discount20Image.setImageResource(R.drawable.bonus33);
                    }
                    if(earnedScore > bonus44Threshold - 1) {
                        discount40Image.setImageResource(R.drawable.bonus44);
                    }
                    if(earnedScore > bonus55Threshold - 1) {
                        discount25Image.setImageResource(R.drawable.bonus55);
                    }
                    if(earnedScore > bonus66Threshold - 1) {
                        discount50Image.setImageResource(R.drawable.bonus66);
                    }

                    Animation rotate = AnimationUtils
                            .loadAnimation(ScoreBoard.this,
                            R.anim.rotate2);

                    // The spin plays only when the score equals a threshold exactly, and only for
                    // the first four thresholds; reaching 80 or 120 changes the image without
                    // animation.
                    if(earnedScore == bonus11Threshold) {
                        access3Image.setImageResource(R.drawable.bonus11);
                        access3Image.startAnimation(rotate);
                    }
                    if(earnedScore == bonus22Threshold) {
                        access4Image.setImageResource(R.drawable.bonus22);
                        access4Image.startAnimation(rotate);
                    }

                    if(earnedScore == bonus33Threshold) {
                        discount20Image.setImageResource(R.drawable.bonus33);
                        discount20Image.startAnimation(rotate);
                    }
                    if(earnedScore == bonus44Threshold) {
                        discount40Image.setImageResource(R.drawable.bonus44);
                        discount40Image.startAnimation(rotate);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        // The event is logged on every creation, whether or not a user is signed in.
        analytics = FirebaseAnalytics.getInstance(this);
        final Bundle bundle = new Bundle();
        bundle.putInt("open_ScoreBoard",1);
        analytics.logEvent("open_ScoreBoard", bundle);

        // databaseRef is assigned again with the same path as above, and it is this reference that
        // onDestroy uses.
        if (FirebaseAuth.getInstance()
                .getCurrentUser() != null) {
            String userId = FirebaseAuth.getInstance()
                    .getCurrentUser().getUid();
            databaseRef = FirebaseDatabase.getInstance()
                    .getReference().child("databaseInfo").child(userId);


            // A single read, so later changes to the expiry fields are not followed.
            databaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    boolean purchase1 = dataSnapshot.hasChild("expirePurchase1");
                    boolean purchase2 = dataSnapshot.hasChild("expirePurchase2");
                    // Both expiry fields must exist; if only one does, the else branch rewrites
                    // both.
                    if (purchase1 && purchase2) {
                        String timerPurchaseDate1 = (String) dataSnapshot.child("expirePurchase1").getValue();
                        String timerPurchaseDate2 = (String) dataSnapshot.child("expirePurchase2").getValue();
                        DateTimeFormatter prevfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                        LocalDateTime timerDate1 = LocalDateTime.parse(timerPurchaseDate1, prevfmt);
                        LocalDateTime timerDate2 = LocalDateTime.parse(timerPurchaseDate2, prevfmt);

                        // The duration from now to each expiry is negative once that expiry has
                        // passed.
                        Duration elapsedTime1 = Duration.between(currentTime, timerDate1);
                        Duration elapsedTime2 = Duration.between(currentTime, timerDate2);
                        // For example, if expirePurchase2 has passed, discount25Image first gets
                        // bonus5, but it is set back to bonus55 below while expirePurchase1 is
                        // still ahead, so bonus5 remains only when both have passed.
                        if (elapsedTime2.getSeconds() < 0) {

                            discount25Image.setImageResource(R.drawable.bonus5);

                        } else {
                            discount25Image.setImageResource(R.drawable.bonus55);
                        }
                        // An expired expirePurchase1 gives bonus6 on discount50Image; otherwise it
                        // gets bonus66.
                        if (elapsedTime1.getSeconds() < 0) {
                            discount50Image.setImageResource(R.drawable.bonus6);
                        } else {
                            discount50Image.setImageResource(R.drawable.bonus66);
                            discount25Image.setImageResource(R.drawable.bonus55);
                        }
                    } else {
                        //add the timer
                        discount25Image.setImageResource(R.drawable.bonus55);
                        discount50Image.setImageResource(R.drawable.bonus66);

                        // currentTime is replaced here, so later score callbacks measure the
                        // seven-day count against this moment instead of the creation time.
                        currentTime = LocalDateTime.now();
                        LocalDateTime timerExpires1 = LocalDateTime.now().plusHours(expiryOffsetOne);
                        LocalDateTime timerExpires2 = LocalDateTime.now().plusHours(expiryOffsetTwo);
                        DateTimeFormatter prevfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

                        timerPurchase = prevfmt.format(currentTime);
                        String timerExpire1 = prevfmt.format(timerExpires1);
                        String timerExpire2 = prevfmt.format(timerExpires2);

                        // One updateChildren call writes all three fields together, and because
                        // the live listener watches the same node, this change also triggers a
                        // score callback.
                        Map<String, Object> data = new HashMap<>();
                        data.put("timerPurchase", timerPurchase);
                        data.put("expirePurchase1", timerExpire1);
                        data.put("expirePurchase2", timerExpire2);
                        databaseRef.updateChildren(data);

                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }



    /**
     * The dialog id is placed in the static field rather than passed as an intent extra.
     */
    public void buyMe(View view) {


        SpeakitDialogs.currentDialogId = 3;
        Intent intent = new Intent(this, SubscriptionOptions.class);
        startActivity(intent);

    }

    /**
     * open3 and open4 open the same ListenRepeat screen and differ only in the id stored first: 2
     * here and 3 in open4.
     */
    public void open3(View view) {


        SpeakitDialogs.currentDialogId = 2;
        Intent intent = new Intent(this, ListenRepeat.class);
        startActivity(intent);


    }

    public void open4(View view) {


        SpeakitDialogs.currentDialogId = 3;
        Intent intent = new Intent(this, ListenRepeat.class);
        startActivity(intent);

    }

    private FirebaseAnalytics analytics;

    public void closeBonus(View view) {
        this.finish();
    }

    /**
     * The score listener added in onCreate is removed here, so a closed board no longer updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scoreListener is set only when a user was signed in during onCreate, hence the null
        // check.
        if (scoreListener != null) databaseRef.removeEventListener(scoreListener);
    }
}
