/*
 * Runs a foreground service that polls the requests endpoint every 15 seconds on a background
 * looper thread, and rings a high-importance notification when request ids it has not seen before
 * appear. start writes the token, API base, online flag and a cleared primed flag to shared
 * preferences, then launches the service. onStartCommand checks those values, enters the
 * foreground, takes a wake lock and schedules the first tick only once. Each poll rereads the same
 * preferences, so stop or a 401/403 response ends the loop by clearing the token. The seen-id set
 * and the primed flag stay in preferences, so they carry over between ticks and service restarts.
 */
package com.galnera.ride;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the driver reachable for booking requests.
 *
 * <p>Polls /driver/requests every 15 seconds in the background. A partial wake lock keeps it
 * polling, a foreground notification keeps the service alive, and when a request is new and the
 * app is not in front it rings an alert.
 *
 * <p>Stops itself when the driver goes offline or the token stops being accepted.
 */
public class RequestWatchService extends Service {

    /**
     * The two notification ids are fixed, so each new request alert replaces the previous one
     * instead of stacking.
     */
    private static final String CH_ONLINE   = "online";
    private static final String CH_REQUESTS = "requests_v1";
    private static final int ID_ONLINE   = 41;
    private static final int ID_REQUEST  = 42;
    private static final long POLL_MS    = 15_000L;
    /**
     * Preference file shared by start, stop, onStartCommand and poll; package-visible.
     */
    static final String PREFS            = "metsaku_watch";

    private Handler handler;
    private HandlerThread thread;
    private PowerManager.WakeLock wake;

    // true while the app is in front; no alert is rung then
    static volatile boolean appVisible = false;

    /**
     * Preferences are written before the intent is sent because onStartCommand reads them at once
     * and stops if "on" or "token" is missing. Resetting "primed" to false makes the first poll
     * after going online silent. On API 26+ startForegroundService obliges the service to call
     * startForeground soon, which onStartCommand does.
     */
    static void start(Context ctx, String token, String apiBase) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit()
            .putString("token", token)
            .putString("api", apiBase)
            .putBoolean("on", true)
            .putBoolean("primed", false)
            .apply();
        Intent i = new Intent(ctx, RequestWatchService.class);
        if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    /**
     * The flag and token are cleared first, so a tick that is still running sees an empty token
     * and stops the service even before stopService takes effect.
     */
    static void stop(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        p.edit().putBoolean("on", false).remove("token").apply();
        ctx.stopService(new Intent(ctx, RequestWatchService.class));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        channels();
    }

