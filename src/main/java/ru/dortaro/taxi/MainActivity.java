package ru.dortaro.taxi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Главный экран водителя: локальный сервер, WebView с нативными мостами
 * (Native, Navi, AppUpdate) и, если MapKit доступен, нативная карта под
 * прозрачным WebView.
 *
 * Проверка обновлений запускается при каждом возвращении на экран и
 * периодически, пока окно в фокусе.
 */
public class MainActivity extends Activity {

    private WebView view;
    private LocalServer server;
    private YMap ymap;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent, not the one the
        // activity was launched with.
        setIntent(intent);
        // A tap on a chat notification reopens this activity with screen=chat. The page then opens
        // the dispatcher chat. The window.openTripChat guard means a page without that function
        // does nothing instead of throwing.
        if (view != null && "chat".equals(intent.getStringExtra("screen"))) {
            view.evaluateJavascript("if(window.openTripChat)openTripChat('dispatcher')", null);
        }
    }

    private static final long UPDATE_PERIOD = 30L * 60L * 1000L;
    private static final long UPDATE_RETRY = 2L * 60L * 1000L;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * This task reposts itself for as long as the activity lives: every 30 min (30*60*1000 = 1 800
     * 000 ms) while focused, otherwise every 2 min (120 000 ms). Only onDestroy removes it.
     */
    private final Runnable updateCheck = new Runnable() {
        public void run() {
            if (hasWindowFocus() && !isFinishing()) {
                Updater.check(MainActivity.this, true);
                ui.postDelayed(this, UPDATE_PERIOD);
            } else {
                // Без фокуса окна проверка откладывается; короткая повторная
                // попытка успеет спросить, как только водитель вернётся.
                ui.postDelayed(this, UPDATE_RETRY);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        MobileApi.init(this);
        // Экран не гаснет во время работы приложения.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // The port is fixed at 8791. If start fails, only the error text is shown and onCreate
            // returns early. In that case view and ymap stay null, and the update task is never
            // posted.
            server = new LocalServer(this, 8791);
            server.start();
        } catch (Exception e) {
            TextView t = new TextView(this);
            t.setText("Не удалось запустить сервер внутри приложения: " + e);
            setContentView(t);
            return;
        }

        view = new LimeWebView(this);
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Страницы всегда берутся с локального сервера, без кэша.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Геолокация для страниц; само разрешение выдаётся системным диалогом Android.
        s.setGeolocationEnabled(true);
        view.setWebChromeClient(new WebChromeClient() {
            // JS-диалоги alert/confirm показываются как диалоги Android, чтобы
            // ответ водителя доходил до страницы.
            @Override public boolean onJsAlert(WebView view, String url,
                    String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Водитель").setMessage(message)
                    .setPositiveButton("Понятно", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { result.cancel(); }
                    }).show();
                return true;
            }

            @Override public boolean onJsConfirm(WebView view, String url,
                    String message, JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Водитель").setMessage(message)
                    .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.confirm(); }
                    })
                    .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { result.cancel(); }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) { result.cancel(); }
                    }).show();
                return true;
            }

            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // The origin is granted without being remembered (retain = false), so WebView asks
                // again on later requests. askLocation then asks for the Android permission if it
                // is still missing.
                callback.invoke(origin, true, false);
                askLocation();
            }
        });
        view.setWebViewClient(new WebViewClient() {
            // Рендерер WebView завершился: пересоздаём экран, сессия хранится нативно.
            @Override
            public boolean onRenderProcessGone(WebView broken,
                    RenderProcessGoneDetail detail) {
                Log.w("LimeWebView", "Renderer ended; restoring screen, session remains native");
                // Only the current WebView is handled. view is nulled before destroy so that
                // onDestroy does not destroy it a second time. Returning true marks the crash as
                // handled, so the app process is not killed.
                if (broken == view) {
                    view = null;
                    broken.destroy();
                    recreate();
                }
                return true;
            }

            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Only URLs on the local server load in the WebView. Any other URL returns true,
                // which blocks the navigation; it is not opened anywhere else.
                return !url.startsWith("http://127.0.0.1:" + server.port() + "/");
            }
        });
        view.addJavascriptInterface(new Signals(this), "Native");
        view.addJavascriptInterface(new Navigator(this), "Navi");
        view.addJavascriptInterface(new UpdateBridge(this), "AppUpdate");

        // Нативная карта MapKit под прозрачным WebView; без MapKit — только WebView.
        if (YMap.init(this)) {
            FrameLayout root = new FrameLayout(this);
            root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            ymap = new YMap(this, view, root);
            // Прозрачный WebView, чтобы под ним была видна нативная карта.
            view.setBackgroundColor(Color.TRANSPARENT);
            // Мост JS → нативная карта.
            view.addJavascriptInterface(ymap, "YMap");
            setContentView(root);
        } else {
            setContentView(view);
        }
        // The page loads only after all bridges are added, because addJavascriptInterface takes
        // effect from the next page load.
        view.loadUrl("http://127.0.0.1:" + server.port() + "/index.html");

        // The first periodic check waits a full period, since onResume already checks when the
        // screen opens.
        ui.postDelayed(updateCheck, UPDATE_PERIOD);

        // Запрос геолокации при старте.
        askLocation();
    }

    // Android 13+ требует отдельного разрешения на уведомления.
    private void askNotifications() {
        if (Build.VERSION.SDK_INT < 33) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return;
        // Request code 1 is not handled in onRequestPermissionsResult, so the answer here has no
        // follow-up.
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    // Без разрешения на геолокацию запрашиваем его; иначе запускаем GNSS и
    // спрашиваем разрешение на уведомления.
    private void askLocation() {
        boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            // Request code 2 is the only one onRequestPermissionsResult acts on.
            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
            return;
        }
        Gnss.of(this).start();
        askNotifications();
    }

    // Ответ на системный запрос геолокации.
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 2) return;
        // Запускаем GNSS сразу, не дожидаясь onResume.
        Gnss.of(this).start();
        // При активной сессии водителя запускаем фоновый сервис.
        if (!MobileApi.poz().isEmpty()) DriverService.start(this);
        askNotifications();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Кнопка «Назад» листает историю WebView, а не закрывает приложение.
        if (keyCode == KeyEvent.KEYCODE_BACK && view != null && view.canGoBack()) {
            view.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ymap != null) ymap.onStart();   // MapKit: старт отрисовки карты
    }

    @Override
    protected void onStop() {
        // The map stops before super.onStop, the mirror of onStart, where it starts after super.
        if (ymap != null) ymap.onStop();    // MapKit: стоп отрисовки карты
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so alerts the driver has already seen do not stay in
        // the shade.
        clearAlerts();
        // При активной сессии водителя фоновый сервис должен работать.
        if (!MobileApi.poz().isEmpty()) DriverService.start(this);
        Gnss.of(this).start();
        // Проверка обновлений при каждом возвращении на экран.
        Updater.check(this, true);
    }

    @Override
    protected void onDestroy() {
        ui.removeCallbacks(updateCheck);
        // The WebView is destroyed before the server stops. view may be null after a renderer
        // crash or a failed server start.
        if (view != null) view.destroy();
        if (server != null) server.stop();
        super.onDestroy();
    }

    // Снимаем все уведомления приложения, кроме уведомления с id 900.
    private void clearAlerts() {
        NotificationManager nm = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : nm.getActiveNotifications()) {
            // Notification 900 is the only one left in place.
            if (notification.getId() != 900) {
                nm.cancel(notification.getId());
            }
        }
    }
}
