/*
 * Receives the result of JavaScript run during a back press and decides whether the exit dialog
 * appears.
 */
package unnamed;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.garreza.felizcity.MainActivity;

public final class JsResultHandler implements ValueCallback<String> {
    public final MainActivity activity;
    public final WebView webView;
    public JsResultHandler(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }
    @Override
    public void onReceiveValue(String result) {
        // Solo cuenta la respuesta del WebView actual mientras se espera el back.
        if (activity.backPending && webView == activity.webView) {
            activity.backPending = false;
            activity.mainHandler.removeCallbacks(activity.backTimeoutTask);
            // The value arrives JSON-encoded, so a page string handled shows up with quotes; any
            // other result, null included, shows the exit dialog.
            if (!"\"handled\"".equals(result)) activity.showExitDialog();
        }
    }
}
