// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.logo;

public final class Logo {
    private Alignment alignment;
    private Padding padding;

    public void setAlignment(Alignment value) { alignment = value; }
    public void setPadding(Padding value) { padding = value; }
}
