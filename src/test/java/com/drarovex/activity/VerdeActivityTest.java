/*
 * Launches the activity through Robolectric's full setup. It checks that the static accessor, and
 * the ContextHolder reached through PGDJavaUtility.setContext, point at this activity and its
 * application.
 */
package com.drarovex.activity;

import static org.junit.Assert.assertSame;

import com.vallalix.android.pgcommon.ContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerdeActivityTest {

    @Test
    public void launchHandsTheActivityToTheLibrary() {
        VerdeActivity activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();

        assertSame(activity, VerdeActivity.getActivity());
        // onCreate reaches ContextHolder only through PGDJavaUtility.setContext, so these two
        // lines check that call.
        assertSame(activity, ContextHolder.getActivity());
        assertSame(activity.getApplication(), ContextHolder.getApplication());
    }
}
