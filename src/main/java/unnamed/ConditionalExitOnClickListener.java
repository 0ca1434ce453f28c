/*
 * Dialog button listener that finishes the activity only when it was built with finishOnConfirm
 * true; when it is false, a click leaves the activity running and only the dialog's own dismissal
 * happens.
 */
package unnamed;

import android.content.DialogInterface;

import com.garreza.felizcity.MainActivity;

public final class ConditionalExitOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final boolean finishOnConfirm;
    public ConditionalExitOnClickListener(MainActivity activity, boolean finishOnConfirm) {
        this.activity = activity;
        this.finishOnConfirm = finishOnConfirm;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (finishOnConfirm) activity.finish();
    }
}
