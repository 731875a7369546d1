/*
 * Hosts a native MapKit map under a WebView and drives it from JavaScript. JS sends a JSON array
 * of commands to batch(), which moves to the UI thread and passes each command through apply() to
 * handlers that place the view, add or update markers and lines, move the camera, toggle traffic,
 * or request a driving route. Markers and lines are kept in the objects map under their JS ids.
 * Camera, tap, object-tap, traffic and route results are built as JSON strings and handed to
 * event(), which calls window.__ymapEvent inside the WebView. Bitmaps for markers and route events
 * are drawn on a Canvas and cached in icons, keyed by their drawing parameters. init() sets MapKit
 * up once per process, and the constructor's MapView and MapKitFactory.getInstance() calls depend
 * on that setup.
 */
package ru.dortaro.taxi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.RequestPoint;
import com.yandex.mapkit.RequestPointType;
import com.yandex.mapkit.directions.DirectionsFactory;
import com.yandex.mapkit.directions.driving.DrivingOptions;
import com.yandex.mapkit.directions.driving.DrivingRoute;
import com.yandex.mapkit.directions.driving.DrivingRouter;
import com.yandex.mapkit.directions.driving.DrivingRouterType;
import com.yandex.mapkit.directions.driving.DrivingSession;
import com.yandex.mapkit.directions.driving.Event;
import com.yandex.mapkit.directions.driving.VehicleOptions;
import com.yandex.mapkit.directions.driving.Weight;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.Padding;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.navigation.JamSegment;
import com.yandex.mapkit.navigation.JamType;
import com.yandex.mapkit.road_events.EventTag;
import com.yandex.mapkit.traffic.TrafficLayer;
import com.yandex.mapkit.traffic.TrafficLevel;
import com.yandex.mapkit.traffic.TrafficListener;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Карта Яндекс MapKit под WebView.
 *
 * Команды приходят из JS пачкой через batch(), события карты уходят
 * обратно в window.__ymapEvent.
 */
final class YMap {

    /**
     * Process-wide flag, read and written only inside the synchronized init().
     */
    private static boolean initialized;

    /** один раз на процесс */
    static synchronized boolean init(Activity activity) {
        // After one successful setup, later calls return true without calling setApiKey or
        // initialize again.
        if (initialized) return true;
        try {
            MapKitFactory.setApiKey(MapKitKey.VALUE);
            MapKitFactory.setLocale("ru_RU");
            MapKitFactory.initialize(activity);
            initialized = true;
        } catch (Throwable ignored) {
            // Any Throwable leaves the flag false, so the caller sees the failure and the next
            // call retries the whole setup.
            initialized = false;
        }
        return initialized;
    }

    private final Activity activity;
    private final WebView web;
    /**
     * Screen density, used by dp() and rect() to turn dp or CSS pixels into physical pixels.
     */
    private final float density;
    private final MapView view;
    private final Map map;
    /**
     * Stays null when creating the traffic layer threw, and the "traffic" command then does
     * nothing.
     */
    private TrafficLayer traffic;

    /**
     * JS id to map object (a placemark from marker() or a polyline from line()), used by the del,
     * move, marker and line commands.
     */
    private final HashMap<String, MapObject> objects = new HashMap<String, MapObject>();
    /**
     * Bitmap cache shared by icon() and eventIcon(); icon() empties it entirely once it holds more
     * than 300 entries.
     */
    private final HashMap<String, Bitmap> icons = new HashMap<String, Bitmap>();

    /**
     * Time in ms of the last camera event sent to JS, used for the 150 ms throttle in
     * cameraListener.
     */
    private long lastCameraEvent;
    /**
     * Set by any gesture-driven camera update and reported as "user" until a finished update
     * resets it.
     */
    private boolean gesture;

    YMap(Activity activity, WebView web, FrameLayout host) {
        this.activity = activity;
        this.web = web;
        this.density = activity.getResources().getDisplayMetrics().density;

        this.view = new MapView(activity);
        // The map starts hidden at 1×1 px; rect() later gives it a real size and position and
        // makes it visible.
        view.setVisibility(View.GONE);
        // Index 0 puts the map first among host's children, so the FrameLayout draws every other
        // child over it.
        host.addView(view, 0, new FrameLayout.LayoutParams(1, 1));

        this.map = view.getMapWindow().getMap();
        // Rotation is off, and every CameraPosition built in this file uses azimuth 0 and tilt 0.
        map.setRotateGesturesEnabled(false);

        // логотип — в левом нижнем углу
        map.getLogo().setAlignment(new Alignment(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM));
        // Padding is given in dp and converted to pixels for this density.
        map.getLogo().setPadding(new Padding(dp(8), dp(44)));

        // The listeners live in final fields, so they stay reachable for as long as this YMap
        // exists.
        map.addCameraListener(cameraListener);
        map.addInputListener(inputListener);
        // Initial camera at a fixed point with zoom 14, until JS sends "cam" or "fit".
        map.move(new CameraPosition(new Point(44.1390, 43.0190), 14, 0, 0));

        // слой пробок
        try {
            // If the traffic layer cannot be created, the catch leaves traffic null and no traffic
            // events are ever sent.
            this.traffic = MapKitFactory.getInstance().createTrafficLayer(view.getMapWindow());
            traffic.addTrafficListener(trafficListener);
        } catch (Throwable ignored) {
            this.traffic = null;
        }
    }

