/*
 * Stand-in for the android-mapviewballoons library (never published), on the Amazon Maps stand-in:
 * tapping a marker shows a balloon with the item's title above it; tapping the balloon hands the
 * item to onBalloonTap.
 */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.amazon.geo.maps.ItemizedOverlay;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
    private final MapView mapView;
    private int bottomOffset;
    private TextView balloon;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    public void setBalloonBottomOffset(int pixels) {
        bottomOffset = pixels;
    }

    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    public void hideAllBalloons() {
        if (balloon != null) {
            mapView.removeView(balloon);
            balloon = null;
        }
    }

    @Override
    protected final boolean onTap(final int index) {
        hideAllBalloons();
        final Item item = getItem(index);
        final Point p = mapView.getProjection().toPixels(item.getPoint(), null);
        balloon = new TextView(mapView.getContext());
        // Only the item's title is shown, in a plain TextView; the library's balloon view also
        // shows the item's snippet below the title.
        balloon.setText(item.getTitle());
        balloon.setBackgroundColor(Color.WHITE);
        balloon.setTextColor(Color.BLACK);
        balloon.setPadding(12, 8, 12, 8);
        balloon.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.setX(p.x - v.getWidth() / 2f);
                v.setY(p.y - bottomOffset - v.getHeight());
            }
        });
        balloon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBalloonTap(index, item);
            }
        });
        mapView.addView(balloon);
        return true;
    }
}
