// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public final class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    private IconStyle iconStyle;
    final List<MapObjectTapListener> tapListeners = new ArrayList<MapObjectTapListener>();

    PlacemarkMapObject() {}

    public Point getGeometry() { return geometry; }
    public void setGeometry(Point value) { geometry = value; }
    public ImageProvider getIcon() { return icon; }
    public IconStyle getIconStyle() { return iconStyle; }
    public void setIcon(ImageProvider image, IconStyle style) { icon = image; iconStyle = style; }
    /**
     * Keeps a strong reference to the listener, whereas MapKit holds tap listeners weakly.
     */
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }
}
