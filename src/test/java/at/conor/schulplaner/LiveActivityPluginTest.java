/*
 * Calls each LiveActivityPlugin method through the bridge and checks the answer sent back to the
 * web layer. It also checks the notification that the school-day calls post under id 4242. Each
 * test builds a fresh BridgeHost.
 */
package at.conor.schulplaner;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;

import android.app.Notification;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityPluginTest {
    private BridgeHost host;
    private String schoolDay;

    @Before
    public void start() {
        host = new BridgeHost();
        // The day runs from an hour before t0 to five hours after, with Mathe from 10 minutes
        // before to 40 minutes after, so "now" falls inside a lesson.
        schoolDay = host.day(-60, 300, host.lesson("Mathe", -10, 40, ""));
    }

    private String call(String method, String options) throws InterruptedException {
        return host.call("LiveActivityPlugin", method, options);
    }

    @Test
    public void isSupportedAnswersAvailableAndEnabled() throws Exception {
        assertThat(call("isSupported", "{}"),
                containsString("\"data\":{\"available\":true,\"enabled\":true,\"reason\":null}"));
    }

    @Test
    public void startActivityDrawsTheDay() throws Exception {
        // substring(1) drops the day's opening brace so that dayId can be spliced in as the
        // object's first field; the id "mo" then appears in the activity id.
        String answer = call("startActivity", "{\"day\":{\"dayId\":\"mo\"," + schoolDay.substring(1) + "}");
        assertThat(answer, containsString("\"data\":{\"activityId\":\"android-live-mo\"}"));
        assertEquals("Mathe", host.notification(4242).extras.getString(Notification.EXTRA_TITLE));
        // A day without a dayId is answered with the id "today".
        assertThat(call("startActivity", "{\"day\":" + schoolDay + "}"),
                containsString("\"activityId\":\"android-live-today\""));
    }

    @Test
    public void rejectsAMissingDayOrTimerState() throws Exception {
        assertThat(call("startActivity", "{}"), containsString("\"error\":{\"message\":\"Kein Schultag uebergeben.\"}"));
        assertNull(host.notification(4242));
        assertThat(call("startFocusActivity", "{}"),
                containsString("\"error\":{\"message\":\"Kein Timer-Stand uebergeben.\"}"));
        assertNull(host.notification(4243));
    }

    @Test
    public void syncScheduleDrawsTheDayOfNow() throws Exception {
        // The first day ended 20 hours ago, yet it is still counted among the 2 scheduled days;
        // only the day containing now is drawn.
        String answer = call("syncSchedule", "{\"days\":[" + host.day(-1500, -1200) + "," + schoolDay + "]}");
        assertThat(answer, containsString("\"data\":{\"activityId\":\"android-live-schedule\",\"scheduled\":2}"));
        assertEquals("Mathe", host.notification(4242).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void syncScheduleWithoutDaysTurnsTheNotificationOff() throws Exception {
        call("syncSchedule", "{\"days\":[" + schoolDay + "]}");
        // An empty day list answers 0 scheduled and removes the notification.
        assertThat(call("syncSchedule", "{\"days\":[]}"), containsString("\"data\":{\"scheduled\":0}"));
        assertNull(host.notification(4242));
        // Because an empty list also clears the stored schedule, updateActivity finds nothing to
        // redraw.
        call("updateActivity", "{}");
        assertNull(host.notification(4242));
    }

    @Test
    public void updateActivityRedrawsFromTheStoredSchedule() throws Exception {
        call("syncSchedule", "{\"days\":[" + schoolDay + "]}");
        // Clearing the notifications first shows that updateActivity draws again from the stored
        // schedule, instead of relying on what is already shown.
        host.notifications.cancelAll();
        assertThat(call("updateActivity", "{}"), containsString("\"success\":true"));
        assertNotNull(host.notification(4242));
    }

    @Test
    public void endActivityRemovesTheNotification() throws Exception {
        call("startActivity", "{\"day\":" + schoolDay + "}");
        assertThat(call("endActivity", "{}"), containsString("\"success\":true"));
        assertNull(host.notification(4242));
    }

    @Test
    public void getPushTokensAnswersNoTokens() throws Exception {
        // No tokens are reported, and osMajor is the running SDK level.
        assertThat(call("getPushTokens", "{}"), containsString("\"data\":{\"environment\":\"production\",\"osMajor\":"
                + Build.VERSION.SDK_INT + ",\"activities\":[]}"));
    }
}
