/*
 * Shows a resume prompt for the last saved dialogue, naming it from diaNames. It offers two ways
 * back in: openLatestAct jumps to the saved activity for that dialogue, and openLatestLev opens
 * the dialogue list. Both derive Levels.currentLevel from the saved dialogue index before starting
 * the next screen. openLatestAct also stores that level as userLevel under the signed-in user's
 * databaseInfo node, using the reference that onStart prepares. onCreate copies the saved index
 * into the shared dialogue id.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Offers to resume the stored dialogue and activity, chosen by LoginPaymentCheck.lastDiaNum and LoginPaymentCheck.lastStageNum.
 */
public class LatestActivityAlert extends AppCompatActivity {

  TextView alertDialogText;
  Resources res;
  DatabaseReference databaseReference;
  String userId;
  Intent nextIntent;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_latest_alert);
    res = getResources();
    alertDialogText = (TextView)findViewById(R.id.alertDia);
    // The text is filled in below even though the view starts hidden; this class never changes its
    // visibility again.
    alertDialogText.setVisibility(View.GONE);
    String[] diaNames = res.getStringArray(R.array.diaNames);
    // LoginPaymentCheck.lastDiaNum indexes diaNames, so it must be within the array bounds or onCreate throws.
    alertDialogText.setText(diaNames[LoginPaymentCheck.lastDiaNum]);
    // Copies the index so that screens reading SpeakitDialogs.currentDialogId, such as IntroDialogue and
    // IntroEnd, show the same dialogue.
    SpeakitDialogs.currentDialogId = LoginPaymentCheck.lastDiaNum;
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // databaseReference stays null when getCurrentUser() returns null, and openLatestAct then skips the
    // database write.
    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
      userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
      // Each user's data lives under databaseInfo/<uid>; openLatestAct writes userLevel to that
      // node.
      databaseReference = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
    }
  }

  /**
   * LoginPaymentCheck.lastStageNum 0, 1 and 2 open ListenRepeat, 3 opens Recreate, 4 Cate, 5 Harry and 6 SpeakTest.
   * Any other value leaves nextIntent as it was.
   */
  public void openLatestAct(View view) {
    if (LoginPaymentCheck.lastStageNum == 0) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (LoginPaymentCheck.lastStageNum == 1) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (LoginPaymentCheck.lastStageNum == 2) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (LoginPaymentCheck.lastStageNum == 3) {
      nextIntent = new Intent(this, Recreate.class);
    }
    if (LoginPaymentCheck.lastStageNum == 4) {
      nextIntent = new Intent(this, Cate.class);
    }
    if (LoginPaymentCheck.lastStageNum == 5) {
      nextIntent = new Intent(this, Harry.class);
    }
    if (LoginPaymentCheck.lastStageNum == 6) {
      nextIntent = new Intent(this, SpeakTest.class);
    }
    // Each group of four dialogues is one level, i.e. level = lastDiaNum / 4. For example, 9 gives
    // level 2 and 23 gives level 5. Values outside 0 to 23 leave Levels.currentLevel
    // unchanged.
    if(LoginPaymentCheck.lastDiaNum == 0||LoginPaymentCheck.lastDiaNum == 1||LoginPaymentCheck.lastDiaNum == 2||LoginPaymentCheck.lastDiaNum == 3){
      Levels.currentLevel = 0;
    }
    if(LoginPaymentCheck.lastDiaNum == 4||LoginPaymentCheck.lastDiaNum == 5||LoginPaymentCheck.lastDiaNum == 6||LoginPaymentCheck.lastDiaNum == 7){
      Levels.currentLevel = 1;
    }
    if(LoginPaymentCheck.lastDiaNum == 8||LoginPaymentCheck.lastDiaNum ==9||LoginPaymentCheck.lastDiaNum == 10||LoginPaymentCheck.lastDiaNum == 11){
      Levels.currentLevel = 2;
    }
    if(LoginPaymentCheck.lastDiaNum == 12||LoginPaymentCheck.lastDiaNum == 13||LoginPaymentCheck.lastDiaNum == 14||LoginPaymentCheck.lastDiaNum == 15){
      Levels.currentLevel = 3;
    }
    if(LoginPaymentCheck.lastDiaNum == 16||LoginPaymentCheck.lastDiaNum == 17||LoginPaymentCheck.lastDiaNum == 18||LoginPaymentCheck.lastDiaNum == 19){
      Levels.currentLevel = 4;
    }
    if(LoginPaymentCheck.lastDiaNum == 20||LoginPaymentCheck.lastDiaNum == 21||LoginPaymentCheck.lastDiaNum == 22||LoginPaymentCheck.lastDiaNum == 23){
      Levels.currentLevel = 5;
    }
    // updateChildren changes only userLevel and keeps the node's other children. For example,
    // lastDiaNum 14 stores userLevel 3. The write is asynchronous, and the next screen starts
    // without waiting for it.
    if(databaseReference!= null) {
      Map<String, Object> levelNumber = new HashMap<String, Object>();
      levelNumber.put("userLevel", Levels.currentLevel);
      databaseReference.updateChildren(levelNumber);
    }
    startActivity(nextIntent);
  }

  /**
   * Uses the same four-dialogues-per-level mapping as openLatestAct but always targets
   * SpeakitDialogs and writes nothing to the database. For example, lastDiaNum 21 sets
   * currentLevel 5.
   */
  public void openLatestLev(View view) {
    if(LoginPaymentCheck.lastDiaNum == 0||LoginPaymentCheck.lastDiaNum == 1||LoginPaymentCheck.lastDiaNum == 2||LoginPaymentCheck.lastDiaNum == 3){
      Levels.currentLevel = 0;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(LoginPaymentCheck.lastDiaNum == 4||LoginPaymentCheck.lastDiaNum == 5||LoginPaymentCheck.lastDiaNum == 6||LoginPaymentCheck.lastDiaNum == 7){
      Levels.currentLevel = 1;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(LoginPaymentCheck.lastDiaNum == 8||LoginPaymentCheck.lastDiaNum ==9||LoginPaymentCheck.lastDiaNum == 10||LoginPaymentCheck.lastDiaNum == 11){
      Levels.currentLevel = 2;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(LoginPaymentCheck.lastDiaNum == 12||LoginPaymentCheck.lastDiaNum == 13||LoginPaymentCheck.lastDiaNum == 14||LoginPaymentCheck.lastDiaNum == 15){
      Levels.currentLevel = 3;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(LoginPaymentCheck.lastDiaNum == 16||LoginPaymentCheck.lastDiaNum == 17||LoginPaymentCheck.lastDiaNum == 18||LoginPaymentCheck.lastDiaNum == 19){
      Levels.currentLevel = 4;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(LoginPaymentCheck.lastDiaNum == 20||LoginPaymentCheck.lastDiaNum == 21||LoginPaymentCheck.lastDiaNum == 22||LoginPaymentCheck.lastDiaNum == 23){
      Levels.currentLevel = 5;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    // A lastDiaNum outside 0 to 23 matches no branch, so nextIntent keeps whatever an earlier tap
    // chose.
    startActivity(nextIntent);
  }
}
