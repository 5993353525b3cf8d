/*
 * Runs LiveActivityPlugin's focus calls on a real MainActivity under Robolectric, then reads the
 * notification that FocusNotification posts and the pending alarm whose broadcast carries
 * FocusAlarmReceiver's phase-end action. Each test builds its own BridgeHost, sends the timer
 * state as the web layer would, and checks the title, text, subtext and pill, the chronometer and
 * progress extras, and the alarm. Times are given in minutes from the host's whole-second t0, so
 * expected progress values and trigger times can be worked out exactly.
 */
package at.conor.schulplaner;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The focus-timer notification, drawn from the state that the plugin's focus calls store. */
@RunWith(RobolectricTestRunner.class)
public class FocusNotificationTest {
    private BridgeHost host;

    @Before
    public void start() {
        host = new BridgeHost();
    }

    /**
     * The plugin reads the timer state from the "state" key of the options, so every call here
     * wraps its JSON in that object.
     */
    private String focus(String method, String state) throws InterruptedException {
        return host.call("LiveActivityPlugin", method, "{\"state\":" + state + "}");
    }

    private String shown() {
        return host.shown(FocusNotification.NOTIFICATION_ID);
    }

    private Notification notification() {
        return host.notification(FocusNotification.NOTIFICATION_ID);
    }

    private ScheduledAlarm alarm() {
        return host.alarm(FocusAlarmReceiver.ACTION_PHASE_END);
    }

    @Test
    public void startFocusActivityCountsDownThePhase() throws Exception {
        String answer = focus("startFocusActivity", "{\"title\":\"Mathe lernen\",\"colorHex\":\"#6C9BCF\","
                + "\"phaseStart\":\"" + host.at(-5) + "\",\"phaseEnd\":\"" + host.at(20.2) + "\"}");
        assertThat(answer, containsString("\"data\":{\"activityId\":\"android-focus\"}"));
        // The end lies 20.2 minutes after t0, and the call runs slightly after t0, so a little
        // under 20.2 minutes remain and the pill shows 20m.
        assertEquals("Mathe lernen | Pomodoro · Durchgang 1 von 4 | Fokus | 20m", shown());
        assertEquals(0xFF6C9BCF, notification().color);
        // The progress maximum is the whole phase in seconds: from 5 minutes before t0 to 20.2
        // minutes after is 25.2 minutes, and 25.2 × 60 = 1512.
        assertEquals(1512, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
        assertEquals(AlarmManager.RTC, alarm().type);
        // The phase ends well over a minute away, so the alarm is a plain RTC refresh about a
        // minute after now; the 2-second tolerance covers the time the call takes.
        assertEquals(System.currentTimeMillis() + 60_000, alarm().triggerAtTime, 2000);
    }

    @Test
    public void updateFocusActivityRedrawsPausedBreakAndFocus() throws Exception {
        focus("startFocusActivity", "{\"phaseEnd\":\"" + host.at(20.2) + "\"}");
        focus("updateFocusActivity", "{\"phase\":\"paused\",\"focusedSeconds\":600}");
        // While paused, the 600 focused seconds appear as 10 minutes in both the text and the
        // pill, and no refresh alarm stays pending. No title was sent, so the default "Lernen" is
        // shown.
        assertEquals("Lernen | 10 Minuten gelernt · zum Fortsetzen tippen | Angehalten | Pause · 10m", shown());
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertNull(alarm());
        focus("updateFocusActivity", "{\"phase\":\"break\",\"phaseEnd\":\"" + host.at(5.2) + "\"}");
        assertEquals("Lernen | Kurz durchatmen – danach geht es weiter | Pause | Pause 5m", shown());
        focus("updateFocusActivity", "{\"phase\":\"focus\",\"cycles\":2,\"phaseEnd\":\"" + host.at(10.2) + "\"}");
        // Two finished cycles make this the third round, so the text counts the rounds as cycles
        // plus one.
        assertEquals("Lernen | Pomodoro · Durchgang 3 von 4 | Fokus | 10m", shown());
    }

    @Test
    public void aStopwatchCountsUpFromItsStart() throws Exception {
        focus("startFocusActivity", "{\"mode\":\"stopwatch\",\"phaseStart\":\"" + host.at(-3) + "\"}");
        assertEquals("Lernen | Stoppuhr – läuft, bis du sie beendest | Fokus | 3m", shown());
        // A stopwatch counts up from its start, so the notification's when is the phase start: 3
        // minutes, or 180,000 ms, before t0.
        assertEquals(host.t0 - 180_000, notification().when);
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    }

    @Test
    public void aPhaseEndingWithinAMinuteGetsAnExactAlarmJustAfterIt() throws Exception {
        focus("startFocusActivity", "{\"phaseEnd\":\"" + host.at(0.5) + "\"}");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm().type);
        // The end is 30,000 ms after t0, and the exact wake-up alarm is set one second later, at
        // t0 + 31,000.
        assertEquals(host.t0 + 31_000, alarm().triggerAtTime);
    }