    /**
     * The MapView, for callers that need the view itself.
     */
    View view() { return view; }

    void onStart() {
        // MapKit is started before the view and stopped after it, as in onStop().
        MapKitFactory.getInstance().onStart();
        view.onStart();
    }

    void onStop() {
        view.onStop();
        MapKitFactory.getInstance().onStop();
    }

    @JavascriptInterface
    public void grab() {
        // Runs on the WebView's JavaScript bridge thread, not on the UI thread, and does nothing
        // unless web is a LimeWebView.
        if (web instanceof LimeWebView) ((LimeWebView) web).grabForMap();
    }

    /**
     * Палитра пробок для сегментной окраски маршрута: индекс — результат jamIndex.
     * Индексы совпадают с PolylineMapObject.setStrokeColors(List), цвета ARGB.
     */
    private static final int[] JAM_PALETTE = {
            0xff1e5bd6, // 0 нет данных / фолбэк
            0xff2e9e44, // 1 FREE      — зелёный
            0xfff0b429, // 2 LIGHT     — жёлтый
            0xffe53935, // 3 HARD      — красный
            0xff8e1b1b, // 4 VERY_HARD — тёмно-красный
            0xff3a1010  // 5 BLOCKED   — бордово-чёрный
    };

    /** текущий запрос маршрута MapKit */
    private DrivingSession routeSession;
    // держим жёсткую ссылку на листенер, чтобы его не собрал GC
    private DrivingSession.DrivingRouteListener routeListenerRef;
    /**
     * Created on the first "yroute" and reused for every later request.
     */
    private DrivingRouter router;
    private PolylineMapObject routeLine;
    /**
     * Placemarks for route events; they are not stored in objects, so only clearYRoute() removes
     * them.
     */
    private final List<PlacemarkMapObject> routeMarks = new ArrayList<PlacemarkMapObject>();

    /** снести прошлый маршрут MapKit: запрос, линию и метки */
    private void clearYRoute() {
        // Cancels a request still in flight before a new one replaces it, or when JS clears the
        // route.
        if (routeSession != null) {
            try { routeSession.cancel(); } catch (Exception ignored) {}
            routeSession = null;
        }
        if (routeLine != null) {
            // Removal errors are ignored so that clearing always reaches the event marks.
            try { map.getMapObjects().remove(routeLine); } catch (Exception ignored) {}
            routeLine = null;
        }
        for (PlacemarkMapObject mark : routeMarks) {
            try { map.getMapObjects().remove(mark); } catch (Exception ignored) {}
        }
        routeMarks.clear();
    }

    private void routeFail(final String routeId) {
        // JSONObject.quote turns the id into a valid JSON string literal, even when it holds
        // quotes.
        event("{\"type\":\"yroute\",\"id\":" + JSONObject.quote(routeId) + ",\"ok\":false}");
    }

    /**
     * Expects "id" and "pts" as [[lat, lng], ...]; each point becomes a waypoint. A missing field
     * throws, and batch() drops the exception.
     */
    private void yroute(JSONObject op) throws Exception {
        final String routeId = op.getString("id");
        // The old route is cleared before the points are read, so it is gone even if this request
        // fails.
        clearYRoute();
        JSONArray pa = op.getJSONArray("pts");
        final List<RequestPoint> req = new ArrayList<RequestPoint>();
        for (int i = 0; i < pa.length(); i++) {
            JSONArray p = pa.getJSONArray(i);
            req.add(new RequestPoint(new Point(p.getDouble(0), p.getDouble(1)),
                    RequestPointType.WAYPOINT, null, null, null));
        }
        // When "fit" is absent, the camera is fitted to the route once it is drawn.
        final boolean fit = op.optBoolean("fit", true);
        try {
            // If the router cannot be created, JS gets ok:false and routeSession stays null.
            if (router == null) {
                router = DirectionsFactory.getInstance().createDrivingRouter(DrivingRouterType.ONLINE);
            }
        } catch (Throwable t) { routeFail(routeId); return; }
        // Asks for one route with default vehicle options; the session is kept so that
        // clearYRoute() can cancel it.
        routeSession = router.requestRoutes(req, new DrivingOptions().setRoutesCount(1),
                new VehicleOptions(), routeListener(routeId, fit));
    }

