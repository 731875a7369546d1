/*
 * Checks a remote JSON manifest for a newer build of this app, offers it in a dialog, then
 * downloads the APK, verifies it and hands it to the system installer. check runs on a background
 * thread, validates the manifest fields, compares the version with the installed versionCode and
 * stores a newer one in the static pending fields before posting offer to the UI thread. The
 * dialog's confirm button, or installPending later, calls install, which downloads on a second
 * thread and checks size, SHA-256, package name, version and signatures before starting the
 * installer. Every request goes through open, which only accepts URLs under the downloads base.
 */
package ru.dortaro.taxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

public final class Updater {
    /**
     * Base address for the manifest and APK downloads; a system property can override the default,
     * and open rejects any URL outside this prefix.
     */
    private static final String DOWNLOADS = System.getProperty("ru.dortaro.taxi.downloads", "https://downloads.example/downloads/");
    /**
     * Last version the dialog was shown for, so the same version is not offered twice while the
     * process lives.
     */
    private static volatile int askedVersion = 0;
    /**
     * Zero means no newer build is known; check writes the other pending fields first and this one
     * last, so installPending sees a full set once it is non-zero.
     */
    private static volatile int pendingVersion = 0;
    private static volatile String pendingName, pendingHash;
    private static volatile long pendingSize = 0;

    public static File apkFile(Context context) { return new File(context.getCacheDir(), "update.apk"); }
    public static void check(Activity activity) { check(activity, true); }
    public static int pendingVersion() { return pendingVersion; }

    public static void installPending(Activity activity) {
        if (pendingVersion > 0 && pendingName != null) install(activity, pendingName, pendingHash, pendingSize, pendingVersion);
    }

    public static void check(Activity activity, boolean promptNow) {
        new Thread(new Runnable() { public void run() {
            try {
                String pkg = activity.getPackageName();
                // A package name ending in .client reads client.json; every other package reads
                // driver.json.
                HttpURLConnection connection = open(DOWNLOADS + (pkg.endsWith(".client") ? "client" : "driver") + ".json");
                // The manifest body is capped at 16384 bytes, and the connection is closed even
                // when reading or parsing fails.
                JSONObject manifest; try { manifest = new JSONObject(new String(read(connection.getInputStream(), 16384), "UTF-8")); } finally { connection.disconnect(); }
                int version = manifest.getInt("version");
                String name = manifest.getString("name"), hash = manifest.getString("sha256");
                long size = manifest.getLong("size");
                // The hash must be 64 lowercase hex digits because install compares it as a string
                // with its own lowercase hex digest. An invalid manifest returns silently and
                // leaves earlier pending values as they were.
                if (!name.matches("lime-(taxi|client)-v[0-9]+\\.apk") || !hash.matches("[0-9a-f]{64}") ||
                        size < 1 || size > 90_000_000) return;
                int current = activity.getPackageManager().getPackageInfo(pkg, 0).versionCode;
                // When the remote build is not newer, only pendingVersion is reset, which is
                // enough to make installPending do nothing.
                if (version <= current) { pendingVersion = 0; return; }
                pendingName = name; pendingHash = hash; pendingSize = size; pendingVersion = version;
                activity.runOnUiThread(new Runnable() { public void run() { offer(activity, promptNow, version, name, hash, size, 0); } });
            } catch (Exception ignored) {}
        }}, "update-check").start();
    }

    private static void offer(Activity activity, boolean promptNow, int version, String name, String hash, long size, int attempt) {
        // askedVersion is set only when the dialog is actually shown, so a check that gave up
        // waiting can offer the same version again later.
        if (activity.isFinishing() || askedVersion == version) return;
        // Wait until the activity has focus, retrying a limited number of times
        if (promptNow && !activity.hasWindowFocus()) {
            // Retries every 1.5 seconds for up to 10 attempts, about 15 seconds in all. If the
            // window never gains focus, no dialog is shown.
            if (attempt < 10) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() {
                offer(activity, promptNow, version, name, hash, size, attempt + 1);
            }}, 1500);
            return;
        }
        askedVersion = version;
        new AlertDialog.Builder(activity).setTitle("Доступно обновление").setMessage("Версия "+version+". Android попросит подтвердить установку. После обновления войдите в службу снова.").setPositiveButton("Обновить", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { install(activity, name, hash, size, version); }}).setNegativeButton("Позже", null).show();
    }

    /**
     * Redirects are disabled, so a 3xx response fails the 200 check and cannot lead to a host
     * outside the base address.
     */
    private static HttpURLConnection open(String url) throws IOException {
        if (!url.startsWith(DOWNLOADS)) throw new IOException("Invalid update address");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
        if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Update unavailable"); }
        return connection;
    }

    private static byte[] read(InputStream in, int limit) throws IOException {
        try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1;) {
                // The limit is checked before writing. With a limit of 16384, two full 8192-byte
                // reads fill it exactly, and any further byte throws.
                if (out.size() + n > limit) throw new IOException("Update too large");
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void install(Activity activity, String name, String hash, long size, int expectedVersion) {
        Toast.makeText(activity, "Скачиваем обновление…", Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() { public void run() {
            try {
                HttpURLConnection connection = open(DOWNLOADS + name);
                byte[] bytes;
                // The read limit is the manifest size. The cast is lossless because check allows
                // at most 90000000 bytes.
                try { bytes = read(connection.getInputStream(), (int) size); } finally { connection.disconnect(); }
                // The limit only stops oversized bodies, so this equality check catches a
                // truncated download.
                if (bytes.length != size) throw new IOException("Размер файла не совпадает");
                StringBuilder actual = new StringBuilder();
                // Each byte is masked to 0..255 and printed as two lowercase hex digits, which
                // matches the format required in check.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) actual.append(String.format("%02x", b & 0xff));
                if (!hash.equals(actual.toString())) throw new IOException("Проверка файла не пройдена");
                File file = apkFile(activity);
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }

                // The downloaded package must match the installed one in name and signatures
                PackageManager pm = activity.getPackageManager();
                // The file must be on disk first, because the archive info is parsed from a path.
                PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
                PackageInfo current = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                if (archive == null || !current.packageName.equals(archive.packageName) ||
                        archive.versionCode != expectedVersion ||
                        !Arrays.equals(current.signatures, archive.signatures))
                    throw new IOException("Подпись приложения не совпадает");

                activity.runOnUiThread(new Runnable() { public void run() {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The installer reads the cached file through a content URI whose
                        // authority is the package name plus .apk; the flag below gives it read
                        // access.
                        intent.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".apk/update.apk"), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Exception e) { Toast.makeText(activity, "Откройте скачанную сборку вручную", Toast.LENGTH_LONG).show(); }
                }});
            } catch (Exception e) {
                // Any failure in download, verification or writing removes the cached APK, so an
                // unverified file is not left behind.
                apkFile(activity).delete();
                activity.runOnUiThread(new Runnable() { public void run() { Toast.makeText(activity, "Обновление не установлено: "+e.getMessage(), Toast.LENGTH_LONG).show(); }});
            }
        }}, "update-download").start();
    }
}
