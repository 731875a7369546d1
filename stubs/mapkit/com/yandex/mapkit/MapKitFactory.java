// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit;

import android.content.Context;

import com.yandex.mapkit.mapview.MapView;
import com.yandex.mapkit.traffic.TrafficLayer;

/** One instance a process, after setApiKey and initialize; onStart/onStop only count. */
public final class MapKitFactory {
    private static String apiKey, locale;
    private static MapKitFactory instance;
    private int started;

    public static void setApiKey(String key) { apiKey = key; }
    public static void setLocale(String value) { locale = value; }
    public static String getLocale() { return locale; }

    public static synchronized void initialize(Context context) {
        if (apiKey == null || apiKey.isEmpty()) throw new IllegalStateException("API key is not set");
        if (instance == null) instance = new MapKitFactory();
    }

    public static synchronized MapKitFactory getInstance() {
        if (instance == null) throw new IllegalStateException("MapKitFactory is not initialized");
        return instance;
    }

    public TrafficLayer createTrafficLayer(MapView.MapWindow window) { return new TrafficLayer(); }
    public void onStart() { started++; }
    public void onStop() { started--; }
    public boolean isStarted() { return started > 0; }
}
