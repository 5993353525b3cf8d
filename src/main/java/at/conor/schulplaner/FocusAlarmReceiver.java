package at.conor.schulplaner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Empfaengt den geplanten Alarm des Lern-Timers und zeichnet die
 * Benachrichtigung neu.
 */
public class FocusAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_PHASE_END = "at.conor.schulplaner.FOCUS_PHASE_END";

    /**
     * Called by the alarm that FocusNotification schedules. update either redraws the notification
     * and plans the next alarm, or removes both once the timer is inactive.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Liest den gespeicherten Stand und zeichnet neu (plant dabei den naechsten Alarm).
        FocusNotification.update(context);
    }
}
