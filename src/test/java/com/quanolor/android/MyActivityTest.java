/*
 * Checks that launching MyActivity runs it under SimpleApplication, stores it in s_Activity and
 * shows a DrawingWithMaskView as the first child of the content frame.
 */
package com.quanolor.android;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Test
    public void startsWithTheDrawingViewOnScreen() {
        // setup() runs create, start and resume, so onCreate has already run.
        Activity activity = Robolectric.buildActivity(MyActivity.class).setup().get();

        assertTrue(activity.getApplication() instanceof SimpleApplication);
        assertSame(activity, MyActivity.s_Activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof DrawingWithMaskView);
    }
}
