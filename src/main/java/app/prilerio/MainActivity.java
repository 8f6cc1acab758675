package app.prilerio;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /** True while the activity is in the foreground. */
    static volatile boolean foreground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before super.onCreate, which builds the bridge that loads
        // them.
        registerPlugin(PrilerioUpdaterPlugin.class);
        registerPlugin(PrilerioScreenPlugin.class);
        registerPlugin(PrilerioFilesPlugin.class);
        registerPlugin(PrilerioPushPlugin.class);
        registerPlugin(PrilerioCallPlugin.class);
        registerPlugin(PrilerioVaultPlugin.class);
        super.onCreate(savedInstanceState);

        // Without this a renderer crash just leaves a blank screen; recreate the activity instead.
        getBridge().addWebViewListener(new WebViewListener() {
            // A WebView whose renderer has died can't be used again. recreate() builds a fresh
            // activity and WebView.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                runOnUiThread(() -> recreate());
                return true;  // handled — keep the app alive
            }
        });

        // Ask the page first: it closes its own overlays one per press and only reports "y" when
        // it actually closed something. Otherwise send the task to the background rather than
        // finishing, so the activity and its WebView stay alive.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // evaluateJavascript hands back the result JSON-encoded, so the string y arrives
                // as "y" with quotes. Anything else, including null, counts as nothing closed.
                getBridge().getWebView().evaluateJavascript(
                    "(function(){try{return window.prilerioBack&&window.prilerioBack()?'y':'n'}catch(e){return 'n'}})()",
                    v -> { if (!"\"y\"".equals(v)) moveTaskToBack(true); });
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        foreground = true;
        PrilerioMessagingService.clear(this); // looking at the app → drop the message notifications
    }

    @Override public void onPause() {
        // Cleared before super.onPause, so the flag is already false while the pause is handled.
        foreground = false;
        super.onPause();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notification reopens this activity in place. setIntent makes later getIntent calls
        // see that intent rather than the original launch intent.
        setIntent(intent);
    }
}
