// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.traffic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * With no traffic feed here, a shown layer reports level 0 (free roads) on the main looper and a
 * hidden one reports nothing.
 */
public final class TrafficLayer {
    private final List<TrafficListener> listeners = new ArrayList<TrafficListener>();
    private boolean visible;

    public void addTrafficListener(TrafficListener l) { listeners.add(l); }
    public boolean isTrafficVisible() { return visible; }

    public void setTrafficVisible(boolean on) {
        visible = on;
        if (!on) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            if (!visible) return;
            for (TrafficListener l : listeners) l.onTrafficChanged(new TrafficLevel(TrafficColor.GREEN, 0));
        } });
    }
}
