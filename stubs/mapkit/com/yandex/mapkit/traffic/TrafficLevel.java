// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.traffic;

public final class TrafficLevel {
    private final TrafficColor color;
    private final int level;

    public TrafficLevel(TrafficColor color, int level) { this.color = color; this.level = level; }
    public TrafficColor getColor() { return color; }
    public int getLevel() { return level; }
}
