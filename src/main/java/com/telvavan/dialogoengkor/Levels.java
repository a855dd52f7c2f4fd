/*
 * Runs the level-selection screen. Tapping a level stores its number in the static currentLevel,
 * records it as userLevel for the signed-in user in Firebase, and opens SpeakitDialogs. While the
 * screen is started, a listener on the user's databaseInfo node decides two things: whether to
 * reveal the review-schedule button, and whether to forward a user arriving from onboarding with
 * no saved dialogue once to ListenRepeat. A tip card shows until a neverLevel preference is saved.
 * The remaining handlers only open other screens.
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

public class Levels extends AppCompatActivity {
  ProgressBar progressBar;
  String onboardingFlag;
  static String[] levelNames = new String[6];
  /**
   * Static so that other screens share one value; LatestActivityAlert and Levels2.clickLevel also
   * set it.
   */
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
  ImageView polyglotQuoteImage;
  SharedPreferences prefs;

  public void bonusOpen(View view) {
    startActivity(new Intent(getApplicationContext(), BonusMain.class));
  }

  public void clickLevel(View view) {
    // Each level view carries its number as a tag; a non-numeric tag throws NumberFormatException
    // before anything else runs.
    currentLevel = Integer.parseInt(view.getTag().toString());
    progressBar.setVisibility(View.VISIBLE);
    Intent intent = new Intent(getApplicationContext(), SpeakitDialogs.class);
    // The chosen level travels both in the levelID extra and in the static currentLevel.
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
      // Only userLevel is changed; the other children under the user's node keep their values.
      userLevelReference.updateChildren(levelNumber);
    }
    startActivity(intent);
  }

  public void closeMe(View view) {
    // Only a visible card is animated out and gets its neverLevel flag saved; onCreate reads that
    // flag to keep the card hidden on later visits.
    if (polyglotLayout.getVisibility() == View.VISIBLE) {
      Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
      polyglotLayout.startAnimation(slideOut);
      // save card preference in SHared prefs
      prefs.edit().putString("neverLevel", "neverLevel").apply();
      polyglotLayout.setVisibility(View.GONE);
    }
  }

  public void closeMeAlways(View view) {
    // Runs the same steps as closeMe: animate out, save neverLevel, then set the card GONE.
    if (polyglotLayout.getVisibility() == View.VISIBLE) {
      Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
      polyglotLayout.startAnimation(slideOut);
      // save card preference in SHared prefs
      prefs.edit().putString("neverLevel", "neverLevel").apply();
      polyglotLayout.setVisibility(View.GONE);
    }
  }

  public void feedbackOpen(View view) {
    Intent intent = new Intent(getApplicationContext(), Feedback.class);
    startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Enabled before setContentView so the layout can draw behind the system bars.
    EdgeToEdge.enable(this);
    setContentView(R.layout.activity_levels);
    reviewScheduleButton = (Button)findViewById(R.id.yourRevSched);
    prefs = this.getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);

    // polyglot tip card
    polyglotLayout = (ConstraintLayout)findViewById(R.id.polyglot);
    polyglotQuoteImage = (ImageView)findViewById(R.id.polyglotQuote);
    Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.scale3);
    // onStart runs after this and sets the animated button INVISIBLE until the listener finds a
    // completed repeat.
    reviewScheduleButton.startAnimation(scaleUp);
      currentLevel = 0;// current level is reset to 0
    progressBar = (ProgressBar)findViewById(R.id.progressBar2);
    // The empty default means the card shows until one of the close handlers stores neverLevel.
    if (prefs.getString("neverLevel", "").equals("neverLevel")) {
      polyglotLayout.setVisibility(View.GONE);
    } else {
      polyglotLayout.setVisibility(View.VISIBLE);
      Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.fui_slide_in_right);
      polyglotLayout.startAnimation(slideIn);
      polyglotQuoteImage.setImageResource(R.drawable.tip_level);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reset to yes on each start; the listener switches it to no once a child with a saved
    // dialogue is found.
    onboardingFlag = "yes";
    reviewScheduleButton.setVisibility(View.INVISIBLE);
    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
      userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
    } else {
      return; // nothing to read for a signed-out user
    }
    // The listener watches the whole user node, so any change under it reruns onDataChange while
    // the screen is started.
    databaseReference = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
    // a saved dialogue skips onboarding; otherwise users coming from onboarding go on to ListenRepeat
    levelsListener = databaseReference.addValueEventListener(new ValueEventListener() {
      @Override public void onCancelled(DatabaseError databaseError) {
        // Failed to read value
      }

      @Override public void onDataChange(DataSnapshot dataSnapshot) {
        if (dataSnapshot.hasChild("userStatus")) {
          // Firebase returns whole numbers as Long, so the value is cast to long and then narrowed
          // to int; a missing child means 0.
          long val = (long)dataSnapshot.child("userStatus").getValue();
          userStatus = (int)val;
        } else {
          userStatus = 0;
        }
        // Children are checked in order. The first one with dialogId ends the loop, and it shows
        // the review button only if it also has repeatCountOne.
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
                Intent intent = new Intent(Levels.this, ListenRepeat.class);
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
