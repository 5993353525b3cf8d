/*
 * Builds the ongoing study-timer notification from the focus state in the preferences file named
 * by PREFS_NAME and keeps it current. update reads that state, turns it into text with zeile and
 * pille, and picks one of three clock modes: frozen while paused, a countdown with a progress bar
 * while the phase end lies ahead, or counting up otherwise. For countdown and count-up it plans
 * the next redraw with an alarm aimed at FocusAlarmReceiver; for paused and inactive it cancels
 * that alarm. clear only flips the active flag and calls update, which then removes the
 * notification and the alarm.
 */
package at.conor.schulplaner;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Dauerhafte Benachrichtigung fuer den Lern-Timer mit laufendem Zaehler.
 *
 * Der Stand liegt in SharedPreferences – das Plugin schreibt ihn, diese
 * Klasse liest ihn und zeichnet neu. Ueber einen AlarmManager wird das
 * naechste Neuzeichnen geplant, damit Anzeige und Minuten-Pille aktuell bleiben.
 */
public class FocusNotification {

    public static final String PREFS_NAME = "schoolr_focus";
    public static final String CHANNEL_ID = "schoolr_focus_v2";
    public static final int NOTIFICATION_ID = 4243;

    public static final String KEY_ACTIVE = "focus_active";
    public static final String KEY_PHASE = "focus_phase";            // focus | break | paused
    public static final String KEY_MODE = "focus_mode";              // z.B. pomodoro, stopwatch
    public static final String KEY_TITLE = "focus_title";
    public static final String KEY_COLOR = "focus_color";            // Hex, z.B. #6C9BCF
    public static final String KEY_PHASE_START = "focus_phase_start"; // epoch millis
    public static final String KEY_PHASE_END = "focus_phase_end";    // epoch millis
    public static final String KEY_CYCLES = "focus_cycles";
    public static final String KEY_FOCUSED_SECONDS = "focus_focused_seconds";

    private static final String OPEN_URI = "at.conor.schulplaner://live-activity?action=open_focus";

