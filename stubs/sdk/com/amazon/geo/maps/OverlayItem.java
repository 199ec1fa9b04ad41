/* Stand-in for Amazon Maps' OverlayItem (Amazon Maps API add-on, not served): a titled point on the map. */
package com.amazon.geo.maps;

public class OverlayItem {
    private final GeoPoint point;
    private final String title;
    private final String snippet;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
        this.title = title;
        this.snippet = snippet;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
