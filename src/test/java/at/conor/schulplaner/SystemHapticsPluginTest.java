/*
 * Sends each haptic kind through the bridge's SystemHaptics plugin, then checks the feedback
 * constant that the WebView last performed.
 */
package at.conor.schulplaner;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;

import android.view.HapticFeedbackConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemHapticsPluginTest {
    @Test
    public void performPlaysEachKindOnTheWebViewAndUnknownKindsAsTick() throws Exception {
        BridgeHost host = new BridgeHost();
        String[] kinds = {"click", "tick", "strong", "summen"};
        int[] constants = {HapticFeedbackConstants.CONTEXT_CLICK, HapticFeedbackConstants.CLOCK_TICK,
                HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.CLOCK_TICK};
        for (int i = 0; i < kinds.length; i++) {
            assertThat(host.call("SystemHaptics", "perform", "{\"kind\":\"" + kinds[i] + "\"}"),
                    containsString("\"success\":true"));
            // The kind is the assertion message, so a failure names the kind that went wrong; an
            // unknown kind such as "summen" is expected to fall back to CLOCK_TICK.
            assertEquals(kinds[i], constants[i], shadowOf(host.webView).lastHapticFeedbackPerformed());
        }
    }
}
