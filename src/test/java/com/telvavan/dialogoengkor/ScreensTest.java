package com.telvavan.dialogoengkor;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void hintScreenOpens() {
        ActivityHint hint = Robolectric.buildActivity(ActivityHint.class).setup().get();
        assertNotNull(hint.findViewById(android.R.id.content));
    }
}
