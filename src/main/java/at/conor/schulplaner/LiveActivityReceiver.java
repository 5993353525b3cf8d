/*
 * Keeps one ongoing notification in sync with a school schedule stored as JSON in shared
 * preferences. Each call to updateNotification reads the enabled flag and the day array, finds the
 * day whose activity window contains the current time, and shows one of three layouts: a countdown
 * to the first lesson, the running lesson, or a break before the next lesson; otherwise it cancels
 * the notification. Whenever the schedule parses, scheduleNextCheck arms one alarm that sends
 * ACTION_UPDATE back to this receiver, so updates repeat. Schedule timestamps are read as UTC, and
 * clock times are displayed in the device's default time zone.
 */
package at.conor.schulplaner;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveActivityReceiver extends BroadcastReceiver {
    /**
     * Preference file and keys read by updateNotification; a false KEY_ENABLED or a missing
     * KEY_DAYS_JSON both lead to the notification being cancelled.
     */
    public static final String PREFS_NAME = "schoolr_live_activity";
    public static final String KEY_DAYS_JSON = "schedule_days";
    public static final String KEY_ENABLED = "live_enabled";

    /**
     * Action set on the alarm intent built in scheduleNextCheck; onReceive does not check it, so
     * any broadcast delivered here triggers a full update.
     */
    public static final String ACTION_UPDATE = "at.conor.schulplaner.LIVE_UPDATE";

    /**
     * createChannelIfNeeded creates this channel only when it is absent, so settings of an
     * existing channel with this id are not changed by later code.
     */
    public static final String CHANNEL_ID = "schoolr_live_v5";
    /**
     * Every layout posts under this one id, so each notify replaces the previous layout and a
     * single cancel removes it.
     */
    public static final int NOTIFICATION_ID = 4242;

    @Override
    public void onReceive(Context context, Intent intent) {
        updateNotification(context);
    }

    /**
     * Decides in a fixed order: disabled or no data, then no active day, then no lessons, then
     * before the first lesson, then inside a lesson or a break, and finally cancel if nothing
     * matched.
     */
    public static void updateNotification(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean isEnabled = prefs.getBoolean(KEY_ENABLED, false);
        String daysJson = prefs.getString(KEY_DAYS_JSON, null);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager the method returns before scheduling, so no further alarm is set in
        // this pass.
        if (manager == null) return;

        // Runs before the enabled check, so the channel exists even while the feature is off.
        createChannelIfNeeded(context, manager);

        // No new alarm is set on this path; an alarm that is already pending still fires later and
        // cancels again.
        if (!isEnabled || daysJson == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }

        try {
            // Each day needs activityStartTime, activityEndTime and lessons; a missing key throws
            // and is caught at the end of the method.
            JSONArray days = new JSONArray(daysJson);
            long now = System.currentTimeMillis();

            // Find the currently active day (where now is between activity start and end)
            JSONObject currentDay = null;
            // The first day in array order whose window holds now wins; the window includes its
            // start and excludes its end.
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                long activityStart = parseIso(day.getString("activityStartTime"));
                long activityEnd = parseIso(day.getString("activityEndTime"));

                if (now >= activityStart && now < activityEnd) {
                    currentDay = day;
                    break;
                }
            }

            if (currentDay == null) {
                // No active school day right now
                manager.cancel(NOTIFICATION_ID);
                // With no active day, the next alarm lands on the nearest future day or lesson
                // boundary.
                scheduleNextCheck(context, days, now);
                return;
            }

            JSONArray lessons = currentDay.getJSONArray("lessons");
            if (lessons.length() == 0) {
                manager.cancel(NOTIFICATION_ID);
                scheduleNextCheck(context, days, now);
                return;
            }

            // Index 0 is treated as the earliest lesson, and the search below walks lessons in
            // array order, so the array is expected to be sorted by startTime.
            JSONObject firstLesson = lessons.getJSONObject(0);
            long firstLessonStart = parseIso(firstLesson.getString("startTime"));

            // Before school: the first lesson hasn't started yet
            if (now < firstLessonStart) {
                String title = firstLesson.getString("subjectName");
                String shortText = firstLesson.optString("subjectShort", "").trim();
                String room = firstLesson.optString("room", "").trim();
                String teacher = firstLesson.optString("teacher", "").trim();
                // Falls back to 0xFF0284C7 when the hex value is missing or cannot be parsed.
                int color = parseColor(firstLesson.optString("subjectColorHex"), 0xFF0284C7);

                String formattedStart = formatHm(firstLessonStart);
                // The short name is used only when it has 1 to 3 characters: "M" with a start of
                // 07:50 gives "M · 07:50", while "Deut" gives just "07:50".
                String shortCriticalText = shortText.isEmpty() || shortText.length() > 3 ? formattedStart : shortText + " \u00b7 " + formattedStart;

                // Scale progress bar: next 30 min before start
                long diffMs = firstLessonStart - now;
                // Whole minutes are floored and kept at least 1: with the start 17.5 minutes away,
                // diffMin is 17 and the bar shows 13 of 30; at 45 minutes away, 30 - 45 is clamped
                // to 0. Because diffMin is never below 1, the bar tops out at 29.
                long diffMin = Math.max(1, diffMs / 60000);
                int maxVal = 30;
                int progMin = (int) Math.max(0, Math.min(maxVal, (maxVal - diffMin)));

                String subText = "1. Stunde";
                // Shows the room and the teacher when a room is known; otherwise it falls back to
                // the start time alone.
                String contentText = room.isEmpty() ? ("Beginnt um " + formattedStart) : ("Raum " + room + (teacher.isEmpty() ? "" : " \u00b7 " + teacher));
                String bigText = contentText + "\nBeginnt um " + formattedStart;

                // setWhen together with the countdown chronometer makes the system clock count
                // down to the first lesson start.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                    .setSubText(subText)
                    .setContentTitle(title)
                    .setContentText(contentText)
                    .setProgress(maxVal, progMin, false)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                    .setWhen(firstLessonStart)
                    .setShowWhen(true)
                    .setUsesChronometer(true)
                    .setChronometerCountDown(true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setColor(color)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setCategory(NotificationCompat.CATEGORY_EVENT)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(createAppPendingIntent(context, "at.conor.schulplaner://live-activity?action=open_today"))
                    .addAction(createAction(context, "Hausaufgabe", "at.conor.schulplaner://live-activity?action=add_task", 1))
                    .addAction(createAction(context, "Stundenplan", "at.conor.schulplaner://live-activity?action=open_today", 2));

                applyPromotedOngoing(builder, shortCriticalText);
                manager.notify(NOTIFICATION_ID, builder.build());
                // Inside the active day this arms a tick for the next minute, so the bar and the
                // countdown refresh about once a minute.
                scheduleNextCheck(context, days, now);
                return;
            }

            // Inside the school day
            // Let's iterate through lessons to find out:
            // - Is it currently during a lesson? (When = lesson.endTime)
            // - Is it currently a break? (When = nextLesson.startTime)
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                long lStart = parseIso(lesson.getString("startTime"));
                long lEnd = parseIso(lesson.getString("endTime"));

                // The following lesson is used both for the "Danach" line and to detect a break
                // after lesson i.
                JSONObject nextLesson = (i + 1 < lessons.length()) ? lessons.getJSONObject(i + 1) : null;

                // Currently inside a lesson
                if (now >= lStart && now < lEnd) {
                    String title = lesson.getString("subjectName");
                    String shortText = lesson.optString("subjectShort", "").trim();
                    String room = lesson.optString("room", "").trim();
                    String teacher = lesson.optString("teacher", "").trim();
                    // Falls back to the 1-based array position when lessonNumber is absent.
                    int lessonNumber = lesson.optInt("lessonNumber", i + 1);
                    int color = parseColor(lesson.optString("subjectColorHex"), 0xFF0284C7);

                    // Calculate progress minutes
                    long diffTotalMs = lEnd - lStart;
                    // Example: lesson 08:00–08:50 with now at 08:17:40 gives total 50, elapsed 17
                    // and remaining 32, since each value is floored to whole minutes.
                    long diffTotalMin = Math.max(1, diffTotalMs / 60000);
                    long diffElapsedMs = now - lStart;
                    long diffElapsedMin = Math.min(diffTotalMin, Math.max(0, diffElapsedMs / 60000));
                    
                    long diffRemainingMs = lEnd - now;
                    long diffRemainingMin = Math.max(0, diffRemainingMs / 60000);

                    // What is the next activity?
                    String nextTitle = "Schulschluss";
                    if (nextLesson != null) {
                        String nName = nextLesson.getString("subjectName");
                        String nRoom = nextLesson.optString("room", "").trim();
                        long nStart = parseIso(nextLesson.getString("startTime"));
                        // Gap between this lesson's end and the next start: 10 minutes gives
                        // "Große Pause (10 Min.)", 5 gives "Pause (5 Min.)", and 0 or an overlap
                        // shows the next subject with its room.
                        long breakMin = Math.max(0, (nStart - lEnd) / 60000);
                        
                        if (breakMin > 5) {
                            nextTitle = "Gro\u00dfe Pause (" + breakMin + " Min.)";
                        } else if (breakMin > 0) {
                            nextTitle = "Pause (" + breakMin + " Min.)";
                        } else {
                            nextTitle = nName + (nRoom.isEmpty() ? "" : " (" + nRoom + ")");
                        }
                    }

                    // Short compact text:
                    // if the short name is very short (<= 3 characters), pair with time left
                    String shortCriticalText;
                    // A short name of 1 to 3 characters is paired with the minutes left, e.g. "M ·
                    // 32m"; otherwise only "32m" is shown, or "Ende" once under a minute remains.
                    if (shortText.isEmpty() || shortText.length() > 3) {
                        shortCriticalText = diffRemainingMin > 0 ? (diffRemainingMin + "m") : "Ende";
                    } else {
                        shortCriticalText = shortText + " \u00b7 " + diffRemainingMin + "m";
                    }

                    String subText = lessonNumber + ". Stunde";
                    if (!room.isEmpty()) {
                        // teacher is reused to hold the whole detail line, e.g. room 204 with
                        // teacher X becomes "Raum 204 · X"; the two texts below read this combined
                        // value.
                        teacher = "Raum " + room + (teacher.isEmpty() ? "" : " \u00b7 " + teacher);
                    }
                    
                    String contentText = teacher.isEmpty() ? ("Danach: " + nextTitle) : (teacher + " \u00b7 Danach: " + nextTitle);
                    String bigText = (teacher.isEmpty() ? "" : (teacher + "\n")) + "Danach: " + nextTitle;

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                        .setSubText(subText)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setProgress((int) diffTotalMin, (int) diffElapsedMin, false)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                        .setWhen(lEnd)
                        .setShowWhen(true)
                        .setUsesChronometer(true)
                        .setChronometerCountDown(true)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setColor(color)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_EVENT)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(createAppPendingIntent(context, "at.conor.schulplaner://live-activity?action=open_today"))
                        .addAction(createAction(context, "Hausaufgabe", "at.conor.schulplaner://live-activity?action=add_task", 1))
                        .addAction(createAction(context, "Stundenplan", "at.conor.schulplaner://live-activity?action=open_today", 2));

                    applyPromotedOngoing(builder, shortCriticalText);
                    manager.notify(NOTIFICATION_ID, builder.build());
                    scheduleNextCheck(context, days, now);
                    return;
                }

                // Currently in a break
                if (nextLesson != null) {
                    // A break is the half-open gap from lesson i's end to lesson i+1's start.
                    long nStart = parseIso(nextLesson.getString("startTime"));
                    if (now >= lEnd && now < nStart) {
                        String nName = nextLesson.getString("subjectName");
                        String nRoom = nextLesson.optString("room", "").trim();
                        // Falls back to position i+2, the 1-based number of the next lesson.
                        int nextLessonNumber = nextLesson.optInt("lessonNumber", i + 2);

                        long diffBreakTotalMs = nStart - lEnd;
                        // Same flooring and clamping as for a lesson: a 20-minute break entered
                        // 7.5 minutes ago shows 7 of 20 and 12m.
                        long diffBreakTotalMin = Math.max(1, diffBreakTotalMs / 60000);
                        long diffBreakElapsedMs = now - lEnd;
                        long diffBreakElapsedMin = Math.min(diffBreakTotalMin, Math.max(0, diffBreakElapsedMs / 60000));

                        long diffRemainingMs = nStart - now;
                        long diffRemainingMin = Math.max(0, diffRemainingMs / 60000);

                        // A total break of 15 minutes or more is titled "Große Pause"; this
                        // threshold is separate from the 5-minute one used in the lesson layout.
                        String bTitle = diffBreakTotalMin >= 15 ? "Gro\u00dfe Pause" : "Pause";
                        String shortCriticalText = diffRemainingMin > 0 ? (diffRemainingMin + "m") : "Pause";

                        String contentText = "Danach: " + nextLessonNumber + ". " + nName + (nRoom.isEmpty() ? "" : " (Raum " + nRoom + ")");

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                            .setSubText(bTitle)
                            .setContentTitle(bTitle)
                            .setContentText(contentText)
                            .setProgress((int) diffBreakTotalMin, (int) diffBreakElapsedMin, false)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                            .setWhen(nStart)
                            .setShowWhen(true)
                            .setUsesChronometer(true)
                            .setChronometerCountDown(true)
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setColor(0xFF10B981)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setCategory(NotificationCompat.CATEGORY_EVENT)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(createAppPendingIntent(context, "at.conor.schulplaner://live-activity?action=open_today"))
                            .addAction(createAction(context, "Hausaufgabe", "at.conor.schulplaner://live-activity?action=add_task", 1))
                            .addAction(createAction(context, "Stundenplan", "at.conor.schulplaner://live-activity?action=open_today", 2));

                        applyPromotedOngoing(builder, shortCriticalText);
                        manager.notify(NOTIFICATION_ID, builder.build());
                        scheduleNextCheck(context, days, now);
                        return;
                    }
                }
            }

            // If we fall through here (e.g. after school day ends but still inside activity range)
            manager.cancel(NOTIFICATION_ID);
            scheduleNextCheck(context, days, now);

        } catch (Exception e) {
            // JSON errors and failures from the notification calls end up here; the notification
            // stays as it was, and no alarm is set in this pass.
            e.printStackTrace();
        }
    }

    /**
     * Finds the earliest time after now among every day start and end, every lesson start and end,
     * and now plus one minute while inside an active day. For example, at 08:17:40 in an active
     * day with the lesson ending at 08:50, the next check is at 08:18:40.
     */
    private static void scheduleNextCheck(Context context, JSONArray days, long now) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        long nextEventTime = Long.MAX_VALUE;
        try {
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                long actStart = parseIso(day.getString("activityStartTime"));
                long actEnd = parseIso(day.getString("activityEndTime"));

                // Only strictly future boundaries are considered, so a boundary equal to now is
                // skipped and the alarm cannot fire immediately in a loop.
                if (actStart > now && actStart < nextEventTime) nextEventTime = actStart;
                if (actEnd > now && actEnd < nextEventTime) nextEventTime = actEnd;

                if (now >= actStart && now < actEnd) {
                    // Check every minute while inside the active day
                    long nextMinute = now + 60000;
                    if (nextMinute < nextEventTime) nextEventTime = nextMinute;
                }

                // Lessons of every day are scanned, not only those of the active day.
                JSONArray lessons = day.getJSONArray("lessons");
                for (int j = 0; j < lessons.length(); j++) {
                    JSONObject lesson = lessons.getJSONObject(j);
                    long lStart = parseIso(lesson.getString("startTime"));
                    long lEnd = parseIso(lesson.getString("endTime"));

                    if (lStart > now && lStart < nextEventTime) nextEventTime = lStart;
                    if (lEnd > now && lEnd < nextEventTime) nextEventTime = lEnd;
                }
            }

            // When every boundary lies in the past, no alarm is armed and updates stop until the
            // next external call.
            if (nextEventTime < Long.MAX_VALUE) {
                Intent intent = new Intent(context, LiveActivityReceiver.class);
                intent.setAction(ACTION_UPDATE);
                // The fixed request code and intent make this the same PendingIntent each time, so
                // AlarmManager replaces the previous alarm instead of adding another.
                PendingIntent pi = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // If the platform refuses an exact alarm, an inexact one is set for the same time.
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextEventTime, pi);
                } catch (SecurityException e) {
                    // An inexact alarm may be delivered later than nextEventTime, so updates can
                    // lag.
                    am.set(AlarmManager.RTC_WAKEUP, nextEventTime, pi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the app's own deep link: setPackage keeps the view intent inside this package, and
     * request code 0 keeps it apart from the action buttons, which use 1 and 2.
     */
    private static PendingIntent createAppPendingIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    private static NotificationCompat.Action createAction(Context context, String title, String uri, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(context, requestCode, intent, flags);
        // Icon 0 means the action button carries no icon, only its title.
        return new NotificationCompat.Action.Builder(0, title, pi).build();
    }

    /**
     * The channel only exists from API 26 on; earlier versions skip this. It has no sound and no
     * vibration, so the minute updates stay silent.
     */
    private static void createChannelIfNeeded(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Live-Schultag (Aktueller Unterricht)",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                channel.setDescription("Zeigt w\u00e4hrend der Schulzeit das aktuelle Fach, Pausen und Restzeiten live auf dem Sperrbildschirm an");
                channel.setSound(null, null);
                channel.enableVibration(false);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                manager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Removes every "Z" and any fractional seconds, then parses the rest as UTC: "…T07:45:00.123Z"
     * becomes "…T07:45:00". On any failure it returns the current time instead of throwing.
     */
    private static long parseIso(String iso) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String t = iso.replace("Z", "");
            if (t.contains(".")) {
                t = t.substring(0, t.indexOf('.'));
            }
            Date d = sdf.parse(t);
            return d != null ? d.getTime() : System.currentTimeMillis();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    private static String formatHm(long millis) {
        // Uses the device's default time zone in 24-hour format, so a UTC timestamp is shown as
        // local clock time.
        return new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(millis));
    }

    /**
     * Requests promotion through raw extras keys and then through builder methods looked up by
     * reflection. If a method is absent or fails, the error is ignored, and only the extras
     * remain.
     */
    static void applyPromotedOngoing(NotificationCompat.Builder builder, String shortCriticalText) {
        builder.getExtras().putBoolean("android.requestPromotedOngoing", true);
        if (shortCriticalText != null && !shortCriticalText.trim().isEmpty()) {
            builder.getExtras().putCharSequence("android.shortCriticalText", shortCriticalText.trim());
        }
        try {
            builder.getClass().getMethod("setRequestPromotedOngoing", boolean.class).invoke(builder, true);
        } catch (Throwable ignored) {
        }
        try {
            if (shortCriticalText != null && !shortCriticalText.trim().isEmpty()) {
                builder.getClass().getMethod("setShortCriticalText", CharSequence.class).invoke(builder, shortCriticalText.trim());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds a missing "#", so "0284C7" becomes "#0284C7"; a blank value or anything
     * Color.parseColor rejects returns defaultColor.
     */
    private static int parseColor(String hex, int defaultColor) {
        if (hex == null || hex.trim().isEmpty()) return defaultColor;
        try {
            String h = hex.trim();
            if (!h.startsWith("#")) {
                h = "#" + h;
            }
            return Color.parseColor(h);
        } catch (Throwable e) {
            return defaultColor;
        }
    }
}
