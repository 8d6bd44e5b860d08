/*
 * Checks that PGDWebViewController shows a FullScreenWebDialog that loads HTML, a URL or a No Data
 * page, and that the dialog's close button and native callbacks follow show and dismiss. Dialog
 * work is posted to the main looper, so the tests idle that looper before they look at the dialog.
 */
package com.vallalix.android.pgcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.drarovex.activity.VerdeActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PGDWebViewControllerTest {

    /** Stands in for the native side of the dialog. */
    static class NativeController extends PGDWebViewController {
        /**
         * Counts onDialogLoaded calls, so a test can check that the callback fires once per show.
         */
        int loaded;
        /**
         * Counts onDialogDismissed calls.
         */
        int dismissed;

        @Override
        public void onDialogLoaded() {
            loaded++;
        }

        @Override
        public void onDialogDismissed() {
            dismissed++;
        }
    }

    private VerdeActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(VerdeActivity.class).setup().get();
    }

    private static FullScreenWebDialog shownDialog() {
        // Runs the posted show, so the latest dialog exists and is showing before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        FullScreenWebDialog dialog = (FullScreenWebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void htmlDialogShowsItsCloseButtonAfterTheDelayAndDismisses() {
        PGDWebViewController controller =
                PGDWebViewController.showNewDialog(null, "<html><body>Sale!</body></html>", "close_button.png", 2.0);
        assertTrue(controller.isDialogShowing());

        FullScreenWebDialog dialog = shownDialog();
        assertEquals("<html><body>Sale!</body></html>",
                shadowOf(dialog.getWebView()).getLastLoadDataWithBaseURL().data);
        assertNotNull(dialog.getImageView().getDrawable());
        // The close button starts hidden and appears only after two seconds of looper time have
        // passed.
        assertEquals(View.GONE, dialog.getImageView().getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, dialog.getImageView().getVisibility());
        assertTrue(controller.isDialogShowing());

        controller.dismissDialog();
        // Dismissal is also posted, so the looper must run before the dialog reports closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(controller.isDialogShowing());
    }

    @Test
    public void urlDialogLoadsTheUrlAndADialogWithoutDataShowsNoData() {
        // A URL with no HTML is loaded with loadUrl, not as data.
        PGDWebViewController.showNewDialog("https://example.com/news", null, null, 0);
        assertEquals("https://example.com/news", shadowOf(shownDialog().getWebView()).getLastLoadedUrl());

        // With neither a URL nor HTML, the dialog falls back to a page containing No Data.
        PGDWebViewController.showNewDialog(null, null, null, 0);
        assertTrue(shadowOf(shownDialog().getWebView()).getLastLoadDataWithBaseURL().data.contains("No Data"));
    }

    @Test
    public void nativeCallbacksFollowShowAndDismissWithAResourceCloseButton() {
        NativeController controller = new NativeController();
        // The fields are set directly here, not through showNewDialog, and the close image is a
        // drawable resource.
        controller.activity = activity;
        controller.closeImageResource = android.R.drawable.ic_delete;
        controller.showDialog();
        FullScreenWebDialog dialog = shownDialog();
        // With no delay given, the close button is visible as soon as the dialog shows.
        assertEquals(View.VISIBLE, dialog.getImageView().getVisibility());
        assertEquals(1, controller.loaded);

        // Clicking the close image must dismiss the dialog and, once the looper runs, call
        // onDialogDismissed exactly once.
        dialog.getImageView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, controller.dismissed);
        assertFalse(controller.isDialogShowing());
    }
}
