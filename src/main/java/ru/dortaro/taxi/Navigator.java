/*
 * Lets the page open a route to a point in an external app. The page calls route with coordinates,
 * and the activity starts a geo: view intent, or shows a toast when no app handles that intent.
 */
package ru.dortaro.taxi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/** Мост Navi: маршрут до точки во внешнем навигаторе. */
final class Navigator {
    private final Activity activity;

    Navigator(Activity a) { activity = a; }

    @JavascriptInterface
    public void route(final double lat, final double lon) {
        // Bridge calls arrive off the UI thread, so starting the activity and showing the toast
        // are posted to it.
        activity.runOnUiThread(new Runnable() { public void run() {
            // Double concatenation always uses a dot, so 44.1 and 43.02 give
            // geo:44.1,43.02?q=44.1,43.02.
            String point = lat + "," + lon;
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "Нет приложения для навигации", Toast.LENGTH_LONG).show();
            }
        }});
    }
}
