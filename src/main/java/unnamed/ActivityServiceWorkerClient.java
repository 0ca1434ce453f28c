/*
 * Sends every service-worker fetch through MainActivity.assetResponse, so worker requests are
 * answered the same way as the page requests the main WebView client intercepts.
 */
package unnamed;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.garreza.felizcity.MainActivity;

public final class ActivityServiceWorkerClient extends ServiceWorkerClient {
    public final MainActivity activity;
    public ActivityServiceWorkerClient(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // A null response lets the WebView perform the request itself.
        return MainActivity.assetResponse(activity, request.getUrl());
    }
}
