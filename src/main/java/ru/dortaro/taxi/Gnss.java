/*
 * Keeps one shared location bridge that records the latest fix and satellite counts and posts
 * qualifying fixes to the service. `of()` creates the instance. `start()` reads permissions and
 * registers the `fixes` listener for GPS updates every 1 s and network updates every 5 s on the
 * main looper, plus a satellite callback. `stop()` removes both. Each accepted fix updates the
 * cached point and may start a background submit whose result is written to `ackAt` and
 * `delivery`. `json()` reports that state. Fields are volatile because the submit thread writes
 * some of them.
 */
package ru.dortaro.taxi;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Единый GPS-мост: сетевые фиксы не перебивают свежий GPS, отправка точки в службу. */
final class Gnss {
    /**
     * A fix younger than this is reported as "fix": true by `json()`.
     */
    private static final long FRESH_MS = 15000L;
    private static Gnss instance;

    private final Context ctx;
    final LocationManager lm;
    /**
     * Claimed by `compareAndSet` and released in `finally`, so at most one submit thread runs at a
     * time.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Elapsed-realtime stamp of the last fix handed to a submit thread. It drives the 5 s
     * throttle.
     */
    private volatile long lastSent;
    /**
     * Zero until the service first confirms a point. `json()` then reports `ackAge` as -1.
     */
    private volatile long ackAt;
    /**
     * `fixAt` is set by every accepted fix, `gpsFixAt` only by non-network ones.
     */
    private volatile long fixAt, gpsFixAt;
    private volatile double lat, lon;
    private volatile float acc;
    private volatile boolean hasPoint, fine, coarse, providerOn;
    /**
     * Package-visible so `GpsSatelliteListener` can write the same counts as the `GnssStatus`
     * callback.
     */
    volatile int sats, used;
    private volatile String delivery = "Нет отправленной точки";
    private GnssStatus.Callback hook;

    private final LocationListener fixes = new LocationListener() {
        public void onLocationChanged(Location l) {
            if (l == null) return;
            boolean network = LocationManager.NETWORK_PROVIDER.equals(l.getProvider());
            // A network fix arriving within 10 s of the last GPS fix is dropped, so a coarse
            // position does not overwrite a fresh precise one. For example, GPS at 100000 ms and
            // network at 107000 ms gives a gap of 7000 ms, which is dropped. Network at 112000 ms
            // is accepted.
            if (network && SystemClock.elapsedRealtime() - gpsFixAt < 10000L) return;
            if (!network) gpsFixAt = SystemClock.elapsedRealtime();
            lat = l.getLatitude();
            lon = l.getLongitude();
            acc = l.hasAccuracy() ? l.getAccuracy() : 0f;
            hasPoint = true;
            fixAt = SystemClock.elapsedRealtime();
            // Copied so the submit thread reads its own object rather than the one passed to the
            // listener.
            final Location point = new Location(l);
            // With `poz()` empty, the point is still cached for `json()` but never sent.
            if (MobileApi.poz().isEmpty()) return;
            // Шлём только свежий (≤30 с), с годной точностью (≤100 м) фикс, не чаще 5 с.
            if (!point.hasAccuracy() || point.getAccuracy() > 100f) return;
            // `getTime()` is wall-clock time, so it is compared to `currentTimeMillis`. The
            // absolute value also rejects stamps more than 30 s in the future.
            if (Math.abs(System.currentTimeMillis() - point.getTime()) > 30000L) return;
            // Both values use `elapsedRealtime`. A fix at 12000 ms after a send at 8000 ms gives
            // 4000 ms, which is under 5000, so it is skipped.
            if (fixAt - lastSent < 5000L) return;
            // While a previous submit is still running, this fix is skipped, not queued.
            if (!sending.compareAndSet(false, true)) return;
            // Set before the request, so a failed send still holds off the next one for 5 s.
            lastSent = fixAt;
            new Thread(new Runnable() { public void run() {
                try {
                    JSONObject b = new JSONObject();
                    b.put("action", "gps");
                    b.put("lat", point.getLatitude());
                    b.put("lon", point.getLongitude());
                    b.put("accuracy", point.getAccuracy());
                    b.put("time", point.getTime());
                    b.put("speed", point.hasSpeed() ? point.getSpeed() : 0d);
                    // Any failure, including an unparsable response body, lands in the catch and
                    // sets the no-connection text.
                    JSONObject r = new JSONObject(MobileApi.call("POST", "/driver/action", b.toString()));
                    if (r.optBoolean("ok")) { ackAt = SystemClock.elapsedRealtime(); delivery = "Служба подтвердила GPS"; }
                    else delivery = "Нет подтверждения GPS";
                } catch (Exception e) { delivery = "Нет связи для GPS"; }
                finally { sending.set(false); }
            } }, "lime-gps-submit").start();
        }
        // These callbacks are no-ops, so `providerOn` only changes when `start()` runs again.
        public void onStatusChanged(String p, int s, Bundle b) {}
        public void onProviderEnabled(String p) {}
        public void onProviderDisabled(String p) {}
    };

