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
 * Offers to resume the stored dialogue and activity, chosen by ExtraLogin.H and ExtraLogin.I.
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
    alertDialogText.setVisibility(View.GONE);
    String[] resNames = res.getStringArray(R.array.diaNames);
    // ExtraLogin.H indexes diaNames, so it must be within the array bounds or onCreate throws.
    alertDialogText.setText(resNames[ExtraLogin.H]);
    // Copies the index so that screens reading SpeakitDialogs.H0, such as IntroDialogue and
    // IntroEnd, show the same dialogue.
    SpeakitDialogs.H0 = ExtraLogin.H;
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  @Override
  protected void onStart() {
    super.onStart();
    // databaseReference stays null when e() returns null, and openLatestAct then skips the
    // database write.
    if (FirebaseAuth.getInstance().e() != null) {
      userId = FirebaseAuth.getInstance().e().x0();
      databaseReference = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
    }
  }

  /**
   * ExtraLogin.I 0, 1 and 2 open ListenRepeat, 3 opens Recreate, 4 Cate, 5 Harry and 6 LastStage.
   * Any other value leaves nextIntent as it was.
   */
  public void openLatestAct(View view) {
    if (ExtraLogin.I == 0) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (ExtraLogin.I == 1) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (ExtraLogin.I == 2) {
      nextIntent = new Intent(this, ListenRepeat.class);
    }
    if (ExtraLogin.I == 3) {
      nextIntent = new Intent(this, Recreate.class);
    }
    if (ExtraLogin.I == 4) {
      nextIntent = new Intent(this, Cate.class);
    }
    if (ExtraLogin.I == 5) {
      nextIntent = new Intent(this, Harry.class);
    }
    if (ExtraLogin.I == 6) {
      nextIntent = new Intent(this, LastStage.class);
    }
    // Each group of four dialogues is one level, i.e. level = H / 4. For example, H = 9 gives
    // level 2 and H = 23 gives level 5. Values outside 0 to 23 leave Levels.currentLevel
    // unchanged.
    if(ExtraLogin.H == 0||ExtraLogin.H == 1||ExtraLogin.H == 2||ExtraLogin.H == 3){
      Levels.currentLevel = 0;
    }
    if(ExtraLogin.H == 4||ExtraLogin.H == 5||ExtraLogin.H == 6||ExtraLogin.H == 7){
      Levels.currentLevel = 1;
    }
    if(ExtraLogin.H == 8||ExtraLogin.H ==9||ExtraLogin.H == 10||ExtraLogin.H == 11){
      Levels.currentLevel = 2;
    }
    if(ExtraLogin.H == 12||ExtraLogin.H == 13||ExtraLogin.H == 14||ExtraLogin.H == 15){
      Levels.currentLevel = 3;
    }
    if(ExtraLogin.H == 16||ExtraLogin.H == 17||ExtraLogin.H == 18||ExtraLogin.H == 19){
      Levels.currentLevel = 4;
    }
    if(ExtraLogin.H == 20||ExtraLogin.H == 21||ExtraLogin.H == 22||ExtraLogin.H == 23){
      Levels.currentLevel = 5;
    }
    // Saved under "userLevel" in databaseInfo/userId, the same key Levels.clickLevel writes.
    if(databaseReference!= null) {
      Map<String, Object> levelNumber = new HashMap<String, Object>();
      levelNumber.put("userLevel", Levels.currentLevel);
      databaseReference.n(levelNumber);
    }
    startActivity(nextIntent);
  }

  /**
   * Uses the same dialogue-to-level grouping as openLatestAct. Every branch opens SpeakitDialogs
   * and nothing is written to the database.
   */
  public void openLatestLev(View view) {
    if(ExtraLogin.H == 0||ExtraLogin.H == 1||ExtraLogin.H == 2||ExtraLogin.H == 3){
      Levels.currentLevel = 0;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(ExtraLogin.H == 4||ExtraLogin.H == 5||ExtraLogin.H == 6||ExtraLogin.H == 7){
      Levels.currentLevel = 1;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(ExtraLogin.H == 8||ExtraLogin.H ==9||ExtraLogin.H == 10||ExtraLogin.H == 11){
      Levels.currentLevel = 2;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(ExtraLogin.H == 12||ExtraLogin.H == 13||ExtraLogin.H == 14||ExtraLogin.H == 15){
      Levels.currentLevel = 3;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(ExtraLogin.H == 16||ExtraLogin.H == 17||ExtraLogin.H == 18||ExtraLogin.H == 19){
      Levels.currentLevel = 4;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    if(ExtraLogin.H == 20||ExtraLogin.H == 21||ExtraLogin.H == 22||ExtraLogin.H == 23){
      Levels.currentLevel = 5;
      nextIntent = new Intent(this,SpeakitDialogs.class);
    }
    startActivity(nextIntent);
  }
}
