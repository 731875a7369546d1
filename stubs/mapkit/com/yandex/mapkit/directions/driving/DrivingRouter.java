// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.LocalizedValue;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.navigation.JamSegment;
import com.yandex.mapkit.navigation.JamType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Routes straight along the request points: distance from the coordinates, time at a fixed
 * 40 km/h, one jam segment of unknown type a segment, no events; answers on the main looper.
 */
public final class DrivingRouter {
    private static final double SPEED = 40 / 3.6;

    public DrivingSession requestRoutes(List<RequestPoint> points, DrivingOptions options,
            VehicleOptions vehicle, final DrivingSession.DrivingRouteListener listener) {
        final DrivingSession session = new DrivingSession();
        final List<Point> line = new ArrayList<Point>();
        for (RequestPoint p : points) line.add(p.getPoint());
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (session.cancelled) return;
            if (line.size() < 2) {
                listener.onDrivingRoutesError(new com.yandex.runtime.Error() {});
                return;
            }
            double meters = 0;
            List<JamSegment> jams = new ArrayList<JamSegment>();
            for (int i = 1; i < line.size(); i++) {
                meters += distance(line.get(i - 1), line.get(i));
                jams.add(new JamSegment(JamType.UNKNOWN));
            }
            double seconds = meters / SPEED;
            LocalizedValue time = new LocalizedValue(seconds, Math.round(seconds / 60) + " мин");
            Weight weight = new Weight(time, time,
                new LocalizedValue(meters, String.format(java.util.Locale.US, "%.1f км", meters / 1000)));
            listener.onDrivingRoutes(Collections.singletonList(
                new DrivingRoute(new Polyline(line), jams, new DrivingRouteMetadata(weight))));
        } });
        return session;
    }

    /** Great-circle distance in metres. */
    static double distance(Point a, Point b) {
        double f1 = Math.toRadians(a.getLatitude()), f2 = Math.toRadians(b.getLatitude());
        double df = f2 - f1, dl = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
