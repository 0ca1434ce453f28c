package com.garreza.felizcity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import shadows.ShadowServiceWorkerController;

/** Starts the app as Android's launcher does: mvn -q test -Dtest=AppLauncher */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        WebView webView = MainActivityTest.start().get().webView;
        if (webView != null) {
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("Loaded: " + url);
            WebResourceResponse response = shadowOf(webView).getWebViewClient()
                    .shouldInterceptRequest(webView, new WebRequest(url, true, false));
            System.out.println(response.getStatusCode() + " " + response.getReasonPhrase() + " "
                    + response.getMimeType() + "; charset=" + response.getEncoding());
            System.out.println(response.getResponseHeaders());
            System.out.println(new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        }
    }
}
