/*
 * Keeps the driver's session JSON text under one key in a private preferences file. Reading,
 * writing and clearing are static calls that take any context.
 */
package ru.dortaro.taxi;

import android.content.Context;
import android.content.SharedPreferences;

/** Сохранённая сессия водителя (текст JSON из MobileApi) в закрытых настройках. */
final class SessionVault {
    private static final String KEY = "session";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("session-vault", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing has been stored or after clear.
     */
    static String read(Context c) { return prefs(c).getString(KEY, null); }

    /**
     * commit writes before returning, so a read right after it sees the new value; the success
     * flag is ignored.
     */
    static void write(Context c, String data) { prefs(c).edit().putString(KEY, data).commit(); }

    static void clear(Context c) { prefs(c).edit().remove(KEY).commit(); }
}
