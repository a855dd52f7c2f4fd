/*
 * Lists the signed-in user's dialogs whose spaced-repetition review has come due, and lets the
 * user open one of them. onCreate builds the views, fixes currentTime once and decides whether the
 * one-time tip panel slides in. onStart attaches a live listener to the user's database node, and
 * onStop removes it. Each callback walks the node's children and counts the repeat markers on each
 * dialog. It compares the time since that dialog's stored timerState with the threshold for that
 * count. It then fills up to four text rows with the names of due dialogs, tagging each row with
 * the dialog index that repeatDiaClick later reads.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Duration;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class RepeatTimer extends AppCompatActivity {

    /**
     * selectedDialogIndex is both the index into the diaNames array and the value stored in a
     * row's tag; it takes dialogId only when a repeatCountOne marker exists and is otherwise 0.
     */
    int                     selectedDialogIndex, dialogId, timerCount;
    ConstraintLayout        repeatPopupLayout, noRepeatLayout, polyglotLayout;
    ImageView               polyglotQuoteImage;
    Duration                elapsedTime;
    Resources               res;
    SharedPreferences       preferences;
    String                  userId, timerState;
    LocalDateTime           currentTime;

    /**
     * Seconds that must pass since a dialog's timerState before it is due, indexed by its marker
     * count minus one: 1800 s is 30 minutes, 86400 s one day, 230400 s 64 hours, 432000 s five
     * days and 2160000 s 25 days.
     */
    long[]                  thresholdSeconds = {1800, 86400, 230400, 432000, 2160000};

    List timerStates;
    /**
     * Gets one entry per repeat marker found on the current child, so its size is the marker count
     * that selects a threshold.
     */
    ArrayList<Integer> reps = new ArrayList<Integer>();
    Boolean                 repeatOneFlag, repeatTwoFlag, repeatThreeFlag, repeatFourFlag, repeatFiveFlag, repeatFinishFlag;
    ArrayList<Integer> dialogIds = new ArrayList<Integer>();
    ArrayList<String> dialogNames = new ArrayList<String>();
    private FirebaseAnalytics analytics;
    DatabaseReference databaseRef;
    ValueEventListener dueListener;
    /**
     * timerStates never holds more than one timestamp at a time, because it is cleared for each
     * child before that child's timerState is added.
     */
    public RepeatTimer() {
        timerStates = new ArrayList();
        dialogNames = new ArrayList();
    }

    /**
     * Slides the tip panel out and stores the "neverTimer" preference, which onCreate checks so
     * the tip stays hidden on later visits; a panel that is already hidden is left as it is.
     */
    public void closeMe(View view){

        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(bottomDown);
            preferences.edit().putString("neverTimer", "neverTimer").apply();
            polyglotLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Behaves exactly like closeMe: the panel slides out, is hidden and the "neverTimer"
     * preference is written, so either button suppresses the tip from then on.
     */
    public void closeMeAlways(View view) {
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation bottomDown = AnimationUtils.loadAnimation(this,
                    R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(bottomDown);
            preferences.edit().putString("neverTimer", "neverTimer").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    public void closeRepeat(View view) {
        this.finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ThreeTenABP must be initialised before LocalDateTime.now() below reads the time zone
        // data.
        AndroidThreeTen.init(this);

        setContentView(R.layout.activity_repeat_timer);

        polyglotLayout = (ConstraintLayout) findViewById(R.id.polyglot);
        polyglotQuoteImage = (ImageView) findViewById(R.id.polyglotQuote);
        // Made visible first; the neverTimer check further down then either hides it or plays the
        // slide-in.
        polyglotLayout.setVisibility(View.VISIBLE);
        preferences = this.getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);

        TextView repeatSubTitle = (TextView) findViewById(R.id.repeatNowSubTitle);
        TextView repeatNowSub2Title = (TextView) findViewById(R.id.repeatNowSub2Title);
        repeatPopupLayout = (ConstraintLayout) findViewById(R.id.repeatPopup);
        noRepeatLayout = (ConstraintLayout) findViewById(R.id.repeatNone);
        // The screen starts with the no-repeat message until the listener finds a due dialog.
        repeatPopupLayout.setVisibility(View.GONE);
        noRepeatLayout.setVisibility(View.VISIBLE);

        TextView repeatDia0 = (TextView) findViewById(R.id.dialogRepeat0);
        TextView repeatDia1 = (TextView) findViewById(R.id.dialogRepeat1);
        TextView repeatDia2 = (TextView) findViewById(R.id.dialogRepeat2);
        TextView repeatDia3 = (TextView) findViewById(R.id.dialogRepeat3);


        res = getResources();
        timerCount = 0;
        selectedDialogIndex = 0;
        // Captured once per creation, so every elapsed time in onStart is measured against the
        // moment the activity was created, not the moment data arrives.
        currentTime = LocalDateTime.now();

        if (preferences.getString("neverTimer", "").equals("neverTimer")) {
            polyglotLayout.setVisibility(View.GONE);
        } else {
            polyglotLayout.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(this,
                    R.anim.fui_slide_in_right);
            polyglotLayout.startAnimation(bottomUp);

            polyglotQuoteImage.setImageResource(R.drawable.tip_timer);
        }


        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }



    @Override
    protected void onStart() {
        super.onStart();
        // Dialog names are looked up by selectedDialogIndex, so a dialog id must be a valid index
        // into this array.
        String[] arrNames = res.getStringArray(R.array.diaNames);
        DateTimeFormatter prevfmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String currentDate = prevfmt.format(currentTime);

        // Without a signed-in user no listener is added, and the no-repeat message stays on
        // screen.
        if (FirebaseAuth.getInstance()
                .getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance()
                    .getCurrentUser().getUid();
            databaseRef = FirebaseDatabase.getInstance()
                    .getReference().child("databaseInfo").child(userId);

            // Per child, reps, selectedDialogIndex and timerStates are cleared. dialogNames,
            // dialogIds and the rows are cleared per callback; only timerCount carries over.
            dueListener = databaseRef.addValueEventListener( new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dialogNames.clear();
                    dialogIds.clear();
                    // All four rows are hidden first, so rows from an earlier callback do not
                    // remain when fewer dialogs are due now.
                    for (int i = 0; i < 4; i++) findViewById(getResources().getIdentifier("dialogRepeat" + i, "id", getPackageName())).setVisibility(View.GONE);
                    for (DataSnapshot snapshot1 : dataSnapshot.getChildren()) {
                        reps.clear();
                        selectedDialogIndex = 0;
                        timerStates.clear();
                        if (snapshot1.child("dialogId").exists()) {
                            // Firebase returns whole numbers as Long, which is narrowed to int
                            // here.
                            long n = (Long) snapshot1.child("dialogId").getValue();
                            dialogId = (int) n;


                            // Children without a timerState neither add to timerCount nor reach
                            // the row-filling loop below.
                            if (snapshot1.hasChild("timerState")) {
                                timerState = (String) snapshot1.child("timerState").getValue();
                                timerStates.add(timerState);
                                timerCount++;

                                if (snapshot1.child("repeatCountOne").exists()) {
                                    selectedDialogIndex = dialogId;
                                    repeatOneFlag = true;
                                    reps.add(1);

                                }
                                if (snapshot1.child("repeatCountTwo").exists()) {
                                    repeatTwoFlag = true;
                                    reps.add(1);
                                }
                                if (snapshot1.child("repeatCountThree").exists()) {
                                    repeatThreeFlag = true;
                                    reps.add(1);
                                }
                                if (snapshot1.child("repeatCountFour").exists()) {
                                    repeatFourFlag = true;
                                    reps.add(1);
                                }

                                if (snapshot1.child("repeatCountFive").exists()) {
                                    repeatFiveFlag = true;
                                    reps.add(1);
                                }
                                if (snapshot1.child("repeatCountFinish").exists()) {
                                    repeatFinishFlag = true;
                                    reps.add(1);
                                }
                                // a dialog is due once the time since its timer passes the threshold for its repeat count
                                if (timerCount > 0) {
                                    // timerStates was cleared for this child and then given its
                                    // single timestamp, so index 0 is this dialog's timerState; it
                                    // must match the same pattern onStart formats with.
                                    LocalDateTime timerDate = LocalDateTime.parse((String) timerStates.get(0), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
                                    elapsedTime = Duration.between(timerDate, currentTime);
                                    // The marker count picks exactly one threshold: for example,
                                    // two markers with 90000 s elapsed pass the 86400 s test and
                                    // the dialog is listed, while two markers with 3600 s fall
                                    // through to the final else.
                                    if (
                                            (elapsedTime.getSeconds() >= thresholdSeconds[0] && reps.size() == 1) ||
                                        (elapsedTime.getSeconds() >= thresholdSeconds[1] && reps.size() == 2) ||
                                            (elapsedTime.getSeconds() >= thresholdSeconds[2] && reps.size() == 3) ||
                                            (elapsedTime.getSeconds() >= thresholdSeconds[3] && reps.size() == 4) ||
                                            (elapsedTime.getSeconds() >= thresholdSeconds[4] && reps.size() == 5)
                                    ) {

                                        dialogNames.add(arrNames[selectedDialogIndex]);
                                        dialogIds.add(selectedDialogIndex);
                                        repeatPopupLayout.setVisibility(View.VISIBLE);
                                        noRepeatLayout.setVisibility(View.GONE);
                                    } else if (elapsedTime.getSeconds() >= thresholdSeconds[4] && reps.size() > 5) {
                                        timerStates.remove(0);
                                        if (--timerCount == 0) {
                                            repeatPopupLayout.setVisibility(View.GONE);
                                            noRepeatLayout.setVisibility(View.VISIBLE);
                                        }

                                    } else {
                                        repeatPopupLayout.setVisibility(View.GONE);
                                        noRepeatLayout.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    repeatPopupLayout.setVisibility(View.GONE);
                                    noRepeatLayout.setVisibility(View.VISIBLE);
                                }
                                // Rows are capped at four because only dialogRepeat0 to
                                // dialogRepeat3 exist: three names give a size of 3, while five or
                                // more stay at 4.
                                int size = 4;
                                if (dialogNames.size() < 5) {
                                    size = dialogNames.size();
                                }
                                // Runs for every child, so if a later non-due child hides the
                                // popup, it is shown again whenever any name has already been
                                // collected in this callback.
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        int resID = getResources().getIdentifier("dialogRepeat" + i, "id", getPackageName());
                                        TextView dialogText = (TextView) findViewById(resID);
                                        dialogText.setText(dialogNames.get(i));
                                        // The tag carries the dialog index that repeatDiaClick
                                        // parses back.
                                        dialogText.setTag(dialogIds.get(i));
                                        dialogText.setVisibility(View.VISIBLE);
                                        repeatPopupLayout.setVisibility(View.VISIBLE);
                                        noRepeatLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        // An open_scheduler event is logged each time the activity starts, whether or not a user
        // is signed in.
        analytics = FirebaseAnalytics.getInstance(this);
        final Bundle bundle = new Bundle();
        bundle.putInt("open_scheduler", 1);
        analytics.logEvent("open_scheduler", bundle);

    }

    /**
     * The listener added in onStart is removed here, so only one listener follows the list.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // dueListener is set only when a user was signed in during onStart, hence the null check.
        if (dueListener != null) databaseRef.removeEventListener(dueListener);
    }

    /**
     * Reads the dialog index from the tapped row's tag and stores it in the static
     * SpeakitDialogs.currentDialogId before Cate is started with FROM_ACTIVITY set to "REPEAT".
     */
    public void repeatDiaClick(View view) {

        SpeakitDialogs.currentDialogId = Integer.parseInt(view.getTag().toString());

        Intent intent = new Intent(getApplicationContext(), Cate.class);
        intent.putExtra("FROM_ACTIVITY", "REPEAT");
        startActivity(intent);

    }

}
