/*
 * Gives Robolectric tests a common start and short helpers over the in-memory Firebase, auth and
 * billing classes. signIn must come first: it clears the shared static state and leaves one new
 * learner signed in. user, seed and read all address that learner's node, so calling them before
 * signIn fails on a null current user. Callbacks posted to the main looper run only when idle
 * drains it, so each helper that sets work going calls idle before it returns.
 */
package com.telvavan.dialogoengkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jakewharton.threetenabp.AndroidThreeTen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.Map;

/** What the tests share: a fresh signed-in learner, the user's database node, screens started. */
final class TestSupport {
    static final String EMAIL = "learner@example.org";

    private TestSupport() {
    }

    /** Empties the stand-ins, signs a new learner in and makes the audio clips playable. */
    static void signIn() {
        Levels.currentLevel = 0; // as in a new process: the tests share one
        FirebaseDatabase.resetForTests();
        FirebaseAuth.resetForTests();
        BillingClient.resetForTests();
        AndroidThreeTen.init(RuntimeEnvironment.getApplication());
        // Every clip reports a 200 ms duration and no preparation delay, so players become ready
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The e-mail doubles as the password, which is long enough for the six-character minimum.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, EMAIL);
        idle();
    }

    /** databaseInfo/<uid> of the signed-in learner. */
    static DatabaseReference user() {
        return FirebaseDatabase.getInstance().getReference().child("databaseInfo")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** Writes each path under the learner's node to the value after it: seed(path, value, path, value...). */
    static void seed(Object... pathsAndValues) {
        Map<String, Object> values = new HashMap<>();
        // Entries are read two at a time. An odd count throws ArrayIndexOutOfBoundsException, and
        // a path that is not a String throws ClassCastException.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            values.put((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        user().updateChildren(values);
        idle();
    }

    /** The value at path under the learner's node, read once. */
    static Object read(String path) {
        // The one-element array lets the anonymous listener hand its value back. It stays null if
        // nothing is stored, if the read is cancelled, or if the listener has not run by the time
        // the looper is idle.
        Object[] value = new Object[1];
        user().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start and resume before it is returned.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the next screen started, or null. */
    static String nextScreen(Activity from) {
        idle();
        // Each call takes the intent off the shadow's queue, so a second call gives the screen
        // started after it, or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // An implicit intent has no component and gives null. A class in the application's package
        // comes back with a leading dot.
        return next == null || next.getComponent() == null ? null : next.getComponent().getShortClassName();
    }
}
