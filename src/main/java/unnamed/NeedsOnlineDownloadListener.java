/*
 * Answers every download the game WebView starts with the needs-online toast, ignoring the URL,
 * headers and size, so nothing is downloaded.
 */
package unnamed;

import android.webkit.DownloadListener;

import com.garreza.felizcity.MainActivity;
import com.garreza.felizcity.R;

public final class NeedsOnlineDownloadListener implements DownloadListener {
    public final MainActivity activity;
    public NeedsOnlineDownloadListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        activity.showToast(R.string.needs_online);
    }
}
