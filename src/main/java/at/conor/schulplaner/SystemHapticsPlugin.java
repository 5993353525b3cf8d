/*
 * Exposes a single "perform" method to the web layer that maps a kind string to a haptic constant
 * and plays it on the bridge's WebView.
 */
package at.conor.schulplaner;

import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemHaptics")
public class SystemHapticsPlugin extends Plugin {
    @PluginMethod
    public void perform(PluginCall call) {
        // A missing kind defaults to "tick".
        String kind = call.getString("kind", "tick");
        int constant = HapticFeedbackConstants.CLOCK_TICK; // "tick" and unknown kinds
        if ("click".equals(kind)) {
            constant = HapticFeedbackConstants.CONTEXT_CLICK;
        } else if ("strong".equals(kind)) {
            constant = HapticFeedbackConstants.VIRTUAL_KEY;
        }

        WebView webView = getBridge().getWebView();
        final int hapticConstant = constant;
        // post queues the feedback on the WebView's UI thread; the call resolves at once without
        // waiting for it to run.
        webView.post(() -> {
            webView.performHapticFeedback(hapticConstant);
        });
        call.resolve();
    }
}
