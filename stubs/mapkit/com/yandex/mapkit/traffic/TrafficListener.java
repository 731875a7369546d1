// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.traffic;

public interface TrafficListener {
    void onTrafficChanged(TrafficLevel level);
    void onTrafficLoading();
    void onTrafficExpired();
}
