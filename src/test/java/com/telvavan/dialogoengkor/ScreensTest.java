/*
 * Opens every activity declared in the app's manifest under Robolectric. For each one it checks
 * that a layout was inflated and that the screen is either showing or finishing. Failures are
 * collected instead of thrown, so a single run reports every broken screen, and the final string
 * comparison prints them one per line.
 */
package com.telvavan.dialogoengkor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Every screen opens with a signed-in learner and dialogue 2 as the current dialogue, so
        // screens that read either have a value.
        TestSupport.signIn();
        SpeakitDialogs.currentDialogId = 2;
    }

    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // GET_ACTIVITIES fills in the activities array. Each entry's name is a fully qualified
        // class name that Class.forName can load.
        ActivityInfo[] screens = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        TestSupport.open(Recreate.class); // its pass popup reads the stage's state
        List<String> failed = new ArrayList<>();
        for (ActivityInfo info : screens) {
            try {
                // asSubclass throws ClassCastException for a manifest entry that is not an
                // Activity. That lands in the catch and is recorded like any other failure.
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                ActivityController<? extends Activity> screen =
                        Robolectric.buildActivity(type, new Intent(app, type)).setup();
                TestSupport.idle();
                ViewGroup content = screen.get().findViewById(android.R.id.content);
                assertTrue(info.name + " shows no layout", content.getChildCount() > 0);
                // A screen that finishes itself while starting up, for instance one that hands
                // straight on to another, still passes.
                assertTrue(info.name + " is not resumed", screen.get().getWindow().getDecorView().isShown()
                        || screen.get().isFinishing());
            } catch (Throwable e) {
                // Catching Throwable records assertion errors as well as exceptions from onCreate.
                failed.add(info.name + ": " + e);
                e.printStackTrace();
            }
        }
        // The manifest count is fixed here, so adding or removing a screen fails this assertion
        // before the collected failures are compared.
        assertEquals(44, screens.length);
        assertEquals("", String.join("\n", failed));
    }
}
