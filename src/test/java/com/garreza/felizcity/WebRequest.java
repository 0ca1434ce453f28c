package com.garreza.felizcity;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

/** A GET request as a WebView hands it to its clients. */
public final class WebRequest implements WebResourceRequest {
    private final Uri url;
    private final boolean mainFrame;
    private final boolean gesture;

    public WebRequest(String url, boolean mainFrame, boolean gesture) {
        this.url = Uri.parse(url);
        this.mainFrame = mainFrame;
        this.gesture = gesture;
    }

    @Override
    public Uri getUrl() {
        return url;
    }

    @Override
    public boolean isForMainFrame() {
        return mainFrame;
    }

    @Override
    public boolean isRedirect() {
        return false;
    }

    @Override
    public boolean hasGesture() {
        return gesture;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }
}
