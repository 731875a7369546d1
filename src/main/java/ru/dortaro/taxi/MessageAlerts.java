/*
 * Posts high-priority chat notifications and decides which incoming chat messages should produce
 * one. messages() walks a JSON array for one chat key and builds an id:time key for each message.
 * It compares each key against the set saved in SharedPreferences under that chat key and calls
 * show() for unseen messages by other authors. It then writes the updated set back. For a chat
 * with no saved set, recent() lets through only messages stamped no earlier than one second before
 * this object was constructed, with the construction time held in started as the cutoff.
 */
package ru.dortaro.taxi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Уведомления о новых сообщениях чата.
 * Ключи уже виденных сообщений (id:time) хранятся в настройках; пока для
 * чата ничего не сохранено, уведомляют только сообщения, пришедшие после
 * создания этого объекта, чтобы старая переписка не звучала заново.
 */
final class MessageAlerts {
    private final Context ctx;
    private final SharedPreferences prefs;
    // Момент создания: более старые сообщения при первом проходе не озвучиваются.
    private final long started = System.currentTimeMillis();

    MessageAlerts(Context context) {
        // The application context is kept, so the object does not hold on to an activity.
        ctx = context.getApplicationContext();
        prefs = ctx.getSharedPreferences("message-alerts", Context.MODE_PRIVATE);
    }

    void show(String tag, String title, String text, String screen) {
        NotificationManager manager = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 13 and later without the notification permission the call returns silently,
        // and nothing is queued for later.
        if (Build.VERSION.SDK_INT >= 33 && ctx.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        // Creating a channel with an id that already exists does not change its user-visible sound
        // or importance, so these settings take effect only the first time the channel is made.
        NotificationChannel channel = new NotificationChannel("messages",
            "Сообщения и поездка",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
        // The screen extra is read by MainActivity.onNewIntent, which opens the dispatcher chat
        // when it equals chat.
        Intent open = new Intent(ctx, MainActivity.class)
            .putExtra("screen", screen)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag's hash is both the request code here and the notification id below, so a newer
        // message in the same chat replaces the previous notification and its PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extra.
        PendingIntent pending = PendingIntent.getActivity(ctx, tag.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(ctx, "messages");
        builder.setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setAutoCancel(true).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(pending);
        manager.notify(tag.hashCode(), builder.build());
    }

    void messages(String key, JSONArray messages, String self,
            String title) throws JSONException {
        // A null set means this chat has never been recorded, which turns on the time cutoff.
        Set<String> saved = prefs.getStringSet(key, null);
        Set<String> next = saved == null ? new HashSet<>() : new HashSet<>(saved);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            String stamp = item.optString("time");
            String identity = item.optString("id") + ":" + stamp;
            // Без сохранённого списка уведомляют только свежие сообщения;
            // свои сообщения и уже виденные не уведомляют.
            if ((saved != null || recent(stamp)) && !next.contains(identity)
                    && !self.equals(item.optString("author"))) {
                // Each qualifying message posts a notification, but all of them share the chat key
                // as tag, so only the last one in a batch stays visible.
                show(key, title, item.optString("text"), "chat");
            }
            // Every message is recorded, including own and old ones, so they never notify later; a
            // duplicate inside one batch notifies at most once because the first copy is added
            // here.
            next.add(identity);
        }
        // Once more than 500 keys pile up, the set is rebuilt from the current batch only: 490
        // stored keys plus a 20-message batch with 11 new ones gives 501, which leaves just those
        // 20 keys.
        if (next.size() > 500) {
            next.clear();
            for (int i = 0; i < messages.length(); i++) {
                JSONObject item = messages.getJSONObject(i);
                next.add(item.optString("id") + ":" + item.optString("time"));
            }
        }
        // A new HashSet is stored because the set returned by getStringSet must not be modified in
        // place; apply() writes asynchronously.
        prefs.edit().putStringSet(key, next).apply();
    }

    private boolean recent(String value) {
        try {
            // Дробные секунды отбрасываются перед разбором.
            value = value.replaceAll("\\.\\d+", "");
            // A trailing offset such as +03:00 is parsed with XXX, and without one the time is
            // read as UTC; for example 12:00:00.750+03:00 becomes 12:00:00+03:00 and is then
            // compared in milliseconds with started minus one second.
            String pattern = value.matches(".*[+-][0-9]{2}:[0-9]{2}$")
                ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss";
            java.text.SimpleDateFormat format =
                new java.text.SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value).getTime() >= started - 1000L;
        } catch (Exception ignored) {
            // An empty or unparsable stamp counts as old, so a chat with no saved set never
            // notifies for it.
            return false;
        }
    }
}
