package at.conor.schulplaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric, as a device and Capacitor's JS do it: starts the real
 * MainActivity with a WebView package installed, hands the bridge a message as the web layer posts
 * it, and reads what Android then shows.
 */
final class BridgeHost {
    final MainActivity activity;
    final WebView webView;
    final NotificationManager notifications;
    final AlarmManager alarms;
    /** A whole second, taken once the app has started: at() counts from it. */
    final long t0;

    BridgeHost() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        t0 = System.currentTimeMillis() / 1000 * 1000;
    }

    /** Posts one bridge message and returns what the bridge last sent back to the web layer. */
    String post(String message) throws InterruptedException {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        return answer();
    }

    String call(String pluginId, String method, String options) throws InterruptedException {
        return post("{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    /** Title | text | subtext | the status-bar pill's short text, or null when none is shown. */
    String shown(int id) {
        Notification n = notification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " | "
                + n.extras.getCharSequence("android.shortCriticalText");
    }

    /** The pending alarm whose broadcast has this action, or null. */
    ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** A school day from start to end, in minutes from t0, with these lessons. */
    String day(double start, double end, String... lessons) {
        return "{\"activityStartTime\":\"" + at(start) + "\",\"activityEndTime\":\"" + at(end)
                + "\",\"lessons\":[" + String.join(",", lessons) + "]}";
    }

    /** A lesson from start to end, in minutes from t0; more adds fields: ,"room":"12". */
    String lesson(String subject, double start, double end, String more) {
        return "{\"subjectName\":\"" + subject + "\",\"startTime\":\"" + at(start) + "\",\"endTime\":\""
                + at(end) + "\"" + more + "}";
    }

    /** Delivers the alarm's broadcast as Android does when it goes off. */
    void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** t0 plus the minutes, in ISO-8601 UTC as the web layer sends it. */
    String at(double minutes) {
        return iso(t0 + (long) (minutes * 60000));
    }

    static String iso(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
