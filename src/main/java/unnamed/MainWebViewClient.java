/*
 * WebViewClient for the game WebView that keeps it on app URLs, serves every request through
 * MainActivity.assetResponse and recovers from renderer crashes. Off-app navigations of the main
 * frame go to openExternalLink and are blocked, and external subresources are blocked silently.
 * Shared MainActivity state is used throughout: firstPageLoaded gates the one-time load timing,
 * and webView, container and webViews are swapped or trimmed when a renderer dies.
 * PopupWebViewClient reuses onRenderProcessGone for popups.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garreza.felizcity.MainActivity;
import com.garreza.felizcity.R;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri uri = Uri.parse(url);
        if (!MainActivity.isAppUrl(uri)) {
            // Stops any load that reached a non-app URL without being overridden below.
            view.stopLoading();
            return;
        }
        // firstPageLoaded turns true after the first app page finishes. Start and finish timings
        // are logged only for that load, and again after a renderer restart resets it.
        if (!activity.firstPageLoaded) Log.i("FELIZCITY", "FELIZCITY_PAGE_START " + (SystemClock.elapsedRealtime() - activity.startTimeMillis) + " ms");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (activity.firstPageLoaded) return; // solo se registra la primera carga
        Uri uri = Uri.parse(url);
        if (MainActivity.isAppUrl(uri)) {
            activity.firstPageLoaded = true;
            Log.i("FELIZCITY", "FELIZCITY_PAGE_FINISHED " + (SystemClock.elapsedRealtime() - activity.startTimeMillis) + " ms");
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Returning false lets the WebView load app URLs itself, and the true below keeps it from
        // ever loading an external one.
        if (MainActivity.isAppUrl(uri)) return false;
        if (request.isForMainFrame()) {
            MainActivity.openExternalLink(activity, uri, request.hasGesture());
        } // subrecursos externos se bloquean en silencio
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return MainActivity.assetResponse(activity, request.getUrl());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame()) {
            // Subresource failures are ignored; only a failed main-frame load shows the
            // load-failed toast.
            activity.showToast(R.string.load_failed);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w("FELIZCITY", "FELIZCITY_RENDERER_GONE crash=" + detail.didCrash());
        // Any view other than the current game WebView is treated as a popup.
        if (view != activity.webView) {
            // Un popup murió: se libera.
            activity.webViews.remove(view);
            view.destroy();
            // Returning true reports the loss as handled, so the app process keeps running.
            return true;
        }
        // El renderer del juego murió: se recrea el WebView y se recarga el juego.
        activity.container.removeView(activity.webView);
        activity.webView.destroy();
        activity.webView = null;
        activity.setupWebView();
        activity.firstPageLoaded = false;
        // The game restarts from its entry page with app=android, and the state of the crashed
        // page is lost.
        activity.webView.loadUrl("https://appassets.androidplatform.net/index.html?app=android");
        return true;
    }
}
