/*
 * Test support for running MainActivity under Robolectric. A shadow stands in for
 * ServiceWorkerController, and launch sets a WebView package before driving the activity to
 * resumed. Call plays the page's part: it invokes one plugin method on the bridge, waits for the
 * plugin thread to finish that method, and collects each resolve or reject in a queue. Tests then
 * read the results with result(), which first drains the main looper so that work posted there has
 * run. A listener Call keeps its queue, so events emitted later can be read one at a time.
 */
package app.prilerio;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** What Android's WebView gives the app and Robolectric lacks: a WebView package, and a
 *  ServiceWorkerController (robolectric.properties names this class as its shadow). Also launches
 *  MainActivity and calls its plugins the way the page does. */
@Implements(ServiceWorkerController.class)
public class Host {
    /**
     * Replaces ServiceWorkerController.getInstance; every call returns a fresh stub that gives
     * null settings and ignores the client.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Starts MainActivity through create, start and resume, as Android does. */
    static ActivityController<MainActivity> launch() {
        // Without a current WebView package set on ShadowWebView, there is no WebView package for
        // the app to find.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // After resume, MainActivity.foreground is true, which several tests depend on.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    /** A call from the page: the bridge runs it on its plugin thread. Keeps what it resolves, or
     *  {error: message} for a rejection. */
    static final class Call extends PluginCall {
        /**
         * Thread-safe, because resolve and reject run on the bridge's thread while the test reads
         * on its own.
         */
        private final LinkedBlockingQueue<JSObject> results = new LinkedBlockingQueue<>();

        Call(Bridge bridge, String plugin, String method, JSObject data) throws InterruptedException {
            // The overrides below capture every result instead of sending it back to a page.
            super(null, plugin, "1", method, data);
            bridge.callPluginMethod(plugin, method, this);
            CountDownLatch done = new CountDownLatch(1);
            // The countdown is queued behind the plugin method, so releasing the latch means the
            // method has returned, as long as both run in order on the same thread.
            bridge.execute(done::countDown);
            // The await result is ignored; if 20 seconds pass, the test goes on and result() may
            // return null.
            done.await(20, TimeUnit.SECONDS);
        }

        @Override public void resolve(JSObject data) { results.add(data); }
        @Override public void resolve() { results.add(new JSObject()); }
        @Override public void reject(String msg, String code, Exception ex, JSObject data) {
            // Only the message is kept; code, exception and data are dropped, and the tests
            // compare these error texts.
            results.add(new JSObject().put("error", msg));
        }

        /** The next result, or null when there is none, once the main thread has run what the call
         *  posted to it. */
        JSObject result() {
            shadowOf(Looper.getMainLooper()).idle();
            // poll returns null when nothing is queued; each call takes one result, so a listener
            // can be read several times.
            return results.poll();
        }
    }
}
