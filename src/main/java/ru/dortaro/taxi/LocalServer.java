/*
 * Runs a small HTTP server on the loopback address for the WebView page. One thread accepts
 * connections, and each connection gets its own thread that reads one request, answers it and
 * closes. Paths under /driver/ go to MobileApi, LiveSource or DriverService and answer JSON; every
 * other path is a GET for a file from the app's assets. start() has to succeed before port() is
 * called, and stop() closes the socket, which ends the accept thread.
 */
package ru.dortaro.taxi;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONObject;

/**
 * HTTP-сервер внутри приложения на 127.0.0.1: отдаёт страницу из assets и
 * передаёт её запросы /driver/... в службу через MobileApi.
 */
final class LocalServer {
    private static final String JSON = "application/json; charset=utf-8";
    private final Context context;
    /**
     * The port that was asked for; port() reports the one actually bound, which the system chooses
     * when this is 0.
     */
    private final int requestedPort;
    private ServerSocket socket;

    LocalServer(Context c, int port) { context = c.getApplicationContext(); requestedPort = port; }

    void start() throws IOException {
        ServerSocket s = new ServerSocket();
        // recreate() поднимает новый сервер на том же порту сразу после закрытия старого.
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        socket = s;
        // The accept thread gets this socket directly, so it keeps watching the one it was started
        // with.
        new Thread(new Runnable() { public void run() { accept(s); } }, "local-server").start();
    }

    int port() { return socket.getLocalPort(); }

    void stop() {
        // После неудачного start() закрывать нечего.
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    private void accept(ServerSocket s) {
        // stop() closes the socket, which makes accept throw and ends this loop.
        while (!s.isClosed()) {
            try {
                final Socket client = s.accept();
                // Giving each connection its own thread keeps one slow request from holding up the
                // others.
                new Thread(new Runnable() { public void run() { serve(client); } }, "local-request").start();
            } catch (IOException closed) { return; }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            String[] request = line(in).split(" ");
            // An empty or one-word request line, as when the client closes before sending
            // anything, is dropped without an answer.
            if (request.length < 2) return;
            int length = 0;
            // Headers are read up to the blank line. line() also returns an empty string at end of
            // stream, so a cut-off header block ends the loop too.
            for (String header; !(header = line(in)).isEmpty();) {
                if (header.toLowerCase(Locale.US).startsWith("content-length:")) {
                    // "content-length:" is 15 characters, so "Content-Length: 27" yields 27. A
                    // malformed value throws here, and a negative one throws at the array below;
                    // both close the connection unanswered.
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = new byte[length];
            // read may return fewer bytes than asked for, so this loops until all length bytes
            // have arrived; an early end of stream throws.
            for (int n = 0; n < length;) {
                int r = in.read(body, n, length - n);
                if (r < 0) throw new IOException("Запрос оборван");
                n += r;
            }
            // A zero length is passed as a null body.
            route(c.getOutputStream(), request[0], request[1], length == 0 ? null : new String(body, "UTF-8"));
        } catch (Exception ignored) { /* соединение закрыто */ }
    }

    private void route(OutputStream out, String method, String target, String body) throws IOException {
        // The query string is cut off only for matching paths; MobileApi.call below still gets the
        // full target.
        String path = target.split("\\?", 2)[0];
        if (path.startsWith("/driver/")) {
            try {
                if (path.equals("/driver/login")) {
                    // A missing body becomes an empty object, so both fields read as empty
                    // strings.
                    JSONObject form = new JSONObject(body == null ? "{}" : body);
                    try {
                        MobileApi.login(form.optString("pozv"), form.optString("pass"));
                    } catch (IOException refused) {
                        // A refused login answers 200 with ok false and the service's message, and
                        // the driver service is not started.
                        send(out, 200, JSON, error(refused).getBytes("UTF-8"));
                        return;
                    }
                    // The driver service starts only after a login that did not throw.
                    DriverService.start(context);
                    send(out, 200, JSON, "{\"ok\":true}".getBytes("UTF-8"));
                } else if (path.equals("/driver/logout")) {
                    MobileApi.logout();
                    send(out, 200, JSON, "{\"ok\":true}".getBytes("UTF-8"));
                } else if (path.equals("/driver/live")) {
                    // The snapshot's JSON bytes are sent unchanged.
                    send(out, 200, JSON, LiveSource.snapshot(context).json);
                } else {
                    // Every other /driver/ path is forwarded with its method, full target and
                    // body, and the text MobileApi returns becomes the response.
                    send(out, 200, JSON, MobileApi.call(method, target, body).getBytes("UTF-8"));
                }
            } catch (Exception e) {
                // Any failure in the branches above, including a failed logout or snapshot,
                // becomes a 502 response with the error JSON.
                send(out, 502, JSON, error(e).getBytes("UTF-8"));
            }
            return;
        }
        // Outside /driver/ only GET is served; any other method gets an empty 405.
        if (!method.equals("GET")) { send(out, 405, "text/plain", new byte[0]); return; }
        // "/" maps to index.html, and a path such as /app.js maps to the asset app.js.
        String name = path.equals("/") ? "index.html" : path.substring(1);
        byte[] file;
        // The whole asset is read into memory so that Content-Length can be sent ahead of the
        // body. A missing asset answers 404.
        try (InputStream asset = context.getAssets().open(name)) {
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = asset.read(chunk)) != -1;) copy.write(chunk, 0, n);
            file = copy.toByteArray();
        } catch (IOException missing) {
            send(out, 404, "text/plain; charset=utf-8", "Не найдено".getBytes("UTF-8"));
            return;
        }
        send(out, 200, type(name), file);
    }

    private static String error(Exception e) {
        // A null message becomes the text "null". quote escapes the rest, so the message a"b gives
        // {"ok":false,"error":"a\"b"}.
        return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }

    private static String type(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (name.endsWith(".css")) return "text/css; charset=utf-8";
        // Names with any other extension, for example .png, are sent as application/octet-stream.
        return "application/octet-stream";
    }

    private static void send(OutputStream out, int status, String type, byte[] data) throws IOException {
        // The status text is OK for 200 and Error for every other code. Connection: close matches
        // serve answering one request per socket, and no-store keeps the WebView from reusing
        // earlier answers.
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
            + "Content-Type: " + type + "\r\n"
            + "Content-Length: " + data.length + "\r\n"
            + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("UTF-8"));
        out.write(data);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream is read one byte at a time, so nothing past the line is consumed and the body
        // stays in the stream for serve. CR bytes are dropped, and end of stream ends the line.
        for (int c; (c = in.read()) != -1 && c != '\n';) if (c != '\r') b.write(c);
        return b.toString("UTF-8");
    }
}