    /**
     * The application context is stored so the long-lived singleton does not keep the caller's
     * context.
     */
    private Gnss(Context c) { ctx = c.getApplicationContext(); lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE); }

    /**
     * Only the first caller's context is used. Later contexts are ignored.
     */
    static synchronized Gnss of(Context c) {
        if (instance == null) instance = new Gnss(c);
        return instance;
    }

    /**
     * Permissions are re-read on every call, so calling again after access is revoked removes the
     * registrations.
     */
    synchronized void start() {
        if (lm == null) return;
        readPermissions();
        // With neither permission granted, any earlier updates and the satellite callback are
        // removed.
        if (!(fine || coarse)) { unhook(); return; }
        try { providerOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception e) { providerOn = false; }
        // Exceptions are swallowed, so `start()` does not throw when a provider is missing.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, fixes, Looper.getMainLooper()); } catch (Exception ignored) {}
        try {
            // Network updates are requested only if that provider is enabled at the moment of the
            // call.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000L, 0f, fixes, Looper.getMainLooper());
        } catch (Exception ignored) {}
        // The satellite callback is registered once and only with fine permission. A failure
        // leaves `hook` null, so a later `start()` tries again.
        if (hook == null) try { if (fine) hook = subscribe(); } catch (SecurityException | IllegalArgumentException e) { hook = null; }
    }

    synchronized void stop() { unhook(); }

    private void readPermissions() {
        fine = ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        coarse = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void unhook() {
        if (lm == null) return;
        try { lm.removeUpdates(fixes); } catch (Exception ignored) {}
        if (hook != null) {
            try {
                lm.unregisterGnssStatusCallback(hook);
            } catch (Exception ignored) {}
            // Cleared so the next `start()` registers a new callback.
            hook = null;
        }
    }

    private GnssStatus.Callback subscribe() {
        GnssStatus.Callback cb = new GnssStatus.Callback() { public void onSatelliteStatusChanged(GnssStatus s) {
            // `n` counts every satellite in the status and `u` only those used in the current fix.
            int u = 0, n = s.getSatelliteCount();
            for (int i = 0; i < n; i++) if (s.usedInFix(i)) u++;
            sats = n; used = u;
        } };
        lm.registerGnssStatusCallback(cb, new Handler(Looper.getMainLooper()));
        return cb;
    }

    String json() {
        // The age is -1 before the first accepted fix.
        long age = fixAt == 0 ? -1L : SystemClock.elapsedRealtime() - fixAt;
        // An age of 16000 ms yields "fix": false, but the point below is still included.
        boolean fix = age >= 0 && age < FRESH_MS;
        long ack = ackAt == 0L ? -1L : SystemClock.elapsedRealtime() - ackAt;
        StringBuilder b = new StringBuilder(160);
        b.append("{\"allowed\":").append(fine || coarse)
                .append(",\"fine\":").append(fine)
                .append(",\"coarse\":").append(coarse)
                .append(",\"provider\":").append(providerOn)
                .append(",\"sats\":").append(sats)
                .append(",\"used\":").append(used)
                .append(",\"fix\":").append(fix)
                .append(",\"delivery\":").append(JSONObject.quote(delivery))
                .append(",\"ackAge\":").append(ack)
                .append(",\"age\":").append(age);
        // The point appears only after at least one fix has been accepted.
        if (hasPoint) b.append(",\"point\":{\"lat\":").append(lat)
                .append(",\"lon\":").append(lon).append(",\"acc\":").append(acc).append('}');
        return b.append('}').toString();
    }
}
