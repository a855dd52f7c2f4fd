/*
 * Runs a second level-selection screen on activity_levels2. Tapping a level sets both its own
 * static currentLevel and Levels.currentLevel, writes userLevel for the signed-in user, and opens
 * SpeakitDialogs. onStart attaches a Firebase listener on the user's databaseInfo node, and onStop
 * removes it. That listener shows the review-schedule button after a completed repeat, or forwards
 * onboarding users once to ListenRepeat. The tip card is made visible on every create.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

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
import java.util.Map;

import androidx.activity.EdgeToEdge;

public class Levels2 extends AppCompatActivity {
  ProgressBar progressBar;
  String onboardingFlag;
  static int currentLevel;
  static ArrayList<String> listOfLevels = new ArrayList();
  DatabaseReference userLevelReference;
  String userId;
  DatabaseReference databaseReference;
  ValueEventListener levelsListener;
  Boolean repeatDone;
  int userStatus;
  Button reviewScheduleButton;
  ConstraintLayout polyglotLayout;
  SharedPreferences prefs;

  public void bonusOpen(View view) {
    startActivity(new Intent(getApplicationContext(), BonusMain.class));
  }

  public void clickLevel(View view) {
    // The chained assignment keeps Levels.currentLevel in step, so screens that read that field
    // see the level chosen here.
    currentLevel = Levels.currentLevel = Integer.parseInt(view.getTag().toString());
    progressBar.setVisibility(View.VISIBLE);
    Intent intent = new Intent(getApplicationContext(), SpeakitDialogs.class);
    intent.putExtra("levelID", currentLevel);
    // add the current level to database
    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
      userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }
    // userId is refreshed only when a user is signed in; otherwise the previous value, if any, is used.
    if (userId != null) {
      userLevelReference = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
      Map<String, Object> levelNumber = new HashMap<String, Object>();
      levelNumber.put("userLevel", currentLevel);
      // For example, tag 2 stores userLevel 2 and also passes levelID 2 to SpeakitDialogs.
      userLevelReference.updateChildren(levelNumber);
    }
    startActivity(intent);
  }

  public void closeMe(View view) {
    // Hides the card for now only: INVISIBLE still reserves its space in the layout, and nothing
    // is saved, so it shows again on the next create.
    polyglotLayout.setVisibility(View.INVISIBLE);
  }

  public void closeMeAlways(View view) {
    // GONE also frees the card's space in the layout.
    polyglotLayout.setVisibility(View.GONE);
    // save card preference in SHared prefs
    prefs.edit().putString("neverLevel", "neverLevel").apply();
  }

  public void feedbackOpen(View view) {
    Intent intent = new Intent(getApplicationContext(), Feedback.class);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_levels2);
    reviewScheduleButton = (Button)findViewById(R.id.yourRevSched);
    prefs = this.getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);

    // polyglot tip card
    polyglotLayout = (ConstraintLayout)findViewById(R.id.polyglot);
    ImageView polyglotQuoteImage = (ImageView)findViewById(R.id.polyglotQuote);
     // Shown on every create, whatever neverLevel preference has been saved.
     polyglotLayout.setVisibility(View.VISIBLE);
    Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale3);
    reviewScheduleButton.startAnimation(scaleUp);
    currentLevel = 0;// current level is reset to 0
    progressBar = (ProgressBar)findViewById(R.id.progressBar2);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reset on every start, before the data is read again.
    onboardingFlag = "yes";
    // Stays hidden until the listener finds a saved dialogue that also has repeatCountOne.
    reviewScheduleButton.setVisibility(View.INVISIBLE);
    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
      userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    } else {
      return; // nothing to read for a signed-out user
    }
    databaseReference = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
    // a saved dialogue skips onboarding; otherwise users coming from onboarding go on to ListenRepeat
    levelsListener = databaseReference.addValueEventListener(new ValueEventListener() {
      @Override public void onCancelled(DatabaseError databaseError) {
        // Failed to read value
      }

      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.hasChild("userStatus")) {
          ((Long)dataSnapshot.child("userStatus").getValue()).longValue();
        } else {
          userStatus = 0;
        }
        // Children are checked in order, and the first one with dialogId ends the loop.
        for (DataSnapshot ds : dataSnapshot.getChildren()) {
          if (ds.hasChild("dialogId")) {
            onboardingFlag = "no";
            if (ds.hasChild("repeatCountOne")) {
              repeatDone = true;
              onboardingFlag = "no";
              reviewScheduleButton.setVisibility(View.VISIBLE);
            }
            break;
          }else{
            // Until such a child is found, each child without dialogId checks whether this screen
            // was opened from onboarding.
            String fromActivity = getIntent().getStringExtra("FROM_ACTIVITY");
            if (fromActivity != null) {
              if (fromActivity.equals("ONBOARDING") && onboardingFlag == "yes") {
                Intent intent = new Intent(Levels2.this, ListenRepeat.class);
                // The forwarded intent carries FROM_ACTIVITY as NAVIGATION rather than ONBOARDING.
                intent.putExtra("FROM_ACTIVITY", "NAVIGATION");
                startActivity(intent);
                getIntent().removeExtra("FROM_ACTIVITY"); // forwards once, not again on return
                break;
              }
            }
          }
        }
      }
    });

  }

  /** The listener added in onStart reads only while the screen shows. */
  @Override
  protected void onStop() {
    super.onStop();
    // levelsListener is null only if onStart has never added one, as happens when no user was
    // signed in.
    if (levelsListener != null) {
      databaseReference.removeEventListener(levelsListener);
    }
  }

  public void subscripDetailOpen(View view) {
    startActivity(new Intent(getApplicationContext(), SubscriptionOptions.class));
  }

  public void scoreBoardOpen(View view) {
    startActivity(new Intent(getApplicationContext(), ScoreBoard.class));
  }

  public void openRepTimer(View view) {
    startActivity(new Intent(getApplicationContext(), RepeatTimer.class));
  }

}
