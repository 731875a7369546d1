// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.navigation;

public enum JamType { UNKNOWN, BLOCKED, FREE, LIGHT, HARD, VERY_HARD }
