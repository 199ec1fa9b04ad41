/* Stand-in for Amazon Maps' Overlay (Amazon Maps API add-on, not served): something drawn over a MapView. */
package com.amazon.geo.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
