/*
 * Shows the last practice stage for the dialogue in SpeakitDialogs.currentDialogId. The screen has
 * a WebView page picked from lookup tables, a row of stage buttons that open the other stage
 * screens, and a tip panel that can be dismissed for good. onStart maps the id to its database key
 * and listens to that dialogue's node, queueing the next repeat counter and a timestamp in
 * pendingUpdates. It also reads the user's node for highestDialog and records this stage as the
 * last one opened. Nothing queued is written until finishDialog runs; that method may also raise
 * highestDialog and then opens the rating screen.
 */
package com.telvavan.dialogoengkor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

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
import com.vlad1m1r.lemniscate.roulette.EpitrochoidProgressView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

public class SpeakTest extends AppCompatActivity {

    MediaPlayer mediaPlayer;
    /**
     * Key of the current dialogue's node, chosen in onStart from dialogKeys; it stays null if the
     * current id is not in dialogIds.
     */
    String currentDialogKey;
    List<Integer> finishedDialogs = new ArrayList<>();
    /**
     * Parallel with dialogKeys and with the URL table in onCreate, so index i of each names the
     * same dialogue. Ids 20 to 23 come first, then 0 to 19.
     */
    int [] dialogIds = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Last highestDialog read from the user node, or 20 when that node lacks it. It is 0 until the
     * first read arrives, and in finishDialog's comparison 0 ranks after ids 20 to 23, so
     * finishing one of those before then writes nothing.
     */
    long highestDialog;
    String[] dialogKeys = {"newDia20", "newDia21", "newDia22", "newDia23","newDia0", "newDia1",
            "newDia2", "newDia3", "newDia4",
            "newDia5", "newDia6", "newDia7",
            "newDia8","newDia9",
            "newDia10", "newDia11", "newDia12",
            "newDia13", "newDia14", "newDia15",
            "newDia16", "newDia17", "newDia18",
            "newDia19"};
    int highestDialogId;

    /**
     * Written to dialogRef only in finishDialog. It fills for the activity's whole life, and a
     * later put on the same key replaces the earlier value.
     */
    Map<String, Object> pendingUpdates = new HashMap<>();
    /**
     * Last stored cateState and harryState for this dialogue; they change only when the snapshot
     * has those keys.
     */
    int cateState;
    int harryState;
    DatabaseReference userInfoRef;
    DatabaseReference dialogRef;
    ValueEventListener dialogListener, userInfoListener;
    Timer timer;
    /**
     * Local time of the last queued counter step, formatted to millisecond precision.
     */
    String timerState;
    LocalDateTime startTime;
    Button notReadyButton;
    EpitrochoidProgressView progressBar;
    SharedPreferences prefs;
    ImageView polyglotQuoteView;
    ConstraintLayout polyglotLayout;

    /**
     * Also used as the name of the private preferences file opened in onCreate.
     */
    String appPackage = "com.telvavan.dialogoengkor";
    String userId;

    private FirebaseAnalytics analytics;

    /**
     * Stops and releases the player, then clears the field, so a second call does nothing and
     * finishDialog can create a fresh player on each tap.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }



    /**
     * Called only from finishDialog, right after the database updates are requested.
     */
    public void openRateMe() {
        Intent openRate = new Intent(this, RateMePopUp.class);
        startActivity(openRate);
    }

