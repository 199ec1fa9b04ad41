/*
 * An image view that scales its drawable to the view's width, capped at 1.5x, centres it
 * horizontally and pins it to the top, so taller images are cut off at the bottom. The matrix is
 * rebuilt when a new drawable or resource is set and when the frame changes.
 */
package net.evlaro.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class TopScaleImageView extends ImageView {

    public TopScaleImageView(Context context) {
        super(context);
    }

    public TopScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopScaleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable != null) {
            updateMatrix(drawable);
        }
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        Drawable img = this.getDrawable();
        if (img != null) {
            updateMatrix(img);
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable img = this.getDrawable();
        boolean changed = super.setFrame(l,t,r,b);

        if (changed && img != null) {
            updateMatrix(img);
        }

        return changed;
    }

    private void updateMatrix(Drawable image) {
        float scale;
        float w = this.getWidth();
        float iw = image.getIntrinsicWidth();

        super.setScaleType(ScaleType.MATRIX);
        Matrix mat = new Matrix();

        // In a 600px-wide view, a 200px-wide image gives 3, capped to 1.5; a 900px-wide image
        // gives 0.667 and fills the width.
        scale = Math.min(1.5f, (w) / iw);

        Log.e("img", "scale: " +scale + " - " +w + " - " + iw);

        mat.setScale(scale, scale);

        // Because the scale never exceeds w / iw, the scaled width never exceeds the view, so this
        // offset is zero or positive: 600px view, 300px scaled image, shift 150.
        mat.postTranslate((w - (iw * scale)) * .5f, 0);

        this.setImageMatrix(mat);
    }
}
