/*
 * Holds the driver session in static volatile fields and sends JSON requests to the mobile API
 * over HttpURLConnection. init() stores the application context that save() and the session clears
 * depend on, and loads token, poz and refresh from SessionVault. login() stores a new session.
 * call() wraps request(), and on an AuthExpired signal it rotates the token through /driver/resume
 * under refreshLock and repeats the request once. logout() clears the fields and stops
 * DriverService.
 */
package ru.dortaro.taxi;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Сессия водителя: вход через /driver/login выдаёт bearer-токен и
 * refresh-токен, которые хранятся в SessionVault. При ответе 401 сеанс
 * восстанавливается через /driver/resume, и запрос повторяется.
 */
final class MobileApi {
    private static final String BASE = System.getProperty("ru.dortaro.taxi.api", "https://driver-api.example/api/mobile");
    /**
     * Serializes token rotation, so several threads hitting 401 at the same time produce a single
     * /driver/resume call.
     */
    private static final Object refreshLock = new Object();
    private static volatile String token = "";
    private static volatile String poz = "";
    private static volatile String refresh = "";
    /**
     * Null until init(), and while it is null save() and the clears in call() and logout() affect
     * memory only.
     */
    private static Context context;

    private static void save() {
        if (context == null) return;
        try {
            JSONObject data = new JSONObject()
                .put("token", token).put("poz", poz).put("refresh", refresh);
            SessionVault.write(context, data.toString());
        } catch (Exception ignored) { /* сессия останется в памяти процесса */ }
    }

    static synchronized void init(Context c) {
        context = c.getApplicationContext();
        // A session already in memory wins over the stored one, so repeated calls only refresh the
        // context.
        if (!token.isEmpty()) return;
        String raw = SessionVault.read(context);
        try {
            // An empty or malformed stored string leaves all three fields empty, which is the
            // signed-out state.
            JSONObject data = new JSONObject(raw);
            token = data.optString("token");
            poz = data.optString("poz");
            refresh = data.optString("refresh");
        } catch (Exception ignored) { /* сохранённой сессии нет */ }
    }

    static String poz() { return poz; }

    static void logout() {
        // The server logout is best-effort: any IOException, including an expired session, is
        // ignored and local state is cleared anyway.
        try { call("POST", "/driver/logout", "{}"); } catch (IOException ignored) {}
        token = ""; poz = ""; refresh = "";
        if (context != null) {
            SessionVault.clear(context);
            context.stopService(new Intent(context, DriverService.class));
        }
    }

    static void login(String driverPoz, String pin) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("pozv", driverPoz);
            // A null pin is sent as an empty string.
            body.put("pass", pin == null ? "" : pin);
            JSONObject response = new JSONObject(call("POST", "/driver/login", body.toString()));
            // A rejection carries the server's error text, or a default message when the reply has
            // none.
            if (!response.optBoolean("ok") || response.optString("token").isEmpty()) {
                throw new Personal.Missing(response.optString("error", "Вход отклонён"));
            }
            token = response.getString("token");
            poz = driverPoz;
            // A missing refresh_token is stored as an empty string, so the first later 401 ends
            // the session instead of resuming it.
            refresh = response.optString("refresh_token");
            save();
        } catch (JSONException e) {
            throw new IOException("Некорректный ответ службы");
        }
    }

    static String call(String method, String path, String body) throws IOException {
        // The token used for this attempt is captured first, so after a 401 the thread can tell
        // whether another thread has already rotated it.
        String attempted = token;
        try {
            return request(method, path, body);
        } catch (AuthExpired expired) {
            synchronized (refreshLock) {
                // Rotation runs only if no other thread has replaced the token meanwhile;
                // otherwise the lock is released and the request is simply retried with the newer
                // token.
                if (attempted.equals(token) || token.isEmpty()) {
                    if (refresh.isEmpty()) {
                        token = "";
                        poz = "";
                        if (context != null) SessionVault.clear(context);
                        // Without a refresh token the session cannot be resumed, so token and poz
                        // are wiped from memory and storage and the 401 is rethrown.
                        throw expired;
                    }
                    try {
                        // The resume request goes through request() with the old bearer still
                        // attached; a 401 here arrives as AuthExpired and ends the session.
                        JSONObject rotation = new JSONObject(request(
                            "POST", "/driver/resume",
                            new JSONObject().put("refresh_token", refresh).toString()));
                        // A reply that is not ok throws a plain IOException and leaves the current
                        // session fields untouched.
                        if (!rotation.optBoolean("ok")) {
                            throw new IOException("Служба не восстановила сеанс");
                        }
                        token = rotation.getString("token");
                        // getString throws when token or pozv is absent, which turns the reply
                        // into a malformed-response error.
                        poz = rotation.getString("pozv");
                        save();
                    } catch (AuthExpired stillExpired) {
                        token = ""; poz = ""; refresh = "";
                        if (context != null) SessionVault.clear(context);
                        throw stillExpired;
                    } catch (JSONException e) {
                        throw new IOException("Некорректный ответ службы");
                    }
                }
            }
            // The retry runs outside the lock and only once; a second 401 propagates as
            // AuthExpired without another resume.
            return request(method, path, body);
        }
    }

    private static String request(String method, String path, String body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(BASE + path).openConnection();
        // Redirects are not followed, so a 3xx status reaches the status checks below.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(10000);
        http.setReadTimeout(35000);
        http.setRequestMethod(method);
        http.setUseCaches(false);
        // With an empty token the request goes out without an Authorization header.
        if (!token.isEmpty()) {
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            // A null body sends no payload, and a non-null one is written with an exact
            // Content-Length.
            if (body != null) {
                byte[] data = body.getBytes("UTF-8");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.setFixedLengthStreamingMode(data.length);
                try (java.io.OutputStream out = http.getOutputStream()) { out.write(data); }
            }
            int status = http.getResponseCode();
            // A 401 on login means wrong credentials rather than an expired session, so it falls
            // through to body handling instead of triggering a resume.
            if (status == 401 && !path.equals("/driver/login")) throw new AuthExpired();
            // Statuses of 400 and above are read from the error stream, which can be null.
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            if (in == null) throw new IOException("Служба не ответила");
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream source = in) {
                byte[] chunk = new byte[8192];
                for (int n; (n = source.read(chunk)) != -1;) {
                    // Reading stops once the body would pass 2 MiB (2,097,152 bytes), checked
                    // before each chunk is appended.
                    if (raw.size() + n > 2 * 1024 * 1024) throw new IOException("Ответ слишком большой");
                    raw.write(chunk, 0, n);
                }
            }
            String text = raw.toString("UTF-8");
            // Ошибочный статус не выдаётся за успех; login, action и chat
            // получают тело ответа с ошибкой и разбирают его сами.
            if (status >= 300 && !path.equals("/driver/login")
                && !path.equals("/driver/action") && !path.equals("/driver/chat")) {
                throw new IOException(status == 401 ? "Войдите снова" : "Служба недоступна");
            }
            return text;
        } finally {
            http.disconnect();
        }
    }

    /**
     * Extending IOException lets call() single out the 401 case, while callers further up see an
     * ordinary IOException with this message.
     */
    private static final class AuthExpired extends IOException {
        AuthExpired() { super("Требуется вход в службу"); }
    }
}
