package com.garreza.felizcity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import shadows.ShadowServiceWorkerController;
import unnamed.AssetWebResources;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class MainActivityTest {
    static final String APP = "https://appassets.androidplatform.net";
    static final String START = APP + "/index.html?app=android";

    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** Launches the app's launcher activity as Android does. */
    static ActivityController<MainActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Before
    public void launch() {
        controller = start();
        activity = controller.get();
    }

    WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    WebChromeClient chrome() {
        return shadowOf(activity.webView).getWebChromeClient();
    }

    WebResourceResponse get(String url) {
        return client().shouldInterceptRequest(activity.webView, new WebRequest(url, false, false));
    }

    static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idle(0);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String string(int id) {
        return activity.getString(id);
    }

    @Test
    public void startLoadsTheGameFromAssets() throws IOException {
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
        WebResourceResponse page = get(START);
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
        assertEquals("default-src 'self'", page.getResponseHeaders().get("Content-Security-Policy"));
        assertTrue(body(page).contains("FELIZ CITY"));
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" FelizCityApp/1.0.0 (offline)"));

        ShadowServiceWorkerController.Controller workers =
                (ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance();
        assertFalse(workers.settings.getAllowFileAccess());
        assertFalse(workers.settings.getAllowContentAccess());
        assertTrue(workers.settings.getBlockNetworkLoads());
        WebResourceResponse fromWorker = workers.client.shouldInterceptRequest(new WebRequest(START, false, false));
        assertEquals(body(get(START)), body(fromWorker));
    }

    @Test
    public void assetsAreServedByPathAndType() {
        assertEquals("text/html", get(APP + "/").getMimeType());
        WebResourceResponse maps = get(APP + "/maps/");
        assertEquals("text/html", maps.getMimeType());
        assertEquals("utf-8", maps.getEncoding());
        WebResourceResponse logo = get(APP + "/img/Logo.PNG");
        assertEquals("image/png", logo.getMimeType());
        assertNull(logo.getEncoding());
        assertEquals("utf-8", get(APP + "/data.json").getEncoding());
        assertEquals("utf-8", get(APP + "/img/icon.svg").getEncoding());
        assertEquals("application/octet-stream", get(APP + "/img/LICENSE").getMimeType());
        assertEquals("application/octet-stream", get(APP + "/img/map.xyz").getMimeType());

        for (String url : new String[] {"http://appassets.androidplatform.net/index.html",
                "https://example.com/index.html", "https://appassets.androidplatform.net:8443/index.html",
                "https://user@appassets.androidplatform.net/index.html"}) {
            assertEquals(url, 403, get(url).getStatusCode());
        }
        assertEquals(200, get(APP + ":443/index.html").getStatusCode());
        assertEquals(404, get(APP + "/missing.html").getStatusCode());
    }

    @Test
    public void offlineApiAnswersWithoutTheNetwork() throws IOException {
        assertTrue(body(get(APP + "/health")).contains("\"version\":\"1.0.0\""));
        assertEquals("{\"match\":null}", body(get(APP + "/api/match/latest")));
        assertEquals("{\"viewers\":0}", body(get(APP + "/api/matches/abc-1234/state")));
        WebResourceResponse shortId = get(APP + "/api/matches/abc-123/state");
        assertEquals(503, shortId.getStatusCode());
        assertEquals("{\"error\":\"" + string(R.string.needs_online) + "\"}", body(shortId));

        activity.assetServer = new AssetWebResources(activity.getAssets(), "say \"hi\" \\o/", "1.0.0");
        assertEquals("{\"error\":\"say \\\"hi\\\" \\\\o/\"}", body(get(APP + "/api/other")));
    }

    @Test
    public void backOnTheStartScreenAsksThePage() {
        activity.onBackPressed();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("__fcAndroid"));
        ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        activity.onBackPressed();
        assertSame(answer, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
        answer.onReceiveValue("\"handled\"");
        assertNull(dialog());

        activity.onBackPressed();
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertEquals(string(R.string.exit_title), title());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(dialog());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle(1499);
        assertNull(dialog());
        idle(1);
        assertEquals(string(R.string.exit_title), title());
        activity.onBackPressed();
        assertNotNull(dialog());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOffTheStartScreenGoesBackInHistory() {
        activity.webView.loadUrl(APP + "/maps/index.html");
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(string(R.string.exit_title), title());
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }

    @Test
    public void oldWebViewIsOfferedAnUpdate() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "abc";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        launch();
        assertNull(dialog());

        webViewPackage.versionName = "99.0.4844.88";
        launch();
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(string(R.string.webview_title), title());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.android.webview", store.getDataString());
        assertFalse(activity.isFinishing());

        launch();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void externalLinksLeaveTheAppOnlyWhenAsked() {
        WebView view = activity.webView;
        assertTrue(client().shouldOverrideUrlLoading(view, new WebRequest("https://example.com/news", true, false)));
        assertEquals("example.com", title());
        client().shouldOverrideUrlLoading(view, new WebRequest("https://example.org/", true, false));
        assertEquals("example.com", title());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/news"), opened.getData());

        client().shouldOverrideUrlLoading(view, new WebRequest("https://example.com/now", true, true));
        assertEquals("https://example.com/now", shadowOf(activity).getNextStartedActivity().getDataString());

        client().shouldOverrideUrlLoading(view, new WebRequest("http://example.com/", true, true));
        client().shouldOverrideUrlLoading(view, new WebRequest("https://me@example.com/", true, true));
        assertTrue(client().shouldOverrideUrlLoading(view, new WebRequest("https://example.com/a.js", false, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(dialog());
        assertFalse(client().shouldOverrideUrlLoading(view, new WebRequest(APP + "/maps/", true, false)));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client().shouldOverrideUrlLoading(view, new WebRequest("https://example.com/", true, true));
        assertEquals(string(R.string.no_app_for_link), ShadowToast.getTextOfLatestToast());
    }

    WebView openPopup() {
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        return chrome().onCreateWindow(activity.webView, false, false, message) ? transport.getWebView() : null;
    }

    @Test
    public void popupsOpenTheirFirstUrlOutsideAndClose() {
        WebView popup = openPopup();
        assertFalse(popup.getSettings().getJavaScriptEnabled());
        WebViewClient popupClient = shadowOf(popup).getWebViewClient();
        assertEquals(403, popupClient.shouldInterceptRequest(popup, new WebRequest(START, true, false)).getStatusCode());
        popupClient.onPageStarted(popup, "https://example.com/", null);
        assertEquals("example.com", title());
        idle(0);
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(activity.webViews.contains(popup));

        WebView appPopup = openPopup();
        shadowOf(appPopup).getWebViewClient().onPageStarted(appPopup, START, null);
        assertEquals(string(R.string.needs_online), ShadowToast.getTextOfLatestToast());

        idle(0);
        WebView idlePopup = openPopup();
        assertNotNull(openPopup());
        assertNotNull(openPopup());
        assertNull(openPopup());
        idle(30000);
        assertTrue(shadowOf(idlePopup).wasDestroyCalled());
        assertTrue(activity.webViews.isEmpty());
    }

    @Test
    public void downloadsUploadsAndPermissionsAreRefused() {
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(APP + "/a.zip", "", "", "application/zip", 1);
        assertEquals(string(R.string.needs_online), ShadowToast.getTextOfLatestToast());

        Object[] chosen = {"pending"};
        assertTrue(chrome().onShowFileChooser(activity.webView, files -> chosen[0] = files, null));
        assertNull(chosen[0]);
        assertEquals(string(R.string.no_uploads), ShadowToast.getTextOfLatestToast());

        boolean[] answer = {true, true};
        chrome().onGeolocationPermissionsShowPrompt(APP, (origin, allow, retain) -> {
            answer[0] = allow;
            answer[1] = retain;
        });
        assertFalse(answer[0] || answer[1]);

        boolean[] denied = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(APP); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void pageLoadsReportFailuresAndReadiness() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        client().onReceivedError(activity.webView, new WebRequest(APP + "/a.js", false, false), error);
        assertNull(ShadowToast.getLatestToast());
        client().onReceivedError(activity.webView, new WebRequest(START, true, false), error);
        assertEquals(string(R.string.load_failed), ShadowToast.getTextOfLatestToast());

        chrome().onConsoleMessage(new ConsoleMessage("FELIZCITY_READY 850", "", 1, ConsoleMessage.MessageLevel.LOG));
        ShadowLog.LogItem ready = ShadowLog.getLogsForTag("FELIZCITY").get(ShadowLog.getLogsForTag("FELIZCITY").size() - 1);
        assertTrue(ready.msg, ready.msg.matches("FELIZCITY_READY 850 ms \\(página\\) · \\d+ ms \\(app\\)"));
    }

    @Test
    public void aLostRendererIsReplaced() {
        RenderProcessGoneDetail crash = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        WebView popup = openPopup();
        WebView game = activity.webView;
        assertTrue(shadowOf(popup).getWebViewClient().onRenderProcessGone(popup, crash));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertFalse(activity.webViews.contains(popup));
        assertSame(game, activity.webView);

        assertTrue(client().onRenderProcessGone(game, crash));
        assertTrue(shadowOf(game).wasDestroyCalled());
        assertNotSame(game, activity.webView);
        assertSame(activity.webView, activity.container.getChildAt(0));
        assertEquals(1, activity.container.getChildCount());
        assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void lifecycleReachesThePageAndWebViews() {
        controller.pause();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("background()"));
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("foreground()"));

        WebView popup = openPopup();
        WebView game = activity.webView;
        activity.onBackPressed();
        ValueCallback<String> answer = shadowOf(game).getLastEvaluatedJavascriptCallback();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(shadowOf(game).wasDestroyCalled());
        idle(1500);
        answer.onReceiveValue("\"exit\"");
        assertNull(dialog());
    }

    @Test
    public void theGameFillsTheScreen() {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        WindowInsetsController insets = activity.getWindow().getInsetsController();
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());

        insets.show(WindowInsets.Type.systemBars());
        activity.showExitDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());
    }
}
