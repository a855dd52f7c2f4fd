/*
 * Lists four alphabet lessons and opens the one the user taps, recording it as the user's current
 * dialogue in the database. dialogClick turns the tapped button's tag into a target screen and a
 * dialogue id from 24 to 27. When a user is signed in, it writes that id as both lastDia and
 * dialogId under the user's node, then starts the screen. The other methods are layout click
 * handlers that open other screens or the store listing.
 */
package com.telvavan.dialogoengkor;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class SpeakitAlphaLessons extends AppCompatActivity {
    private Button firstLessonButton;
    private Button secondLessonButton;
    private Button thirdLessonButton;
    private Button fourthLessonButton;
    /**
     * Tag parsed by the last dialogClick; with targetIntent and dialogId it carries the choice
     * from the branches to the write and the launch.
     */
    int selectedTag;
    Intent targetIntent;
    SharedPreferences prefs;
    int dialogId;
    DatabaseReference dialogRef;
    String userId;

ImageView backToLevelsView;

    public void closeMe(View v) {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speakit_alpha_lessons);
        // Same preference file name that SpeakTestOld opens through its packageName field.
        prefs = getSharedPreferences("com.telvavan.dialogoengkor", Context.MODE_PRIVATE);

        firstLessonButton = (Button) findViewById(R.id.button0000);
        secondLessonButton = (Button) findViewById(R.id.button1111);
        thirdLessonButton = (Button) findViewById(R.id.button2222);
        fourthLessonButton = (Button) findViewById(R.id.button3333);

        prefs.getString("never", "");

        backToLevelsView = (ImageView) findViewById(R.id.backToLevelsBut);
        // The back arrow returns to Levels by starting it, not by finishing this activity.
        backToLevelsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpeakitAlphaLessons.this,Levels.class);
                startActivity(intent);
            }
        });

        // pad the root view by the system bar insets
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systembars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systembars.left, systembars.top, systembars.right, systembars.bottom);
            return insets;
        });

    }

    /**
     * Layout click handler shared by the four lesson buttons. Each button's tag must be a numeric
     * string or parseInt throws; tag 2, for example, opens AlphabetKonglish with dialogId 26. A
     * tag outside 0 to 3 matches no branch, so targetIntent and dialogId keep the previous click's
     * values.
     */
    public   void dialogClick(View v) {
        selectedTag = Integer.parseInt(v.getTag().toString());

        if (selectedTag == 0) {
            targetIntent = new Intent(SpeakitAlphaLessons.this, Alphabet.class);
            dialogId = 24;
        } else if (selectedTag == 1) {
            targetIntent = new Intent(SpeakitAlphaLessons.this, Alphabet2.class);
            dialogId = 25;
        }
        else if (selectedTag == 2) {
            targetIntent = new Intent(SpeakitAlphaLessons.this, AlphabetKonglish.class);
            dialogId = 26;
        }
        else if (selectedTag == 3) {
            targetIntent = new Intent(SpeakitAlphaLessons.this, AlphabetPractice1.class);
            dialogId = 27;
        }

        // Written only for a signed-in user; the lesson screen starts either way.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
            dialogRef = FirebaseDatabase.getInstance().getReference().child("databaseInfo").child(userId);
            Map<String, Object> dialogLevel = new HashMap<>();
            dialogLevel.put("lastDia", dialogId);
            dialogLevel.put("dialogId", dialogId);
            dialogRef.updateChildren(dialogLevel);
        }

        startActivity(targetIntent);
    }



    /**
     * Tries the store app through a market URI; when no app can handle it,
     * ActivityNotFoundException sends the same listing to the browser as a web address.
     */
    public void openEnglish(View v) {
        try {
            Intent goEnglish = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.engchi"));
            startActivity(goEnglish);
        } catch (ActivityNotFoundException e) {
            Intent goNormalEngChi = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.engchi"));
            startActivity(goNormalEngChi);
        }
    }

///////////////////////the navigation////////////////////////////////////////////////////////////
    public void backLevels(View v) {
        Intent backIntent = new Intent(this, Levels.class);
        startActivity(backIntent);
    }

    /**
     * This and the handlers below build their intents from the application context and each open
     * one screen.
     */
    public void bonusOpen(View v) {
        Intent bonusIntent = new Intent(getApplicationContext(), BonusMain.class);
        startActivity(bonusIntent);
    }

    public void levelsOpen(View v) {
        Intent levelsIntent = new Intent(getApplicationContext(), Levels.class);
        startActivity(levelsIntent);
    }

    public void feedbackOpen(View v) {
        Intent feedbackIntent = new Intent(getApplicationContext(), Feedback.class);
        startActivity(feedbackIntent);
    }

    public void openProf(View v) {
        Intent profileIntent = new Intent(getApplicationContext(), Profile.class);
        startActivity(profileIntent);
    }

    public void wordListOpen(View v) {
        Intent wordListIntent = new Intent(getApplicationContext(), Dictionary.class);
        startActivity(wordListIntent);
    }

    public void openRepTimer(View v) {
        Intent repeatIntent = new Intent(getApplicationContext(), RepeatTimer.class);
        startActivity(repeatIntent);
    }

    public void scoreBoardOpen(View v) {
        Intent scoreBoardIntent = new Intent(getApplicationContext(), ScoreBoard.class);
        startActivity(scoreBoardIntent);
    }

    public void subscripDetailOpen(View v) {
        Intent subscriptionIntent = new Intent(getApplicationContext(), SubscriptionOptions.class);
        startActivity(subscriptionIntent);
    }
}
