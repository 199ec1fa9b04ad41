/*
 * Stand-in for Amazon Maps' MapView (Amazon Maps API add-on, not served). The map tiles come from
 * Amazon's service and can't be had, so the map itself is a blank area; the view does the rest of
 * its work: it keeps a centre and span (set through its MapController), draws its overlays in a
 * plain linear projection and hands taps to them.
 */
package com.amazon.geo.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int latSpanE6 = 180000000;
    int lonSpanE6 = 360000000;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    /** A plain linear projection of the current centre and span onto the view's area. */
    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out != null ? out : new Point();
                p.x = Math.round(getWidth() / 2f + (in.getLongitudeE6() - center.getLongitudeE6()) * (float) getWidth() / lonSpanE6);
                p.y = Math.round(getHeight() / 2f - (in.getLatitudeE6() - center.getLatitudeE6()) * (float) getHeight() / latSpanE6);
                return p;
            }

            @Override
            public GeoPoint fromPixels(int x, int y) {
                int lon = center.getLongitudeE6() + Math.round((x - getWidth() / 2f) * lonSpanE6 / Math.max(getWidth(), 1));
                int lat = center.getLatitudeE6() - Math.round((y - getHeight() / 2f) * latSpanE6 / Math.max(getHeight(), 1));
                return new GeoPoint(lat, lon);
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            GeoPoint point = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (int i = overlays.size() - 1; i >= 0; i--) {
                if (overlays.get(i).onTap(point, this)) {
                    return true;
                }
            }
        }
        return true;
    }
}
