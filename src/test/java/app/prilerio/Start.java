/*
 * Launches the app under Robolectric, then reads the bridge's private plugin map by reflection to
 * print each plugin name and the web view's URL.
 */
package app.prilerio;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host, Robolectric: `mvn test -Dtest=Start`. Prints the plugins that the
 *  bridge loaded and the URL that it opened. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        Bridge bridge = Host.launch().get().getBridge();
        // Throws NoSuchFieldException, failing the test, if Bridge has no field named plugins.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        // Only the map's keys are printed.
        for (Object name : ((Map<?, ?>) plugins.get(bridge)).keySet()) System.out.println("plugin: " + name);
        System.out.println("url: " + bridge.getWebView().getUrl());
    }
}
