/*
 * Feeds schedules through syncSchedule and reads the school-day notification and the update alarm
 * that LiveActivityReceiver manages. Lesson times are given in minutes from t0, so the expected
 * title, text, subtext and pill, the progress values and the alarm times can be derived from them.
 * Several tests sync a drawable day first and then a second schedule, so that a missing
 * notification proves it was removed and not merely never drawn.
 */
package at.conor.schulplaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The school-day notification, drawn from the schedule that syncSchedule stores. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityReceiverTest {
    private BridgeHost host;

    @Before
    public void start() {
        host = new BridgeHost();
    }

    private void sync(String... days) throws InterruptedException {
        host.call("LiveActivityPlugin", "syncSchedule", "{\"days\":[" + String.join(",", days) + "]}");
    }

    private String text() {
        return host.notification(LiveActivityReceiver.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void itsAlarmRedrawsItAndItsTapsOpenMainActivity() throws Exception {
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        ScheduledAlarm alarm = host.alarm(LiveActivityReceiver.ACTION_UPDATE);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // Clearing the notifications before firing the alarm shows that the receiver's broadcast
        // alone redraws the notification.
        host.notifications.cancelAll();

        host.fire(alarm);

        Notification n = host.notification(LiveActivityReceiver.NOTIFICATION_ID);
        assertEquals("Mathe", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification body and its first two actions each open MainActivity with a deep link
        // whose action parameter is paired by index with the array below.
        PendingIntent[] taps = {n.contentIntent, n.actions[0].actionIntent, n.actions[1].actionIntent};
        String[] actions = {"open_today", "add_task", "open_today"};
        for (int i = 0; i < taps.length; i++) {
            taps[i].send();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("at.conor.schulplaner://live-activity?action=" + actions[i], opened.getDataString());
            assertEquals(MainActivity.class.getName(),
                    host.activity.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        }
    }

    @Test
    public void beforeTheFirstLessonItCountsDown() throws Exception {
        sync(host.day(-60, 300, host.lesson("Mathe", 10.5, 60, ",\"subjectShort\":\"M\",\"room\":\"12\",\"teacher\":\"Huber\"")));
        // The lesson starts 630,000 ms (10.5 minutes) after t0. Its start time is formatted as
        // HH:mm in the German locale and the default time zone, the form the pill is expected to
        // show.
        String start = new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(host.t0 + 630_000));
        assertEquals("Mathe | Raum 12 · Huber | 1. Stunde | M · " + start, host.shown(LiveActivityReceiver.NOTIFICATION_ID));
        Notification n = host.notification(LiveActivityReceiver.NOTIFICATION_ID);
        // Before the lesson, the bar has a maximum of 30, with 20 filled while the lesson is still
        // 10.5 minutes away.
        assertEquals(30, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(20, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN));
    }

    @Test
    public void inALessonItNamesWhatComesNext() throws Exception {
        String mathe = host.lesson("Mathe", -9.5, 40.5, ",\"room\":\"12\",\"subjectShort\":\"M\"");
        sync(host.day(-60, 300, mathe, host.lesson("Deutsch", 40.5, 90, ",\"room\":\"R2\"")));
        assertEquals("Mathe | Raum 12 · Danach: Deutsch (R2) | 1. Stunde | M · 40m",
                host.shown(LiveActivityReceiver.NOTIFICATION_ID));
        Notification n = host.notification(LiveActivityReceiver.NOTIFICATION_ID);
        // The lesson lasts from 9.5 minutes before to 40.5 minutes after t0, 50 minutes in all,
        // with about 9 of them passed; 40.5 remaining minutes show as 40m.
        assertEquals(50, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(9, n.extras.getInt(Notification.EXTRA_PROGRESS));

        sync(host.day(-60, 300, mathe, host.lesson("Deutsch", 45.5, 90, "")));
        // A 5-minute gap before the next lesson reads as "Pause", a 6-minute gap as "Große Pause",
        // and no further lesson as "Schulschluss".
        assertEquals("Raum 12 · Danach: Pause (5 Min.)", text());
        sync(host.day(-60, 300, mathe, host.lesson("Deutsch", 46.5, 90, "")));
        assertEquals("Raum 12 · Danach: Gro\u00dfe Pause (6 Min.)", text());
        sync(host.day(-60, 300, mathe));
        assertEquals("Raum 12 · Danach: Schulschluss", text());
    }

    @Test
    public void inABreakItIsAGreatBreakFromFifteenMinutes() throws Exception {
        String mathe = host.lesson("Mathe", -50, -5.5, "");
        sync(host.day(-60, 300, mathe, host.lesson("Deutsch", 8.5, 60, ",\"room\":\"R2\"")));
        // Mathe ended 5.5 minutes ago. A break of 14 minutes (up to 8.5) reads as "Pause", and one
        // of 15 minutes (up to 9.5) as "Große Pause". The next lesson is numbered 2, with the room
        // labelled "Raum".
        assertEquals("Pause | Danach: 2. Deutsch (Raum R2) | Pause | 8m", host.shown(LiveActivityReceiver.NOTIFICATION_ID));
        sync(host.day(-60, 300, mathe, host.lesson("Deutsch", 9.5, 60, "")));
        assertEquals("Gro\u00dfe Pause | Danach: 2. Deutsch | Gro\u00dfe Pause | 9m",
                host.shown(LiveActivityReceiver.NOTIFICATION_ID));
    }

    @Test
    public void nothingIsShownAfterTheLastLessonOutsideTheDayOrOnADayWithoutLessons() throws Exception {
        // Three cases follow, each after a drawn day: the last lesson is over, the day starts two
        // hours from now, and the day has no lessons.
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        sync(host.day(-60, 300, host.lesson("Mathe", -50, -10, "")));
        assertNull(host.notification(LiveActivityReceiver.NOTIFICATION_ID));
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        sync(host.day(120, 400, host.lesson("Mathe", 130, 170, "")));
        assertNull(host.notification(LiveActivityReceiver.NOTIFICATION_ID));
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        sync(host.day(-60, 300));
        assertNull(host.notification(LiveActivityReceiver.NOTIFICATION_ID));
    }

    @Test
    public void theNextAlarmIsTheEarliestBoundaryOrAMinuteInsideTheDay() throws Exception {
        sync(host.day(120, 400, host.lesson("Mathe", 130, 170, "")), host.day(1560, 1800));
        // The day starts 120 minutes ahead, so the alarm falls exactly at that start; the later
        // day 26 hours out does not move it.
        assertEquals(host.t0 + 120 * 60_000, host.alarm(LiveActivityReceiver.ACTION_UPDATE).triggerAtTime);
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 0.5, "")));
        // The lesson ends 30 seconds from t0, and the alarm is set exactly at that boundary.
        assertEquals(host.t0 + 30_000, host.alarm(LiveActivityReceiver.ACTION_UPDATE).triggerAtTime);
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        // The next boundary is 40 minutes away, so the alarm refreshes one minute from now; the
        // tolerance covers the time between the call and the clock read.
        assertEquals(System.currentTimeMillis() + 60_000, host.alarm(LiveActivityReceiver.ACTION_UPDATE).triggerAtTime, 2000);
    }

    @Test
    public void aMalformedScheduleLeavesWhatIsShown() throws Exception {
        sync(host.day(-60, 300, host.lesson("Mathe", -10, 40, "")));
        // A day without its start and end times is rejected, and the notification already shown
        // stays as it was.
        sync("{\"lessons\":[]}");
        assertEquals("Mathe", host.notification(LiveActivityReceiver.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE));
    }
}