    /**
     * This can run many times on one instance. The null checks on wake and thread stop repeat
     * starts from taking a second lock or starting a second poll loop. START_STICKY lets the
     * system recreate the service, which then reads the preferences again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Covers a system restart after stop, when the preferences say offline.
        if (!p.getBoolean("on", false) || p.getString("token", "").isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // From API 29 the three-argument form declares the data-sync foreground type.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(ID_ONLINE, onlineNotice(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(ID_ONLINE, onlineNotice());
            }
        } catch (Exception e) {
            // the foreground start can be refused; give up quietly
            stopSelf();
            return START_NOT_STICKY;
        }

        if (wake == null) {
            try {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "metsaku:requests");
                // The lock is not reference counted and is acquired with no timeout. It is held
                // until the single release in onDestroy.
                wake.setReferenceCounted(false);
                wake.acquire();
            } catch (Exception ignored) { wake = null; }
        }

        if (thread == null) {
            thread = new HandlerThread("metsaku-watch");
            thread.start();
            handler = new Handler(thread.getLooper());
            // The first poll runs at once on the worker thread, which keeps network calls off the
            // main thread.
            handler.post(tick);
        }
        return START_STICKY;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            // The tick is rescheduled after poll returns, so the 15 s gap runs from the end of one
            // poll to the start of the next. onDestroy removes pending posts and nulls handler to
            // end the loop.
            if (handler != null) handler.postDelayed(this, POLL_MS);
        }
    };

    private void poll() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        String tok = p.getString("token", "");
        String base = p.getString("api", "");
        if (tok.isEmpty() || base.isEmpty()) { stopSelf(); return; }

        JSONArray list;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/driver/requests").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestProperty("Authorization", "Bearer " + tok);
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            // A rejected token goes through stop, which clears it and stops the service. Any other
            // non-200 code just skips this tick.
            if (code == 401 || code == 403) { stop(this); return; }
            if (code != 200) return;

            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();

            String body = out.toString("UTF-8").trim();
            // accept a bare array or one wrapped in { data: [...] }
            if (body.startsWith("[")) list = new JSONArray(body);
            else list = new JSONObject(body).optJSONArray("data");
            if (list == null) return;
        } catch (Exception e) {
            return; // try again next tick
        } finally {
            if (c != null) c.disconnect();
        }

        // The set is copied because the one returned by getStringSet must not be modified.
        Set<String> seen = new HashSet<>(p.getStringSet("seen", new HashSet<>()));
        boolean primed = p.getBoolean("primed", false);
        Set<String> current = new HashSet<>();
        JSONObject newest = null;
        int fresh = 0;

        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                // Ids are compared as strings of optLong, so an entry with no numeric id becomes
                // "0".
                String id = String.valueOf(r.optLong("id"));
                current.add(id);
                if (!seen.contains(id)) {
                    fresh++;
                    // newest is the first unseen entry in response order. For example, ids 5, 7, 9
                    // with seen {5} give fresh 2 and newest the entry with id 7.
                    if (newest == null) newest = r;
                }
            }

            // The stored set is replaced by this response's ids, so an id that drops out is
            // forgotten and counts as fresh if it returns. Setting primed here lets the next poll
            // alert.
            p.edit().putStringSet("seen", current).putBoolean("primed", true).apply();

            // The first poll after going online is just learning what already exists, so we do not
            // alert on requests that were waiting before the driver turned online.
            if (!primed || fresh == 0) return;
            // no alert while the app is in front
            if (appVisible) return;
            alert(newest, fresh);
        } catch (Exception ignored) {}
    }

    /**
     * The title depends on the count. fresh 3 gives "3 new requests"; fresh 1 gives "New delivery
     * request" when type is delivery and "New ride request" for any other type. An empty
     * pickup_label or the literal string "null" falls back to the generic body text.
     */
    private void alert(JSONObject r, int fresh) {
        boolean delivery = "delivery".equals(r.optString("type"));
        String title = fresh > 1
            ? fresh + " new requests"
            : "New " + (delivery ? "delivery" : "ride") + " request";
        String body = r.optString("pickup_label", "");
        if (body.isEmpty() || "null".equals(body)) body = "Open the app to accept it";
        else body = "Pickup: " + body;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_REQUESTS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp());

        // Below API 26 the sound and vibration are set on each notification, matching what
        // channels() puts on the channel for newer versions.
        if (Build.VERSION.SDK_INT < 26) {
            b.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            b.setVibrate(new long[]{0, 600, 300, 600, 300, 600});
        }
        // If posting is refused, only this alert is dropped and polling continues.
        try { nm().notify(ID_REQUEST, b.build()); } catch (SecurityException ignored) {}
    }

    private PendingIntent openApp() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 together with FLAG_UPDATE_CURRENT means the online notice and the alerts
        // share one PendingIntent.
        int f = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getActivity(this, 0, i, f);
    }

    private Notification onlineNotice() {
        return new NotificationCompat.Builder(this, CH_ONLINE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Online, waiting for requests")
            .setContentText("You will hear an alert when a new request comes in")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openApp())
            .build();
    }

    /**
     * Runs from onCreate, so both channels exist before anything is posted. Recreating an existing
     * channel keeps the settings the user changed.
     */
    private void channels() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel quiet = new NotificationChannel(CH_ONLINE, "Online for requests",
            NotificationManager.IMPORTANCE_MIN);
        quiet.setDescription("Shown while you are online and the app is waiting for requests");
        quiet.setShowBadge(false);
        nm().createNotificationChannel(quiet);

        NotificationChannel loud = new NotificationChannel(CH_REQUESTS, "New requests",
            NotificationManager.IMPORTANCE_HIGH);
        loud.setDescription("Rings when a new ride or delivery request comes in");
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Falls back to the notification sound when no alarm sound is set.
        if (ring == null) ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        loud.setSound(ring, attrs);
        loud.enableVibration(true);
        loud.setVibrationPattern(new long[]{0, 600, 300, 600, 300, 600});
        loud.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm().createNotificationChannel(loud);
    }

    private NotificationManager nm() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed before the looper quits. A poll that is already running still
        // finishes.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (thread != null) thread.quitSafely();
        handler = null;
        thread = null;
        if (wake != null) {
            try { wake.release(); } catch (Exception ignored) {}
            wake = null;
        }
        super.onDestroy();
    }
}
