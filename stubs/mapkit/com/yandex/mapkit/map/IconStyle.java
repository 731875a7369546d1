// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import android.graphics.PointF;

public final class IconStyle {
    private PointF anchor;

    public IconStyle setAnchor(PointF value) { anchor = value; return this; }
    public PointF getAnchor() { return anchor; }
}