    /**
     * Stores the listener in routeListenerRef, replacing the previous one, and captures the route
     * id and the fit flag for its callbacks.
     */
    private DrivingSession.DrivingRouteListener routeListener(final String routeId, final boolean fit) {
        routeListenerRef = new DrivingSession.DrivingRouteListener() {
                @Override
                public void onDrivingRoutes(List<DrivingRoute> routes) {
                    // An empty or null result is reported like an error, so JS always gets a
                    // yroute reply with this id.
                    if (routes == null || routes.isEmpty()) { routeFail(routeId); return; }
                    // Any exception while drawing becomes ok:false instead of leaving JS without
                    // an answer.
                    try { drawYRoute(routeId, routes.get(0), fit); } catch (Exception e) { routeFail(routeId); }
                }
                @Override
                public void onDrivingRoutesError(com.yandex.runtime.Error e) { routeFail(routeId); }
            };
        return routeListenerRef;
    }

    /**
     * Maps a jam type to an index into JAM_PALETTE; any other value, null included, falls back to
     * 0. For example, HARD gives 3.
     */
    private static int jamIndex(JamType t) {
        if (t == JamType.FREE) return 1;
        if (t == JamType.LIGHT) return 2;
        if (t == JamType.HARD) return 3;
        if (t == JamType.VERY_HARD) return 4;
        if (t == JamType.BLOCKED) return 5;
        return 0;
    }

    private void drawYRoute(final String routeId, DrivingRoute route, boolean fit) {
        // Removes whatever is on the map and sets routeSession to null, so the finished session is
        // no longer held.
        clearYRoute();
        Polyline geom = route.getGeometry();
        routeLine = map.getMapObjects().addPolyline(geom);
        routeLine.setStrokeWidth(6f);
        routeLine.setOutlineColor(0xffffffff);
        routeLine.setOutlineWidth(1.5f);
        // zIndex 100, the same as lines drawn by line().
        routeLine.setZIndex(100f);

        // сегментная окраска по пробкам
        List<Integer> segColors = new ArrayList<Integer>();
        // One palette index per jam segment, in route order.
        for (JamSegment seg : route.getJamSegments()) segColors.add(jamIndex(seg.getJamType()));
        // The palette is loaded every time, so the indices in segColors always point into
        // JAM_PALETTE.
        for (int i = 0; i < JAM_PALETTE.length; i++) routeLine.setPaletteColor(i, JAM_PALETTE[i]);
        // Per-segment colors are used only when there is one index per polyline segment: 50 points
        // need 49 indices. Otherwise the whole line gets the color at palette index 0.
        if (segColors.size() == geom.getPoints().size() - 1) {
            routeLine.setStrokeColors(segColors);
        } else {
            routeLine.setStrokeColor(0xff1e5bd6);
        }

        // камеры/аварии — точки на карте + счётчики в ответ
        int cams = 0, warns = 0;
        for (Event ev : route.getEvents()) {
            String kind = eventKind(ev.getTags());
            // Events with no recognized tag or no location get no mark and are not counted, though
            // the "events" total still includes them.
            if (kind == null || ev.getLocation() == null) continue;
            String lim = "";
            if ("camera".equals(kind)) {
                cams++;
                if (ev.getSpeedLimit() != null) {
                    // Multiplying by 3.6 turns metres per second into km/h, so 16.67 gives the
                    // label "60".
                    lim = String.valueOf(Math.round(ev.getSpeedLimit() * 3.6f));
                }
            } else {
                warns++;
            }
            PlacemarkMapObject pm = map.getMapObjects().addPlacemark();
            pm.setGeometry(ev.getLocation());
            pm.setIcon(ImageProvider.fromBitmap(eventIcon(kind, lim)),
                    new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
            // zIndex 400 draws the event marks above the route line at 100.
            pm.setZIndex(400f);
            routeMarks.add(pm);
        }

        // Distance in metres becomes km with two decimals (12345 → 12.35). Times in seconds are
        // rounded to minutes (930 → 16). timeText uses the time with traffic.
        Weight w = route.getMetadata().getWeight();
        event(String.format(Locale.US,
                "{\"type\":\"yroute\",\"id\":%s,\"ok\":true,\"km\":%.2f,\"min\":%d,\"minTraffic\":%d,"
                        + "\"distText\":%s,\"timeText\":%s,\"cameras\":%d,\"warnings\":%d,"
                        + "\"jams\":%d,\"segs\":%d,\"events\":%d,\"tags\":%s}",
                JSONObject.quote(routeId),
                w.getDistance().getValue() / 1000.0,
                Math.round(w.getTime().getValue() / 60.0),
                Math.round(w.getTimeWithTraffic().getValue() / 60.0),
                JSONObject.quote(w.getDistance().getText()),
                JSONObject.quote(w.getTimeWithTraffic().getText()),
                cams, warns,
                route.getJamSegments().size(),
                geom.getPoints().size() - 1,
                route.getEvents().size(),
                JSONObject.quote(tagsDebug(route))));

        // cameraPosition returns the position that encloses the whole line; lowering its zoom by
        // 0.4 leaves a margin around the route.
        if (fit) {
            CameraPosition fp = map.cameraPosition(Geometry.fromPolyline(geom));
            map.move(new CameraPosition(fp.getTarget(), fp.getZoom() - 0.4f, 0, 0),
                    new Animation(Animation.Type.SMOOTH, 0.4f), null);
        }
    }

    /** диагностика для JS: гистограмма пробок, счётчики светофоров и ограничений, теги событий */
    private static String tagsDebug(DrivingRoute route) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts the jam type names, so the histogram reads like "{FREE=12, HARD=3}".
        TreeMap<String, Integer> jams = new TreeMap<String, Integer>();
        for (JamSegment seg : route.getJamSegments()) {
            String k = String.valueOf(seg.getJamType());
            Integer c = jams.get(k);
            jams.put(k, c == null ? 1 : c + 1);
        }
        sb.append("jam=").append(jams)
          .append(" lights=").append(route.getTrafficLights().size())
          .append(" speedLimits=").append(route.getSpeedLimits().size())
          .append(" | ");
        for (Event ev : route.getEvents()) {
            // The limit is checked before each append, so the text can run a little past 300
            // characters.
            if (sb.length() > 300) break;
            sb.append(ev.getTags()).append(ev.getSpeedLimit() != null ? "@" + ev.getSpeedLimit() : "")
              .append(';');
        }
        return sb.toString();
    }

