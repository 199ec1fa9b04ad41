/*
 * Stand-in for Amazon Maps' MyLocationOverlay (Amazon Maps API add-on, not served): this build has
 * no location fix or compass for it, so enabling them reports that they are not available.
 */
package com.amazon.geo.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay {

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        return false;
    }

    public boolean enableCompass() {
        return false;
    }

    public void disableMyLocation() {
    }

    public void disableCompass() {
    }
}
