/*
 * MainActivity hosts one full-screen WebView that runs a web app bundled in the APK's assets,
 * served from the asset host without network access. onCreate sets up the window, builds the asset
 * server and back handling, and locks down service worker settings. It then builds the WebView
 * through setupWebView and loads index.html, or shows a mandatory update dialog if any of that
 * throws. assetResponse maps requests on the app host either to files under the www asset folder
 * or to fixed JSON replies for health and api paths. Back presses go through handleBack, every
 * dialog goes through showDialog, and lifecycle callbacks forward pause and resume to both the
 * page script and the WebView.
 */
package com.garreza.felizcity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.AssetWebResources;
import unnamed.WindowLayoutHelper;
import unnamed.BackCallbackRegistrar;
import unnamed.SystemBarsHelper;
import unnamed.JsResultHandler;
import unnamed.ExitOnClickListener;
import unnamed.UpdateWebViewListener;
import unnamed.ConditionalExitOnClickListener;
import unnamed.ConsumeLongClickListener;
import unnamed.NeedsOnlineDownloadListener;
import unnamed.ActivityDismissListener;
import unnamed.OpenUriOnClickListener;
import unnamed.BackInvokedHandler;
import unnamed.ResetLoadingRunnable;
import unnamed.ActivityServiceWorkerClient;
import unnamed.MainChromeClient;
import unnamed.MainWebViewClient;

public final class MainActivity extends Activity {
    /**
     * Runs on the main looper; onDestroy removes all of its callbacks and messages, so a pending
     * back timeout never runs after the activity is gone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Extra WebViews kept apart from webView; onDestroy destroys each one and then clears the
     * list.
     */
    public final ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * handleBack posts this with a 1500 ms delay when it asks the start page to handle back.
     */
    public final ResetLoadingRunnable backTimeoutTask = new ResetLoadingRunnable(this);