    /** камера — любой тег контроля; иначе предупреждение по тегам аварий, работ, опасностей и полиции */
    private static String eventKind(List<EventTag> tags) {
        // With no tags the event has no kind and is skipped.
        if (tags == null) return null;
        String kind = null;
        // Any control tag returns "camera" at once, while warning tags only set kind, so a camera
        // tag wins whatever the order: [ACCIDENT, SPEED_CONTROL] gives "camera".
        for (EventTag t : tags) {
            switch (t) {
                case SPEED_CONTROL:
                case LANE_CONTROL:
                case MOBILE_CONTROL:
                case ROAD_MARKING_CONTROL:
                case CROSS_ROAD_CONTROL:
                case NO_STOPPING_CONTROL:
                case TRAFFIC_CONTROL:
                    return "camera";
                case ACCIDENT:
                case RECONSTRUCTION:
                case CLOSED:
                case DANGER:
                case POLICE:
                case POLICE_PATROL:
                    kind = "warning";
                    break;
                default: break;
            }
        }
        return kind;
    }

    /** камера — круг с ограничением скорости (красный) или значком (синий); предупреждение — жёлтый треугольник */
    private Bitmap eventIcon(String kind, String limit) {
        // The "ev|" prefix keeps these entries apart from marker keys in the same icons cache.
        final String key = "ev|" + kind + "|" + limit;
        Bitmap cached = icons.get(key);
        if (cached != null) return cached;

        // A 26 dp square bitmap; both shapes are drawn inside it.
        int d = dp(26);
        Bitmap bmp = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        if ("camera".equals(kind)) {
            p.setColor(0xffffffff);
            // White disc, then a colored disc 1.5 dp smaller, then a white disc 4 dp smaller,
            // which leaves a colored ring.
            c.drawCircle(d / 2f, d / 2f, d / 2f, p);
            p.setColor(limit.isEmpty() ? 0xff1e5bd6 : 0xffd32f2f);
            c.drawCircle(d / 2f, d / 2f, d / 2f - dp(1.5f), p);
            p.setColor(0xffffffff);
            c.drawCircle(d / 2f, d / 2f, d / 2f - dp(4), p);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            if (limit.isEmpty()) {
                t.setColor(0xff1e5bd6);
                c.drawRoundRect(new RectF(d * 0.28f, d * 0.36f, d * 0.72f, d * 0.64f),
                        dp(2), dp(2), t);
            } else {
                t.setColor(0xff20262c);
                // Three or more digits, such as "110", get smaller text so they fit inside the
                // ring.
                t.setTextSize(dp(limit.length() > 2 ? 8.5f : 10));
                // Text is centered horizontally by its measured width, with the baseline 3.5 dp
                // below the center.
                c.drawText(limit, d / 2f - t.measureText(limit) / 2f, d / 2f + dp(3.5f), t);
            }
        } else {
            Path tri = new Path();
            // The triangle is inset 1 dp at the top and sides and 2 dp at the bottom, so its
            // stroke stays inside the bitmap.
            tri.moveTo(d / 2f, dp(1));
            tri.lineTo(d - dp(1), d - dp(2));
            tri.lineTo(dp(1), d - dp(2));
            tri.close();
            p.setColor(0xfff0b429);
            c.drawPath(tri, p);
            // The same path is filled first and then stroked, giving a dark outline.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(dp(1.2f));
            p.setColor(0xff20262c);
            c.drawPath(tri, p);
            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setTextSize(dp(13));
            t.setColor(0xff20262c);
            c.drawText("!", d / 2f - t.measureText("!") / 2f, d - dp(5), t);
        }
        icons.put(key, bmp);
        return bmp;
    }

