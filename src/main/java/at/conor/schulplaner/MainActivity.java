/*
 * Hosts the Capacitor web app. It registers three plugins before the bridge is created in
 * super.onCreate, then requests the display mode with the highest refresh rate above 60 Hz and
 * adjusts the bridge's WebView.
 */
package at.conor.schulplaner;

import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom plugins before super.onCreate
        this.registerPlugin(LiveActivityPlugin.class);
        // Registration must happen before super.onCreate so that the bridge includes these plugins
        // when it starts.
        this.registerPlugin(GoogleAuthPlugin.class);
        this.registerPlugin(SystemHapticsPlugin.class);

        // Call super onCreate
        super.onCreate(savedInstanceState);

        // Post-creation tweaks: hardware acceleration and highest refresh rate
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        // Prefer the display mode with the highest refresh rate (if above 60 Hz)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Failures in the mode lookup are swallowed, so the window simply keeps its default
            // mode.
            try {
                Display display = getDisplay();
                if (display != null) {
                    Display.Mode[] modes = display.getSupportedModes();
                    Display.Mode bestMode = null;
                    for (Display.Mode mode : modes) {
                        // The comparison is strictly greater, so among modes with equal rates the
                        // first one listed is kept.
                        if (bestMode == null || mode.getRefreshRate() > bestMode.getRefreshRate()) {
                            bestMode = mode;
                        }
                    }
                    if (bestMode != null && bestMode.getRefreshRate() > 60f) {
                        WindowManager.LayoutParams params = getWindow().getAttributes();
                        // This only states a preference, and the system may still choose another
                        // mode.
                        params.preferredDisplayModeId = bestMode.getModeId();
                        getWindow().setAttributes(params);
                    }
                }
            } catch (Exception ignored) {}
        }

        // WebView scroll tweaks
        try {
            // getBridge may be null here, and then the WebView adjustments are skipped.
            WebView webView = getBridge() != null ? getBridge().getWebView() : null;
            if (webView != null) {
                // Disable native overscroll effect
                webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                
                WebSettings settings = webView.getSettings();
                // Turns on DOM storage and the database API for the page loaded in the WebView.
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
            }
        } catch (Exception ignored) {}
    }
}
