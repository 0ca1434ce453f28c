/*
 * Gathers what is needed to answer WebView requests from bundled assets: an extension-to-MIME
 * table, a match-state path pattern, a content security policy read once at construction, and two
 * builders for bodyless or JSON responses. The constructor reads felizcity-csp.txt eagerly, so the
 * policy is fixed for the life of the instance. Both builders add Cache-Control: no-store so the
 * responses are not cached.
 */
package unnamed;

import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class AssetWebResources {
    /**
     * Keys are lowercase extensions without the dot, and HashMap lookups are case-sensitive, so an
     * extension such as PNG finds nothing unless it is lower-cased first.
     */
    public static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("js", "text/javascript");
        MIME_TYPES.put("mjs", "text/javascript");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("webmanifest", "application/manifest+json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("glb", "model/gltf-binary");
        MIME_TYPES.put("gltf", "model/gltf+json");
        MIME_TYPES.put("bin", "application/octet-stream");
        MIME_TYPES.put("wasm", "application/wasm");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("ttf", "font/ttf");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("ogg", "audio/ogg");
        MIME_TYPES.put("wav", "audio/wav");
        MIME_TYPES.put("m4a", "audio/mp4");
    }

    /**
     * The id segment must be 8 to 64 ASCII letters, digits or hyphens; api/matches/abc-1234/state
     * fits (8 characters) but api/matches/abc/state does not.
     */
    public static final Pattern VIEWERS_PATH =
            Pattern.compile("api/matches/[a-zA-Z0-9-]{8,64}/state");

    public final AssetManager assets;
    public final String needsOnlineMessage;
    public final String versionName;
    /** CSP leída de los assets; null si falta o está vacía. */
    public final String contentSecurityPolicy;

    public AssetWebResources(AssetManager assets, String needsOnlineMessage, String versionName) {
        this.assets = assets;
        this.needsOnlineMessage = needsOnlineMessage;
        this.versionName = versionName;

        String policy = null;
        // try-with-resources closes the asset; a missing asset throws IOException and leaves
        // policy null.
        try (InputStream in = assets.open("felizcity-csp.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int read;
            // A chunk is read before the size test, so the chunk that arrives once 65536 bytes are
            // buffered is dropped, while the total can still reach 65535 + 4096 bytes.
            while ((read = in.read(buf)) > 0 && out.size() < 65536) {
                out.write(buf, 0, read);
            }
            // The text is trimmed, so a file holding only whitespace leaves contentSecurityPolicy
            // null.
            String text = out.toString("UTF-8").trim();
            if (!text.isEmpty()) policy = text;
        } catch (IOException e) {
            // Asset ausente o ilegible: sin CSP.
        }
        this.contentSecurityPolicy = policy;
    }

    /**
     * The text is the reason phrase and the stream is empty, so the page sees no body.
     * The text must be non-empty and the status 100–599.
     */
    public static WebResourceResponse plainTextResponse(int status, String reason) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", status, reason, headers,
                new ByteArrayInputStream(new byte[0]));
    }

    public static WebResourceResponse jsonResponse(int status, String body) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        // Only 200 is told apart: any other status, such as 404, is sent with the reason phrase
        // Service Unavailable.
        String reason = status == 200 ? "OK" : "Service Unavailable";
        // The body is encoded as UTF-8 to match the declared charset; a null body throws
        // NullPointerException here.
        return new WebResourceResponse("application/json", "utf-8", status, reason, headers,
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }
}
