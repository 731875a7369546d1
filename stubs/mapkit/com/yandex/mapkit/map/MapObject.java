// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

public abstract class MapObject {
    private Object userData;
    private float zIndex;

    public Object getUserData() { return userData; }
    public void setUserData(Object value) { userData = value; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float value) { zIndex = value; }
}
