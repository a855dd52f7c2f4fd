/*
 * Shows the vocabulary lesson page for the dialog in SpeakitDialogs.currentDialogId inside a
 * WebView, with a row of stage buttons that open the other lesson screens. onCreate builds the
 * views, loads the page whose index in dialogUrls matches the dialog id, and shows an explanation
 * dialog for some ids. onStart resolves the dialog's database key, records the user's last stage
 * in Firebase and listens to the dialog's vocabState, and onStop removes that listener again.
 * goFinishBut stores completion and moves on to ListenRepeat. A short sound plays each time the
 * screen starts, held by a player that onStart and onDestroy release.
 */
package com.telvavan.dialogoengkor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class VocabTraining extends AppCompatActivity {

    WebView webView;
    /**
     * Mirrors the vocabState value stored under this dialog's node, refreshed by the listener
     * added in onStart; it is 0 when the node has no such child.
     */
    int vocabState;
    String userId;
    String currentDialogKey;
    ImageView listenAgainButton, hintGrammarButton;
    RelativeLayout dialogBackLayout;
    WebView hintWebView;
    ImageView hintImage;
// tela carregamento
    ProgressBar progressBar;

    /**
     * Holds the start-up sound; it is null whenever nothing is held, so stopSoundPlayer can be
     * called any number of times.
     */
    MediaPlayer soundPlayer;

    // check progress
    DatabaseReference progressRef;
    /**
     * progressRef points at databaseInfo/<uid>/<dialog key>, and it and this listener are set
     * together only in onStart when a user is signed in; both stay null otherwise.
     */
    ValueEventListener progressListener;

    /**
     * dialogIds, dialogKeys and dialogUrls are parallel, so index i in each describes one dialog:
     * id 20 sits at index 0, giving key newDia20 and the first page, and id 0 sits at index 4,
     * giving newDia0. An id not listed here gets no page and no key.
     */
    final int[] dialogIds = {20, 21, 22, 23, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    final String[] dialogKeys = {"newDia20", "newDia21", "newDia22", "newDia23", "newDia0", "newDia1", "newDia2", "newDia3", "newDia4", "newDia5", "newDia6", "newDia7", "newDia8", "newDia9",
            "newDia10", "newDia11", "newDia12", "newDia13", "newDia14", "newDia15", "newDia16", "newDia17", "newDia18", "newDia19"};


    /**
     * Ordered to match dialogIds, four pages per level folder; reordering one array without the
     * others pairs a dialog with the wrong page.
     */
    final String[] dialogUrls = {
            "http://lessons.example/speakitContentEngKor3/lev0000/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0000/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0000/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0000/dia3/dia0-4.html",

            "http://lessons.example/speakitContentEngKor3/lev0/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev0/dia3/dia0-4.html",

            "http://lessons.example/speakitContentEngKor3/lev1/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev1/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev1/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev1/dia3/dia0-4.html",

            "http://lessons.example/speakitContentEngKor3/lev2/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev2/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev2/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev2/dia3/dia0-4.html",

            "http://lessons.example/speakitContentEngKor3/lev3/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev3/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev3/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev3/dia3/dia0-4.html",

            "http://lessons.example/speakitContentEngKor3/lev4/dia0/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev4/dia1/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev4/dia2/dia0-4.html",
            "http://lessons.example/speakitContentEngKor3/lev4/dia3/dia0-4.html",
    };

    /**
     * Stops and frees the player, then nulls it so a second call does nothing and onStart can
     * create a new one.
     */
    private void stopSoundPlayer() {
        if (soundPlayer != null) {
            soundPlayer.stop();
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vocab_training);

        progressBar = findViewById(R.id.vocabProgressBar2);
        // Stays visible until the WebViewClient reports a finished page, so it covers the wait
        // before the lesson appears.
        progressBar.setVisibility(View.VISIBLE);

        listenAgainButton = findViewById(R.id.listenAgainBut);
        hintGrammarButton = findViewById(R.id.hintGramBut);
        hintWebView = findViewById(R.id.diaHintWeb);
        dialogBackLayout = findViewById(R.id.diaBack);
        hintImage = findViewById(R.id.hintImage);
        dialogBackLayout.setVisibility(View.INVISIBLE);
        hintWebView.setVisibility(View.INVISIBLE);
        hintImage.setVisibility(View.INVISIBLE);
        listenAgainButton.setVisibility(View.GONE);
        hintGrammarButton.setVisibility(View.GONE);

        webView = findViewById(R.id.webView0);
        // The cache is cleared on every creation, so the lesson page is fetched from the network
        // each time.
        webView.clearCache(true);//clearing cache
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        webView.setScrollbarFadingEnabled(false);

        // onPageStarted and onPageFinished show and hide the progress bar for each navigation,
        // including the blank page loaded after an error.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            // On a load error the view stops, steps back if it has history and loads a blank page,
            // then offers a dialog whose button finishes this activity and starts it again with
            // the same intent, so onCreate and onStart run afresh.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try{
                    view.stopLoading();
                }catch(Exception e){}

                if(view.canGoBack()){
                    view.goBack();
                }
                view.loadUrl("about:blank");

                AlertDialog errorAlertDialog = new AlertDialog.Builder(VocabTraining.this).create();
                errorAlertDialog.setTitle("Error"); // title
                errorAlertDialog.setMessage("Check your internet connection and try again."); // message
                errorAlertDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Try Again" ,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        startActivity(getIntent());
                    }
                });

                errorAlertDialog.show();

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Each stage button starts a new activity on top of this one without finishing it; stage2
        // starts another VocabTraining.
        final ImageButton stage1 = findViewById(R.id.stage1);
        stage1.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, DialogHome.class));
            }
        });

        final ImageButton listenRepeat = findViewById(R.id.stage3);
        listenRepeat.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, ListenRepeat.class));
            }
        });

        final ImageButton recreate = findViewById(R.id.stage4);
        recreate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, Recreate.class));
            }
        });

        final ImageButton cate = findViewById(R.id.stage5);
        cate.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, Cate.class));
            }
        });

        final ImageButton harry = findViewById(R.id.stage6);
        harry.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, Harry.class));
            }
        });

        final ImageButton speakTest = findViewById(R.id.stage7);
        speakTest.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, SpeakTest.class));
            }
        });

        final ImageButton dialogBack = findViewById(R.id.stage0);
        dialogBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, SpeakitDialogs.class));
            }
        });

        final ImageButton vocabTraining = findViewById(R.id.stage2);
        vocabTraining.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(VocabTraining.this, VocabTraining.class));
            }
        });

        // Marks vocabulary done by writing vocabState = 1 on this dialog's node, then moves to
        // ListenRepeat. progressRef is assigned by onStart only inside its sign-in check, so the
        // write is skipped when nobody is signed in.
        final Button goFinishBut = findViewById(R.id.goFinishBut);
        goFinishBut.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateChildren writes only this key, leaving lastStage and dialogId on the node
                // as onStart set them; the listener then sees vocabState become 1.
                Map<String, Object> vocBut = new HashMap<>();
                vocBut.put("vocabState",1);
                if (progressRef != null) progressRef.updateChildren(vocBut);
                startActivity(new Intent(VocabTraining.this, ListenRepeat.class));
            }
        });

        stage1.setImageResource(R.drawable.ic_stage1);
        vocabTraining.setImageResource(R.drawable.ic_stage2);
        listenRepeat.setImageResource(R.drawable.ic_stage3);
        recreate.setImageResource(R.drawable.ic_stage4);
        cate.setImageResource(R.drawable.ic_stage5);
        harry.setImageResource(R.drawable.ic_stage6);
        speakTest.setImageResource(R.drawable.ic_stage7);

        // Only stage1 and stage2 get a background colour, marking the first stage and this one.
        stage1.setBackgroundColor(getResources().getColor(R.color.stage1));
        vocabTraining.setBackgroundColor(getResources().getColor(R.color.lightOrange));

        // Dialogs 0 and 1 also open BeforeAfter on top of this screen, while the explanation
        // dialogs below are built on this activity.
        if (SpeakitDialogs.currentDialogId == 0 || SpeakitDialogs.currentDialogId == 1) {
            Intent beforeAfter = new Intent(VocabTraining.this, BeforeAfter.class);
            startActivity(beforeAfter);
        }

        // Dialogs 0 and 1 show the same explain7 texts, dialog 3 shows explain35 and every other
        // id shows none; each button has an empty listener, so pressing it only closes the dialog.
        if (SpeakitDialogs.currentDialogId == 0) { // Creating the instance of AlertDialog builder with custom style
            AlertDialog alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog.setTitle(getString(R.string.explain7_1)); // title
            alertDialog.setMessage(getString(R.string.explain7)); // message
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        } else if (SpeakitDialogs.currentDialogId == 1) { // Creating the instance of AlertDialog builder with custom style
            AlertDialog alertDialog1 = new AlertDialog.Builder(
                    new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog1.setTitle(getString(R.string.explain7_1)); // title
            alertDialog1.setMessage(getString(R.string.explain7)); // message
            alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog1.show();
        } else if (SpeakitDialogs.currentDialogId == 3) { // Creating the instance of AlertDialog builder with custom style
            AlertDialog alertDialog1 = new AlertDialog.Builder(
                    new ContextThemeWrapper(VocabTraining.this, R.style.AlertDialogCustom)).create();
            alertDialog1.setTitle(getString(R.string.explain35_0)); // title
            alertDialog1.setMessage(getString(R.string.explain35)); // message
            alertDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alertDiaThanks), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog1.show();
        }


        // Ids in dialogIds are distinct, so at most one page loads; with no match the WebView
        // stays empty and the progress bar stays up.
        for (int i = 0; i < dialogIds.length; i++) {
            if (SpeakitDialogs.currentDialogId == dialogIds[i]) {
                webView.loadUrl(dialogUrls[i]);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Same index lookup as in onCreate, so currentDialogKey names this dialog's child under
        // the user's node; for example id 5 gives newDia5.
        for (int i = 0; i < dialogIds.length; i++) {
            if (dialogIds[i] == SpeakitDialogs.currentDialogId) {
                currentDialogKey = dialogKeys[i];
            }
        }

        // All database work needs a signed-in user; without one neither progressRef nor
        // progressListener is set, and only the sound below runs.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey) != null) {
                progressRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId).child(currentDialogKey);

                // The listener fires once with the current data and again on every change; the
                // stored number comes back as a Long and is narrowed to int.
                progressListener = progressRef.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot data) {
                        if (data.hasChild("vocabState")) {
                            vocabState = 0;
                            long vocState = (Long) data.child("vocabState").getValue();
                            vocabState = (int)vocState;
                        } else {
                            vocabState = 0;
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
            }

            Map<String, Object> lastStage = new HashMap<>();

            if (FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId) != null) {
                DatabaseReference lastStageRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);

                // The same two keys go to the user node and to the dialog node, so for dialog 5
                // both databaseInfo/<uid> and databaseInfo/<uid>/newDia5 get lastStage 1 and
                // dialogId 5; updateChildren merges, so other children such as vocabState stay as
                // they are.
                lastStage.put("lastStage", 1);
                lastStage.put("dialogId", SpeakitDialogs.currentDialogId);

                lastStageRef.updateChildren(lastStage);
                progressRef.updateChildren(lastStage);
            }
        }

        // Any player from an earlier start is freed first, so coming back to this screen replays
        // the sound without keeping the previous player alive.
        stopSoundPlayer();
        soundPlayer = MediaPlayer.create(this, R.raw.sound_text_bubble);
        soundPlayer.start();
    }

    // The listener added in onStart is removed here; onStart adds it again on return.
    @Override
    protected void onStop() {
        super.onStop();
        // progressListener is non-null only when onStart also set progressRef, so this check
        // covers both; the listener stays registered while the activity is only paused.
        if (progressListener != null) {
            progressRef.removeEventListener(progressListener);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the start-up sound player when the activity is destroyed, since onStop leaves it
        // in place.
        super.onDestroy();
        stopSoundPlayer();
    }
}
