/*
 * Client for a popup WebView that never shows content: the first real URL it meets is acted on
 * outside the popup, and then the popup is freed. Both onPageStarted and shouldOverrideUrlLoading
 * feed handleUri, whose urlHandled flag lets the action run once. Every resource request gets an
 * empty 403. Freeing is posted to the main handler as a DelayedWebViewTask of kind 1.
 */
package unnamed;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garreza.felizcity.MainActivity;
import com.garreza.felizcity.R;

/** El popup se cierra solo, después de que la URL se manejó afuera. */
public final class PopupWebViewClient extends WebViewClient {
    public final MainChromeClient owner;
    public final boolean userGesture;
    public final WebView popupView;
    public boolean urlHandled;
    public PopupWebViewClient(MainChromeClient owner, boolean userGesture, WebView popupView) {
        this.owner = owner;
        this.userGesture = userGesture;
        this.popupView = popupView;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // about:blank is let through so it does not count as the URL to hand off.
        if ("about:blank".equals(url)) return;
        view.stopLoading();
        handleUri(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUri(request.getUrl());
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Because every request is blocked, even a page that did start loading can fetch nothing.
        return AssetWebResources.plainTextResponse(403, "Forbidden");
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The game's client frees a popup whose renderer is gone.
        return new MainWebViewClient(owner.activity).onRenderProcessGone(view, detail);
    }

    public final boolean handleUri(Uri uri) {
        MainActivity activity = owner.activity;
        if (uri == null || "about:blank".equals(uri.toString())) return false;
        if (!urlHandled) {
            urlHandled = true;
            // App URLs cannot be opened outside, so they only get the needs-online toast; any
            // other URL goes to openExternalLink with the gesture flag captured in onCreateWindow.
            if (MainActivity.isAppUrl(uri)) activity.showToast(R.string.needs_online);
            else MainActivity.openExternalLink(activity, uri, userGesture);
            // Posting defers destruction until this WebView callback has returned.
            activity.mainHandler.post(new DelayedWebViewTask(this, popupView, 1));
        }
        // Returns true even for repeat URLs so the popup itself never loads them; only null and
        // about:blank return false.
        return true;
    }
}
