/*
 * Stand-in for the device's WebView provider, which Robolectric lacks: without it
 * ServiceWorkerController.getInstance() throws, as on a device without WebView. This shadow's
 * getInstance() returns a controller that keeps the service-worker settings and the client that
 * the app hands it, so the app's own client answers service-worker requests. Apply it with
 * @Config(shadows = ShadowServiceWorkerController.class) where the app runs with a WebView.
 */
package shadows;

import android.app.Application;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static Controller instance;

    /** One controller for each application, as the process has one. */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null || instance.application != RuntimeEnvironment.getApplication()) {
            instance = new Controller();
        }
        return instance;
    }

    public static final class Controller extends ServiceWorkerController {
        final Application application = RuntimeEnvironment.getApplication();
        public final Settings settings = new Settings();
        public ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return settings;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }

    /** Starts from the permissive settings of a WebView that may use the network. */
    public static final class Settings extends ServiceWorkerWebSettings {
        public int cacheMode = WebSettings.LOAD_DEFAULT;
        public boolean allowContentAccess = true;
        public boolean allowFileAccess = true;
        public boolean blockNetworkLoads;

        @Override
        public void setCacheMode(int mode) {
            cacheMode = mode;
        }

        @Override
        public int getCacheMode() {
            return cacheMode;
        }

        @Override
        public void setAllowContentAccess(boolean allow) {
            allowContentAccess = allow;
        }

        @Override
        public boolean getAllowContentAccess() {
            return allowContentAccess;
        }

        @Override
        public void setAllowFileAccess(boolean allow) {
            allowFileAccess = allow;
        }

        @Override
        public boolean getAllowFileAccess() {
            return allowFileAccess;
        }

        @Override
        public void setBlockNetworkLoads(boolean block) {
            blockNetworkLoads = block;
        }

        @Override
        public boolean getBlockNetworkLoads() {
            return blockNetworkLoads;
        }
    }
}
