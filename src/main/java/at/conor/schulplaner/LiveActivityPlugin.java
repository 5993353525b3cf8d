/*
 * Bridges the web layer to two Android notifications. The schedule methods store a live flag and a
 * JSON array of school days in their own preferences file, then ask
 * LiveActivityReceiver.updateNotification to redraw. The focus methods write the timer state into
 * the file FocusNotification reads and call its update or clear. isSupported and getPushTokens
 * return fixed answers, since this side keeps no push tokens.
 */
package at.conor.schulplaner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "LiveActivityPlugin")
public class LiveActivityPlugin extends Plugin {

    private static final String PREFS_NAME = "schoolr_live_activity";

    /**
     * The answer is constant: available and enabled, with no reason given.
     */
    @PluginMethod
    public void isSupported(PluginCall call) {
        JSObject result = new JSObject();
        result.put("available", true);
        result.put("enabled", true);
        result.put("reason", JSONObject.NULL);
        call.resolve(result);
    }

    @PluginMethod
    public void startActivity(PluginCall call) {
        JSObject day = call.getObject("day", null);
        if (day == null) {
            call.reject("Kein Schultag uebergeben.");
            return;
        }

        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            // Wir speichern den Tag in den Prefs für den Receiver
            JSONArray dayArray = new JSONArray();
            // The single day is wrapped in a one-element array so schedule_days has the same array
            // shape that syncSchedule stores.
            dayArray.put(new JSONObject(day.toString()));

            prefs.edit()
                    .putBoolean("live_enabled", true)
                    .putString("schedule_days", dayArray.toString())
                    .apply();

            LiveActivityReceiver.updateNotification(context);

            JSObject result = new JSObject();
            // A day without a dayId gives the ID "android-live-today".
            String dayId = day.optString("dayId", "today");
            result.put("activityId", "android-live-" + dayId);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Fehler beim Starten der Live Activity: " + e.getMessage());
        }
    }

    @PluginMethod
    public void updateActivity(PluginCall call) {
        // Das Update erfolgt durch den LiveActivityReceiver, hier stoßen wir ihn nur an
        LiveActivityReceiver.updateNotification(getContext());
        call.resolve();
    }

    @PluginMethod
    public void syncSchedule(PluginCall call) {
        JSArray days = call.getArray("days");
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // A missing or empty day list turns the schedule off, as endActivity does, and reports 0
        // scheduled.
        if (days == null || days.length() == 0) {
            prefs.edit()
                    .putBoolean("live_enabled", false)
                    .remove("schedule_days")
                    .apply();
            
            LiveActivityReceiver.updateNotification(context);
            
            JSObject result = new JSObject();
            result.put("scheduled", 0);
            call.resolve(result);
            return;
        }

        try {
            prefs.edit()
                    .putBoolean("live_enabled", true)
                    .putString("schedule_days", days.toString())
                    .apply();

            LiveActivityReceiver.updateNotification(context);

            JSObject result = new JSObject();
            result.put("activityId", "android-live-schedule");
            // The reported count is the number of entries in the array sent.
            result.put("scheduled", days.length());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Fehler beim Synchronisieren: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getPushTokens(PluginCall call) {
        // Auf Android gibt es keine Push-Tokens: leere Liste
        JSObject result = new JSObject();
        result.put("environment", "production");
        // osMajor carries the Android SDK level, not a marketing version number.
        result.put("osMajor", Build.VERSION.SDK_INT);
        result.put("activities", new JSArray());
        call.resolve(result);
    }

    @PluginMethod
    public void endActivity(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        prefs.edit()
                .putBoolean("live_enabled", false)
                .remove("schedule_days")
                .apply();

        LiveActivityReceiver.updateNotification(context);

        call.resolve();
    }

    // ======================================================================
    // Fokus-Timer als dauerhafte Benachrichtigung (siehe FocusNotification).
    // ======================================================================

    @PluginMethod
    public void startFocusActivity(PluginCall call) {
        // writeFocusState rejects the call itself when state is missing, so returning here avoids
        // answering twice.
        if (!writeFocusState(call)) return;
        JSObject result = new JSObject();
        result.put("activityId", "android-focus");
        call.resolve(result);
    }

    @PluginMethod
    public void updateFocusActivity(PluginCall call) {
        if (!writeFocusState(call)) return;
        call.resolve();
    }

    @PluginMethod
    public void endFocusActivity(PluginCall call) {
        // Clearing sets the timer inactive; FocusNotification then removes the notification and
        // its alarm.
        FocusNotification.clear(getContext());
        call.resolve();
    }

    private boolean writeFocusState(PluginCall call) {
        JSObject state = call.getObject("state", null);
        if (state == null) {
            call.reject("Kein Timer-Stand uebergeben.");
            return false;
        }
        Context context = getContext();
        // Missing or unparsable times are stored as 0, which FocusNotification treats as no start
        // or no end, so a timer without an end counts up.
        long phaseStart = parseIso(state.optString("phaseStart", null));
        long phaseEnd = parseIso(state.optString("phaseEnd", null));
        FocusNotification.prefs(context).edit()
                .putBoolean(FocusNotification.KEY_ACTIVE, true)
                .putString(FocusNotification.KEY_PHASE, state.optString("phase", "focus"))
                .putString(FocusNotification.KEY_MODE, state.optString("mode", "pomodoro"))
                .putString(FocusNotification.KEY_TITLE, state.optString("title", "Lernen"))
                .putString(FocusNotification.KEY_COLOR, state.isNull("colorHex") ? null : state.optString("colorHex"))
                .putLong(FocusNotification.KEY_PHASE_START, phaseStart)
                .putLong(FocusNotification.KEY_PHASE_END, phaseEnd)
                .putInt(FocusNotification.KEY_CYCLES, state.optInt("cycles", 0))
                .putInt(FocusNotification.KEY_FOCUSED_SECONDS, state.optInt("focusedSeconds", 0))
                .apply();
        // apply updates the in-memory preferences at once, so update sees the values just written.
        FocusNotification.update(context);
        return true;
    }

    /** Parst ISO-8601-Zeitstempel (UTC) zu epoch millis; 0 wenn leer/ungueltig. */
    private static long parseIso(String value) {
        if (value == null || value.isEmpty()) return 0L;
        // The first pattern takes strings with three fractional second digits, the second without
        // them; any other form, such as a numeric offset instead of Z, matches neither and yields
        // 0.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                // A fresh formatter per attempt avoids sharing SimpleDateFormat, which keeps
                // internal parse state.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // The trailing Z is matched as a literal, not read as a zone, so UTC has to be set
                // here for the millis to be correct.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsed = format.parse(value);
                if (parsed != null) return parsed.getTime();
            } catch (ParseException ignored) {
            }
        }
        return 0L;
    }
}
