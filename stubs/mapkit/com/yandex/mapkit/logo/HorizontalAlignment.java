// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.logo;

public enum HorizontalAlignment { LEFT, CENTER, RIGHT }
