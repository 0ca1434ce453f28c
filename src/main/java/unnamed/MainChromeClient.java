/*
 * WebChromeClient for the game WebView that logs console output, refuses file uploads, geolocation
 * and permission requests, and limits popup windows. Each popup is a WebView with JavaScript
 * disabled that is added to activity.webViews and driven by a PopupWebViewClient. A
 * DelayedWebViewTask destroys it after 30 seconds. MainWebViewClient and DelayedWebViewTask also
 * remove entries from that shared list when they free a popup.
 */
package unnamed;

import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.garreza.felizcity.MainActivity;
import com.garreza.felizcity.R;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage msg) {
        // FELIZCITY_READY se registra siempre; el resto de la consola solo en debug.
        String text = msg.message();
        if (text != null && text.startsWith("FELIZCITY_READY")) {
            // The marker's own text is followed by " ms", and then the time since
            // activity.startTimeMillis is appended, as in FELIZCITY_READY 850 ms (página) · 1200
            // ms (app).
            Log.i("FELIZCITY", text + " ms (página) · "
                    + (SystemClock.elapsedRealtime() - activity.startTimeMillis) + " ms (app)");
        } else if (activity.debuggable) {
            Log.d("FELIZCITY", msg.messageLevel() + " " + text + " @" + msg.lineNumber());
        }
        // Returning true keeps messages out of the WebView's default console logging.
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView web, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Se responde null para que el selector no quede pendiente.
        callback.onReceiveValue(null);
        activity.showToast(R.string.no_uploads);
        return true;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Denies the origin without retaining the decision, so each later request is asked about
        // and denied again.
        callback.invoke(origin, false, false);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        request.deny();
    }

    @Override
    public boolean onCreateWindow(WebView web, boolean dialog, boolean userGesture, Message resultMsg) {
        if (activity.webViews.size() >= 3) return false; // como máximo 3 popups a la vez
        WebView popup = new WebView(activity);
        // Popup sin JavaScript.
        popup.getSettings().setJavaScriptEnabled(false);
        // The page's userGesture flag is passed on to the popup.
        popup.setWebViewClient(new PopupWebViewClient(this, userGesture, popup));
        activity.webViews.add(popup);
        activity.mainHandler.postDelayed(new DelayedWebViewTask(this, popup, 0), 30000);
        // Handing the popup back through the message's transport and sending it is what attaches
        // the popup to the page's window request.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
