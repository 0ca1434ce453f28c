/*
 * Calls hideSystemUi on the held MainActivity whenever a dialog this listener is attached to is
 * dismissed, so the system bars hide again.
 */
package unnamed;

import android.content.DialogInterface;

import com.garreza.felizcity.MainActivity;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public ActivityDismissListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.hideSystemUi();
    }
}
