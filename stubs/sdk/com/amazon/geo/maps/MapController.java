/* Stand-in for Amazon Maps' MapController (Amazon Maps API add-on, not served): moves and zooms its MapView. */
package com.amazon.geo.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.latSpanE6 = Math.max(latSpanE6, 1);
        mapView.lonSpanE6 = Math.max(lonSpanE6, 1);
        mapView.invalidate();
    }
}
