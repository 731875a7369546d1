/*
 * Checks the rules beneath the jobs one unit at a time under Robolectric. These cover how Gnss
 * filters and spaces fixes, how MobileApi refuses logins and drops sessions it cannot renew, and
 * which chat messages MessageAlerts notifies and which keys it keeps. They also cover how Updater
 * clears stale offers and deletes files that fail their checks, and how YMap applies batched map
 * commands. Private fields and one private method are reached by reflection, and Robolectric's
 * clock is moved forward by hand to cross time limits.
 */
package ru.dortaro.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    Application app;

    @Before public void up() throws Exception {
        Stand.up();
        app = RuntimeEnvironment.getApplication();
        // Moves the clock a minute ahead, so elapsedRealtime is well above the 0 that lastSent
        // holds before any send.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /**
     * Builds a fix at longitude 43.0 stamped age milliseconds before now. Each call uses a
     * different latitude so the test can tell which fix Gnss kept.
     */
    static Location fix(String provider, double lat, float accuracy, long age) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(43.0);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis() - age);
        return l;
    }

    @Test public void gnssSendsOnlyFreshAccurateFixesSpacedFiveSecondsAndKeepsGpsOverNetwork() throws Exception {
        MobileApi.init(app);
        MobileApi.login("101", "1234");
        Gnss gnss = Gnss.of(app);
        // Gnss's private listener is called directly instead of through LocationManager.
        LocationListener fixes = (LocationListener) Stand.get(Gnss.class, gnss, "fixes");
        // Neither a 150 m fix nor a 31 s old fix is sent, so lastSent stays 0. Yet the old,
        // accurate fix becomes the point shown.
        fixes.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 44.01, 150, 0));
        fixes.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 44.02, 10, 31000));
        assertEquals(0L, Stand.get(Gnss.class, gnss, "lastSent"));
        assertEquals(44.02, new JSONObject(gnss.json()).getJSONObject("point").getDouble("lat"), 1e-9);
        // A fresh fix with 10 m accuracy is sent, and lastSent becomes the current
        // elapsedRealtime.
        fixes.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 44.03, 10, 0));
        long sent = (Long) Stand.get(Gnss.class, gnss, "lastSent");
        assertEquals(SystemClock.elapsedRealtime(), sent);
        // Waits until the state JSON carries the service's acknowledgement text.
        JobsTest.waitFor(() -> gnss.json().contains("Служба подтвердила GPS"));
        // A fix 4 s later is not sent, since sends are at least five seconds apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        fixes.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 44.04, 10, 0));
        assertEquals(sent, Stand.get(Gnss.class, gnss, "lastSent"));
        // A network fix right after a GPS fix does not replace it: the point stays 44.04, fix
        // stays true and ackAge is set.
        fixes.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 44.5, 30, 0));
        JSONObject json = new JSONObject(gnss.json());
        assertEquals(44.04, json.getJSONObject("point").getDouble("lat"), 1e-9);
        assertTrue(json.getBoolean("fix"));
        assertTrue(json.getLong("ackAge") >= 0);
        // Ten seconds later the same network fix is taken as the point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        fixes.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 44.5, 30, 0));
        assertEquals(44.5, new JSONObject(gnss.json()).getJSONObject("point").getDouble("lat"), 1e-9);
        // With no new fix for 15 s, fix reads false.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        assertFalse(new JSONObject(gnss.json()).getBoolean("fix"));
    }

    @Test public void mobileApiRefusesAndDropsSessionsItCannotResume() throws Exception {
        MobileApi.init(app);
        try {
            // A wrong PIN throws Personal.Missing carrying the service's own text.
            MobileApi.login("101", "0000");
            fail();
        } catch (Personal.Missing refused) {
            assertEquals("Неверный позывной или PIN", refused.getMessage());
        }
        MobileApi.login("101", "1234");
        // An expired token with an unknown refresh value, and then with an empty one, must each
        // drop the session.
        Stand.set(MobileApi.class, null, "token", "expired");
        Stand.set(MobileApi.class, null, "refresh", "unknown");
        assertDropped();
        MobileApi.login("101", "1234");
        Stand.set(MobileApi.class, null, "token", "expired");
        Stand.set(MobileApi.class, null, "refresh", "");
        assertDropped();
    }

    /**
     * A dropped session makes calls fail with the sign-in-required message and leaves both the
     * call sign and the vault empty.
     */
    void assertDropped() {
        try {
            MobileApi.call("GET", "/driver/live", null);
            fail();
        } catch (IOException expired) {
            assertEquals("Требуется вход в службу", expired.getMessage());
        }
        assertEquals("", MobileApi.poz());
        assertNull(SessionVault.read(app));
    }

    /**
     * Takes triples of id, author and time; each message's text is built from its id.
     */
    static JSONArray chat(String... idAuthorTime) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < idAuthorTime.length; i += 3) {
            a.put(new JSONObject().put("id", idAuthorTime[i]).put("author", idAuthorTime[i + 1])
                .put("time", idAuthorTime[i + 2]).put("text", "Сообщение " + idAuthorTime[i]));
        }
        return a;
    }

    @Test public void messageAlertsSkipOldOwnAndSeenMessagesAndCutPast500Keys() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        MessageAlerts alerts = new MessageAlerts(app);
        // ISO UTC time one second ahead, so message 2 is current.
        String now = java.time.OffsetDateTime.now(java.time.ZoneOffset.UTC).plusSeconds(1).toString();
        // Dispatcher message 1 dated 2020 and message 2, written by 101 itself, post nothing.
        alerts.messages("dispatcher", chat("1", "dispatcher", "2020-01-01T10:00:00.123+03:00", "2", "101", now), "101", "Диспетчер");
        assertEquals(0, shadowOf(nm).size());
        // Message 3, new from the dispatcher, is notified with its text under the id that is the
        // hashCode of dispatcher.
        alerts.messages("dispatcher", chat("1", "dispatcher", "2020-01-01T10:00:00.123+03:00", "3", "dispatcher", "2020-01-01T10:00:01"), "101", "Диспетчер");
        assertEquals("Сообщение 3", shadowOf(nm).getNotification("dispatcher".hashCode()).extras.getString("android.text"));
        nm.cancelAll();
        Set<String> many = new HashSet<>();
        // Seeds 500 seen keys in the id:time form.
        for (int i = 0; i < 500; i++) many.add("old" + i + ":t");
        app.getSharedPreferences("message-alerts", 0).edit().putStringSet("dispatcher", many).commit();
        // With 500 keys stored, the next call notifies message 4 and keeps only the keys of the
        // messages in this call.
        alerts.messages("dispatcher", chat("3", "dispatcher", "2020-01-01T10:00:01", "4", "dispatcher", "2020-01-01T10:00:02"), "101", "Диспетчер");
        assertEquals("Сообщение 4", shadowOf(nm).getNotification("dispatcher".hashCode()).extras.getString("android.text"));
        assertEquals(Set.of("3:2020-01-01T10:00:01", "4:2020-01-01T10:00:02"),
            app.getSharedPreferences("message-alerts", 0).getStringSet("dispatcher", null));
    }

    @Test public void updaterClearsOlderOffersAndDeletesFilesThatFailTheirChecks() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // Installed version 2 with a stale pending offer of 5; check() has to end with
        // pendingVersion 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        Stand.set(Updater.class, null, "pendingVersion", 5);
        Updater.check(a);
        JobsTest.waitFor(() -> Updater.pendingVersion() == 0);
        // The private install takes the activity, file name, expected hash, size and version.
        Method install = Updater.class.getDeclaredMethod("install", Activity.class, String.class, String.class, long.class, int.class);
        install.setAccessible(true);
        // The expected sha256 is read from driver.json under the URL named by a system property.
        String hash = new JSONObject(new String(new java.net.URL(System.getProperty("ru.dortaro.taxi.downloads")
            + "driver.json").openStream().readAllBytes(), "UTF-8")).getString("sha256");
        // A non-matching hash fails the file check. The right hash with version 3 fails the
        // signature check, and so does version 2 once the installed signatures are replaced.
        assertFailed(install, a, "0".repeat(64), 2, "Проверка файла не пройдена");
        assertFailed(install, a, hash, 3, "Подпись приложения не совпадает");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature("00ff")};
        assertFailed(install, a, hash, 2, "Подпись приложения не совпадает");
    }

    void assertFailed(Method install, Activity a, String hash, int version, String why) throws Exception {
        // Before each attempt a one-byte file sits at the cached path; every failure must delete
        // it and toast the reason.
        File cached = Updater.apkFile(app);
        try (FileOutputStream out = new FileOutputStream(cached)) { out.write(1); }
        ShadowToast.reset();
        // The size passed is the real length of the downloaded file.
        install.invoke(null, a, "lime-taxi-v2.apk", hash, new File(System.getProperty("standin.downloads"), "lime-taxi-v2.apk").length(), version);
        JobsTest.waitFor(() -> ("Обновление не установлено: " + why).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cached.exists());
    }

    YMap map;
    Map m;
    WebView web;
    /**
     * YMap's private map from command id to the map object drawn for it.
     */
    HashMap<?, ?> objects;

    ActivityController<MainActivity> screen;

    @After public void down() { if (screen != null) screen.pause().stop().destroy(); }

    void openMap() throws Exception {
        // Opens MainActivity, then takes its WebView, the YMap bridge, the MapKit Map and YMap's
        // objects map.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        web = (WebView) Stand.get(MainActivity.class, screen.get(), "view");
        map = (YMap) shadowOf(web).getJavascriptInterface("YMap");
        m = ((MapView) map.view()).getMapWindow().getMap();
        objects = (HashMap<?, ?>) Stand.get(YMap.class, map, "objects");
    }

    void batch(String ops) {
        // The test idles the main looper after each batch before checking the map.
        map.batch(ops);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void ymapReusesMarkersFitsSinglePointsAndDeletesShortLines() throws Exception {
        openMap();
        // Two marker ops with id a reuse one placemark, which ends at 44.2; z 5 gives z-index
        // 1005.
        batch("[{\"op\":\"marker\",\"id\":\"a\",\"lat\":44.1,\"lng\":43.0,\"z\":5,\"style\":\"own\"},"
            + "{\"op\":\"marker\",\"id\":\"a\",\"lat\":44.2,\"lng\":43.1,\"z\":5,\"style\":\"own\"}]");
        PlacemarkMapObject a = (PlacemarkMapObject) objects.get("a");
        assertEquals(1, objects.size());
        assertEquals(44.2, a.getGeometry().getLatitude(), 1e-9);
        assertEquals(1005f, a.getZIndex(), 0);
        // The circle style anchors the icon halfway down.
        batch("[{\"op\":\"marker\",\"id\":\"c\",\"lat\":44.1,\"lng\":43.0,\"style\":\"circle\"}]");
        assertEquals(0.5f, ((PlacemarkMapObject) objects.get("c")).getIconStyle().getAnchor().y, 0);
        // A fit box whose corners coincide centres the camera on 44.3, with zoom at the maxZoom of
        // 12.
        batch("[{\"op\":\"fit\",\"s\":44.3,\"w\":43.3,\"n\":44.3,\"e\":43.3,\"maxZoom\":12}]");
        CameraPosition cp = m.getCameraPosition();
        assertEquals(44.3, cp.getTarget().getLatitude(), 1e-9);
        assertEquals(12f, cp.getZoom(), 0);
        // A line with two points is drawn as a polyline; sending the same id with one point
        // removes it.
        batch("[{\"op\":\"line\",\"id\":\"l\",\"pts\":[[44.1,43.0],[44.2,43.1]]}]");
        assertTrue(objects.get("l") instanceof PolylineMapObject);
        batch("[{\"op\":\"line\",\"id\":\"l\",\"pts\":[[44.1,43.0]]}]");
        assertNull(objects.get("l"));
    }

    @Test public void ymapDrawsRoutesByJamSegmentsAndGrabHandsAFinishedTapToTheMap() throws Exception {
        openMap();
        // A three-point route yields routeLine with one stroke colour per segment, both 0.
        batch("[{\"op\":\"rect\",\"visible\":true,\"x\":0,\"y\":0,\"w\":200,\"h\":200},"
            + "{\"op\":\"yroute\",\"id\":\"r\",\"pts\":[[44.1,43.0],[44.15,43.05],[44.2,43.1]]}]");
        shadowOf(Looper.getMainLooper()).idle();
        PolylineMapObject line = (PolylineMapObject) Stand.get(YMap.class, map, "routeLine");
        assertEquals(java.util.List.of(0, 0), line.getStrokeColors());
        // yroute_clear removes routeLine.
        batch("[{\"op\":\"yroute_clear\"}]");
        assertNull(Stand.get(YMap.class, map, "routeLine"));
        long t = SystemClock.uptimeMillis();
        // A 50 ms down-and-up at 10,10 on the WebView, followed by grab, must send the page an
        // event of type tap.
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        map.grab();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{\"type\":\"tap\""));
    }
}