    private final TrafficListener trafficListener = new TrafficListener() {
        @Override
        public void onTrafficChanged(TrafficLevel level) {
            // Also prevents a NullPointerException when the level is read.
            if (level == null) return; // нет данных — молчим
            event(String.format(Locale.US,
                    "{\"type\":\"traffic\",\"level\":%d,\"color\":\"%s\"}",
                    level.getLevel(), String.valueOf(level.getColor()).toLowerCase(Locale.US)));
        }
        // Loading and expiry states are not reported to JS.
        @Override public void onTrafficLoading() {}
        @Override public void onTrafficExpired() {}
    };

    private final CameraListener cameraListener = new CameraListener() {
        @Override
        public void onCameraPositionChanged(Map m, CameraPosition cp, CameraUpdateReason reason, boolean finished) {
            // Set before the throttle check, so even a dropped gesture update marks the movement
            // as the user's.
            if (reason == CameraUpdateReason.GESTURES) gesture = true;
            long now = System.currentTimeMillis();
            // Intermediate updates within 150 ms of the last one sent are dropped, but finished
            // updates always go out. Updates at 0, 100 and 160 ms send only 0 and 160.
            if (!finished && now - lastCameraEvent < 150) return;
            lastCameraEvent = now;
            event(String.format(Locale.US,
                    "{\"type\":\"camera\",\"lat\":%.7f,\"lng\":%.7f,\"zoom\":%.2f,\"user\":%s,\"finished\":%s}",
                    cp.getTarget().getLatitude(), cp.getTarget().getLongitude(),
                    cp.getZoom(),
                    gesture ? "true" : "false",
                    finished ? "true" : "false"));
            // Resetting after the finished event means later programmatic moves report user:false.
            if (finished) gesture = false;
        }
    };

    private final InputListener inputListener = new InputListener() {
        @Override
        public void onMapTap(Map m, Point pt) {
            // Taps on the map surface outside any map object; coordinates are sent with 7
            // decimals.
            event(String.format(Locale.US, "{\"type\":\"tap\",\"lat\":%.7f,\"lng\":%.7f}",
                    pt.getLatitude(), pt.getLongitude()));
        }
        // Long taps are not reported.
        @Override public void onMapLongTap(Map m, Point pt) {}
    };

