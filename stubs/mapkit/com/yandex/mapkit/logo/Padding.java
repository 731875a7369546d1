// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.logo;

public final class Padding {
    public final int horizontal, vertical;

    public Padding(int horizontal, int vertical) { this.horizontal = horizontal; this.vertical = vertical; }
}
