// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.logo;

public final class Alignment {
    public final HorizontalAlignment horizontal;
    public final VerticalAlignment vertical;

    public Alignment(HorizontalAlignment horizontal, VerticalAlignment vertical) {
        this.horizontal = horizontal; this.vertical = vertical;
    }
}
