/*
 * Back-press timeout: if no JavaScript result has cleared backPending by the time this runs, it
 * clears the flag and shows the exit dialog.
 */
package unnamed;

import com.garreza.felizcity.MainActivity;

public final class ResetLoadingRunnable implements Runnable {
    public final MainActivity activity;
    public ResetLoadingRunnable(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        if (activity.backPending) {
            activity.backPending = false;
            activity.showExitDialog();
        }
    }
}
