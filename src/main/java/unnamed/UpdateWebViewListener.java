package unnamed;

import android.content.DialogInterface;
import android.net.Uri;

import com.garreza.felizcity.MainActivity;

public final class UpdateWebViewListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String packageName;
    public final boolean finishAfterOpen;
    public UpdateWebViewListener(MainActivity activity, String packageName, boolean finishAfterOpen) {
        this.activity = activity;
        this.packageName = packageName;
        this.finishAfterOpen = finishAfterOpen;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Opens the WebView package's store page. The required dialog then leaves the app, as
        // its other button does.
        activity.openInBrowser(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        if (finishAfterOpen) activity.finish();
    }
}
