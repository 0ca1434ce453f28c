/*
 * Lets a window's content extend into the display cutout on the short screen edges.
 */
package unnamed;

import android.view.WindowManager;

/** Zonas seguras de pantalla completa (API 28). */
public abstract class WindowLayoutHelper {

    public static void allowCutoutDisplay(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
