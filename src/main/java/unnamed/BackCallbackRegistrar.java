/*
 * Registers a BackInvokedHandler with an OnBackInvokedDispatcher at default priority, keeping that
 * API 33 call inside one static method.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackRegistrar {

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher,
                                            BackInvokedHandler callback) {
        dispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                callback);
    }
}
