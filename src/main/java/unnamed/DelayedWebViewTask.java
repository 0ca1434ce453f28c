/*
 * Runnable posted on the activity's handler that removes a popup WebView from activity.webViews
 * and destroys it. Kind 0 is the 30-second timeout posted by MainChromeClient, and any other kind
 * is the after-URL cleanup posted by PopupWebViewClient. The target must match the kind, or the
 * cast fails.
 */
package unnamed;

import android.webkit.WebView;

// Cierra un popup: kind 0 al vencer el plazo, otro valor tras manejar su URL.
public final class DelayedWebViewTask
        implements Runnable {
    public final int kind;
    public final Object target;
    public final WebView view;
    public DelayedWebViewTask(Object target, WebView view, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainChromeClient owner = (MainChromeClient) target;
                // The timeout may run after the popup was already freed; remove returning false
                // then skips a second destroy.
                if (owner.activity.webViews.remove(view)) {
                    view.destroy();
                }
                break;
            default:
                PopupWebViewClient popupWebViewClient = (PopupWebViewClient) target;
                popupWebViewClient.owner.activity.webViews.remove(view);
                view.destroy();
                break;
        }
    }
}
