/*
 * Forwards each back event that the OnBackInvokedDispatcher delivers to MainActivity.handleBack.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import com.garreza.felizcity.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onBackInvoked() {
        activity.handleBack();
    }
}
