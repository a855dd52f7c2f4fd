/*
 * Runs the last practice stage of a dialogue: it loads the page for SpeakitDialogs.currentDialogId
 * into a WebView and shows an optional tip panel and a row of stage buttons that open the other
 * stage screens. In onStart it finds the dialogue's database key and records this stage under the
 * signed-in user's node. It also attaches two listeners: one on the dialogue's node that queues
 * repeat-count and timerState updates in pendingUpdates, and one on the user's node that reads
 * highestDialog. finishDialog, called from the layout, plays a sound, sends pendingUpdates, may
 * raise highestDialog and opens the rating screen. The parallel tables dialogIds, dialogKeys and
 * dialogUrls tie a dialogue id to its key and page by shared index, and onStop detaches the
 * listeners onStart attached.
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
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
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

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class SpeakTestOld extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds at most one player; releaseMediaPlayer must run before a new player is assigned so the
     * old one's resources are freed.
     */
    MediaPlayer mediaPlayer;
    /**
     * Opened in onCreate on the file named by packageName; it keeps the neverTest flag that
     * decides whether the tip panel appears.
     */
    SharedPreferences prefs;
    Timer timer;
    ConstraintLayout polyglotLayout;
    TextView quoteText;
    /**
     * Copied from the dialogue node's cateState child; together with harryState, values above 4
     * unlock the next repeat count.
     */
    int cateState;
    int harryState;
    /**
     * Read from the user node by userListener and compared in finishDialog. Before the first event
     * it is 0, which finishDialog ranks like dialogue 0, so finishing dialogue 20 to 23 at that
     * point writes nothing.
     */
    long highestDialog;
    String userId;
    Button notReadyButton;
    DatabaseReference userRef;
    String timerState;
    LocalDateTime currentTime;
    /**
     * Int copy of highestDialog, set only when the stored child exists.
     */
    int highestDialogId;
    DatabaseReference dialogRef;
    /**
     * Kept so onStop can detach exactly the listeners that onStart attached to dialogRef and
     * userRef.
     */
    ValueEventListener dialogListener, userListener;
    /**
     * Child name under the user node for the current dialogue, picked from dialogKeys in onStart.
     */
    String currentDialogKey;
    /**
     * Indices i for which the user node has a diaFinished child ending in i; userListener appends
     * to it on every event.
     */
    List finishedDialogs = new ArrayList();

    private int[] levelIds = {0, 1, 2, 3, 4};
    private int[] practiceIds = {0, 1, 2, 3};


    /**
     * Stops and frees the current player, then nulls the field so a later call, such as the one in
     * onDestroy, skips the work.
     */
    private void releaseMediaPlayer(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Starts RateMePopUp; finishDialog calls it only for a signed-in user.
     */
    public void openRateMe(){
        Intent intent = new Intent(this, RateMePopUp.class);
        startActivity(intent);
    }

    /**
     * Layout click handler that slides the tip panel out and stores neverTest, so onCreate keeps
     * the panel hidden on every later launch. It acts only while the panel is visible, so extra
     * taps write nothing.
     */
    public void closeMe(View v){
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideRight);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Layout click handler with the same steps as closeMe: the visibility check, the animation,
     * the neverTest flag and hiding the panel.
     */
    public void closeMeAlways(View v){
        if (polyglotLayout.getVisibility() == View.VISIBLE) {
            Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.fui_slide_out_left);
            polyglotLayout.startAnimation(slideRight);
            prefs.edit().putString("neverTest", "neverTest").apply();
            polyglotLayout.setVisibility(View.GONE);
        }
    }

    String[] finishedKeys = { "dialog_zero_finished", "dialog_one_finished", "dialog_two_finished", "dialog_three_finished", "dialog_four_finished",
            "dialog_five_finished", "dialog_six_finished", "dialog_seven_finished", "dialog_eightfinished", "dialog_nine_finished",
            "dialog_ten_finished", "dialog_eleven_finished", "dialog_twelve_finished", "dialog_thirteen_finished", "dialog_forteen_finished",
            "dialog_fiveteen_finished", "dialog_sixteen_finished", "dialog_seventeen_finished", "dialog_eighteen_finished", "dialog_nineteen_finished"};


    /**
     * Parallel to dialogKeys and dialogUrls: index i of each belongs to the same dialogue, so all
     * three must keep 24 entries in the same order, with ids 20 to 23 first.
     */
    int[] dialogIds = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6,7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    /**
     * Database child names by shared index, e.g. id 5 sits at index 9 of dialogIds and maps to
     * newDia5.
     */
    String[] dialogKeys = {"newDia20", "newDia21", "newDia22", "newDia23", "newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9", "newDia10", "newDia11", "newDia12", "newDia13", "newDia14",
            "newDia15", "newDia16", "newDia17", "newDia18" , "newDia19"};

    /**
     * Filled by the dialogue listener in onStart and written to dialogRef by finishDialog. Nothing
     * in this class removes entries, so every key queued since the activity was created is sent.
     */
    Map pendingUpdates = new HashMap();

    /**
     * Layout click handler for the finish button. The sound and both analytics events happen for
     * any user; the database writes and the rating screen need a signed-in user, and dialogRef
     * must already be set by onStart.
     */
    public void finishDialog(View v) {
        prefs.getString("RatedOnce", "");
        releaseMediaPlayer();
        // The previous player is freed first so only one sound player is held at a time.
        mediaPlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            userRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

            Map diaUpdates = new HashMap();
            // The value written is SpeakitDialogs.currentDialogId itself, unless the stored
            // highestDialog read in onStart is later already in course order, where the intro
            // dialogues 20 to 23 come before dialogue 0.
            if ((SpeakitDialogs.currentDialogId + 4) % 24 >= (highestDialog + 4) % 24) {
                // E.g. currentDialogId 2 against a stored 21 gives 6 >= 1, so 2 is written;
                // currentDialogId 20 against a stored 5 gives 0 >= 9, so nothing is written.
                diaUpdates.put("highestDialog", SpeakitDialogs.currentDialogId);
                userRef.updateChildren(diaUpdates);
            }

            // Sends the repeat-count and timerState values that the dialogue listener has queued.
            dialogRef.updateChildren(pendingUpdates);
            openRateMe();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("click_finish_last_stage", 1);
        mFirebaseAnalytics.logEvent("click_finish_last_stage", bundle);

        Bundle bundleId = new Bundle();
        bundleId.putInt("click_finish_last_stage", 1);
        // The event name carries the dialog number, e.g. "finished_dia_5" when SpeakitDialogs.currentDialogId
        // is 5.
        mFirebaseAnalytics.logEvent("finished_dia_" + SpeakitDialogs.currentDialogId, bundleId);
    }

    /**
     * Layout click handler that opens the Cate screen.
     */
    public void goTrainAgain(View v) {
        Intent intent = new Intent(this, Cate.class);
        this.startActivity(intent);
    }

    /**
     * Name of the SharedPreferences file opened in onCreate.
     */
    String packageName = "com.telvavan.dialogoengkor";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speak_test_old);

        // Loads the ThreeTen time-zone data; it must run before onStart calls LocalDateTime.now().
        AndroidThreeTen.init(this);

        // an instance brought back to the front closes itself
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Finishing inside onCreate skips onStart, and onDestroy still copes because
            // mediaPlayer and timer are null at this point.
            finish();
            return;
        }
        polyglotLayout = findViewById(R.id.polyglot);
        quoteText = findViewById(R.id.polyglotQuote);
        // Hidden until the neverTest check below picks GONE or VISIBLE.
        polyglotLayout.setVisibility(View.INVISIBLE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mediaPlayer = new MediaPlayer();
        notReadyButton = findViewById(R.id.notReadyBut);
        notReadyButton.setVisibility(View.GONE);
        prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE);
        timer = new Timer();

        // Any value other than neverTest, including the empty default, shows the panel with the
        // tip text rendered from HTML.
        String neverOpen = prefs.getString("neverTest", "");
        if (neverOpen.equals("neverTest")) {
            polyglotLayout.setVisibility(View.GONE);
        } else {
            polyglotLayout.setVisibility(View.VISIBLE);
            quoteText.setText(Html.fromHtml(getString(R.string.tip_p5stage)));
        }


        WebView stageTestWebView = findViewById(R.id.webView0);
        // Drops cached pages so the lesson page is not served from an earlier cached copy.
        stageTestWebView.clearCache(true);
        stageTestWebView.getSettings().setBuiltInZoomControls(false);
        stageTestWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        stageTestWebView.setScrollbarFadingEnabled(false);
        stageTestWebView.getSettings().setJavaScriptEnabled(true);

        stageTestWebView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // On a load failure the page is stopped, stepped back if history allows, and blanked.
            // An alert then offers Try Again, which finishes this instance and starts it again
            // with the same intent, so onCreate reloads the page for the same dialogue.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any exception from stopLoading is ignored so the recovery steps below still run.
                try {
                    view.stopLoading();
                } catch (Exception e) {
                }
                if (view.canGoBack()) {
                    view.goBack();
                }
                view.loadUrl("about:blank");
                AlertDialog alertDialog = new AlertDialog.Builder(SpeakTestOld.this).create();
                alertDialog.setTitle("Error");
                alertDialog.setMessage("Check your internet connection and try again.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        startActivity(getIntent());
                    }
                });
                alertDialog.show();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // Loads the entry of dialogUrls at the index where dialogIds equals SpeakitDialogs.currentDialogId. If
        // no id matches, nothing is loaded and the WebView stays empty.
        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.currentDialogId == dialogIds[i]) {
                stageTestWebView.loadUrl(dialogUrls[i]);
            }
        }

        // The stage buttons open the other stage screens; stage1 and stage4 both open DialogHome,
        // and stage7 starts another instance of this activity.
        ImageButton stage1ImageButton = findViewById(R.id.stage1);
        stage1ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, DialogHome.class);
                startActivity(intent);
            }
        });

        ImageButton stage3ImageButton = findViewById(R.id.stage3);
        stage3ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, ListenRepeat.class);
                startActivity(intent);
            }
        });

        ImageButton stage4ImageButton = findViewById(R.id.stage4);
        stage4ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, DialogHome.class);
                startActivity(intent);
            }
        });

        ImageButton stage5ImageButton = findViewById(R.id.stage5);
        stage5ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, Cate.class);
                startActivity(intent);
            }
        });

        ImageButton stage6ImageButton = findViewById(R.id.stage6);
        stage6ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, Harry.class);
                startActivity(intent);
            }
        });

        ImageButton stage7ImageButton = findViewById(R.id.stage7);
        stage7ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, SpeakTestOld.class);
                startActivity(intent);
            }
        });

        ImageButton stage0ImageButton = findViewById(R.id.stage0);
        stage0ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakTestOld.this, SpeakitDialogs.class);
                startActivity(intent);
            }
        });

        ImageButton stage2ImageButton = findViewById(R.id.stage2);
        stage2ImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        stage1ImageButton.setImageResource(R.drawable.ic_stage1);
        stage2ImageButton.setImageResource(R.drawable.ic_stage2);
        stage3ImageButton.setImageResource(R.drawable.ic_stage3);
        stage4ImageButton.setImageResource(R.drawable.ic_stage4);
        stage5ImageButton.setImageResource(R.drawable.ic_stage5);
        stage6ImageButton.setImageResource(R.drawable.ic_stage6);
        stage7ImageButton.setImageResource(R.drawable.ic_stage7);

        // Every button shares the stage1 color except stage7, which gets lightOrange.
        stage1ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage2ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage3ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage4ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage5ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage6ImageButton.setBackgroundColor(getResources().getColor(R.color.stage1));
        stage7ImageButton.setBackgroundColor(getResources().getColor(R.color.lightOrange));


        // Explanation alert shown only for dialogue 0; its button just dismisses it.
        if (SpeakitDialogs.currentDialogId == 0) {
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain31_0));
            alertDialog.setMessage(getString(R.string.explain31));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
            // The dialog's window background is set after show() has run.
            alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.gback_1);
        }




    }


    /**
     * Page for each dialogue, indexed like dialogIds: indices 0 to 3 serve ids 20 to 23, indices 4
     * to 7 serve ids 0 to 3, and so on in groups of four.
     */
    final String[] dialogUrls = {"http://lessons.example/speakitContentEngKor3/lev00/dia0/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev00/dia1/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev00/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev00/dia3/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev0/dia0/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev0/dia1/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev0/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev0/dia3/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev1/dia0/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev1/dia1/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev1/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev1/dia3/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev2/dia0/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev2/dia1/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev2/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev2/dia3/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev3/dia0/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev3/dia1/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev3/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev3/dia3/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev4/dia0/dia0-03.html",
            "http://lessons.example/speakitContentEngKor3/lev4/dia1/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev4/dia2/dia0-03.html", "http://lessons.example/speakitContentEngKor3/lev4/dia3/dia0-03.html"};


    /**
     * Runs on each return to the foreground. It finds the key again, reattaches both listeners
     * that onStop removed and writes lastStage and dialogId again.
     */
    @Override
    protected void onStart() {
        super.onStart();


        // E.g. currentDialogId 20 matches index 0 and gives newDia20, while id 0 matches index 4
        // and gives newDia0; with no match the key keeps its previous value.
        for (int i = 0; i < dialogIds.length; i++) {
            if (dialogIds[i] == SpeakitDialogs.currentDialogId) {
                currentDialogKey = dialogKeys[i];
            }
        }


        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey) != null) {
                dialogRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey);
                // The listener fires once with the current data and again on each change to this
                // dialogue's node, so updates are queued again each time.
                dialogListener = dialogRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Both cateState and harryState must exist; the casts expect whole
                        // numbers, which the database client returns as Long.
                        if (dataSnapshot.hasChild("cateState")) {
                            long cState = (long) dataSnapshot.child("cateState").getValue();
                            cateState = (int) cState;

                            if (dataSnapshot.hasChild("harryState")) {
                                long hState = (long) dataSnapshot.child("harryState").getValue();
                                harryState = (int) hState;

                                // repeatCountOne is queued whenever both states qualify, alongside
                                // the next step below. With repeatCountTwo stored and both states
                                // at 5, the map gets repeatCountOne and repeatCountThree, both 1,
                                // plus one timerState formatted as yyyy-MM-dd HH:mm:ss.SSS from
                                // LocalDateTime.now().
                                if (harryState > 4 && cateState > 4) {
                                    pendingUpdates.put("repeatCountOne", 1);
                                    currentTime = LocalDateTime.now();
                                    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                    timerState = dateTimeFormatter.format(currentTime);
                                    pendingUpdates.put("timerState", timerState);
                                }

                                // the highest repeat count reached so far moves one step on
                                if (dataSnapshot.hasChild("repeatCountFour")) {
                                    // Only the first key found in the order Four, Three, Two, One
                                    // decides the next step, so a node holding One and Two queues
                                    // Three, and Four leads to repeatCountFinish.
                                    if (harryState > 4 && cateState > 4) {
                                        pendingUpdates.put("repeatCountFinish", 1);
                                        currentTime = LocalDateTime.now();
                                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerState = dateTimeFormatter.format(currentTime);
                                        pendingUpdates.put("timerState", timerState);
                                    }
                                } else if (dataSnapshot.hasChild("repeatCountThree")) {
                                    if (harryState > 4 && cateState > 4) {
                                        pendingUpdates.put("repeatCountFour", 1);
                                        currentTime = LocalDateTime.now();
                                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerState = dateTimeFormatter.format(currentTime);
                                        pendingUpdates.put("timerState", timerState);
                                    }
                                } else if (dataSnapshot.hasChild("repeatCountTwo")) {
                                    if (harryState > 4 && cateState > 4) {
                                        pendingUpdates.put("repeatCountThree", 1);
                                        currentTime = LocalDateTime.now();
                                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerState = dateTimeFormatter.format(currentTime);
                                        pendingUpdates.put("timerState", timerState);
                                    }
                                } else if (dataSnapshot.hasChild("repeatCountOne")) {
                                    if (harryState > 4 && cateState > 4) {
                                        pendingUpdates.put("repeatCountTwo", 1);
                                        currentTime = LocalDateTime.now();
                                        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
                                        timerState = dateTimeFormatter.format(currentTime);
                                        pendingUpdates.put("timerState", timerState);
                                    }
                                }
                            }
                        }

                    }
                });
            }
        }

        // userId is non-null once the sign-in check above has run for a signed-in user.
        if (userId != null && FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
            userRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            userListener = userRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Checks diaFinished0 to diaFinished23 by loop index, not by the ids in
                    // dialogIds, and appends each index it finds.
                    for (int i = 0; i < dialogIds.length; i++) {
                        if (dataSnapshot.hasChild( "diaFinished" + i)) {
                            finishedDialogs.add(i);
                        }
                    }
                    // A missing highestDialog reads as 20, the first dialogue in course order, so
                    // Finish stores any dialogue, and highestDialogId then keeps its previous value.
                    if (dataSnapshot.hasChild("highestDialog")) {
                        highestDialog = (long) dataSnapshot.child("highestDialog").getValue();
                        highestDialogId = (int) highestDialog;
                    } else {
                        highestDialog = 20;
                    }
                }
            });

            // Records that the user reached stage 6 of this dialogue on both the user node and the
            // dialogue node; dialogRef was set in the block above under the same sign-in
            // condition.
            Map<String, Object> lastDialog = new HashMap<>();
            lastDialog.put("lastStage", 6);
            lastDialog.put("dialogId", SpeakitDialogs.currentDialogId);
            userRef.updateChildren(lastDialog);
            dialogRef.updateChildren(lastDialog);
        }

        // Logged on every start, whether or not a user is signed in.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundleOpen = new Bundle();
        bundleOpen.putInt("open_last_stage", 1);
        mFirebaseAnalytics.logEvent("open_last_stage", bundleOpen);


    }

    // The listeners added in onStart are removed here; onStart adds them again on return.
    @Override
    protected void onStop() {
        super.onStop();
        if (dialogListener != null) {
            dialogRef.removeEventListener(dialogListener);
        }
        if (userListener != null) {
            userRef.removeEventListener(userListener);
        }
    }

    /**
     * Frees the sound player and cancels the timer when the activity goes away, including after
     * the early finish in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        if (timer != null) {
            timer.cancel();
        }
    }

///////////////////////the navigation////////////////////////////////////////////////////////////
    public void openBonus(View v) {
        Intent bonusIntent = new Intent(this, ScoreBoard.class);
        this.startActivity(bonusIntent);
    }

}
