// Stand-in for the taxi service (its driver API and its downloads), which cannot be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small working driver service on 127.0.0.1: drivers from a data file, random bearer tokens that
 * expire after the life given at start, refresh tokens, the last GPS point and a chat per driver,
 * and driver.json computed from the newest lime-taxi-vN.apk in the downloads folder.
 */
public final class DriverStandIn {
    private static final DateTimeFormatter TIME =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC);
    private static final Pattern APK = Pattern.compile("lime-taxi-v([0-9]+)\\.apk");

    private final HttpServer server;
    private final File downloads;
    private final Duration tokenLife;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> drivers = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Instant> expiry = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JSONObject> points = new HashMap<>();
    private final Map<String, JSONArray> chats = new HashMap<>();
    private int nextMessage = 1;

    public DriverStandIn(int port, File driversFile, File downloads, Duration tokenLife) throws IOException {
        for (String line : Files.readAllLines(driversFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length >= 3 && !line.startsWith("#")) drivers.put(f[0], f);
        }
        this.downloads = downloads;
        this.tokenLife = tokenLife;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/mobile/", this::api);
        server.createContext("/downloads/", this::download);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** A dispatcher message into a driver's chat; false for an unknown driver. */
    public synchronized boolean dispatcherSays(String pozv, String text) throws JSONException {
        if (!drivers.containsKey(pozv)) return false;
        say(pozv, "dispatcher", text);
        return true;
    }

    private int say(String pozv, String author, String text) throws JSONException {
        int id = nextMessage++;
        chats.computeIfAbsent(pozv, k -> new JSONArray()).put(new JSONObject().put("id", String.valueOf(id))
            .put("time", TIME.format(Instant.now())).put("author", author).put("text", text));
        return id;
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private String issue(String pozv) {
        String t = token();
        tokens.put(t, pozv);
        expiry.put(t, Instant.now().plus(tokenLife));
        return t;
    }

    private void api(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring("/api/mobile".length());
        String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        JSONObject out;
        synchronized (this) { try {
            JSONObject in = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String pozv = tokens.get(bearer);
            if (pozv != null && Instant.now().isAfter(expiry.get(bearer))) {
                tokens.remove(bearer);
                pozv = null;
            }
            if (path.equals("/driver/login")) {
                String[] d = drivers.get(in.optString("pozv"));
                if (d == null || !d[1].equals(in.optString("pass"))) {
                    status = 403;
                    out = error("Неверный позывной или PIN");
                } else {
                    String refresh = token();
                    refreshTokens.put(refresh, d[0]);
                    status = 200;
                    out = new JSONObject().put("ok", true).put("token", issue(d[0]))
                        .put("refresh_token", refresh).put("pozv", d[0]);
                }
            } else if (path.equals("/driver/resume")) {
                String owner = refreshTokens.get(in.optString("refresh_token"));
                status = owner == null ? 401 : 200;
                out = owner == null ? error("Сеанс завершён, войдите снова")
                    : new JSONObject().put("ok", true).put("token", issue(owner)).put("pozv", owner);
            } else if (path.equals("/dispatcher/chat")) {
                boolean known = dispatcherSays(in.optString("pozv"), in.optString("text"));
                status = known ? 200 : 404;
                out = known ? new JSONObject().put("ok", true) : error("Нет такого водителя");
            } else if (pozv == null) {
                status = 401;
                out = error("Требуется вход");
            } else if (path.equals("/driver/logout")) {
                tokens.remove(bearer);
                refreshTokens.values().removeIf(pozv::equals);
                status = 200;
                out = new JSONObject().put("ok", true);
            } else if (path.equals("/driver/action")) {
                boolean gps = "gps".equals(in.optString("action"));
                if (gps) points.put(pozv, new JSONObject().put("lat", in.optDouble("lat"))
                    .put("lon", in.optDouble("lon")).put("accuracy", in.optDouble("accuracy"))
                    .put("time", in.optLong("time")));
                status = gps ? 200 : 400;
                out = gps ? new JSONObject().put("ok", true) : error("Неизвестное действие");
            } else if (path.equals("/driver/chat")) {
                String text = in.optString("text").trim();
                status = text.isEmpty() ? 400 : 200;
                out = text.isEmpty() ? error("Пустое сообщение")
                    : new JSONObject().put("ok", true).put("id", String.valueOf(say(pozv, pozv, text)));
            } else if (path.equals("/driver/live")) {
                status = 200;
                out = new JSONObject().put("ok", true).put("pozv", pozv).put("name", drivers.get(pozv)[2])
                    .put("point", points.containsKey(pozv) ? points.get(pozv) : JSONObject.NULL)
                    .put("chat", new JSONArray(chats.getOrDefault(pozv, new JSONArray()).toString()));
            } else {
                status = 404;
                out = error("Нет такого метода");
            }
        } catch (JSONException e) {
            status = 400;
            out = error("Некорректный запрос");
        } }
        send(x, status, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("ok", false, "error", message));
    }

    private void download(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/downloads/".length());
        File[] files = downloads.listFiles();
        File newest = null;
        int version = 0;
        for (File f : files == null ? new File[0] : files) {
            Matcher m = APK.matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > version) { version = Integer.parseInt(m.group(1)); newest = f; }
        }
        if (name.equals("driver.json") && newest != null) {
            byte[] apk = Files.readAllBytes(newest.toPath());
            StringBuilder hash = new StringBuilder();
            try {
                for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) hash.append(String.format("%02x", b & 0xff));
            } catch (Exception e) { throw new IOException(e); }
            send(x, 200, "application/json", new JSONObject(Map.of("version", version, "name", newest.getName(),
                "size", apk.length, "sha256", hash.toString())).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(downloads, name);
        if (name.contains("/") || !file.isFile()) { send(x, 404, "text/plain", new byte[0]); return; }
        send(x, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
