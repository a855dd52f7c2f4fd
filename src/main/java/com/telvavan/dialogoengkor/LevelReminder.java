/*
 * Shows the dialogue the learner last reached, taken from LoginPaymentCheck.lastDiaNum, and lets
 * them resume either the exact stage or the lesson list for that dialogue, or open the repeat
 * timer. onCreate fills a hidden label and starts a Play Core check for a flexible in-app update;
 * the install listener registered there shows a restart snackbar while downloading, and onStop
 * unregisters it. onStart attaches a live Firebase listener on the user's databaseInfo node that
 * copies userStatus and adminStatus into static fields, and sets userRef, which openLatestAct
 * needs to write the level back. Both resume methods map the dialogue number to
 * Levels.currentLevel, mostly in blocks of four.
 */
package com.telvavan.dialogoengkor;

import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class LevelReminder extends AppCompatActivity {

    Resources resources;

    /**
     * Static, so every instance and any other class read the same values; each onDataChange
     * overwrites them.
     */
    static int userStatus = 0;
    static int adminStatus;

    String userId;

    /**
     * Reassigned by openLatestAct and openLatestLev just before each startActivity call.
     */
    Intent nextIntent;

    int[] rotationOrder = {20,21,22,23,0,1,2,3,4,5,6,7,8,9,
            10,11,12,13,14,15,16,17,18,19,};

    /**
     * Stays null until onStart finds a signed-in user; openLatestAct checks it before writing the
     * level.
     */
    DatabaseReference userRef;

    AppUpdateManager updateManager;

    TextView alertDiaText;

    /**
     * Pads the root view by the system bar insets so content is not drawn under the status or
     * navigation bars, and returns the insets unconsumed so child views still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        // Apply padding to leave space for system bars
        v.setPadding(
                systemBarInsets.left,
                systemBarInsets.top,
                systemBarInsets.right,
                systemBarInsets.bottom
        );

        return insets;
    }


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_reminder);

        resources = getResources();


        alertDiaText = (TextView) (findViewById(R.id.alertDia));
        // The label is hidden here and nothing in this class makes it visible again, so the text
        // set below is not shown.
        alertDiaText.setVisibility(View.GONE);

        // Indexed by lastDiaNum, so that number must be a valid index into the diaNames array or
        // this throws ArrayIndexOutOfBoundsException.
        String[] diaNames = resources.getStringArray(R.array.diaNames);

        // THE LAST DIALOGUE #
        alertDiaText.setText(diaNames[LoginPaymentCheck.lastDiaNum]);

        // Handing the same number to SpeakitDialogs makes the dialogue screen opened later start
        // at the dialogue shown here.
        SpeakitDialogs.currentDialogId = LoginPaymentCheck.lastDiaNum;

        updateManager = AppUpdateManagerFactory.create(this);

        // start the update flow when an update is available
        updateManager.getAppUpdateInfo()
                .addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo appUpdateInfo) {
                        // Both checks are needed: an update must exist and the store must allow
                        // the flexible type, which downloads in the background while the app stays
                        // usable.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            try {
                                // Request code 300 comes back to onActivityResult, which only
                                // passes it to super, so the outcome of the prompt is not
                                // inspected here.
                                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, LevelReminder.this, 300);
                            } catch (IntentSender.SendIntentException e) {
                                // A failure to launch the update prompt is only printed; the
                                // screen continues without updating.
                                e.printStackTrace();
                            }
                        }
                    }
                });

        // Paired with the unregister call in onStop; without that, Play Core would keep a
        // reference to this stopped activity.
        updateManager.registerListener(installStateListener);

        // TRANSPARENT BACKGROUND FOR WINDOW
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));


        // Apply window Insets to avoid overlapping
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> applyWindowInsets(v, insets));

    }

    /**
     * Only the DOWNLOADING status is handled; every other install status is ignored.
     */
    private InstallStateUpdatedListener installStateListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADING) {
                state.bytesDownloaded();
                state.totalBytesToDownload();
                showUpdateSnackbar();
            }
        }
    };

    /**
     * Uses LENGTH_INDEFINITE so the prompt stays until the user taps RESTART, which calls
     * restartApp.
     */
    private void showUpdateSnackbar() {
        Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction
                ("RESTART", view -> {
                    restartApp(view);
                });
        snackbar.setActionTextColor(getResources().getColor(R.color.blue));
        snackbar.show();
    }

    private void restartApp(View view) {
        // Asks Play Core to install the downloaded flexible update, which restarts the app.
        updateManager.completeUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // With no signed-in user nothing is read and userRef stays null, so openLatestAct skips
        // the level write.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            FirebaseUser startUser = FirebaseAuth.getInstance().getCurrentUser();

            userId = startUser.getUid();

            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();

            // The node read and written is databaseInfo/<uid>.
            userRef = firebaseDatabase.getReference().child("databaseInfo").child(userId);

            // addValueEventListener fires once with the current data and again on every later
            // change to this node.
            userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.hasChild("userStatus")) {
                        // Firebase returns whole numbers as Long, so the value is unboxed to long
                        // and then narrowed to int; a non-numeric value would throw
                        // ClassCastException.
                        userStatus = (int) (long) (long) dataSnapshot.child("userStatus").getValue();
                    }
                    else {
                        // Reset to 0 when the child is absent, so a value from an earlier user or
                        // snapshot is not kept.
                        userStatus = 0;
                    }

                    if (dataSnapshot.hasChild("adminStatus")) {
                        adminStatus = (int) (long) dataSnapshot.child("adminStatus").getValue();
                    }
                    else {
                        adminStatus = 0;
                    }

                }
            });

        }

    }

    @Override
    protected void onStop() {
        if (updateManager!= null) updateManager.unregisterListener(installStateListener);
        super.onStop();
    }


    // OPEN THE LAST ACTIVITY

    public void openLatestAct (View view) {

        // ACTIVITY OF THE LAST STAGE
        if(LoginPaymentCheck.lastStageNum==0) nextIntent = new Intent(this, DialogHome.class);
        // Stages 1 and 2 both resume in ListenRepeat.
        if(LoginPaymentCheck.lastStageNum==1) nextIntent = new Intent(this, ListenRepeat.class);
        if(LoginPaymentCheck.lastStageNum==2) nextIntent = new Intent(this, ListenRepeat.class);
        if(LoginPaymentCheck.lastStageNum==3) nextIntent = new Intent(this, Recreate.class);

        if(LoginPaymentCheck.lastStageNum==4) nextIntent = new Intent(this, Cate.class);

        if(LoginPaymentCheck.lastStageNum==5) nextIntent = new Intent(this, Harry.class);

        if(LoginPaymentCheck.lastStageNum==6) nextIntent = new Intent(this, SpeakTest.class);

        // Dialogues 0 to 23 map to a level of lastDiaNum divided by 4, for example 13 gives level
        // 3; 28 to 31 give level 6, 24 to 27 give level 7, and 32 to 39 give levels 8 and 9.
        if(LoginPaymentCheck.lastDiaNum==0 || LoginPaymentCheck.lastDiaNum==1 || LoginPaymentCheck.lastDiaNum==2 || LoginPaymentCheck.lastDiaNum==3) Levels.currentLevel = 0;
        if(LoginPaymentCheck.lastDiaNum==4 || LoginPaymentCheck.lastDiaNum==5 || LoginPaymentCheck.lastDiaNum==6 || LoginPaymentCheck.lastDiaNum==7) Levels.currentLevel = 1;
        if(LoginPaymentCheck.lastDiaNum==8 || LoginPaymentCheck.lastDiaNum==9 || LoginPaymentCheck.lastDiaNum==10 || LoginPaymentCheck.lastDiaNum==11) Levels.currentLevel = 2;
        if(LoginPaymentCheck.lastDiaNum==12 || LoginPaymentCheck.lastDiaNum==13 || LoginPaymentCheck.lastDiaNum==14 || LoginPaymentCheck.lastDiaNum==15) Levels.currentLevel = 3;
        if(LoginPaymentCheck.lastDiaNum==16 || LoginPaymentCheck.lastDiaNum==17 || LoginPaymentCheck.lastDiaNum==18 || LoginPaymentCheck.lastDiaNum==19) Levels.currentLevel = 4;
        if(LoginPaymentCheck.lastDiaNum==20 || LoginPaymentCheck.lastDiaNum==21 || LoginPaymentCheck.lastDiaNum==22 || LoginPaymentCheck.lastDiaNum==23) Levels.currentLevel = 5;
        if(LoginPaymentCheck.lastDiaNum==28 || LoginPaymentCheck.lastDiaNum==29 || LoginPaymentCheck.lastDiaNum==30 || LoginPaymentCheck.lastDiaNum==31) Levels.currentLevel = 6;

        // ALPHABET
        if(LoginPaymentCheck.lastDiaNum==24) {Levels.currentLevel = 7; nextIntent = new Intent(this, Alphabet.class);}
        // Dialogues 24 to 27 each override the stage-based intent with their own alphabet screen,
        // because these checks run after the stage checks.
        if(LoginPaymentCheck.lastDiaNum==25) {Levels.currentLevel = 7; nextIntent = new Intent(this, Alphabet2.class);}
        if(LoginPaymentCheck.lastDiaNum==26) {Levels.currentLevel = 7; nextIntent = new Intent(this, AlphabetKonglish.class);}
        if(LoginPaymentCheck.lastDiaNum==27) {Levels.currentLevel = 7; nextIntent = new Intent(this, AlphabetPractice1.class);}

        if(LoginPaymentCheck.lastDiaNum==32 || LoginPaymentCheck.lastDiaNum==33 || LoginPaymentCheck.lastDiaNum==34 || LoginPaymentCheck.lastDiaNum==35) Levels.currentLevel = 8;
        if(LoginPaymentCheck.lastDiaNum==36 || LoginPaymentCheck.lastDiaNum==37 || LoginPaymentCheck.lastDiaNum==38 || LoginPaymentCheck.lastDiaNum==39) Levels.currentLevel = 9;

        // UPDATE DATABASE USER LEVEL (IF userRef already exists from onStart())
        if (userRef != null) {
            // updateChildren writes only the userLevel child, leaving the other children of the
            // node, such as userStatus, unchanged.
            Map<String, Object> userLevelMap = new HashMap<>();
            userLevelMap.put("userLevel", Levels.currentLevel);
            userRef.updateChildren(userLevelMap);
        }


            startActivity(nextIntent);


    }



    // OPEN THE LATEST LESSON

    public void openLatestLev (View view) {

        // DIALOGUES
        if(LoginPaymentCheck.lastDiaNum==0 || LoginPaymentCheck.lastDiaNum==1 || LoginPaymentCheck.lastDiaNum==2 || LoginPaymentCheck.lastDiaNum==3) {
            // The level mapping matches openLatestAct, but every block opens a lesson list instead
            // of a stage: the dialogue list for ordinary ranges and SpeakitAlphaLessons for 24 to
            // 27.
            Levels.currentLevel = 0;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==4 || LoginPaymentCheck.lastDiaNum==5 || LoginPaymentCheck.lastDiaNum==6 || LoginPaymentCheck.lastDiaNum==7) {
            Levels.currentLevel = 1;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==8 || LoginPaymentCheck.lastDiaNum==9 || LoginPaymentCheck.lastDiaNum==10 || LoginPaymentCheck.lastDiaNum==11) {
            Levels.currentLevel = 2;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==12 || LoginPaymentCheck.lastDiaNum==13 || LoginPaymentCheck.lastDiaNum==14 || LoginPaymentCheck.lastDiaNum==15) {
            Levels.currentLevel = 3;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==16 || LoginPaymentCheck.lastDiaNum==17 || LoginPaymentCheck.lastDiaNum==18 || LoginPaymentCheck.lastDiaNum==19) {
            Levels.currentLevel = 4;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==20 || LoginPaymentCheck.lastDiaNum==21 || LoginPaymentCheck.lastDiaNum==22 || LoginPaymentCheck.lastDiaNum==23) {
            Levels.currentLevel = 5;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==24 || LoginPaymentCheck.lastDiaNum==25 || LoginPaymentCheck.lastDiaNum==26 || LoginPaymentCheck.lastDiaNum==27) {
            Levels.currentLevel = 7;  nextIntent = new Intent(this, SpeakitAlphaLessons.class);}
        if(LoginPaymentCheck.lastDiaNum==28 || LoginPaymentCheck.lastDiaNum==29 || LoginPaymentCheck.lastDiaNum==30 || LoginPaymentCheck.lastDiaNum==31) {
            Levels.currentLevel = 6;  nextIntent = new Intent(this,SpeakitDialogs.class);}

        if(LoginPaymentCheck.lastDiaNum==32 || LoginPaymentCheck.lastDiaNum==33 || LoginPaymentCheck.lastDiaNum==34 || LoginPaymentCheck.lastDiaNum==35) {
            Levels.currentLevel = 8;  nextIntent = new Intent(this,SpeakitDialogs.class);}
        if(LoginPaymentCheck.lastDiaNum==36 || LoginPaymentCheck.lastDiaNum==37 || LoginPaymentCheck.lastDiaNum==38 || LoginPaymentCheck.lastDiaNum==39) {
            Levels.currentLevel = 9;  nextIntent = new Intent(this,SpeakitDialogs.class);}




        // Unlike openLatestAct, this path does not write the level to the database.
        startActivity(nextIntent);
    }



    // OPEN REPEAT TIMER

    public void openSchedule (View view) {

        startActivity(new Intent(this, RepeatTimer.class));

    }

}
