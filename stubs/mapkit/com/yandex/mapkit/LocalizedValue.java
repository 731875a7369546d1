// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit;

public final class LocalizedValue {
    private final double value;
    private final String text;

    public LocalizedValue(double value, String text) { this.value = value; this.text = text; }
    public double getValue() { return value; }
    public String getText() { return text; }
}
