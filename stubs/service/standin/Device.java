// Stand-in for the device: runs the app under Robolectric (its host) against the stand-in service.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.parsing.result.ParseTypeImpl;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.apk.ApkSignatureVerifier;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ru.dortaro.taxi.DriverService;
import ru.dortaro.taxi.MainActivity;
import ru.dortaro.taxi.Updater;

/**
 * The start: the stand-in service on 127.0.0.1 (port standin.port, 8790 by default), then the app
 * created, started and resumed with location and notifications allowed, kept running until
 * stopped; prints the dialogs, toasts, notifications, started intents and evaluated JS.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    private final Set<String> shown = new HashSet<>();
    private Dialog dialog;
    private int toasts;
    private String script;
    private ServiceController<DriverService> running;

    /**
     * The app as installed on this device, signed with the build's key, and the device's reading
     * of the downloaded update: Robolectric's host cannot check an archive's signature itself.
     */
    public static void install(Application app) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, "android".toCharArray());
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new Signature[] {new Signature(keys.getCertificate("app").getEncoded())};
        File apk = new File(System.getProperty("standin.downloads"), "lime-taxi-v2.apk");
        PackageInfo update = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        update.signatures = ApkSignatureVerifier.unsafeGetCertsWithoutVerification(
            ParseTypeImpl.forParsingWithoutPlatformCompat().reset(), apk.getPath(), 1).getResult().getSignatures();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(Updater.apkFile(app).getPath(), update);
    }

    /** The stand-in service on 127.0.0.1 (port 0: a free one), and the app's settings pointed at it. */
    public static DriverStandIn service(int port, Duration tokenLife) throws Exception {
        DriverStandIn service = new DriverStandIn(port, new File(System.getProperty("standin.drivers")),
            new File(System.getProperty("standin.downloads")), tokenLife);
        System.setProperty("ru.dortaro.taxi.api", "http://127.0.0.1:" + service.port() + "/api/mobile");
        System.setProperty("ru.dortaro.taxi.downloads", "http://127.0.0.1:" + service.port() + "/downloads/");
        return service;
    }

    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("standin.port", 8790);
        service(port, Duration.ofSeconds(Long.getLong("standin.tokenSeconds", 3600)));
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A device has been up for a while before the app starts.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.windowFocusChanged(true);
        System.out.println("Служба: http://127.0.0.1:" + port + "/api/mobile, приложение: http://127.0.0.1:8791/index.html");
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long last = System.nanoTime();
        while (true) {
            Thread.sleep(50);
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
            report(app, screen.get());
            while (!main.isIdle()) {
                main.runOneTask();
                report(app, screen.get());
            }
        }
    }

    private void report(Application app, Activity activity) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d != dialog) {
            dialog = d;
            ShadowAlertDialog a = d instanceof android.app.AlertDialog ? shadowOf((android.app.AlertDialog) d) : null;
            System.out.println("Диалог: " + (a == null ? d : a.getTitle() + " — " + a.getMessage()));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Тост: " + ShadowToast.getTextOfLatestToast());
        }
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (shown.add(n.getId() + "@" + n.getPostTime())) {
                System.out.println("Уведомление " + n.getId() + ": " + n.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " — " + n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) System.out.println("Запуск: " + i);
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
            System.out.println("Запуск службы: " + i);
            if (running == null) running = Robolectric.buildService(DriverService.class, i).create();
            running.startCommand(0, 1);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
            System.out.println("Остановка службы: " + i);
            if (running != null) running.destroy();
            running = null;
        }
        Field f = MainActivity.class.getDeclaredField("view");
        f.setAccessible(true);
        WebView web = (WebView) f.get(activity);
        String js = web == null ? null : shadowOf(web).getLastEvaluatedJavascript();
        // Each evaluateJavascript call brings a new string, the same text or not.
        if (js != null && js != script) System.out.println("JS: " + js);
        script = js;
    }
}
