// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.directions.driving;

import com.yandex.mapkit.LocalizedValue;

public final class Weight {
    private final LocalizedValue time, timeWithTraffic, distance;

    Weight(LocalizedValue time, LocalizedValue timeWithTraffic, LocalizedValue distance) {
        this.time = time; this.timeWithTraffic = timeWithTraffic; this.distance = distance;
    }
    public LocalizedValue getTime() { return time; }
    public LocalizedValue getTimeWithTraffic() { return timeWithTraffic; }
    public LocalizedValue getDistance() { return distance; }
}
