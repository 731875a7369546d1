// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.navigation;

public final class JamSegment {
    private final JamType jamType;

    public JamSegment(JamType jamType) { this.jamType = jamType; }
    public JamType getJamType() { return jamType; }
}
