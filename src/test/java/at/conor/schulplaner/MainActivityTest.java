/*
 * Checks what MainActivity sets up at start: the display mode it prefers, the three plugins
 * registered on the bridge, and the WebView settings it applies.
 */
package at.conor.schulplaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Display;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithTheThreePluginsAndTheWebViewTweaks() {
        // The modes must be set before the activity is built. Of 60, 120 and 90 Hz, mode 2, the
        // 120 Hz one, is expected to become the window's preferred mode.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1080, 2400, 60f),
                new Display.Mode(2, 1080, 2400, 120f), new Display.Mode(3, 1080, 2400, 90f));
        BridgeHost host = new BridgeHost();
        assertEquals(2, host.activity.getWindow().getAttributes().preferredDisplayModeId);
        assertNotNull(host.activity.getBridge().getPlugin("LiveActivityPlugin"));
        assertNotNull(host.activity.getBridge().getPlugin("GoogleAuth"));
        assertNotNull(host.activity.getBridge().getPlugin("SystemHaptics"));
        assertEquals(View.OVER_SCROLL_NEVER, host.webView.getOverScrollMode());
        assertTrue(host.webView.getSettings().getDomStorageEnabled());
        assertTrue(host.webView.getSettings().getDatabaseEnabled());
    }
}
