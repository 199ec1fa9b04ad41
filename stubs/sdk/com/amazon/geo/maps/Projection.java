/* Stand-in for Amazon Maps' Projection (Amazon Maps API add-on, not served): map points to screen pixels and back. */
package com.amazon.geo.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
