/*
 * Shows the four dialog cards of one level and marks each card's stage badge from the signed-in
 * user's record under databaseInfo/<uid> in Firebase Realtime Database, then routes a tapped card
 * to a practice screen. onCreate picks the level's card images and title from Levels.currentLevel.
 * onStart attaches two value listeners: one fills the static userStatus and adminStatus, the other
 * rebuilds the listened, repeated and review lists and then calls updateDialogImages to redraw the
 * badges; onStop removes both. A tapped card's slot tag and the level are mapped through
 * dialogTable to a global dialog id kept in the static currentDialogId, which stays readable after
 * the next activity starts. startDialogFlow reads that dialog's node once and resumes at its
 * stored stage.
 */
package com.telvavan.dialogoengkor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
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

import com.jakewharton.threetenabp.AndroidThreeTen;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.Duration;
import transition.ScreenTransition;

public class SpeakitDialogs extends AppCompatActivity {

    /**
     * dialogImages is pointed at one of the six four-entry arrays in onCreate, and its entries 0
     * to 3 fill card slots 0 to 3. Level n holds dia(4n+1) to dia(4n+4), so slot s of level n
     * shows the card that dialogTable numbers 4n+s; for example, level 1 slot 2 shows dia7, which
     * is dialog id 6.
     */
    int dialogImages[], level0Images[] = {R.drawable.dia1, R.drawable.dia2, R.drawable.dia3, R.drawable.dia4}, level1Images[] = {R.drawable.dia5, R.drawable.dia6, R.drawable.dia7, R.drawable.dia8}, level2Images[] = {R.drawable.dia9, R.drawable.dia10, R.drawable.dia11, R.drawable.dia12}, level3Images[] = {R.drawable.dia13, R.drawable.dia14, R.drawable.dia15, R.drawable.dia16}, level4Images[] = {R.drawable.dia17, R.drawable.dia18, R.drawable.dia19, R.drawable.dia20}, level5Images[] = {R.drawable.dia21, R.drawable.dia22, R.drawable.dia23, R.drawable.dia24};
    /**
     * The dialogImage views are the cards, which get a rotate animation when due for review. The
     * stageImage views carry the badge that updateDialogImages swaps. The sideImage views are
     * hidden on locked levels, and the animatedImage views run the rotate2 animation.
     */
    ImageView dialogImage0, dialogImage1, dialogImage2, dialogImage3, animatedImage0, animatedImage1, animatedImage2, animatedImage3, stageImage0, stageImage1, stageImage2, stageImage3, backToLevelsButton, sideImage0, sideImage1, sideImage2, sideImage3, tipQuoteImage;
    ConstraintLayout tipLayout;
    /**
     * dialogNames is indexed by global dialog id 0 to 23, so R.array.diaNames needs at least 24
     * entries for every id that can reach a review. timerState holds the most recent timer string
     * read from a dialog node.
     */
    String timerState, levelSubtitle, dialogNames[];
    /**
     * Both fields are static, so the last tapped slot (0 to 3, parsed from the view tag) outlives
     * this instance after another activity opens.
     */
    static int clickedTag, previewTag;
    /**
     * Seconds compared with the time elapsed since a dialog's timerState: 1800 is 30 minutes,
     * 86400 one day, 230400 sixty-four hours, 432000 five days and 2160000 twenty-five days. Entry
     * k applies when the dialog node carries exactly k+1 repeat-count children.
     */
    long timerThresholds[] = {1800L, 86400L, 230400L, 432000L, 2160000L};
    /**
     * repeatDialogId is reset to 0 for each dialog node and set only from a node that has
     * repeatCountOne. timerCount is zeroed only in onCreate and grows by one for every node with a
     * timer, across all listener callbacks.
     */
    int repeatDialogId, timerCount;
    /**
     * Raw list of timer strings. It is cleared for every dialog node before that node's timer is
     * added, so it holds at most that one node's string when read.
     */
    List timerStrings = new ArrayList();
    /**
     * reviewDialogIds collects the dialog ids whose timer has passed the threshold for their
     * repeat count, and is rebuilt on each dialogs callback. repeatFlags gets one entry for each
     * repeat-count child found on the node being scanned, and its size picks the threshold.
     */
    ArrayList<Integer> reviewDialogIds = new ArrayList<Integer>(), repeatFlags = new ArrayList<Integer>();
    /**
     * Names looked up through dialogNames, added in step with reviewDialogIds, so index i of both
     * refers to the same dialog.
     */
    ArrayList<String> dialogTitles = new ArrayList<String>();
    /**
     * Static values written by statusListener and read by updateDialogImages and dialogClick.
     * Either being 1 opens every level, both 0 opens only level 5, and adminStatus 2 is handled by
     * its own block. A missing child in the database gives 0.
     */
    static int userStatus, adminStatus;
    /**
     * Each value is copied from a dialog node when the node has that child. The same-named
     * children at the user root are deleted while scanning.
     */
    Long userCateState, userHarryState, userListenState, userRecreateState;
    /**
     * pendingStage receives lastStage from the node that startDialogFlow reads. lastDialogId is
     * the dialogId of the node currently being scanned in the dialogs listener.
     */
    int pendingStage, lastDialogId;
    Resources resources;
    /**
     * Value stored under a legacy "diaN" key. It becomes the suffix of the "newDia" node that
     * replaces the key.
     */
    long dialogKey;
    String userId;
    /**
     * Global dialog id, equal to level*4+slot, chosen by the last card tap. startDialogFlow builds
     * its database path from this id.
     */
    static int currentDialogId;
    /**
     * earnedScore gates level 5 slots: slot 2 needs more than 24 and slot 3 more than 44. If the
     * snapshot lacks earnedScore, the previous value is kept.
     */
    int highestDialog, earnedScore;
    int dialogCounter;
    /**
     * Captured once per onStart. Every elapsed time in later listener callbacks is measured
     * against this moment, not against when the callback runs.
     */
    LocalDateTime nowTime;
    Duration elapsedTimer;
    Intent nextIntent;
    SharedPreferences prefs;
    /**
     * Set to true when the matching repeat-count child is found. Until then each stays null.
     */
    Boolean repeatCountFive, repeatCountOne, repeatCountTwo, repeatCountThree, repeatCountFour, repeatCountFinish;

