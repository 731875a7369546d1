// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

public final class MapObjectCollection {
    final List<MapObject> objects = new ArrayList<MapObject>();

    public PlacemarkMapObject addPlacemark() {
        PlacemarkMapObject p = new PlacemarkMapObject();
        objects.add(p);
        return p;
    }

    public PolylineMapObject addPolyline(Polyline line) {
        PolylineMapObject p = new PolylineMapObject(line);
        objects.add(p);
        return p;
    }

    public void remove(MapObject object) {
        if (!objects.remove(object)) throw new IllegalArgumentException("Not in this collection");
    }
}
