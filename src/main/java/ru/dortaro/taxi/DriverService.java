/*
 * Keeps a signed-in driver on line in the background. It is a foreground service that starts GPS
 * through Gnss and, on its own thread, reads LiveSource every 15 seconds and passes the dispatcher
 * chat to MessageAlerts. The static start asks Android to launch it. onCreate sets up the
 * notification, GPS and the poll thread. onDestroy ends the thread and stops GPS.
 */
package ru.dortaro.taxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Фоновая работа водителя на линии: уведомление 900, GPS и опрос чата
 * диспетчера каждые 15 с, пока сессия активна.
 */
public final class DriverService extends Service {
    private static final long POLL = 15000L;
    /**
     * The current poll thread; the loop runs only while this field points at it. Because it is
     * volatile, the loop thread sees the null that onDestroy writes.
     */
    private volatile Thread poller;

    static void start(Context c) {
        // A foreground start obliges the service to call startForeground soon after it is created,
        // which onCreate does.
        c.startForegroundService(new Intent(c, DriverService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MobileApi.init(this);
        NotificationChannel channel = new NotificationChannel("driver", "Водитель на линии",
            NotificationManager.IMPORTANCE_LOW);
        // The channel has to exist before a notification for channel id "driver" is posted;
        // creating it again on a later onCreate is harmless.
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        Notification notification = new Notification.Builder(this, "driver")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Водитель на линии")
            .setContentText("Позиция передаётся в службу")
            .setOngoing(true).build();
        // Notification 900 stays posted while the service runs in the foreground, and the tests
        // look for this id.
        startForeground(900, notification);
        Gnss.of(this).start();
        final MessageAlerts alerts = new MessageAlerts(this);
        poller = new Thread(new Runnable() { public void run() {
            // The loop ends once onDestroy clears or replaces the field, even if the interrupt
            // lands while a request is running rather than during the sleep.
            while (poller == Thread.currentThread()) {
                try {
                    LiveSource.Data data = LiveSource.snapshot(DriverService.this);
                    // The snapshot bytes are parsed as UTF-8 JSON. Without a chat array nothing is
                    // alerted, and any failure is dropped so that the next round tries again.
                    JSONArray chat = new JSONObject(new String(data.json, "UTF-8")).optJSONArray("chat");
                    if (chat != null) alerts.messages("dispatcher", chat, MobileApi.poz(), "Диспетчер");
                } catch (Exception ignored) { /* следующий опрос повторит */ }
                // An interrupt from onDestroy ends the thread at once instead of after up to 15 s
                // of sleep.
                try { Thread.sleep(POLL); } catch (InterruptedException e) { return; }
            }
        } }, "driver-live");
        poller.start();
    }

    /**
     * START_STICKY asks Android to create the service again after its process is killed; the
     * intent is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        Thread t = poller;
        // The field is cleared before the interrupt so that the loop condition is already false
        // when the thread wakes.
        poller = null;
        if (t != null) t.interrupt();
        Gnss.of(this).stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