    static ProgressBar progressBar;

    /**
     * All 24 legacy suffixes, with the level 5 ids 20 to 23 listed first. The array is used only
     * to probe for "dia"+n keys to migrate.
     */
    int[] dialogOrder = {20,21,22,23,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};
    /**
     * Each row is {level, slot, global dialog id}, and the id always equals level*4+slot; for
     * example, level 2 slot 3 matches row {2,3,11}. The scans in dialogClick and onHandFreeClick
     * take the last matching row, and if none matches, currentDialogId keeps its old value.
     */
    int[][] dialogTable = {{0,0,0},{0,1,1},{0,2,2},{0,3,3},{1,0,4},{1,1,5},{1,2,6},{1,3,7},
                           {2,0,8},{2,1,9},{2,2,10},{2,3,11},{3,0,12},{3,1,13},{3,2,14},{3,3,15},
                           {4,0,16},{4,1,17},{4,2,18},{4,3,19},{5,0,20},{5,1,21},{5,2,22},{5,3,23}};
    /**
     * Ids of dialog nodes that have listenState greater than 0 and no repeatCountOne.
     */
    List<Integer> listenedDialogs = new ArrayList<Integer>();
    /**
     * Ids of dialog nodes that have repeatCountOne. The else-if in the scan puts a node in this
     * list or in listenedDialogs, never both.
     */
    List<Integer> repeatedDialogs = new ArrayList<Integer>();
    /**
     * Kept so that onStop can detach exactly the listeners that onStart attached.
     */
    ValueEventListener statusListener, dialogsListener;
    /**
     * Only warns with a long toast when there is no connected network. Loading continues
     * regardless, because the database calls are made independently.
     */
    private void checkNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, so a null result counts as
        // disconnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if (!isConnected) {
            Toast.makeText(this, R.string.error20, Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Takes a View so it can serve as a click handler. It starts Levels without finishing this
     * activity.
     */
    public void backLevels(View v) {
        startActivity(new Intent(this, Levels.class));
    }

    /**
     * Builds the static part of the screen: the tip panel, the side and stage badges, the card
     * images for Levels.currentLevel and the level title. Badge images that depend on the database
     * are left to updateDialogImages, which runs after onStart's listener fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads the ThreeTen time-zone data. It must run before the LocalDateTime.now and
        // formatter calls in onStart.
        AndroidThreeTen.init(this);
        setContentView(R.layout.activity_speakit_dialogs);
        tipLayout = findViewById(R.id.polyglot);

        tipQuoteImage = findViewById(R.id.polyglotQuote);
        // The tip panel's quote image is set here and set again when the panel is shown below.
        tipQuoteImage.setImageResource(R.drawable.tip_dialog);
        resources = getResources();
        // Both counters start at zero for each new instance, and timerCount then grows only inside
        // the dialogs listener.
        timerCount = 0;
        repeatDialogId = 0;

        // Side Images
        sideImage0 = (ImageView)findViewById(R.id.button000);
        // All side and stage views start visible. updateDialogImages hides the side views on
        // locked levels.
        sideImage1 = (ImageView)findViewById(R.id.button111);
        sideImage2 = (ImageView)findViewById(R.id.button222);
        sideImage3 = (ImageView)findViewById(R.id.button333);
        sideImage0.setVisibility(View.VISIBLE);
        sideImage1.setVisibility(View.VISIBLE);
        sideImage2.setVisibility(View.VISIBLE);
        sideImage3.setVisibility(View.VISIBLE);

        // Stage Images
        stageImage0 = (ImageView)findViewById(R.id.button0000);
        stageImage1 = (ImageView)findViewById(R.id.button1111);
        stageImage2 = (ImageView)findViewById(R.id.button2222);
        stageImage3 = (ImageView)findViewById(R.id.button3333);
        stageImage0.setVisibility(View.VISIBLE);
        stageImage1.setVisibility(View.VISIBLE);
        stageImage2.setVisibility(View.VISIBLE);
        stageImage3.setVisibility(View.VISIBLE);

        Button reviewScheduleButton = (Button) findViewById(R.id.yourRevSched);

        // Runs before any database work and only shows a toast; the screen still loads offline.
        checkNetwork();
        progressBar = (ProgressBar) this.findViewById(R.id.progressBar2);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The progress bar is hidden at start. dialogClick hides it again before opening
        // SubscriptionOptions.
        progressBar.setVisibility(View.INVISIBLE);
        // Private preferences file holding the "never" flag that closeMe and closeMeAlways write
        // and that the tip check below reads.
        prefs = getSharedPreferences("com.telvavan.dialogoengkor", MODE_PRIVATE);

        backToLevelsButton = findViewById(R.id.backToLevelsBut);
        // Same action as backLevels, wired in code for the back view.
        backToLevelsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SpeakitDialogs.this, Levels.class));
            }
        });

        dialogImage0 = findViewById(R.id.button0);
        dialogImage1 = findViewById(R.id.button1);
        dialogImage2 = findViewById(R.id.button2);
        dialogImage3 = findViewById(R.id.button3);

        animatedImage0 = findViewById(R.id.button00);
        animatedImage1 = findViewById(R.id.button11);
        animatedImage2 = findViewById(R.id.button22);
        animatedImage3 = findViewById(R.id.button33);

        // A single Animation instance from R.anim.rotate2 drives all four animated views.
        Animation animRotate2 = AnimationUtils.loadAnimation(SpeakitDialogs.this, R.anim.rotate2);
        animatedImage0.startAnimation(animRotate2);
        animatedImage1.startAnimation(animRotate2);
        animatedImage2.startAnimation(animRotate2);
        animatedImage3.startAnimation(animRotate2);

        getResources().getString(R.string.levelSubTitle1);
        getResources().getString(R.string.levelSubTitle2);
        getResources().getString(R.string.levelSubTitle3);
        getResources().getString(R.string.levelSubTitle4);
        getResources().getString(R.string.levelSubTitle5);
        getResources().getString(R.string.levelSubTitle6);

        // Levels titles
        TextView levelTitleView = findViewById(R.id.levelTitle);
        // Maps the level to its subtitle: levels 0 to 4 use levelSubTitle2 to levelSubTitle6, and
        // level 5 uses levelSubTitle1. For any other level value none matches and levelSubtitle
        // keeps its previous value.
        if (Levels.currentLevel == 0) {
            levelSubtitle = getString(R.string.levelSubTitle2);
        }
        if (Levels.currentLevel == 1) {
            levelSubtitle = getString(R.string.levelSubTitle3);
        }
        if (Levels.currentLevel == 2) {
            levelSubtitle = getString(R.string.levelSubTitle4);
        }
        if (Levels.currentLevel == 3) {
            levelSubtitle = getString(R.string.levelSubTitle5);
        }
        if (Levels.currentLevel == 4) {
            levelSubtitle = getString(R.string.levelSubTitle6);
        }
        if (Levels.currentLevel == 5) {
            levelSubtitle = getString(R.string.levelSubTitle1);
        }

        levelTitleView.setText(levelSubtitle);

        // Only the iteration whose index equals Levels.currentLevel assigns an array.
        // Levels.currentLevel must therefore be 0 to 5 and less than Levels.levelNames.length, or
        // dialogImages is never set before it is read below.
        for (int i = 0; i < Levels.levelNames.length; i++) {
            if (i == Levels.currentLevel && i == 0) {
                dialogImages = level0Images;
            } else if (i == Levels.currentLevel && i == 1) {
                dialogImages = level1Images;
            } else if (i == Levels.currentLevel && i == 2) {
                dialogImages = level2Images;
            } else if (i == Levels.currentLevel && i == 3) {
                dialogImages = level3Images;
            } else if (i == Levels.currentLevel && i == 4) {
                dialogImages = level4Images;
            } else if (i == Levels.currentLevel && i == 5) {
                dialogImages = level5Images;
            }
        }

        // Each card crops its image to fill the view. Index 0 to 3 of dialogImages goes to card
        // slot 0 to 3.
        dialogImage0.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dialogImage0.setImageResource(dialogImages[0]);
        dialogImage1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dialogImage1.setImageResource(dialogImages[1]);
        dialogImage2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dialogImage2.setImageResource(dialogImages[2]);
        dialogImage3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        dialogImage3.setImageResource(dialogImages[3]);

        // getString defaults to an empty string, so on first use the tip slides in. It stays
        // hidden once closeMe or closeMeAlways has stored "never".
        if (prefs.getString("never", "").equals("never")) {
            tipLayout.setVisibility(View.GONE);
        } else {
            tipLayout.setVisibility(View.VISIBLE);
            Animation slideIn = AnimationUtils.loadAnimation(SpeakitDialogs.this, R.anim.fui_slide_in_right);
            tipLayout.startAnimation(slideIn);
            tipQuoteImage.setImageResource(R.drawable.tip_dialog);
        }

        // Static, so a value left by an earlier instance is cleared here until statusListener
        // reports the stored one.
        adminStatus = 0;

    }

    /**
     * Loads dialog names, fixes nowTime and, only for a signed-in user, attaches two listeners on
     * databaseInfo/<uid>. When signed out, the lists stay empty and updateDialogImages is not
     * called from here, so the badges keep the state onCreate left.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Loaded before the listeners attach, because the dialogs listener indexes this array by
        // repeatDialogId.
        dialogNames = resources.getStringArray(R.array.diaNames);
        nowTime = LocalDateTime.now();
        // Millisecond pattern used both to write new timer strings and to parse stored ones. A
        // stored timerState in any other layout makes LocalDateTime.parse throw a
        // DateTimeParseException.
        final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        String nowTimeText = timeFormat.format(nowTime);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Get user status, admin status and highest dialog
            statusListener = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).addValueEventListener(new ValueEventListener() {

                // Errors are ignored, so the static statuses keep their last values.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                // Only the three status fields are refreshed here. Badge redrawing happens in the
                // second listener, which reads the static values this callback last wrote.
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    dialogCounter = 0;
                    if (dataSnapshot.hasChild("userStatus")) {
                        // A non-numeric userStatus would fail this cast with a ClassCastException.
                        Long userStatusLong = ((Long) dataSnapshot.child("userStatus").getValue());
                        userStatus = (int) userStatusLong.longValue();
                    } else {
                        userStatus = 0;
                    }
                    if (dataSnapshot.hasChild("adminStatus")) {
                        Long adminStatusLong = ((Long) dataSnapshot.child("adminStatus").getValue());
                        adminStatus = (int) adminStatusLong.longValue();
                    } else {
                        adminStatus = 0;
                    }
                    if (dataSnapshot.hasChild("highestDialog")) {
                        // highestDialog is read here but is not used elsewhere in this class.
                        Long highestDialogId = ((Long) dataSnapshot.child("highestDialog").getValue());
                        highestDialog = highestDialogId.intValue();
                    } else {
                        highestDialog = 0;
                    }
                }
            });

            // A second listener on the same node rebuilds all progress lists on every change. That
            // includes the writes dialogClick and the migration below make to this node.
            final DatabaseReference userDatabaseRef = FirebaseDatabase.getInstance().getReference()
                    .child("databaseInfo").child(userId);
            dialogsListener = userDatabaseRef.addValueEventListener(new ValueEventListener() {
                // Errors are ignored, so the lists and badges keep their previous state.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

                // Rebuilds the lists from the whole snapshot, migrates legacy keys, tidies
                // root-level state children, decides which dialogs are due for review and finally
                // redraws the badges.
                @Override
                public void onDataChange(DataSnapshot userSnapshot) {
                    // The lists are cleared first, so each callback reflects only the current
                    // snapshot and not accumulated past ones.
                    reviewDialogIds.clear();
                    repeatedDialogs.clear();
                    listenedDialogs.clear();
                    dialogTitles.clear();
                    // The score is updated only when present; otherwise the value from an earlier
                    // callback stays.
                    if (userSnapshot.hasChild("earnedScore")) {
                        long earnedScoreLong = ((Long) userSnapshot.child("earnedScore").getValue());
                        earnedScore = (int) earnedScoreLong;
                    }
                    // Visits every child of the user node. Only children that have a dialogId
                    // child are treated as dialog nodes; leaves such as earnedScore or lastDia
                    // fail that check.
                    for (final DataSnapshot diaT : userSnapshot.getChildren()) {
                        // Move legacy "diaN" entries into "newDia" nodes
                        for (int i = 0; i < dialogOrder.length; i++) {
                            if (userSnapshot.hasChild("dia" + dialogOrder[i])) {
                                // The value stored under the legacy key, not N, names the new
                                // node; for example, "dia7" holding 7 writes to newDia7.
                                dialogKey = ((Long) userSnapshot.child("dia" + dialogOrder[i]).getValue());
                                DatabaseReference newDiaRef = FirebaseDatabase.getInstance().getReference()
                                        .child("databaseInfo").child(userId).child("newDia" + dialogKey);
                                Map<String, Object> newDiaValues = new HashMap<String, Object>();

                                newDiaValues.put("dialogId", dialogKey);
                                // A migrated dialog gets stage values 5, 5, 5 and 3 plus
                                // repeatCountOne, which places it in repeatedDialogs on later
                                // scans.
                                newDiaValues.put("cateState", 5);
                                newDiaValues.put("harryState", 5);
                                newDiaValues.put("listenState", 5);
                                newDiaValues.put("recreateState", 3);
                                newDiaValues.put("repeatCountOne", 1);
                                // The timer is set two minutes ahead. A read one minute later
                                // gives an elapsed time of -60 seconds, which stays below every
                                // threshold.
                                LocalDateTime tDate = LocalDateTime.now().plusMinutes(2L);
                                newDiaValues.put("timerState", timeFormat.format(tDate));

                                // updateChildren writes only these keys. Other children already
                                // under newDia<value> are left as they are.
                                newDiaRef.updateChildren(newDiaValues);
                                userDatabaseRef.child("dia" + dialogOrder[i]).removeValue();
                            }
                        }
                        if (diaT.child("dialogId").exists()) {
                            long dialogId = ((Long) diaT.child("dialogId").getValue());
                            lastDialogId = (int) dialogId;
                            // repeatCountOne takes priority. A node with listenState 0 and no
                            // repeatCountOne lands in neither list and keeps the default badge.
                            if (diaT.child("repeatCountOne").exists()) {
                                repeatedDialogs.add(lastDialogId);
                            } else if (diaT.child("listenState").exists()) {
                                long listenState = ((Long) diaT.child("listenState").getValue());

                                lastDialogId = (int) dialogId;
                                if (listenState > 0) {
                                    listenedDialogs.add(lastDialogId);
                                }
                            }

                            // When a dialog node carries one of these children, its value is kept
                            // in the matching field and the same-named child at the user root is
                            // deleted. Writing null with setValue removes a child the same way
                            // removeValue does.
                            if (diaT.hasChild("userCateState")) {
                                userCateState = (Long) diaT.child("userCateState").getValue();
                            }

                            if (diaT.child("userHarryState").exists()) {
                                userHarryState = (Long) diaT.child("userHarryState").getValue();
                                userDatabaseRef.child("userHarryState").setValue(null);
                            }

                            if (diaT.child("userListenState").exists()) {
                                userListenState = (Long) diaT.child("userListenState").getValue();
                                userDatabaseRef.child("userListenState").removeValue();
                            }

                            if (diaT.child("userRecreateState").exists()) {
                                userRecreateState = (Long) diaT.child("userRecreateState").getValue();
                                userDatabaseRef.child("userRecreateState").removeValue();
                            }

                            // These checks look at the user root itself and delete any root-level
                            // state children, whether or not a dialog node had them.
                            if (userSnapshot.child("userRecreateState").exists()) {
                                userDatabaseRef.child("userRecreateState").removeValue();
                            }
                            if (userSnapshot.hasChild("userCateState")) {
                                userDatabaseRef.child("userCateState").removeValue();
                            }
                            if (userSnapshot.child("userHarryState").exists()) {
                                userDatabaseRef.child("userHarryState").setValue(null);
                            }
                            if (userSnapshot.child("userListenState").exists()) {
                                userDatabaseRef.child("userListenState").removeValue();
                            }
                            // Per-node reset, so the repeat flags, the review id and the timer
                            // list describe only the node being scanned.
                            repeatFlags.clear();
                            repeatDialogId = 0;
                            timerStrings.clear();
                            // Only nodes with a timer can become due for review. Each repeat-count
                            // child present adds one flag, and the flag count chooses the
                            // threshold; for example, repeatCountOne and repeatCountTwo give a
                            // count of 2 and the one-day threshold.
                            if (diaT.hasChild("timerState")) {
                                timerState = ((String) diaT.child("timerState").getValue());
                                timerStrings.add(timerState);
                                timerCount++;
                                if (diaT.child("repeatCountOne").exists()) {
                                    // The id added to the review list comes only from this
                                    // assignment. A node whose flags lack repeatCountOne leaves
                                    // repeatDialogId at 0.
                                    repeatDialogId = lastDialogId;
                                    repeatCountOne = true;
                                    repeatFlags.add(1);
                                }
                                if (diaT.child("repeatCountTwo").exists()) {
                                    repeatCountTwo = true;
                                    repeatFlags.add(1);
                                }
                                if (diaT.child("repeatCountThree").exists()) {
                                    repeatCountThree = true;
                                    repeatFlags.add(1);
                                }
                                if (diaT.child("repeatCountFour").exists()) {
                                    repeatCountFour = true;
                                    repeatFlags.add(1);
                                }
                                if (diaT.child("repeatCountFive").exists()) {
                                    repeatCountFive = true;
                                    repeatFlags.add(1);
                                }
                                if (diaT.child("repeatCountFinish").exists()) {
                                    repeatCountFinish = true;
                                    repeatFlags.add(1);
                                }
                                // timerStrings was cleared for this node and then received one
                                // entry, so index 0 is this node's timer.
                                final String timerText = (String) timerStrings.get(0);

                                // Time passed since the stored timer state
                                if (timerCount > 0) {
                                    LocalDateTime timerDate = LocalDateTime.parse(timerText, timeFormat);
                                    // The elapsed time is positive when the stored timer lies
                                    // before nowTime. getSeconds drops the fractional part.
                                    elapsedTimer = Duration.between(timerDate, nowTime);
                                    long totalTime = elapsedTimer.getSeconds();
                                    // Because && binds tighter than ||, each pair reads as elapsed
                                    // at least threshold[k] and flag count k+1. For example, 3
                                    // flags and 300000 seconds elapsed passes 230400, so the
                                    // dialog is due. A node with all 6 flags matches no pair.
                                    if (totalTime >= timerThresholds[0] && repeatFlags.size() == 1 || totalTime >= timerThresholds[1] && repeatFlags.size() == 2 || totalTime >= timerThresholds[2] && repeatFlags.size() == 3 || totalTime >= timerThresholds[3] && repeatFlags.size() == 4 || totalTime >= timerThresholds[4] && repeatFlags.size() == 5) {
                                        // repeatDialogId must be a valid index into dialogNames.
                                        dialogTitles.add(dialogNames[repeatDialogId]);
                                        reviewDialogIds.add(repeatDialogId);
                                    }
                                    // With more than five flags and at least 2160000 seconds
                                    // elapsed, the node's timer string is dropped. The list is
                                    // cleared again at the next node either way.
                                    if (totalTime >= timerThresholds[4] && repeatFlags.size() > 5) {
                                        timerStrings.remove(0);
                                    }
                                }
                            }
                        }
                    }
                    // Runs once per callback after all children are scanned, so the badges always
                    // match the freshly rebuilt lists.
                    updateDialogImages();
                }

            });


        }
    }

    /** The listeners added in onStart read only while the screen shows. */
    @Override
    protected void onStop() {
        // userId is set only when onStart found a signed-in user. Otherwise nothing was attached
        // and nothing is removed.
        super.onStop();
        if (userId != null) {
            DatabaseReference userDatabaseRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            userDatabaseRef.removeEventListener(statusListener);
            userDatabaseRef.removeEventListener(dialogsListener);
        }
    }

    /**
     * The view tag must hold an integer string, or parseInt throws a NumberFormatException. Only
     * the slot is stored; the preview screen is opened without a dialog id lookup.
     */
    public void onPreviewClick(View v){
        previewTag = Integer.parseInt(v.getTag().toString());
        startActivity(new Intent(this, ContentPreviewPopUp.class));
        ScreenTransition.apply(this, "left-to-right");
    }

    /**
     * Resolves the tapped slot to a global id through dialogTable, as dialogClick does, but writes
     * nothing to the database before opening the hands-free screen.
     */
    public void onHandFreeClick(View v){
        previewTag = Integer.parseInt(v.getTag().toString());
                for(int k=0; k<dialogTable.length; k++){
                    if (Levels.currentLevel==dialogTable[k][0]){
                        if(dialogTable[k][1] == previewTag) {
                            currentDialogId = dialogTable[k][2];
                        }
                    }
                }
        startActivity(new Intent(this, HandFreeAudio.class));
        ScreenTransition.apply(this, "left-to-right");
    }

    /**
     * Sets every badge from userStatus, adminStatus, earnedScore and the three id lists. Within a
     * branch the listened, repeated and review passes run in that order, so a later pass wins. For
     * example, on level 1 dialog 5 in both repeatedDialogs and reviewDialogIds leaves slot 1
     * showing ic_review. The adminStatus 2 block runs after the first if/else-if, so with
     * userStatus 1 it overwrites what the first branch drew. A userStatus other than 0 or 1 with
     * adminStatus 0 matches no branch and leaves the badges unchanged.
     */
    public void updateDialogImages() {
        // Open access: every slot starts with the start image and visible, then the passes below
        // replace it by id.
        if (userStatus == 1 || adminStatus == 1) {
            stageImage0.setImageResource(R.drawable.startdiabut2);
            stageImage1.setImageResource(R.drawable.startdiabut2);
            stageImage2.setImageResource(R.drawable.startdiabut2);
            stageImage3.setImageResource(R.drawable.startdiabut2);
            stageImage0.setVisibility(View.VISIBLE);
            stageImage1.setVisibility(View.VISIBLE);
            stageImage2.setVisibility(View.VISIBLE);
            stageImage3.setVisibility(View.VISIBLE);

            // Each check pairs an id with its level, matching id = level*4+slot; for example, id 9
            // marks slot 1 only while level 2 is shown.
            for (int j = 0; j < listenedDialogs.size(); j++) {
                if (listenedDialogs.get(j)==0 && Levels.currentLevel==0){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==1 && Levels.currentLevel==0){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==2 && Levels.currentLevel==0){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==3 && Levels.currentLevel==0){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==4 && Levels.currentLevel==1){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==5 && Levels.currentLevel==1){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==6 && Levels.currentLevel==1){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==7 && Levels.currentLevel==1){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==8 && Levels.currentLevel==2){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==9 && Levels.currentLevel==2){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==10 && Levels.currentLevel==2){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==11 && Levels.currentLevel==2){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==12 && Levels.currentLevel==3){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==13 && Levels.currentLevel==3){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==14 && Levels.currentLevel==3){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==15 && Levels.currentLevel==3){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==16 && Levels.currentLevel==4){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==17 && Levels.currentLevel==4){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==18 && Levels.currentLevel==4){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==19 && Levels.currentLevel==4){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==20 && Levels.currentLevel==5){
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==21 && Levels.currentLevel==5){
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==22 && Levels.currentLevel==5){
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j)==23 && Levels.currentLevel==5){
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
            }
            for (int j = 0; j < repeatedDialogs.size(); j++) {
                if (repeatedDialogs.get(j)==0 && Levels.currentLevel==0){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==1 && Levels.currentLevel==0){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==2 && Levels.currentLevel==0){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==3 && Levels.currentLevel==0){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==4 && Levels.currentLevel==1){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==5 && Levels.currentLevel==1){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==6 && Levels.currentLevel==1){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==7 && Levels.currentLevel==1){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==8 && Levels.currentLevel==2){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==9 && Levels.currentLevel==2){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==10 && Levels.currentLevel==2){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==11 && Levels.currentLevel==2){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==12 && Levels.currentLevel==3){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==13 && Levels.currentLevel==3){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==14 && Levels.currentLevel==3){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==15 && Levels.currentLevel==3){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==16 && Levels.currentLevel==4){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==17 && Levels.currentLevel==4){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==18 && Levels.currentLevel==4){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==19 && Levels.currentLevel==4){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==20 && Levels.currentLevel==5){
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==21 && Levels.currentLevel==5){
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==22 && Levels.currentLevel==5){
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j)==23 && Levels.currentLevel==5){
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
            }

            // One rotate3 instance is shared by every card that is due for review. Only this
            // branch animates cards; the other blocks change badges only.
            Animation animRotate = AnimationUtils.loadAnimation(SpeakitDialogs.this, R.anim.rotate3);
            for (int i = 0; i < reviewDialogIds.size(); i++) {
                if (reviewDialogIds.get(i) == 0 && Levels.currentLevel == 0) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 1 && Levels.currentLevel == 0) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 2 && Levels.currentLevel == 0) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 3 && Levels.currentLevel == 0) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 4 && Levels.currentLevel == 1) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 5 && Levels.currentLevel == 1) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 6 && Levels.currentLevel == 1) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 7 && Levels.currentLevel == 1) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 8 && Levels.currentLevel == 2) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 9 && Levels.currentLevel == 2) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 10 && Levels.currentLevel == 2) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 11 && Levels.currentLevel == 2) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 12 && Levels.currentLevel == 3) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 13 && Levels.currentLevel == 3) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 14 && Levels.currentLevel == 3) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 15 && Levels.currentLevel == 3) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 16 && Levels.currentLevel == 4) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 17 && Levels.currentLevel == 4) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 18 && Levels.currentLevel == 4) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 19 && Levels.currentLevel == 4) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                    dialogImage0.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                    dialogImage1.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                    dialogImage2.startAnimation(animRotate);
                }
                if (reviewDialogIds.get(i) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                    dialogImage3.startAnimation(animRotate);
                }

            }
        } else if (userStatus == 0 && adminStatus == 0) {
            // Without access only level 5 is playable. Slots 0 and 1 are always open, slot 2 opens
            // above a score of 24 and slot 3 above 44. For example, a score of 30 opens slot 2 and
            // locks slot 3.
            if (Levels.currentLevel == 5) {

                stageImage0.setImageResource(R.drawable.startdiabut2);
                stageImage1.setImageResource(R.drawable.startdiabut2);
                animatedImage0.setVisibility(View.VISIBLE);
                animatedImage1.setVisibility(View.VISIBLE);
                animatedImage2.setVisibility(View.VISIBLE);
                animatedImage3.setVisibility(View.VISIBLE);
                // These locks are overwritten immediately by the score checks below.
                stageImage2.setImageResource(R.drawable.ic_lock);
                stageImage3.setImageResource(R.drawable.ic_lock);
                if (earnedScore > 24) {
                    stageImage2.setImageResource(R.drawable.startdiabut2);
                } else {
                    stageImage2.setImageResource(R.drawable.ic_lock);
                }
                if (earnedScore > 44) {
                    stageImage2.setImageResource(R.drawable.startdiabut2);
                    stageImage3.setImageResource(R.drawable.startdiabut2);
                } else {
                    stageImage3.setImageResource(R.drawable.ic_lock);
                }

            } else {
                // Every other level is fully locked and its side images are hidden.
                stageImage0.setImageResource(R.drawable.ic_lock);
                stageImage1.setImageResource(R.drawable.ic_lock);
                stageImage2.setImageResource(R.drawable.ic_lock);
                stageImage3.setImageResource(R.drawable.ic_lock);
                sideImage0.setVisibility(View.INVISIBLE);
                sideImage1.setVisibility(View.INVISIBLE);
                sideImage2.setVisibility(View.INVISIBLE);
                sideImage3.setVisibility(View.INVISIBLE);
            }
            // Only level 5 ids can change a badge here. A listened, repeated or due dialog shows
            // its progress badge even when the score check above drew a lock.
            for (int j = 0; j < listenedDialogs.size(); j++) {
                if (listenedDialogs.get(j) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
            }
            for (int j = 0; j < repeatedDialogs.size(); j++) {
                if (repeatedDialogs.get(j) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
            }
            for (int i = 0; i < reviewDialogIds.size(); i++) {
                if (reviewDialogIds.get(i) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                }
            }
        }
        // Runs on its own after the chain above and draws the same level 5 score gating and locks
        // as the no-access branch, whatever the userStatus.
        if(adminStatus == 2){
            if (Levels.currentLevel == 5) {

                stageImage0.setImageResource(R.drawable.startdiabut2);
                stageImage1.setImageResource(R.drawable.startdiabut2);
                    animatedImage0.setVisibility(View.VISIBLE);
                    animatedImage1.setVisibility(View.VISIBLE);
                    animatedImage2.setVisibility(View.VISIBLE);
                    animatedImage3.setVisibility(View.VISIBLE);
                if (earnedScore > 24) {
                    stageImage2.setImageResource(R.drawable.startdiabut2);
                } else {
                    stageImage2.setImageResource(R.drawable.ic_lock);
                }
                if (earnedScore > 44) {
                    stageImage2.setImageResource(R.drawable.startdiabut2);
                    stageImage3.setImageResource(R.drawable.startdiabut2);
                } else {
                    stageImage3.setImageResource(R.drawable.ic_lock);
                }

            } else {
                stageImage0.setImageResource(R.drawable.ic_lock);
                stageImage1.setImageResource(R.drawable.ic_lock);
                stageImage2.setImageResource(R.drawable.ic_lock);
                stageImage3.setImageResource(R.drawable.ic_lock);
                sideImage0.setVisibility(View.INVISIBLE);
                sideImage1.setVisibility(View.INVISIBLE);
                sideImage2.setVisibility(View.INVISIBLE);
                sideImage3.setVisibility(View.INVISIBLE);
            }
            for (int j = 0; j < listenedDialogs.size(); j++) {
                if (listenedDialogs.get(j) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_continue);
                }
                if (listenedDialogs.get(j) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_continue);
                }
            }
            for (int j = 0; j < repeatedDialogs.size(); j++) {
                if (repeatedDialogs.get(j) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_done);
                }
                if (repeatedDialogs.get(j) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_done);
                }
            }
            for (int i = 0; i < reviewDialogIds.size(); i++) {
                if (reviewDialogIds.get(i) == 20 && Levels.currentLevel == 5) {
                    stageImage0.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 21 && Levels.currentLevel == 5) {
                    stageImage1.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 22 && Levels.currentLevel == 5) {
                    stageImage2.setImageResource(R.drawable.ic_review);
                }
                if (reviewDialogIds.get(i) == 23 && Levels.currentLevel == 5) {
                    stageImage3.setImageResource(R.drawable.ic_review);
                }
            }
        }
    }

    /**
     * Resolves the global dialog id, records it on the user node and then opens a screen chosen by
     * access, level, score and the dialog's progress.
     */
    public void dialogClick(View v) {
        clickedTag = Integer.parseInt(v.getTag().toString());


        // For example, slot tag 3 on level 5 matches row {5,3,23}.
        for(int k=0; k<dialogTable.length; k++){
            if (Levels.currentLevel==dialogTable[k][0]){
                if(dialogTable[k][1] == clickedTag) {
                    currentDialogId = dialogTable[k][2];
                }
            }
        }

        // Both keys are written at the user root before routing. This change also triggers the
        // dialogs listener, which rebuilds the lists.
        Map<String, Object> dialogIdRef = new HashMap<String, Object>();
        if (userId != null){
            DatabaseReference userDatabaseRef= FirebaseDatabase.getInstance().getReference()
                    .child("databaseInfo").child(userId);
            dialogIdRef.put("lastDia", currentDialogId);
            dialogIdRef.put("dialogId", currentDialogId);
            userDatabaseRef.updateChildren(dialogIdRef);
        }

        Intent myIntent;
        // Applies only with no access. It tries, in order: a fresh level 5 dialog that passes its
        // score gate opens ListenRepeat as a beginning, a repeated one opens Cate, a listened one
        // resumes through startDialogFlow, and any other level opens SubscriptionOptions.
        if (userStatus == 0 && adminStatus == 0) {
            // A fresh dialog is one that is in neither repeatedDialogs nor listenedDialogs. The
            // score gates use more than 24 and more than 44, the same integer boundaries as the
            // shortfall checks below.
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && !repeatedDialogs.contains(20) && !listenedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && !repeatedDialogs.contains(21) && !listenedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && !repeatedDialogs.contains(22) && !listenedDialogs.contains(22) && earnedScore>24 ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && !repeatedDialogs.contains(23) && !listenedDialogs.contains(23) && earnedScore>44) {
                myIntent = new Intent(this, ListenRepeat.class);
                myIntent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGSBEGINNING");
                SpeakitDialogs.this.startActivity(myIntent);
            } else if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(22) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(23)) {
                myIntent = new Intent(this, Cate.class);
                myIntent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS");
                SpeakitDialogs.this.startActivity(myIntent);
            } else if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && listenedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && listenedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && listenedDialogs.contains(22) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && listenedDialogs.contains(23)){
                startDialogFlow();
            }
            else if (Levels.currentLevel != 5){
                // Reached for any level other than 5, whatever the slot. The progress bar is
                // hidden before the subscription screen opens.
                progressBar.setVisibility(View.INVISIBLE);
                myIntent = new Intent(this, SubscriptionOptions.class);
                SpeakitDialogs.this.startActivity(myIntent);
            }
            // These checks run after the chain, not instead of it. A listened slot 2 tapped with a
            // score under 25 both resumes the dialog and opens ScoreBoard.
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && earnedScore<25){
                // The shortfall is the gate minus the score; for example, a score of 10 shows 15
                // between the two strings.
                Toast.makeText(this, getString(R.string.you_need) + " " + (25 - earnedScore ) + " " + getString(R.string.you_need_coins), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ScoreBoard.class));
            }
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && earnedScore<45){
                Toast.makeText(this,  getString(R.string.you_need) + " " + (45 - earnedScore ) + " " + getString(R.string.you_need_coins), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ScoreBoard.class));
            }
        }
        // Follows the same routes and score shortfalls as the no-access block. The two blocks
        // exclude each other because that block requires adminStatus 0.
        if (adminStatus == 2) {
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && !repeatedDialogs.contains(20) && !listenedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && !repeatedDialogs.contains(21) && !listenedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && !repeatedDialogs.contains(22) && !listenedDialogs.contains(22) && earnedScore>24 ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && !repeatedDialogs.contains(23) && !listenedDialogs.contains(23) && earnedScore>44) {
                myIntent = new Intent(this, ListenRepeat.class);
                myIntent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGSBEGINNING");
                SpeakitDialogs.this.startActivity(myIntent);
            } else if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(22) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && repeatedDialogs.size() > 0 && repeatedDialogs.contains(23)) {
                myIntent = new Intent(this, Cate.class);
                myIntent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS");
                SpeakitDialogs.this.startActivity(myIntent);
            }  else if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==0 && listenedDialogs.contains(20) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==1 && listenedDialogs.contains(21) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && listenedDialogs.contains(22) ||
                    Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && listenedDialogs.contains(23)){
                startDialogFlow();
            }
            else if (Levels.currentLevel != 5){
                progressBar.setVisibility(View.INVISIBLE);
                myIntent = new Intent(this, SubscriptionOptions.class);
                SpeakitDialogs.this.startActivity(myIntent);
            }
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==2 && earnedScore<25){
                Toast.makeText(this, getString(R.string.you_need) + " " + (25 - earnedScore ) + " " + getString(R.string.you_need_coins), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ScoreBoard.class));
            }
            if (Levels.currentLevel == 5 && Integer.parseInt(v.getTag().toString())==3 && earnedScore<45){
                Toast.makeText(this,  getString(R.string.you_need)  + " " + (45 - earnedScore ) + " " + getString(R.string.you_need_coins), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, ScoreBoard.class));
            }
        }
        else if (userStatus == 1 || adminStatus == 1) {
            if (repeatedDialogs.size() == 0) {
                startDialogFlow();
            } else if (repeatedDialogs.contains(currentDialogId)) {
                myIntent = new Intent(this, Cate.class);
                myIntent.putExtra("FROM_ACTIVITY", "SPEAKITDIALOGS");
                SpeakitDialogs.this.startActivity(myIntent);
            } else if (repeatedDialogs.size() > 0 && !repeatedDialogs.contains(currentDialogId)) {
                startDialogFlow();
            }

        }
    }

    /**
     * Reads the chosen dialog's node once, picks the screen for its saved stage and starts it. It
     * uses the userId stored in onStart, so it relies on onStart having seen the signed-in user.
     */
    public void startDialogFlow() {
        // The key matches the "newDia"+id naming written by the migration in onStart.
        String dialogNumberText = Integer.toString(currentDialogId);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            final DatabaseReference diaDatabaseRef = FirebaseDatabase.getInstance().getReference()
                    .child("databaseInfo").child(userId).child("newDia" + dialogNumberText);


            // A one-shot read, so no listener is left attached afterwards.
            diaDatabaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
                // Errors are ignored, so nothing opens when the read fails.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                // Resumes only a dialog that has a saved stage and a listenState but no
                // repeatCountOne. Any other node, including a missing one, starts over at
                // ListenRepeat.
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    if (dataSnapshot.hasChild("lastStage") && dataSnapshot.hasChild("listenState") && !dataSnapshot.hasChild("repeatCountOne")) {
                        long lastStage = ((Long) dataSnapshot.child("lastStage").getValue());

                        pendingStage = (int) lastStage;


                        // lastStage 0 to 2 opens ListenRepeat, 3 opens Recreate, 4 opens Cate, 5
                        // opens Harry and 6 opens SpeakTest. Any other value leaves nextIntent at
                        // whatever it held before.
                        if (pendingStage == 0) {
                            nextIntent = new Intent(SpeakitDialogs.this, ListenRepeat.class);

                        }
                        if (pendingStage == 1) {
                            nextIntent = new Intent(SpeakitDialogs.this, ListenRepeat.class);

                        }
                        if (pendingStage == 2) {
                            nextIntent = new Intent(SpeakitDialogs.this, ListenRepeat.class);

                        }
                        if (pendingStage == 3) {
                            nextIntent = new Intent(SpeakitDialogs.this, Recreate.class);

                        }
                        if (pendingStage == 4) {
                            nextIntent = new Intent(SpeakitDialogs.this, Cate.class);

                        }
                        if (pendingStage == 5) {
                            nextIntent = new Intent(SpeakitDialogs.this, Harry.class);

                        }
                        if (pendingStage == 6) {
                            nextIntent = new Intent(SpeakitDialogs.this, SpeakTest.class);

                        }
                    } else {
                        // A fresh start records stage 0.
                        pendingStage = 0;
                        nextIntent = new Intent(SpeakitDialogs.this, ListenRepeat.class);

                    }
                    // Starts whichever intent the branches above left in nextIntent.
                    startActivity(nextIntent);
                }
            });
        }
    }

    /**
     * Only acts while the tip is visible. It saves "never" so onCreate keeps the tip hidden on
     * later visits, and hides the panel at once.
     */
    public void closeMe(View v) {
        if(tipLayout.getVisibility() == View.VISIBLE){
            Animation slideOut = AnimationUtils.loadAnimation(SpeakitDialogs.this, R.anim.fui_slide_out_left);
            tipLayout.startAnimation(slideOut);

            prefs.edit().putString("never","never").apply();
            tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Performs the same steps as closeMe and stores the same "never" value.
     */
    public void closeMeAlways(View v) {
        if(tipLayout.getVisibility() == View.VISIBLE){
            Animation slideOut = AnimationUtils.loadAnimation(SpeakitDialogs.this, R.anim.fui_slide_out_left);
            tipLayout.startAnimation(slideOut);

            prefs.edit().putString("never","never").apply();
            tipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the subscription screen from the application context, apart from the dialogClick
     * routes.
     */
    public void subscripDetailOpen(View v) {
        startActivity(new Intent(getApplicationContext(), SubscriptionOptions.class));
    }


    /**
     * Opens the score board from the application context.
     */
    public void scoreBoardOpen(View v) {

        startActivity(new Intent(getApplicationContext(), ScoreBoard.class));
    }

    /**
     * Hides the tip with INVISIBLE, which keeps its layout space, and stores no flag, so the tip
     * returns on the next onCreate.
     */
    public void openRepTimer(View v){
        if(tipLayout.getVisibility()==View.VISIBLE){
            tipLayout.setVisibility(View.INVISIBLE);
        }

        startActivity(new Intent(getApplicationContext(), RepeatTimer.class));

    }

    /**
     * Opens the bonus screen from the application context.
     */
    public void bonusOpen(View v) {
            startActivity(new Intent(getApplicationContext(), BonusMain.class));
    }

    /**
     * Opens the feedback screen from the application context.
     */
    public void feedbackOpen(View v) {
            startActivity(new Intent(getApplicationContext(), Feedback.class));
    }


}
