// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Point;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.List;

public final class PlacemarkMapObject extends MapObject {
    private Point geometry;
    private ImageProvider icon;
    final List<MapObjectTapListener> tapListeners = new ArrayList<MapObjectTapListener>();

    PlacemarkMapObject() {}

    public Point getGeometry() { return geometry; }
    public void setGeometry(Point value) { geometry = value; }
    public ImageProvider getIcon() { return icon; }
    public void setIcon(ImageProvider image, IconStyle style) { icon = image; }
    public void addTapListener(MapObjectTapListener listener) { tapListeners.add(listener); }
}
