/*
 * Dialog button listener that passes the URI fixed at construction to MainActivity.openInBrowser,
 * whichever button index is reported.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;

import com.garreza.felizcity.MainActivity;

public final class OpenUriOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Uri uri;
    public OpenUriOnClickListener(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openInBrowser(uri);
    }
}
