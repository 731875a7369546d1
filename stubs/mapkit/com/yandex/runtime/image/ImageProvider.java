// Stand-in for the MapKit SDK (not served by any registry here): only what YMap calls.
package com.yandex.runtime.image;

import android.graphics.Bitmap;

public final class ImageProvider {
    private final Bitmap bitmap;

    private ImageProvider(Bitmap bitmap) { this.bitmap = bitmap; }
    public static ImageProvider fromBitmap(Bitmap bitmap) { return new ImageProvider(bitmap); }
    public Bitmap getImage() { return bitmap; }
}
