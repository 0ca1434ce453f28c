/*
 * Dialog button listener that finishes MainActivity on any click, whichever button index is
 * reported.
 */
package unnamed;

import android.content.DialogInterface;

import com.garreza.felizcity.MainActivity;

public final class ExitOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public ExitOnClickListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        activity.finish();
    }
}
