package com.garreza.felizcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garreza.felizcity.MainActivityTest.click;
import static com.garreza.felizcity.MainActivityTest.dialog;
import static com.garreza.felizcity.MainActivityTest.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs without the ServiceWorkerController stand-in: a device without WebView. */
@RunWith(RobolectricTestRunner.class)
public class NoWebViewTest {
    @Test
    public void withoutWebViewTheAppCanOnlyUpdateOrLeave() {
        MainActivity activity = MainActivityTest.start().get();
        assertNull(activity.webView);
        assertEquals(activity.getString(R.string.webview_title), title());
        assertFalse(shadowOf(dialog()).isCancelable());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        activity = MainActivityTest.start().get();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        activity = MainActivityTest.start().get();
        dialog().dismiss();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