    /**
     * The plugin writes these same keys through this method, so both sides share one private
     * preferences file.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Liest den gespeicherten Timer-Stand und zeichnet die Benachrichtigung neu. */
    public static void update(Context context) {
        // Without a notification manager nothing is drawn and no refresh alarm is planned.
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel must exist before notify, because the builder posts to CHANNEL_ID.
        createChannelIfNeeded(nm);

        SharedPreferences prefs = prefs(context);
        boolean active = prefs.getBoolean(KEY_ACTIVE, false);
        // An inactive timer cancels both the notification and the pending alarm, so the
        // minute-by-minute refresh stops.
        if (!active) {
            nm.cancel(NOTIFICATION_ID);
            cancelPhaseAlarm(context);
            return;
        }

        String phase = prefs.getString(KEY_PHASE, "focus");
        String title = prefs.getString(KEY_TITLE, "Lernen");
        String mode = prefs.getString(KEY_MODE, "pomodoro");
        long phaseStart = prefs.getLong(KEY_PHASE_START, 0L);
        long phaseEnd = prefs.getLong(KEY_PHASE_END, 0L);
        int cycles = prefs.getInt(KEY_CYCLES, 0);
        int focusedSeconds = prefs.getInt(KEY_FOCUSED_SECONDS, 0);
        // Any phase value other than "paused" or "break" is drawn as focus.
        boolean isPaused = "paused".equals(phase);
        boolean isBreak = "break".equals(phase);

        String contentText = zeile(mode, isBreak, cycles, isPaused, focusedSeconds);
        String subText = isPaused ? "Angehalten" : (isBreak ? "Pause" : "Fokus");

        // Ongoing keeps the notification from being swiped away, and alerting only once keeps the
        // regular redraws silent.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher_monochrome)
                .setSubText(subText)
                .setContentTitle(title)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setContentIntent(openIntent(context))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STOPWATCH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        String colorHex = prefs.getString(KEY_COLOR, null);
        if (colorHex != null) {
            // A malformed hex string makes parseColor throw; it is ignored and the notification
            // keeps its default colour.
            try {
                builder.setColor(Color.parseColor(colorHex));
            } catch (IllegalArgumentException ignored) {
            }
        }

        if (isPaused) {
            // Pausiert: kein Zaehler, der weiter runter laeuft – Zeit "eingefroren".
            builder.setShowWhen(false).setUsesChronometer(false);
            // No alarm is needed while paused because the shown time does not change.
            cancelPhaseAlarm(context);
        } else if (phaseEnd > System.currentTimeMillis()) {
            builder.setWhen(phaseEnd).setUsesChronometer(true).setShowWhen(true);
            
            // Countdown bis zum Phasenende
            builder.setChronometerCountDown(true);
            
            // Fortschrittsbalken ueber die Dauer der Phase
            if (phaseStart > 0 && phaseEnd > phaseStart) {
                // Example: a 25-minute phase gives total 1500 s; ten minutes in, elapsed is 600,
                // clamped to 0..total.
                int total = (int) ((phaseEnd - phaseStart) / 1000);
                int elapsed = (int) Math.max(0, Math.min(total, (System.currentTimeMillis() - phaseStart) / 1000));
                builder.setProgress(total, elapsed, false);
            }
            // Passing the phase end lets scheduleRefresh redraw right after the phase runs out.
            scheduleRefresh(context, phaseEnd);
        } else {
            // Stoppuhr oder abgelaufene Phase: Zeit zaehlt hoch
            builder.setWhen(phaseStart > 0 ? phaseStart : System.currentTimeMillis())
                    .setUsesChronometer(true).setShowWhen(true);
            builder.setChronometerCountDown(false);
            // An end of 0 is never in the future, so the refresh falls back to once a minute.
            scheduleRefresh(context, 0L);
        }

        LiveActivityReceiver.applyPromotedOngoing(builder, pille(phase, phaseStart, phaseEnd, isPaused, focusedSeconds));
        // Posting under the fixed ID replaces the previous notification instead of adding another.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Kurzer Status fuer die Statusleisten-Pille: Restzeit der Phase,
     * bisher gelaufene Minuten oder Pausenhinweis.
     */
    private static String pille(String phase, long phaseStart, long phaseEnd,
                                boolean isPaused, int focusedSeconds) {
        long now = System.currentTimeMillis();
        if (isPaused) {
            // Example: paused with 125 focused seconds gives 2 and "Pause · 2m"; under 60 seconds
            // gives just "Pause".
            int minutes = Math.max(0, focusedSeconds) / 60;
            return minutes > 0 ? "Pause · " + minutes + "m" : "Pause";
        }
        if (phaseEnd > now) {
            // Minutes are rounded, with a floor of 1: 90 s left gives 1.5, rounded to 2, so "2m";
            // 20 s left gives 0, raised to "1m". A break shows "Pause 2m".
            int remaining = (int) Math.max(1, Math.round((phaseEnd - now) / 60000.0));
            return "break".equals(phase) ? "Pause " + remaining + "m" : remaining + "m";
        }
        if (phaseStart > 0 && phaseStart <= now) {
            // Integer division floors, so 150 s since the start shows "2m"; under a minute falls
            // through to "Lernen".
            int elapsed = (int) ((now - phaseStart) / 60000);
            if (elapsed > 0) return elapsed + "m";
        }
        return "Lernen";
    }

    private static String zeile(String mode, boolean isBreak, int cycles, boolean isPaused, int focusedSeconds) {
        if (isPaused) {
            int minutes = Math.max(0, focusedSeconds) / 60;
            // Paused wins over break and mode; e.g. 600 focused seconds reads "10 Minuten gelernt
            // · zum Fortsetzen tippen".
            return minutes > 0 ? minutes + " Minuten gelernt · zum Fortsetzen tippen" : "Zum Fortsetzen tippen";
        }
        if (isBreak) {
            return "Kurz durchatmen – danach geht es weiter";
        }
        if ("pomodoro".equals(mode)) {
            // Cycles counts completed rounds, so 0 shows "Durchgang 1 von 4"; the total of 4 is
            // fixed here.
            return "Pomodoro · Durchgang " + (cycles + 1) + " von 4";
        }
        if ("stopwatch".equals(mode)) {
            return "Stoppuhr – läuft, bis du sie beendest";
        }
        return "Timer läuft";
    }

    private static PendingIntent openIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(OPEN_URI));
        // Limiting the view intent to this package keeps the deep link from resolving to another
        // app; NEW_TASK is needed to start an activity from a notification.
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Plant das naechste Neuzeichnen: kurz nach dem Phasenende, wenn dieses
     * innerhalb der naechsten Minute liegt (exakt), sonst in einer Minute.
     */
    private static void scheduleRefresh(Context context, long phaseEnd) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        long now = System.currentTimeMillis();
        long nextMinute = now + 60_000;
        // Example: an end 40 s away triggers one second after it, with an exact waking alarm; an
        // end 5 minutes away, or 0, gives a plain alarm one minute from now.
        boolean atEnd = phaseEnd > now && phaseEnd <= nextMinute;
        long triggerAt = atEnd ? phaseEnd + 1000 : nextMinute; // +1s Puffer ueber das Phasenende
        PendingIntent pi = alarmIntent(context);
        try {
            // Exact alarms can throw SecurityException if the exact-alarm permission is missing.
            // Then an inexact alarm is set for the same time instead.
            // The RTC alarm does not wake the device.
            if (atEnd) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            else am.set(AlarmManager.RTC, triggerAt, pi);
        } catch (SecurityException e) {
            // The fallback keeps the same time but is inexact and wakes the device.
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    private static void cancelPhaseAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) am.cancel(alarmIntent(context));
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, FocusAlarmReceiver.class);
        intent.setAction(FocusAlarmReceiver.ACTION_PHASE_END);
        // Request code and intent are fixed, so every call yields the same PendingIntent; a new
        // alarm replaces the old one and cancelPhaseAlarm matches it.
        return PendingIntent.getBroadcast(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void createChannelIfNeeded(NotificationManager nm) {
        // Channels exist only from Android 8.0 on; earlier versions use the builder's priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // An existing channel is left alone, so the settings below apply only when it is first
        // created.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "Lern-Timer", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Zeigt den laufenden Lern-Timer mit Restzeit an");
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(channel);
    }

    /** Markiert den Timer als beendet und raeumt die Benachrichtigung weg. */
    public static void clear(Context context) {
        // apply updates the in-memory preferences at once, so the following update already reads
        // the timer as inactive.
        prefs(context).edit().putBoolean(KEY_ACTIVE, false).apply();
        update(context);
    }
}
