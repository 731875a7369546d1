/*
 * Lets the page start an update check, read the offered version and start installation, each
 * delegated to Updater.
 */
package ru.dortaro.taxi;

import android.app.Activity;
import android.webkit.JavascriptInterface;

/** Мост AppUpdate: проверка и установка обновления со страницы. */
final class UpdateBridge {
    private final Activity activity;

    UpdateBridge(Activity a) { activity = a; }

    /**
     * Runs on the bridge's calling thread, unlike install.
     */
    @JavascriptInterface
    public void check() { Updater.check(activity); }

    @JavascriptInterface
    public int pendingVersion() { return Updater.pendingVersion(); }

    @JavascriptInterface
    public void install() {
        // Installation is posted to the UI thread because Updater.installPending gets the
        // activity.
        activity.runOnUiThread(new Runnable() { public void run() { Updater.installPending(activity); } });
    }
}