    /**
     * Built once in onCreate; assetResponse reads its assets, content security policy, version
     * name and needs-online message.
     */
    public AssetWebResources assetServer;
    public FrameLayout container;
    /**
     * Null when WebView setup failed or after onDestroy, so every lifecycle method and handleBack
     * check it first.
     */
    public WebView webView;
    /**
     * Holds the last dialog accepted by showDialog; isShowing on it decides whether back presses
     * and new dialogs are ignored.
     */
    public AlertDialog dialog;
    public boolean debuggable;
    /**
     * Set by handleBack before it asks the page script; further back presses on the start page are
     * ignored while it stays true.
     */
    public boolean backPending;
    public boolean firstPageLoaded;
    /**
     * elapsedRealtime counts from boot, including deep sleep, so differences from it are not
     * affected by wall-clock changes.
     */
    public long startTimeMillis;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTimeMillis = SystemClock.elapsedRealtime();
        // This decides whether remote WebView debugging is enabled.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        Window window = getWindow();
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cutout layout attributes exist only from API 28, so older devices keep the default
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            WindowLayoutHelper.allowCutoutDisplay(attributes);
            window.setAttributes(attributes);
        }

        container = new FrameLayout(this);
        container.setBackgroundColor(0xFF0B1A2E);
        setContentView(container);

        // Fallback used when the package lookup throws.
        String versionName = "1.0.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception error) {
            // keep the default version
        }
        // The version name later appears in the health JSON reply.
        assetServer = new AssetWebResources(getAssets(), getString(R.string.needs_online), versionName);
        // OnBackInvokedDispatcher exists only from API 33; older devices reach handleBack through
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackRegistrar.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedHandler(this));
        }
        hideSystemUi();

        try {
            WebView.setWebContentsDebuggingEnabled(debuggable);
            ServiceWorkerController serviceWorkerController = ServiceWorkerController.getInstance();
            ServiceWorkerWebSettings serviceWorkerSettings = serviceWorkerController.getServiceWorkerWebSettings();
            // Service workers may not read content or file URLs or use the network, so all of
            // their fetches depend on the service worker client set below.
            serviceWorkerSettings.setAllowContentAccess(false);
            serviceWorkerSettings.setAllowFileAccess(false);
            serviceWorkerSettings.setBlockNetworkLoads(true);
            serviceWorkerController.setServiceWorkerClient(new ActivityServiceWorkerClient(this));
            setupWebView();
        } catch (RuntimeException error) {
            Log.w("FELIZCITY", "FELIZCITY_NO_WEBVIEW " + error.getClass().getSimpleName());
            // Clearing the field makes lifecycle methods skip the WebView and makes handleBack
            // finish the activity.
            webView = null;
            // With required set, the dialog cannot be cancelled and its negative button reads as
            // leave, so the user either updates or exits.
            showWebViewUpdateDialog(null, true);
            // Returning here skips both the version check and the page load.
            return;
        }

        // Suggest an update when the system WebView's major version is older than 100
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        // versionNumber returns 0 for a missing or unparsable name, which the first test excludes;
        // for example, "99.0.4844.88" gives 99 and shows the dialog, while "120.0" gives 120 and
        // does not.
        if (webViewPackage != null && versionNumber(webViewPackage.versionName) > 0 && versionNumber(webViewPackage.versionName) < 100) {
            // This dialog is optional and cancelable, and the page still loads underneath it.
            showWebViewUpdateDialog(webViewPackage.packageName, false);
        }
        webView.loadUrl("https://appassets.androidplatform.net/index.html?app=android");
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void setupWebView() {
        // Requires container to exist already, since the new WebView is added to it at the end.
        webView = new WebView(this);
        webView.setBackgroundColor(0xFF0B1A2E);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // File, content and cross-origin file access are all off, and mixed content is refused, so
        // pages can load only through the asset host.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Multiple windows are on, but scripts cannot open them without a user gesture; window
        // requests go to MainChromeClient.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A fixed 100 percent text zoom ignores the system font scale, so the layout stays as
        // designed.
        settings.setTextZoom(100);
        settings.setGeolocationEnabled(false);
        // The app tag is appended to the default agent, for example "<default agent>
        // FelizCityApp/1.0.0 (offline)", with the same version fallback as onCreate.
        String userAgent = settings.getUserAgentString();
        String versionName = "1.0.0";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception error) {
            // keep the default version
        }
        settings.setUserAgentString(userAgent + " FelizCityApp/" + versionName + " (offline)");

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setHapticFeedbackEnabled(false);
        // Long clicks are disabled, and the listener also consumes them so no selection or context
        // menu appears.
        webView.setLongClickable(false);
        webView.setOnLongClickListener(new ConsumeLongClickListener());

        // Every download request goes to NeedsOnlineDownloadListener instead of being saved.
        webView.setDownloadListener(new NeedsOnlineDownloadListener(this));
        webView.setWebViewClient(new MainWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        // Index 0 keeps the WebView below any other children of the container.
        container.addView(webView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus lets the WebView receive key input right after launch.
        webView.requestFocus();
    }

    @Override
    public final void onBackPressed() {
        handleBack();
    }

    public final void handleBack() {
        // While a dialog is showing, back is left for the dialog to handle.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (webView == null) {
            finish();
            return;
        }
        String currentUrl = webView.getUrl();
        // A null URL yields a null Uri, which isAppUrl rejects, so history navigation decides.
        Uri url = currentUrl == null ? null : Uri.parse(currentUrl);
        // Only the path is compared, so "index.html?app=android" counts as the start screen.
        if (isAppUrl(url) && ("/index.html".equals(url.getPath()) || "/".equals(url.getPath()))) {
            if (backPending) {
                return;
            }
            // Let the page handle back on its start screen; the timeout resets if it never answers
            backPending = true;
            mainHandler.postDelayed(backTimeoutTask, 1500L);
            // The script returns the bridge's back() result, or 'exit' when the bridge is missing
            // or throws; JsResultHandler receives that JSON-encoded string together with this
            // WebView.
            webView.evaluateJavascript("(function(){try{return window.__fcAndroid?window.__fcAndroid.back():'exit';}catch(e){return 'exit';}})()", new JsResultHandler(this, webView));
            return;
        }
        // On any other page, back walks the WebView history and asks before exiting once the
        // history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            showExitDialog();
        }
    }

    public final void showExitDialog() {
        // The stay button has no listener, so it only dismisses the dialog.
        showDialog(new AlertDialog.Builder(this).setTitle(R.string.exit_title).setMessage(R.string.exit_message).setNegativeButton(R.string.exit_stay, null).setPositiveButton(R.string.exit_leave, new ExitOnClickListener(this)).create());
    }

    public final void showWebViewUpdateDialog(String packageName, boolean required) {
        // A null package name falls back to a fixed package id.
        String target = packageName != null ? packageName : "com.google.android.webview";
        AlertDialog updateDialog = new AlertDialog.Builder(this).setTitle(R.string.webview_title).setMessage(R.string.webview_message).setPositiveButton(R.string.webview_update, new UpdateWebViewListener(this, target, required)).setNegativeButton(required ? R.string.exit_leave : R.string.webview_continue, new ConditionalExitOnClickListener(this, required)).create();
        // A required dialog cannot be closed by back or by an outside touch.
        updateDialog.setCancelable(!required);
        showDialog(updateDialog);
    }

    public final void showDialog(AlertDialog alertDialog) {
        // A new dialog is dropped, not queued, when the activity is finishing or another dialog is
        // still showing.
        if (isFinishing() || (dialog != null && dialog.isShowing())) {
            return;
        }
        dialog = alertDialog;
        dialog.setOnDismissListener(new ActivityDismissListener(this));
        dialog.show();
    }

    public final void hideSystemUi() {
        Window window = getWindow();
        // From API 30 the insets controller hides the bars; older versions use immersive-sticky
        // flags, where swiped-in bars hide again by themselves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SystemBarsHelper.disableFitSystemWindows(window);
            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                SystemBarsHelper.setSwipeBarsBehavior(insetsController);
            }
        } else {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Called again on focus gain, configuration change and resume because the system can
            // show the bars again at those moments.
            hideSystemUi();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemUi();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // The foreground call runs after webView.onResume, and the && guard makes it a no-op
            // when the page has no bridge.
            webView.evaluateJavascript("window.__fcAndroid&&window.__fcAndroid.foreground()", null);
        }
        hideSystemUi();
    }

    @Override
    public final void onPause() {
        if (webView != null) {
            // The background call runs before webView.onPause, while the page is still active.
            webView.evaluateJavascript("window.__fcAndroid&&window.__fcAndroid.background()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (webView != null) {
            // resumeTimers and pauseTimers affect every WebView in the process, not only this one.
            webView.resumeTimers();
        }
    }

    @Override
    public final void onStop() {
        if (webView != null) {
            webView.pauseTimers();
        }
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        // Callbacks are cleared before anything is destroyed, so the back timeout cannot touch a
        // destroyed WebView.
        mainHandler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        for (int index = 0, count = webViews.size(); index < count; index++) {
            webViews.get(index).destroy();
        }
        webViews.clear();
        if (webView != null) {
            // The WebView is detached from the container before it is stopped and destroyed.
            container.removeView(webView);
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Accepts only https on the asset host with no user info and the default or 443 port; for
     * example, a URL with user@ or with port 8443 is rejected.
     */
    public static boolean isAppUrl(Uri url) {
        return url != null
                && "https".equalsIgnoreCase(url.getScheme())
                && "appassets.androidplatform.net".equalsIgnoreCase(url.getHost())
                && url.getUserInfo() == null
                && (url.getPort() == -1 || url.getPort() == 443);
    }

    public static void openExternalLink(MainActivity activity, Uri url, boolean confirmed) {
        // Only https links with a host and no user info can leave the app; anything else is
        // silently ignored.
        if (url == null || !"https".equalsIgnoreCase(url.getScheme()) || url.getHost() == null || url.getUserInfo() != null) {
            return;
        }
        // A confirmed link skips the dialog; otherwise the dialog titled with the host may itself
        // be dropped by showDialog if another dialog is showing.
        if (confirmed) {
            activity.openInBrowser(url);
            return;
        }
        activity.showDialog(new AlertDialog.Builder(activity).setTitle(url.getHost()).setMessage("¿Abrir este enlace fuera de FELIZ CITY?").setNegativeButton("CANCELAR", null).setPositiveButton("ABRIR", new OpenUriOnClickListener(activity, url)).create());
    }

    public final void openInBrowser(Uri url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            // CATEGORY_BROWSABLE limits the targets to apps that accept browsable links; no
            // handler, or a refused start, ends in a toast.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            showToast(R.string.no_app_for_link);
        }
    }

    public final void showToast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Parses the text before the first dot: "119.0.1" gives 119, while null, "" or "abc" give 0.
     */
    private static int versionNumber(String version) {
        if (version == null) {
            return 0;
        }
        int separator = version.indexOf('.');
        String major = separator >= 0 ? version.substring(0, separator) : version;
        try {
            return Integer.parseInt(major);
        } catch (NumberFormatException error) {
            return 0;
        }
    }

    public static WebResourceResponse assetResponse(MainActivity activity, Uri uri) {
        // Requests off the app host, or with no path, get 403.
        String path = isAppUrl(uri) ? uri.getPath() : null;
        if (path == null || !path.startsWith("/")) {
            return AssetWebResources.plainTextResponse(403, "Forbidden");
        }
        AssetWebResources server = activity.assetServer;
        String assetPath = path.substring(1);
        // A directory path maps to its index, for example "/" becomes "index.html" and "/maps/"
        // becomes "maps/index.html".
        if (assetPath.isEmpty() || assetPath.endsWith("/")) {
            assetPath = assetPath.concat("index.html");
        }
        // The health check and every api/ path skip the file checks and get the JSON replies
        // below.
        if (!assetPath.equals("health") && !assetPath.startsWith("api/")) {
            // Paths longer than 512 characters, or starting with a slash after the first is
            // removed (as in "//x"), get 404.
            if (assetPath.length() > 512 || assetPath.startsWith("/")) {
                return AssetWebResources.plainTextResponse(404, "Not Found");
            }
            // Reject empty, hidden or dot segments and control characters or backslashes
            for (String segment : assetPath.split("/", -1)) {
                // A limit of -1 keeps trailing empty segments, so "a//b" and "a/" are caught, as
                // are segments such as ".." or ".env".
                if (segment.isEmpty() || segment.startsWith(".")) {
                    return AssetWebResources.plainTextResponse(404, "Not Found");
                }
                for (int index = 0; index < segment.length(); index++) {
                    char character = segment.charAt(index);
                    if (character < ' ' || character == '\u007f' || character == '\\') {
                        return AssetWebResources.plainTextResponse(404, "Not Found");
                    }
                }
            }
            // The extension after the last dot is lowercased before lookup, so "app.min.JS" looks
            // up "js"; no dot, or an unknown extension, gives application/octet-stream.
            int extensionStart = assetPath.lastIndexOf('.');
            String mimeType = extensionStart < 0 ? null
                    : AssetWebResources.MIME_TYPES.get(assetPath.substring(extensionStart + 1).toLowerCase(Locale.ROOT));
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            try {
                // Files come only from the www asset folder; a missing file raises IOException and
                // ends in 404.
                InputStream stream = server.assets.open("www/" + assetPath, AssetManager.ACCESS_STREAMING);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-cache");
                headers.put("X-Content-Type-Options", "nosniff");
                // The content security policy header is sent only on HTML responses, and only when
                // the server has one.
                if (mimeType.equals("text/html") && server.contentSecurityPolicy != null) {
                    headers.put("Content-Security-Policy", server.contentSecurityPolicy);
                }
                // UTF-8 is declared for text types, types ending in json, and SVG; other types get
                // no encoding.
                String encoding = mimeType.startsWith("text/") || mimeType.endsWith("json") || mimeType.equals("image/svg+xml") ? "utf-8" : null;
                return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, stream);
            } catch (IOException error) {
                return AssetWebResources.plainTextResponse(404, "Not Found");
            }
        }
        // Offline stand-ins for the online endpoints
        if (assetPath.equals("health")) {
            return AssetWebResources.jsonResponse(200,
                    "{\"app\":\"felizcity\",\"edition\":\"android\",\"version\":\"" + server.versionName
                            + "\",\"accounts\":\"local\",\"multiplayer\":false}");
        }
        if (assetPath.equals("api/match/latest")) {
            return AssetWebResources.jsonResponse(200, "{\"match\":null}");
        }
        if (AssetWebResources.VIEWERS_PATH.matcher(assetPath).matches()) {
            return AssetWebResources.jsonResponse(200, "{\"viewers\":0}");
        }
        // Any other api path gets 503; backslashes are escaped before quotes so the added escapes
        // are not doubled, for example a"b becomes a\"b.
        return AssetWebResources.jsonResponse(503,
                "{\"error\":\"" + server.needsOnlineMessage.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
    }
}
