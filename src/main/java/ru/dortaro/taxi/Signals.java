/*
 * Gives the page the current GPS state from Gnss as a JSON string.
 */
package ru.dortaro.taxi;

import android.content.Context;
import android.webkit.JavascriptInterface;

/** Мост Native: состояние GPS для страницы. */
final class Signals {
    private final Context context;

    /**
     * Holding the application context keeps the bridge from referring to the activity.
     */
    Signals(Context c) { context = c.getApplicationContext(); }

    @JavascriptInterface
    public String gps() { return Gnss.of(context).json(); }
}