    private final MapObjectTapListener tapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mo, Point pt) {
            // Only placemarks from marker() get this listener, with their JS id as user data.
            Object id = mo.getUserData();
            // Returning false leaves the tap unhandled when an object has no id.
            if (id == null) return false;
            event("{\"type\":\"object\",\"id\":" + JSONObject.quote(String.valueOf(id)) + "}");
            // Returning true marks the tap as handled by this object.
            return true;
        }
    };

    /** вызывается из JS пачкой команд: [{op,id,lat,lng,style,label,...}], выполняется на UI-потоке */
    @JavascriptInterface
    public void batch(final String json) {
        // The JS call arrives on a bridge thread, so all map work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray arr = new JSONArray(json);
                    // The try wraps the whole loop, so a parse error or a failing command silently
                    // stops the rest of the batch.
                    for (int i = 0; i < arr.length(); i++) apply(arr.getJSONObject(i));
                } catch (Exception ignored) {}
            }
        });
    }

    private void apply(JSONObject op) throws Exception {
        // A missing "op" throws; an unknown op matches no case and does nothing.
        String cmd = op.getString("op");
        switch (cmd) {
            case "rect": rect(op); break;
            case "marker": marker(op); break;
            case "del": {
                // An unknown id does nothing; route lines and event marks are not in objects, so
                // "del" cannot reach them.
                MapObject mo = objects.remove(op.getString("id"));
                if (mo != null) try { map.getMapObjects().remove(mo); } catch (Exception ignored) {}
                break;
            }
            case "cam": {
                // Zoom is kept when the command has none, but "lat" and "lng" are required.
                CameraPosition cp0 = map.getCameraPosition();
                float zoom = op.has("zoom") ? (float) op.getDouble("zoom") : cp0.getZoom();
                CameraPosition cp = new CameraPosition(new Point(op.getDouble("lat"), op.getDouble("lng")), zoom, 0, 0);
                if (op.optBoolean("anim")) map.move(cp, new Animation(Animation.Type.SMOOTH, 0.5f), null);
                else map.move(cp);
                break;
            }
            case "fit": {
                // Bounds given as south, west, north and east in degrees.
                double s = op.getDouble("s"), w = op.getDouble("w"), n = op.getDouble("n"), e = op.getDouble("e");
                double maxZ = op.optDouble("maxZoom", 17);
                // вырожденный прямоугольник (одна точка): центрируемся на ней с зумом не больше 16
                if (n - s < 1e-5 && e - w < 1e-5) {
                    float z1 = (float) Math.min(16.0, maxZ);
                    map.move(new CameraPosition(new Point(s, w), z1, 0, 0),
                            new Animation(Animation.Type.SMOOTH, 0.4f), null);
                    break;
                }
                CameraPosition fp = map.cameraPosition(
                        Geometry.fromBoundingBox(new BoundingBox(new Point(s, w), new Point(n, e))));
                // Zoom is lowered by 0.3 for a margin, then capped: a fitted 17.8 gives 17.5,
                // which the default cap makes 17.
                float z = Math.min(fp.getZoom() - 0.3f, (float) maxZ);
                map.move(new CameraPosition(fp.getTarget(), z, 0, 0), new Animation(Animation.Type.SMOOTH, 0.4f), null);
                break;
            }
            case "move": {
                // Only placemarks can be moved; line ids and unknown ids are ignored.
                MapObject mo = objects.get(op.getString("id"));
                if (mo instanceof PlacemarkMapObject)
                    ((PlacemarkMapObject) mo).setGeometry(new Point(op.getDouble("lat"), op.getDouble("lng")));
                break;
            }
            case "zoom": {
                CameraPosition cp = map.getCameraPosition();
                // Relative step around the current target: delta 1 at zoom 14 gives 15.
                float dz = (float) op.getDouble("delta");
                map.move(new CameraPosition(cp.getTarget(), cp.getZoom() + dz, 0, 0),
                        new Animation(Animation.Type.SMOOTH, 0.25f), null);
                break;
            }
            case "line": line(op); break;
            case "traffic":
                // A missing "on" reads as false and hides the traffic layer.
                if (traffic != null) traffic.setTrafficVisible(op.optBoolean("on"));
                break;
            case "yroute": yroute(op); break;
            case "yroute_clear": clearYRoute(); break;
        }
    }

    /** карта размещается в прямоугольнике, заданном JS в css-пикселях */
    private void rect(JSONObject op) throws Exception {
        // "visible" is required; hiding also tells a LimeWebView that there is no map view.
        if (!op.getBoolean("visible")) {
            view.setVisibility(View.GONE);
            if (web instanceof LimeWebView) ((LimeWebView) web).setMapView(null, 0, 0);
            return;
        }
        // CSS pixels times density, rounded: x 10 at density 2.75 gives 27.5, and Math.round makes
        // that 28.
        int x = Math.round((float) op.getDouble("x") * density);
        int y = Math.round((float) op.getDouble("y") * density);
        int w = Math.round((float) op.getDouble("w") * density);
        int h = Math.round((float) op.getDouble("h") * density);
        // Placement by margins works because the view sits in a FrameLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        view.setVisibility(View.VISIBLE);
        // A LimeWebView gets the map view and its pixel offset.
        if (web instanceof LimeWebView) ((LimeWebView) web).setMapView(view, x, y);
    }

    private void marker(JSONObject op) throws Exception {
        String id = op.getString("id");
        PlacemarkMapObject pm;
        MapObject existing = objects.get(id);
        // Reuses the placemark already stored for this id, so repeated commands only update it.
        if (existing instanceof PlacemarkMapObject) {
            pm = (PlacemarkMapObject) existing;
        } else {
            pm = map.getMapObjects().addPlacemark();
            // The id set as user data is what tapListener sends back to JS.
            pm.setUserData(id);
            pm.addTapListener(tapListener);
            objects.put(id, pm);
        }
        pm.setGeometry(new Point(op.getDouble("lat"), op.getDouble("lng")));
        // Without a style, "free" is used, which styleColor gives the default color.
        String style = op.optString("style", "free");
        Bitmap bmp = icon(style, op.optString("label", ""), op.optString("color", ""),
                op.optString("fill", ""), op.optInt("radius", 6));
        IconStyle st = new IconStyle();
        // якорь: у пина — острие внизу, у кружка — его центр, у остальных — центр верхней части
        // высотой 36dp, бейдж под ней не сдвигает точку
        float anchorY = "dest".equals(style)
                ? 1f : "circle".equals(style) ? 0.5f : dp(36) * 0.5f / bmp.getHeight();
        st.setAnchor(new PointF(0.5f, anchorY));
        pm.setIcon(ImageProvider.fromBitmap(bmp), st);
        // z из JS + надбавка: свой борт выше всех, пункт назначения выше остальных
        float z = (float) op.optDouble("z", 0);
        // With z 5, "own" ends at 1005 and "dest" at 505.
        if ("own".equals(style)) z += 1000f;
        if ("dest".equals(style)) z += 500f;
        pm.setZIndex(z);
    }

    private void line(JSONObject op) throws Exception {
        String id = op.getString("id");
        // Whatever was stored under this id is removed first, placemark or line alike.
        MapObject prev = objects.remove(id);
        if (prev != null) try { map.getMapObjects().remove(prev); } catch (Exception ignored) {}
        JSONArray pa = op.getJSONArray("pts");
        List<Point> pts = new ArrayList<Point>();
        for (int i = 0; i < pa.length(); i++) {
            JSONArray p = pa.getJSONArray(i);
            pts.add(new Point(p.getDouble(0), p.getDouble(1)));
        }
        // With fewer than two points nothing is drawn, so a line command with no points works as a
        // delete.
        if (pts.size() < 2) return;
        PolylineMapObject line = map.getMapObjects().addPolyline(new Polyline(pts));
        // A missing or unparsable color falls back to the same default.
        line.setStrokeColor(parse(op.optString("color", "#1e5bd6"), 0xff1e5bd6));
        // белая обводка — линия читается на любой подложке
        line.setStrokeWidth((float) op.optDouble("width", 4) + 1f);
        line.setOutlineColor(0xffffffff);
        line.setOutlineWidth(1.5f);
        // Dashed lines use 8 units drawn and 6 units of gap.
        if (op.optBoolean("dash")) { line.setDashLength(8f); line.setGapLength(6f); }
        line.setZIndex(100f);
        objects.put(id, line);
    }

    // --- растровые метки (размеры в dp, кэш по параметрам) ---

    private int dp(float v) { return Math.round(v * density); }

    private static int parse(String s, int fallback) {
        // Any string that Color.parseColor rejects gives the fallback instead of aborting the
        // command.
        try { return Color.parseColor(s); } catch (Exception e) { return fallback; }
    }

    private Bitmap icon(String style, String label, String color, String fill, int radius) {
        // Every drawing parameter is in the key, so each different label or color gets its own
        // bitmap.
        String key = style + "|" + label + "|" + color + "|" + fill + "|" + radius;
        Bitmap cached = icons.get(key);
        if (cached != null) return cached;
        Bitmap bmp;
        if ("dest".equals(style)) {
            // Styles other than "dest" and "circle" all draw the car icon.
            bmp = destIcon(label);
        } else if ("circle".equals(style)) {
            bmp = circleIcon(parse(color, 0xff1e5bd6), parse(fill, 0xffffffff), radius);
        } else {
            bmp = carIcon(styleColor(style), label);
        }
        // кэш не растёт без предела
        if (icons.size() > 300) icons.clear();
        icons.put(key, bmp);
        return bmp;
    }

    /**
     * Any style not listed, "free" included, gets the default color.
     */
    private static int styleColor(String style) {
        switch (style) {
            case "own": return 0xff1e5bd6;
            case "ride": return 0xffe07b00;
            case "go": return 0xfff0b429;
            case "busy": return 0xff7a8790;
            case "predvar": return 0xff7b5cd6;
            default: return 0xff2e9e44; // свободный таксист
        }
    }

    /** тень + белый круг + цветной диск с силуэтом машины, под ним — бейдж с подписью */
    private Bitmap carIcon(int color, String label) {
        // Width is the larger of 36 dp and the label width plus 10 dp plus 2 px; a label adds 18
        // dp of height for the badge.
        int size = dp(36);
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTextSize(dp(11));
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setColor(0xffffffff);
        float tw = label.isEmpty() ? 0 : txt.measureText(label) + dp(10);
        int w = Math.max(size, (int) tw + 2);
        boolean hasLabel = !label.isEmpty();
        // холст строго по контенту: только круг таксиста, или круг + бейдж под ним
        Bitmap bmp = Bitmap.createBitmap(w, size + (hasLabel ? dp(18) : 0), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float cx = w / 2f, cy = size / 2f;
        // The disc radius is half of 36 dp minus 2 dp, which is 16 dp at density 1, leaving room
        // for the shadow and the white ring.
        float r = cy - dp(2);
        // тень, белая обводка контраста, цветной диск
        p.setColor(0x55000000);
        // Shadow offset 1 dp down, then a white ring 1 dp wider than r, then the colored disc 1 dp
        // narrower.
        c.drawCircle(cx, cy + dp(1), r + dp(1), p);
        p.setColor(0xffffffff);
        c.drawCircle(cx, cy, r + dp(1), p);
        p.setColor(color);
        c.drawCircle(cx, cy, r - dp(1), p);
        // силуэт машины: кузов и два стекла
        p.setColor(0xffffffff);
        // A white body 10 by 18 dp, with two windows cut back in the disc color.
        c.drawRoundRect(new RectF(cx - dp(5), cy - dp(9), cx + dp(5), cy + dp(9)), dp(3), dp(3), p);
        p.setColor(color);
        c.drawRect(cx - dp(3.5f), cy - dp(5), cx + dp(3.5f), cy - dp(1.5f), p);
        c.drawRect(cx - dp(3.5f), cy + dp(3f), cx + dp(3.5f), cy + dp(5.5f), p);
        if (hasLabel) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xe620262c);
            // The badge starts 1 dp below the circle and is 16 dp tall; the text baseline is 13 dp
            // below the circle.
            c.drawRoundRect(new RectF(cx - tw / 2f, size + dp(1), cx + tw / 2f, size + dp(17)),
                    dp(6), dp(6), bg);
            c.drawText(label, cx - txt.measureText(label) / 2f, size + dp(13), txt);
        }
        return bmp;
    }

    /** кружок с заливкой и обводкой, радиус 3..14 dp */
    private Bitmap circleIcon(int stroke, int fill, int radiusDp) {
        // Radius is clamped to 3..14 dp before conversion, so 20 becomes 14.
        int r = dp(Math.max(3, Math.min(radiusDp, 14)));
        int strokeW = dp(2.5f);
        // The bitmap leaves a stroke-width margin on each side: at density 1, r 14 and stroke 3
        // (2.5 rounded) give 34 px.
        int size = (r + strokeW) * 2;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(fill);
        c.drawCircle(size / 2f, size / 2f, r, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(strokeW);
        p.setColor(stroke);
        // The stroke is centered on radius r, so half of it lies outside the fill, inside the
        // margin.
        c.drawCircle(size / 2f, size / 2f, r, p);
        return bmp;
    }

    /** точка назначения: пин с текстовым ярлыком, острие на координате */
    private Bitmap destIcon(String label) {
        int minW = dp(30);
        int pinH = dp(40);
        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTextSize(dp(11));
        txt.setTypeface(Typeface.DEFAULT_BOLD);
        txt.setColor(0xffffffff);
        // длинный адрес обрезаем многоточием
        if (label.length() > 28) label = label.substring(0, 27) + "\u2026";
        float tw = label.isEmpty() ? 0 : txt.measureText(label) + dp(12);
        // Width is at least 30 dp, or the text width plus 12 dp when that is larger.
        int w = Math.max(minW, (int) tw);
        Bitmap bmp = Bitmap.createBitmap(w, pinH + (label.isEmpty() ? 0 : dp(20)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = w / 2f;
        // With a label the pin is pushed down by 20 dp to leave room for the badge above it.
        int top = label.isEmpty() ? 0 : dp(20);
        // бейдж с адресом — над пином
        if (!label.isEmpty()) {
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xe620262c);
            c.drawRoundRect(new RectF(cx - tw / 2f, 0, cx + tw / 2f, dp(17)), dp(6), dp(6), bg);
            c.drawText(label, cx - txt.measureText(label) / 2f, dp(12.5f), txt);
        }
        Path pin = new Path();
        float circle = dp(12);
        // The head circle has a 12 dp radius and is drawn 1 dp lower.
        float headCy = top + circle;
        pin.addCircle(cx, headCy + dp(1), circle, Path.Direction.CW);
        float half = circle * 0.75f;
        // The triangle starts at 1.7 head radii below the top and ends in a tip 1 dp above the
        // bitmap bottom, which matches the anchor 1 used in marker().
        float baseY = top + circle * 1.7f;
        pin.moveTo(cx - half, baseY);
        pin.lineTo(cx, top + pinH - dp(1));
        pin.lineTo(cx + half, baseY);
        pin.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xff8cc63f);
        c.drawPath(pin, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1.4f));
        p.setColor(0xff4d7a12);
        c.drawPath(pin, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(0xffffffff);
        // White dot in the center of the head.
        c.drawCircle(cx, headCy + dp(1), dp(4.6f), p);
        return bmp;
    }

    private void event(final String json) {
        // Posted to the WebView's thread, because listeners and batch() call this and
        // evaluateJavascript must run on the UI thread.
        web.post(new Runnable() {
            @Override public void run() {
                // json is inserted as a JS object literal; the && guard skips the call when the
                // page has not defined __ymapEvent.
                web.evaluateJavascript("window.__ymapEvent&&window.__ymapEvent(" + json + ")", null);
            }
        });
    }
}
