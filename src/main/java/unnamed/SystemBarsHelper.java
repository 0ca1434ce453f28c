package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Each call here needs API 30. Callers must check the SDK level first.
 */
public abstract class SystemBarsHelper {

    /** API 30: la app maneja sus propios insets. */
    public static void disableFitSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** API 30: las barras aparecen con un swipe y se vuelven a ocultar solas. */
    public static void setSwipeBarsBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
