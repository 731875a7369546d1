package ru.dortaro.taxi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yandex.mapkit.mapview.MapView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DriverStandIn;

/** One test a job of the app, each through MainActivity (or DriverService) as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Both location permissions, in the order the activity is expected to request them.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    Application app;
    /**
     * Returned by Stand.up(); the tests use it to post dispatcher chat messages.
     */
    DriverStandIn service;
    ActivityController<MainActivity> controller;
    /**
     * Status code of the most recent http call; tests that expect an error read it after the call.
     */
    int status;

    @Before public void up() throws Exception {
        service = Stand.up();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void down() {
        // Tears down an activity that is still open. Tests that destroy it themselves set
        // controller to null first, so it is not destroyed twice.
        if (controller != null) controller.pause().stop().destroy();
    }

    MainActivity open() {
        // setup() runs create, start and resume, and the tests call the server right after this
        // returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * MainActivity's private WebView field named view, read by reflection.
     */
    WebView web() throws Exception { return (WebView) Stand.get(MainActivity.class, controller.get(), "view"); }

    /**
     * The bridge object the activity registered on the WebView under this JavaScript name.
     */
    Object bridge(String name) throws Exception { return shadowOf(web()).getJavascriptInterface(name); }

    /** What the page's fetch() to the app's own server gets back. */
    String http(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8791" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes("UTF-8")); }
        }
        status = c.getResponseCode();
        // For codes of 400 and above only the error stream holds the body, so 404 and 502 replies
        // stay readable.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Call sign 101 with PIN 1234 is the login the other tests treat as valid.
     */
    String signIn() throws Exception { return http("POST", "/driver/login", "{\"pozv\":\"101\",\"pass\":\"1234\"}"); }

    static void waitFor(BooleanSupplier done) throws Exception {
        // Runs up to 400 rounds of a 25 ms sleep plus 100 ms of main-looper time. That is about 10
        // s of real time and 40 s of looper time before the final assert fails.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void startServesThePageWithBridgesAndMap() throws Exception {
        MainActivity a = open();
        // The page for / is index.html, and its text is expected to contain the call-sign label.
        assertTrue(http("GET", "/", null).contains("Позывной"));
        http("GET", "/nothing.js", null);
        assertEquals(404, status);
        // The WebView is expected to have loaded index.html from the local server, not from a
        // file.
        assertEquals("http://127.0.0.1:8791/index.html", shadowOf(web()).getLastLoadedUrl());
        for (String name : new String[] {"Native", "Navi", "AppUpdate", "YMap"}) assertNotNull(bridge(name));
        FrameLayout root = (FrameLayout) web().getParent();
        // The map view sits under the WebView as the first child of the same FrameLayout.
        assertTrue(root.getChildAt(0) instanceof MapView);
        assertSame(web(), root.getChildAt(1));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause().stop().destroy();
        controller = null;
        // Binding port 8791 again checks that destroying the activity released it; ServerSocket
        // throws if it cannot bind.
        new ServerSocket(8791).close();
    }

    @Test public void startWithThePortTakenShowsTheError() throws Exception {
        // Holding 8791 on loopback makes the activity's own server fail to bind.
        try (ServerSocket taken = new ServerSocket(8791, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            MainActivity a = open();
            // The error text is expected to replace the page as the first child of the content
            // view.
            TextView text = (TextView) ((FrameLayout) a.findViewById(android.R.id.content)).getChildAt(0);
            assertTrue(text.getText().toString().startsWith("Не удалось запустить сервер"));
            controller.destroy();
            controller = null;
        }
    }

    @Test public void signInSavesTheSessionAndStartsTheService() throws Exception {
        open();
        assertEquals("{\"ok\":true}", signIn());
        // The vault is expected to hold JSON whose poz is the call sign that signed in.
        assertEquals("101", new JSONObject(SessionVault.read(app)).getString("poz"));
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With a wrong PIN, the JSON answer carries the service's refusal text in error.
        JSONObject refused = new JSONObject(http("POST", "/driver/login", "{\"pozv\":\"101\",\"pass\":\"0000\"}"));
        assertEquals("Неверный позывной или PIN", refused.getString("error"));
    }

    @Test public void sessionIsReadBackAndResumedOnExpiry() throws Exception {
        open();
        signIn();
        // After Stand.reset(), MobileApi.init has to restore the call sign from the vault alone.
        Stand.reset();
        MobileApi.init(app);
        assertEquals("101", MobileApi.poz());
        // The token is overwritten with an expired one. Live data must still come back for 101,
        // and the vault's token must change, so the session was renewed and saved.
        Stand.set(MobileApi.class, null, "token", "expired");
        assertEquals("101", new JSONObject(http("GET", "/driver/live", null)).getString("pozv"));
        assertNotEquals("expired", new JSONObject(SessionVault.read(app)).getString("token"));
    }

    @Test public void signOutTellsTheServiceClearsTheVaultAndStopsTheService() throws Exception {
        open();
        signIn();
        // After logout the test expects an empty vault, an empty call sign, DriverService stopped,
        // and live data failing with 502.
        assertEquals("{\"ok\":true}", http("POST", "/driver/logout", "{}"));
        assertNull(SessionVault.read(app));
        assertEquals("", MobileApi.poz());
        assertEquals(DriverService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        http("GET", "/driver/live", null);
        assertEquals(502, status);
    }

    @Test public void pageCallsReachTheServiceWithTheirErrors() throws Exception {
        open();
        signIn();
        // A chat POST is forwarded to the service; the reply begins {"ok":true, and the message
        // shows up last in the live chat.
        assertEquals("{\"ok\":true", http("POST", "/driver/chat", "{\"text\":\"Еду\"}").substring(0, 10));
        org.json.JSONArray chat = new JSONObject(http("GET", "/driver/live", null)).getJSONArray("chat");
        assertEquals("Еду", chat.getJSONObject(chat.length() - 1).getString("text"));
        // A blank message and an unknown action come back as JSON with the service's error texts.
        assertEquals("Пустое сообщение", new JSONObject(http("POST", "/driver/chat", "{\"text\":\" \"}")).getString("error"));
        assertEquals("Неизвестное действие", new JSONObject(http("POST", "/driver/action", "{\"action\":\"fly\"}")).getString("error"));
    }

    @Test public void gpsFixesReachTheServiceAndThePage() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        open();
        signIn();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.05);
        fix.setLongitude(43.06);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // A simulated GPS fix with 8 m accuracy, stamped now.
        shadowOf(lm).simulateLocation(fix);
        // The fix has to reach the service and appear in the live JSON. http2 keeps waitFor
        // polling through network errors.
        waitFor(() -> http2("/driver/live").contains("44.05"));
        // The same fix is read through the Native bridge: point.lat is 44.05 and fix is true.
        JSONObject gps = new JSONObject(((Signals) bridge("Native")).gps());
        assertEquals(44.05, gps.getJSONObject("point").getDouble("lat"), 1e-9);
        assertTrue(gps.getBoolean("fix"));
    }

    String http2(String path) {
        // An error becomes an empty string, which fails the contains check, so waitFor tries
        // again.
        try { return http("GET", path, null); } catch (Exception e) { return ""; }
    }

    @Test public void driverServiceRunsInTheForegroundAndPollsTheChat() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        MobileApi.init(app);
        // Logs in without an activity, so the service runs on its own.
        MobileApi.login("101", "1234");
        service.dispatcherSays("101", "Заказ на Ленина, 5");
        DriverService s = Robolectric.buildService(DriverService.class).create().get();
        // Notification 900 in the foreground and a registered location listener show that the
        // service started GPS.
        assertEquals(900, shadowOf(s).getLastForegroundNotificationId());
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        // The message-alerts preferences gaining a dispatcher key shows that the poll loop handed
        // the chat to MessageAlerts.
        waitFor(() -> app.getSharedPreferences("message-alerts", 0).contains("dispatcher"));
        s.onDestroy();
        // onDestroy has to remove every location listener.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test public void dispatcherMessageAlertsAndItsTapOpensTheChat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open();
        signIn();
        MessageAlerts alerts = new MessageAlerts(app);
        service.dispatcherSays("101", "Подъезжайте к вокзалу");
        JSONObject live = new JSONObject(new String(LiveSource.snapshot(app).json, "UTF-8"));
        alerts.messages("dispatcher", live.getJSONArray("chat"), MobileApi.poz(), "Диспетчер");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The alert's notification id is the hashCode of the chat key dispatcher.
        Notification n = shadowOf(nm).getNotification("dispatcher".hashCode());
        assertEquals("Подъезжайте к вокзалу", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Delivering the tap intent to the running activity has to make the page open that chat.
        controller.newIntent(tap);
        assertEquals("if(window.openTripChat)openTripChat('dispatcher')", shadowOf(web()).getLastEvaluatedJavascript());
        // With notification 900 posted next to the alert, a pause and resume must leave only 900
        // active. Returning to the screen clears message alerts but not the service notification.
        nm.notify(900, n);
        controller.pause().resume();
        assertEquals(1, nm.getActiveNotifications().length);
        assertEquals(900, nm.getActiveNotifications()[0].getId());
    }

    @Test public void updateIsOfferedDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        open();
        // Window focus is expected to start the update check, which shows an offer dialog.
        controller.windowFocusChanged(true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The offered version read through the bridge is expected to be 2.
        assertEquals(2, ((UpdateBridge) bridge("AppUpdate")).pendingVersion());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Earlier started activities are cleared so that the next one seen is the installer
        // intent.
        shadowOf(app).clearNextStartedActivities();
        // The wait ends when the installer starts or a second toast appears; the asserts below
        // tell which happened.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 1);
        Intent install = shadowOf(app).getNextStartedActivity();
        // The installer receives the provider's URI. The provider reports the APK type and serves
        // a file as long as the downloaded one.
        assertEquals("content://ru.dortaro.taxi.apk/update.apk", install.getDataString());
        ApkProvider provider = Robolectric.setupContentProvider(ApkProvider.class, "ru.dortaro.taxi.apk");
        assertEquals("application/vnd.android.package-archive", provider.getType(install.getData()));
        try (ParcelFileDescriptor fd = provider.openFile(install.getData(), "r")) {
            assertEquals(Updater.apkFile(app).length(), new FileInputStream(fd.getFileDescriptor()).readAllBytes().length);
        }
    }

    @Test public void mapCommandsAndEventsPassBetweenPageAndMap() throws Exception {
        open();
        YMap ymap = (YMap) bridge("YMap");
        // One batch shows the map area, places the driver's marker and asks for a two-point route.
        ymap.batch("[{\"op\":\"rect\",\"visible\":true,\"x\":0,\"y\":0,\"w\":300,\"h\":300},"
            + "{\"op\":\"marker\",\"id\":\"own\",\"style\":\"own\",\"lat\":44.1,\"lng\":43.0},"
            + "{\"op\":\"yroute\",\"id\":\"trip\",\"fit\":false,\"pts\":[[44.1,43.0],[44.2,43.1]]}]");
        WebView web = web();
        // The route result reaches the page as evaluated JavaScript carrying an event of type
        // yroute.
        waitFor(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("\"type\":\"yroute\""));
        // The result is expected to be ok with 13.6 km for these two points.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("\"ok\":true,\"km\":13.6"));
        // The visible rect op has to make the map view visible.
        assertEquals(android.view.View.VISIBLE, ymap.view().getVisibility());
    }

    @Test public void naviOpensTheRouteInANavigationApp() throws Exception {
        open();
        ((Navigator) bridge("Navi")).route(44.1, 43.02);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("geo:44.1,43.02?q=44.1,43.02", shadowOf(app).getNextStartedActivity().getDataString());
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for intents no
        // activity matches, so the second route call has to show the toast.
        shadowOf(app).checkActivities(true);
        ((Navigator) bridge("Navi")).route(44.1, 43.02);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Нет приложения для навигации", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pageDialogsBecomeAndroidDialogs() throws Exception {
        open();
        boolean[] answer = new boolean[2];
        // The listener records that the dialog was answered and whether it was confirmed.
        JsResult result = new JsResult(r -> { answer[0] = true; answer[1] = r.getResult(); });
        shadowOf(web()).getWebChromeClient().onJsConfirm(web(), "", "Выйти из службы?", result);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из службы?", shadowOf(dialog).getMessage().toString());
        // Pressing the positive button has to confirm the page's JsResult.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0] && answer[1]);
        // The driver has answered the start's location request, so Android takes a new one.
        Stand.set(android.app.Activity.class, controller.get(), "mHasCurrentPermissionsRequest", false);
        String[] granted = new String[1];
        // The prompt for the local origin has to be granted through the callback, with location
        // permission requested under code 2.
        shadowOf(web()).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1:8791/",
            (origin, allow, retain) -> granted[0] = allow ? origin : null);
        assertEquals("http://127.0.0.1:8791/", granted[0]);
        assertEquals(2, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
    }

    @Test public void backWalksHistoryAndARendererCrashRecreatesTheScreen() throws Exception {
        open();
        signIn();
        // When there is history, back is consumed and sent to the WebView once.
        shadowOf(web()).setCanGoBack(true);
        assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        WebView before = web();
        // A renderer crash is handled by returning true and rebuilding the screen with a new
        // WebView. The session survives, and the server still serves the sign-in page.
        assertTrue(shadowOf(before).getWebViewClient().onRenderProcessGone(before, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(web());
        assertNotSame(before, web());
        assertEquals("101", MobileApi.poz());
        assertTrue(http("GET", "/", null).contains("Войти"));
    }

    @Test public void locationIsAskedFirstThenNotifications() throws Exception {
        MainActivity a = open();
        // The first request is for location with code 2. Once it is granted, GPS starts and the
        // next request is for notifications with code 1.
        assertArrayEquals(LOCATION, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(LOCATION);
        a.onRequestPermissionsResult(2, LOCATION, new int[] {0, 0});
        assertFalse(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }
}
