// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.mapkit.map;

import com.yandex.mapkit.geometry.Polyline;

import java.util.List;

public final class PolylineMapObject extends MapObject {
    private final Polyline geometry;
    private int strokeColor;
    private List<Integer> strokeColors;
    private float strokeWidth, outlineWidth, dashLength, gapLength;
    private int outlineColor;
    private final int[] palette = new int[16];

    PolylineMapObject(Polyline geometry) { this.geometry = geometry; }

    public Polyline getGeometry() { return geometry; }
    public int getStrokeColor() { return strokeColor; }
    public void setStrokeColor(int color) { strokeColor = color; }
    public List<Integer> getStrokeColors() { return strokeColors; }
    public void setStrokeColors(List<Integer> colors) { strokeColors = colors; }
    public void setPaletteColor(int index, int color) { palette[index] = color; }
    /**
     * Width, outline and dash values are only stored, with no getter, so they change nothing here,
     * whereas MapKit draws the line with them.
     */
    public void setStrokeWidth(float value) { strokeWidth = value; }
    public void setOutlineColor(int value) { outlineColor = value; }
    public void setOutlineWidth(float value) { outlineWidth = value; }
    public void setDashLength(float value) { dashLength = value; }
    public void setGapLength(float value) { gapLength = value; }
}