    /**
     * Acts only while the tip panel is visible. It stores neverTest so that onCreate keeps the
     * panel hidden on every later opening.
     */
    public void closeMe(View v) {

        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(animationSlideOut);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }

    }
    /**
     * Has the same effect as closeMe, and both store the same flag, so either button dismisses the
     * tip for good.
     */
    public void closeMeAlways(View v) {

        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(animationSlideOut);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Finish handler for the stage: plays a sound, saves progress for signed-in users, opens the
     * rating screen and logs analytics.
     */
    public void finishDialog(View view) {

        String rateCount = prefs.getString("RatedOnce", "");


        stopMediaPlayer();
        mediaPlayer = MediaPlayer.create(SpeakTest.this, R.raw.sound_text_bubble);
        mediaPlayer.start();


        // All database writes and the rating screen need a signed-in user; the analytics events
        // below are logged either way.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            userInfoRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            Map<String, Object> updatesMainDatabase = new HashMap<>();
            // Stores the current dialogue id, so a user who finishes dialogue 3 gets highestDialog
            // = 3, unless the stored highestDialog read in onStart is later already in course
            // order, where the intro dialogues 20 to 23 come before dialogue 0.
            if ((SpeakitDialogs.currentDialogId + 4) % 24 >= (highestDialog + 4) % 24) {
                // (id + 4) % 24 maps 20 to 23 onto 0 to 3 and 0 to 19 onto 4 to 23, which is each
                // id's index in dialogIds. For example, current 2 gives 6 and stored 21 gives 1,
                // so 2 is written; current 21 against stored 2 gives 1 < 6, so nothing is written.
                updatesMainDatabase.put("highestDialog", SpeakitDialogs.currentDialogId);
                userInfoRef.updateChildren(updatesMainDatabase);
            }

            // Writes the counters and timestamp queued by the dialogue listener as children of
            // this dialogue's node. Children not in the map stay as they are.
            dialogRef.updateChildren(pendingUpdates);
            openRateMe();
        }


        Bundle paramsFinish = new Bundle();
        paramsFinish.putInt("click_finish_last_stage", 1);
        analytics.logEvent("click_finish_last_stage", paramsFinish);

        Bundle paramsDia = new Bundle();
        paramsDia.putInt("click_finish_last_stage", 1);
        // The event name carries the dialogue id, so finishing id 5 logs finished_dia_5.
        analytics.logEvent("finished_dia_" + SpeakitDialogs.currentDialogId, paramsDia);

    }
    /**
     * Starts the Cate screen on top of this one.
     */
    public void goTrainAgain(View view) {
        Intent trainAgain = new Intent(this, Cate.class);
        startActivity(trainAgain);
    }



    /**
     * Builds the screen: tip panel, WebView for the current dialogue, stage buttons and, for
     * dialogue 0 only, an explanation dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speak_test);
        // threetenabp needs this init before the LocalDateTime and DateTimeFormatter calls made in
        // the dialogue listener.
        AndroidThreeTen.init(this);

        // Close this copy when an existing instance was brought to the front
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        polyglotLayout = findViewById(R.id.polyglot);
        polyglotQuoteView=findViewById(R.id.polyglotQuote);
        polyglotLayout.setVisibility(View.INVISIBLE);


        analytics = FirebaseAnalytics.getInstance(this);
        mediaPlayer = new MediaPlayer();

        notReadyButton = findViewById(R.id.notReadyBut);
        notReadyButton.setVisibility(View.GONE);

        // Holds the neverTest flag that decides whether the tip panel is shown below.
        prefs = getSharedPreferences(appPackage, Context.MODE_PRIVATE);
        timer = new Timer();

        //SET EPITROCHOID
        progressBar = this.findViewById(R.id.progressBarAfter);
        // Stays visible until the page finishes loading; the WebView client below toggles it on
        // each page start and finish.
        progressBar.setVisibility(View.VISIBLE);

        if(prefs.getString("neverTest","").equals("neverTest")) {
            polyglotLayout.setVisibility(View.GONE);
        }else {
            polyglotLayout.setVisibility(View.VISIBLE);
            polyglotQuoteView.setImageResource(R.drawable.tip_p5stage);
        }

        //FIND WEBVIEW AND LOAD URL
        final String[] dialogUrls = {
                "http://content.example/speakitContentEngKor3/lev0000/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0000/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0000/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0000/dia3/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev0/dia3/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev1/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev1/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev1/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev1/dia3/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev2/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev2/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev2/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev2/dia3/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev3/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev3/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev3/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev3/dia3/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev4/dia0/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev4/dia1/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev4/dia2/dia0-03.html",
                "http://content.example/speakitContentEngKor3/lev4/dia3/dia0-03.html",

        };

        WebView webView0 = findViewById(R.id.webView0);
        // Passing true also drops cached files on disk, so the page is fetched from the network
        // each time.
        webView0.clearCache(true);
        webView0.getSettings().setBuiltInZoomControls(false);
        webView0.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView0.setScrollbarFadingEnabled(false);
        webView0.getSettings().setJavaScriptEnabled(true);

        webView0.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon){
                super.onPageStarted(view, url, icon);
                progressBar.setVisibility(View.VISIBLE);
            }
            // On a load error, clears the view and offers a retry that recreates the whole screen.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    view.stopLoading();
                } catch (Exception ignored) {

                }
                // Going back and then loading about:blank leaves the view empty instead of showing
                // the failed page.
                if (view.canGoBack()) {
                    view.goBack();
                }
                view.loadUrl("about:blank");
                AlertDialog alertDialog = new AlertDialog.Builder(SpeakTest.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Check your internet connection and try again.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Restarts with the same intent; the new instance picks its page again
                        // from SpeakitDialogs.currentDialogId.
                        finish();
                        startActivity(getIntent());
                    }
                });
                alertDialog.show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // Uses the same index in the URL table; for example, id 0 sits at index 4 and loads the
        // fifth URL. If the id is not in dialogIds, no page loads and the progress view stays
        // visible.
        for (int i = 0; i < dialogIds.length; i++) {

            if (SpeakitDialogs.currentDialogId == dialogIds[i]) {
                webView0.loadUrl(dialogUrls[i]);
            }
        }

            // Each stage button starts its screen with a plain intent, and this activity stays
            // beneath it in the back stack.
            ImageButton stage1ImageButton = findViewById(R.id.stage1);
            stage1ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, DialogHome.class);
                    startActivity(passData);

                }
            });

            ImageButton stage3ImageButton = findViewById(R.id.stage3);
            stage3ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, ListenRepeat.class);
                    startActivity(passData);

                }
            });

            ImageButton stage4ImageButton = findViewById(R.id.stage4);
            stage4ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, Recreate.class);
                    startActivity(passData);

                }
            });

            ImageButton stage5ImageButton = findViewById(R.id.stage5);
            stage5ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, Cate.class);
                    startActivity(passData);

                }
            });
            ImageButton stage6ImageButton = findViewById(R.id.stage6);
            stage6ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, Harry.class);
                    startActivity(passData);

                }
            });
            ImageButton stage7ImageButton = findViewById(R.id.stage7);
            stage7ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stage 7 is this screen, so the button starts another SpeakTest instance for
                    // the same dialogue.
                    Intent passData = new Intent(SpeakTest.this, SpeakTest.class);
                    startActivity(passData);

                }
            });

            ImageButton stage0ImageButton = findViewById(R.id.stage0);
            stage0ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, SpeakitDialogs.class);
                    startActivity(passData);

                }
            });

            ImageButton stage2ImageButton = findViewById(R.id.stage2);
            stage2ImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent passData = new Intent(SpeakTest.this, VocabTraining.class);
                    startActivity(passData);

                }
            });


        stage1ImageButton.setImageResource(R.drawable.ic_stage1);
        stage2ImageButton.setImageResource(R.drawable.ic_stage2);
        stage3ImageButton.setImageResource(R.drawable.ic_stage3);
        stage4ImageButton.setImageResource(R.drawable.ic_stage4);
        stage5ImageButton.setImageResource(R.drawable.ic_stage5);
        stage6ImageButton.setImageResource(R.drawable.ic_stage6);
        stage7ImageButton.setImageResource(R.drawable.ic_stage7);

        stage1ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage2ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage3ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage4ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage5ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage6ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        // Only stage 7 gets lightOrange; the other six share the stage1 colour.
        stage7ImageButton.setBackgroundColor(getResources().getColor(R.color.lightOrange));

        // Shown each time this screen is created for dialogue 0. The empty click handler leaves
        // the button's default dismiss as its only effect.
        if (SpeakitDialogs.currentDialogId == 0) {

            AlertDialog alertDialog =
                    new AlertDialog.Builder(new ContextThemeWrapper(SpeakTest.this, R.style.AlertDialogCustom)).create();

            alertDialog.setTitle(getString(R.string.explain31_0));
            alertDialog.setMessage(getString(R.string.explain31));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();

            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);

        }

}



    /**
     * Runs on every return to the screen. It attaches both listeners, which onStop removes, and
     * repeats the stage record and analytics event.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Looks up the key by the index that matches in dialogIds; with no match, currentDialogKey
        // keeps its previous value.
        for (int i = 0; i < dialogIds.length; i++) {

            if (dialogIds[i] == SpeakitDialogs.currentDialogId) {
                currentDialogKey = dialogKeys[i];
            }
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if(FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey) != null) {
        dialogRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey);

        // Fires once with the current data and again on each change while attached. It only adds
        // to pendingUpdates and writes nothing itself.
        dialogListener = dialogRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {


                if (dataSnapshot.hasChild("cateState")) {
                    // Firebase returns whole numbers as Long, hence the cast. A value stored with
                    // a fraction would arrive as Double, and the cast would throw.
                    long cState = (long) dataSnapshot.child("cateState").getValue();
                    cateState = (int) cState;

                    // If harryState is missing, or either state is 4 or less, nothing is queued.
                    if (dataSnapshot.hasChild("harryState")) {
                        long hState = (long) dataSnapshot.child("harryState").getValue();
                        harryState = (int) hState;
                        // Whenever both states exceed 4, repeatCountOne is queued even if later
                        // counters already exist. For example, states 5 and 6 on a node holding
                        // repeatCountTwo queue repeatCountOne and repeatCountThree together.
                        if(harryState > 4 && cateState > 4) {

                            pendingUpdates.put("repeatCountOne", 1);

                            startTime = LocalDateTime.now();
                            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                            timerState = fmt.format(startTime);
                            pendingUpdates.put("timerState", timerState);
                        }
                        // Advance the repeat counter to the next step once both stages are past 4
                        if (dataSnapshot.hasChild("repeatCountFour")) {
                            // The chain checks the highest counter first, so only the step after
                            // the highest existing key is queued, and repeatCountFour leads to
                            // repeatCountFinish.
                            if (harryState > 4 && cateState > 4 ) {

                                pendingUpdates.put("repeatCountFinish", 1);



                                startTime = LocalDateTime.now();
                                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                timerState = fmt.format(startTime);
                                // Uses the same map key as the earlier stamp, so it replaces that
                                // value.
                                pendingUpdates.put("timerState", timerState);
                                // Ends only this callback; the listener stays attached and may add
                                // to pendingUpdates on later changes.
                                return;

                            }
                        } else if (dataSnapshot.hasChild("repeatCountThree")) {
                            if (harryState > 4 && cateState > 4) {

                                pendingUpdates.put("repeatCountFour", 1);


                                startTime = LocalDateTime.now();
                                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                timerState = fmt.format(startTime);
                                pendingUpdates.put("timerState", timerState);
                                return;
                            }
                        } else if (dataSnapshot.hasChild("repeatCountTwo")) {
                            if (harryState > 4 && cateState > 4) {

                                pendingUpdates.put("repeatCountThree", 1);


                                startTime = LocalDateTime.now();
                                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                timerState = fmt.format(startTime);
                                pendingUpdates.put("timerState", timerState);
                                return;
                            }
                        } else if (dataSnapshot.hasChild("repeatCountOne")) {
                            if (harryState > 4 && cateState > 4) {

                                // As the last branch, it ends the callback without an explicit
                                // return.
                                pendingUpdates.put("repeatCountTwo", 1);

                                startTime = LocalDateTime.now();
                                DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                timerState = fmt.format(startTime);
                                pendingUpdates.put("timerState", timerState);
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
        }
        // Reads finished dialogues and highestDialog from the user's root node and keeps them
        // current while the screen is started.
        if(userId != null && FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
            userInfoRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            userInfoListener = userInfoRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot databaseInfoShot) {
                    // Checks keys diaFinished0 to diaFinished23 and adds the loop index i for each
                    // key that is present.
                    for(int i = 0; i < dialogIds.length; i++) {
                        if (databaseInfoShot.hasChild("diaFinished" + i)) {
                            finishedDialogs.add(i);

                        }
                    }
                    if (databaseInfoShot.hasChild("highestDialog")) {
                        // Uses the same Long cast as the dialogue listener, so the value must be
                        // stored as a whole number.
                        highestDialog = (long) databaseInfoShot.child("highestDialog").getValue();
                        highestDialogId = (int) highestDialog;
                    } else{
                        // highestDialogId is left unchanged when the key is absent. highestDialog
                        // takes the first dialogue in course order, so Finish stores any dialogue.
                        highestDialog = 20;
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                }
            });

            // Sent on every start, before any listener data arrives. It records stage 6 and the
            // current id on the user node and on this dialogue's node.
            Map<String, Object> updatesMainDatabase = new HashMap<>();
            updatesMainDatabase.put("lastStage", 6);
            updatesMainDatabase.put("dialogId", SpeakitDialogs.currentDialogId);
            userInfoRef.updateChildren(updatesMainDatabase);
            // dialogRef was set above in the signed-in branch, the same case in which userId is
            // non-null here.
            dialogRef.updateChildren(updatesMainDatabase);

        }


        // Logged on every start, including returns from the other stage screens.
        analytics = FirebaseAnalytics.getInstance(this);
        Bundle paramsStage7 = new Bundle();
        paramsStage7.putInt("open_last_stage", 1);
        analytics.logEvent("open_last_stage", paramsStage7);


    }

    // The listeners added in onStart are removed here; onStart adds them again on return.
    @Override
    protected void onStop() {
        super.onStop();
        // The null checks cover starts with no signed-in user, where no listener was added.
        if (dialogListener != null) {
            dialogRef.removeEventListener(dialogListener);
        }
        if (userInfoListener != null) {
            userInfoRef.removeEventListener(userInfoListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopMediaPlayer();
        // If onCreate returned early for a brought-to-front intent, neither the player nor the
        // timer was created, and these null checks allow for that.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Opens the ScoreBoard screen on top of this one.
     */
    public void openBonus(View v) {

        Intent bonusIntent = new Intent(this, ScoreBoard.class);
        startActivity(bonusIntent); //here we start our activity
    }
}
