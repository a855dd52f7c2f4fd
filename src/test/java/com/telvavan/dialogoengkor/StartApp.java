/*
 * Walks the app screen by screen under Robolectric, starting from the package's launch intent.
 * show builds each activity, idles the main looper, prints its visible texts and saves a 1080 by
 * 1920 PNG; nextStarted then polls that activity for the intent it starts next. An intent aimed
 * outside the package is answered at most once through the last shown activity, with a sign-in
 * result for the given account. The walk ends after six rounds, when nothing more is started, or
 * at an outside request it cannot answer.
 */
package com.telvavan.dialogoengkor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (not one of the tests): does the phone's part. It launches the manifest's launcher
 * activity under Robolectric with the stand-ins of stubs/, prints each screen shown, the texts on
 * it and the screen it starts next, and writes a screenshot of each under target/. With
 * -Daccount=EMAIL the Google sign-in request is answered with that account, as the phone's sign-in
 * service would, and the start follows the app on. Run: mvn -q test -Dtest=StartApp [-Daccount=EMAIL]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String account = System.getProperty("account");
        Activity screen = null;
        // A round that answers a sign-in also counts toward the six, so with one answer at most
        // five screens are shown. The loop also ends as soon as nextStarted returns null.
        for (int shown = 0; next != null && shown < 6; shown++) {
            // A null component is an implicit intent, and a foreign package means control left the
            // app; show could not build either as a local activity.
            if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app.getPackageName())) {
                // Answering needs both an account and a screen to deliver to; screen is still null
                // only when the very first intent is foreign.
                if (account == null || screen == null) {
                    System.out.println("Waits for: " + next + " (give -Daccount=EMAIL to answer a sign-in)");
                    return;
                }
                System.out.println("Sign-in answered with " + account);
                // Delivers the result to screen as if the activity started by next had returned
                // RESULT_OK with the account; nextStarted below then polls that same screen again.
                shadowOf(screen).receiveResult(next, Activity.RESULT_OK, GoogleSignIn.resultIntentForTests(account));
                // Cleared so that a second outside request ends the walk instead of being answered
                // again.
                account = null;
            } else {
                screen = show(next);
            }
            next = nextStarted(screen);
        }
    }

    private static Activity show(Intent intent) throws Exception {
        // asSubclass throws if the named class is not an Activity, which ends the run with an
        // exception.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted during setup, so that texts filled in later are present before
        // printing.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + type.getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Measure and layout at the bitmap's size give the decor view bounds to draw into; without
        // them the drawing may come out empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Named by simple class name, so showing the same activity twice overwrites its earlier
        // screenshot; the target directory must already exist or the stream throws.
        String file = "target/screen-" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot: " + file + ")");
        return activity;
    }

    /** The next screen the app starts, waiting a little for screens that go on from a timer thread. */
    private static Intent nextStarted(Activity screen) throws InterruptedException {
        // Up to ten tries 100 ms apart, about one second in all. Each try first idles the looper
        // so that starts posted from other threads get run.
        for (int wait = 0; wait < 10; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Taking the started intent removes it, so each start is reported only once.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                System.out.println("Next: " + next);
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead; views with neither text nor hint print
            // nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
