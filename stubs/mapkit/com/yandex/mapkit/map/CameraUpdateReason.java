// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

public enum CameraUpdateReason { GESTURES, APPLICATION }
