package at.conor.schulplaner;

import static org.robolectric.Shadows.shadowOf;

import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: runs the app under Robolectric and hands its plugins the web layer's calls.
 *
 * <pre>mvn test -Dtest=AppStart -Dcalls=FILE [-DgoogleAccount=EMAIL]</pre>
 *
 * FILE holds one bridge message a line, as Capacitor's JS posts it. After each line it prints the
 * bridge's answer to the web layer, the notifications then shown and the next alarm. Google's
 * sign-in screen is answered by its stand-in (stubs/): with the account that -DgoogleAccount names,
 * else cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        BridgeHost host = new BridgeHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String answer = host.post(line);
            JSONObject message = new JSONObject(line);
            if ("GoogleAuth".equals(message.optString("pluginId")) && "signIn".equals(message.optString("methodName"))
                    && GoogleSignInScreen.answer(host.activity, System.getProperty("googleAccount"))) {
                answer = host.answer();
            }
            System.out.println("< " + answer);
            for (StatusBarNotification shown : host.notifications.getActiveNotifications()) {
                System.out.println("  notification " + shown.getId() + ": " + host.shown(shown.getId()));
            }
            ScheduledAlarm next = shadowOf(host.alarms).peekNextScheduledAlarm();
            if (next != null) {
                System.out.println("  next alarm: " + BridgeHost.iso(next.triggerAtTime) + " "
                        + shadowOf(next.operation).getSavedIntent().getAction());
            }
        }
    }
}
