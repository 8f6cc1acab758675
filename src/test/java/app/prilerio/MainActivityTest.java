package app.prilerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field initializer, so every test starts from a freshly resumed activity.
     */
    private final ActivityController<MainActivity> controller = Host.launch();
    private final MainActivity activity = controller.get();

    @Test public void launchLoadsTheSixPluginsAndOpensThePage() {
        for (String name : new String[] {"PrilerioUpdater", "PrilerioScreen", "PrilerioFiles", "PrilerioPush", "PrilerioCall", "PrilerioVault"})
            assertNotNull(name, activity.getBridge().getPlugin(name).getInstance());
        assertEquals("https://localhost", activity.getBridge().getWebView().getUrl());
    }

    private void back(String answer) {
        // Back press makes the activity evaluate script that mentions window.prilerioBack; the
        // test then answers in place of the page.
        activity.getOnBackPressedDispatcher().onBackPressed();
        WebView webView = activity.getBridge().getWebView();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("window.prilerioBack"));
        // evaluateJavascript callbacks receive JSON, so the page's string answer arrives quoted,
        // as in "\"y\"".
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test public void backStaysWhenThePageClosedSomething() {
        // "y" means the page closed something itself, so the activity stays in front.
        back("\"y\"");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void backOtherwiseMovesTheTaskBackWithoutFinishing() {
        // Any other answer such as "n" moves the task back while the activity keeps running.
        back("\"n\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test public void rendererGoneRecreatesTheActivity() {
        WebView webView = activity.getBridge().getWebView();
        // Returning true tells WebView that the crash was handled.
        assertTrue(activity.getBridge().getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        // Recreation is posted to the main thread; once the looper is idled, the controller holds
        // a new instance.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(activity, controller.get());
    }

    @Test public void foregroundFollowsResumeAndPause() {
        // The static flag is already true because launch resumed the activity.
        assertTrue(MainActivity.foreground);
        controller.pause();
        assertFalse(MainActivity.foreground);
        controller.resume();
        assertTrue(MainActivity.foreground);
    }

    @Test public void aNewIntentBecomesTheIntent() {
        Intent reopen = new Intent(activity, MainActivity.class).putExtra("from", "notification");
        controller.newIntent(reopen);
        // The exact same Intent object must be returned, not a copy.
        assertSame(reopen, activity.getIntent());
    }
}