    @Test
    public void thePillAndTextInTheirFirstMinuteAndOtherModes() throws Exception {
        focus("startFocusActivity", "{\"phase\":\"paused\",\"focusedSeconds\":59}");
        // With under a minute focused (59 seconds), the text drops the minute count and the pill
        // shows only "Pause".
        assertEquals("Lernen | Zum Fortsetzen tippen | Angehalten | Pause", shown());
        focus("updateFocusActivity", "{\"mode\":\"timer\",\"phaseEnd\":\"" + host.at(0.3) + "\"}");
        // The end is 0.3 minutes (18 seconds) away, yet the pill still shows 1m, whereas 20.2
        // minutes showed 20m earlier.
        assertEquals("Lernen | Timer läuft | Fokus | 1m", shown());
        focus("updateFocusActivity", "{\"phaseStart\":\"" + host.at(0) + "\"}");
        // Fields left out of an update fall back to their defaults instead of keeping earlier
        // values: the mode returns to Pomodoro here. With only a start zero minutes back, the pill
        // shows the title rather than a time.
        assertEquals("Lernen | Pomodoro · Durchgang 1 von 4 | Fokus | Lernen", shown());
    }

    @Test
    public void anInvalidColourIsIgnored() throws Exception {
        focus("startFocusActivity", "{\"colorHex\":\"blau\"}");
        assertEquals(Notification.COLOR_DEFAULT, notification().color);
    }

    @Test
    public void timestampsWithAnOffsetReadAsNone() throws Exception {
        // Swapping "Z" for "+00:00" marks the same instant, but the plugin treats such timestamps
        // as absent, so no countdown or pill time appears.
        String later = host.at(30).replace("Z", "+00:00");
        focus("startFocusActivity", "{\"phaseStart\":\"" + later + "\",\"phaseEnd\":\"" + later + "\"}");
        assertEquals("Lernen | Pomodoro · Durchgang 1 von 4 | Fokus | Lernen", shown());
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    }

    @Test
    public void endFocusActivityRemovesNotificationAndAlarm() throws Exception {
        focus("startFocusActivity", "{}");
        assertThat(host.call("LiveActivityPlugin", "endFocusActivity", "{}"), containsString("\"success\":true"));
        assertNull(notification());
        assertNull(alarm());
    }

    @Test
    public void theRefreshAlarmRedrawsOrRemovesTheTimer() throws Exception {
        focus("startFocusActivity", "{}");
        ScheduledAlarm alarm = alarm();
        // Clearing every notification first proves that the alarm's broadcast draws it again,
        // rather than the earlier one simply remaining.
        host.notifications.cancelAll();
        host.fire(alarm);
        assertNotNull(notification());

        // commit() writes the inactive flag before the next broadcast is fired, so the receiver
        // sees the timer as ended, removes the notification and sets no further alarm.
        FocusNotification.prefs(host.activity).edit().putBoolean(FocusNotification.KEY_ACTIVE, false).commit();
        host.fire(alarm);
        assertNull(notification());
        assertNull(alarm());
    }
}
