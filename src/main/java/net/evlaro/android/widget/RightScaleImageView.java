/*
 * An image view that scales its drawable to the view's height, capped at 1.5x, keeps it at the top
 * and centres it horizontally when it comes out narrower than the view. The matrix is rebuilt
 * whenever a new non-null drawable is set or the frame changes, since both the view and the
 * drawable sizes feed it.
 */
package net.evlaro.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class RightScaleImageView extends ImageView {

    public RightScaleImageView(Context context) {
        super(context);
    }

    public RightScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RightScaleImageView(Context context, AttributeSet attrs, int defStyle) {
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
    protected boolean setFrame(int l, int t, int r, int b) {
        Drawable img = this.getDrawable();
        // The frame change reported by the parent decides whether the view size changed and the
        // matrix must be recomputed.
        boolean changed = super.setFrame(l,t,r,b);

        if (changed && img != null) {
            updateMatrix(img);
        }

        return changed;
    }

    private void updateMatrix(Drawable image) {
        float hscale;
        float h = this.getHeight();
        float ih = image.getIntrinsicHeight();
        float w = this.getWidth();
        float iw = image.getIntrinsicWidth();

        // Switching to MATRIX is what makes the parent use the matrix set below instead of its own
        // scaling.
        super.setScaleType(ScaleType.MATRIX);
        Matrix mat = new Matrix();

        // For a 300px-high view, a 100px-high image gives 3, capped to 1.5; a 400px-high image
        // gives 0.75, shrinking it.
        hscale = Math.min(1.5f, (h) / ih);

        Log.e("img", "hscale: " + hscale + " - " + h + " - " + ih);

        mat.setScale(hscale, hscale);

        // A 200px-wide image at scale 1.5 is 300px; in a 400px view it shifts right by 50. Wider
        // images stay left-aligned and are cut off on the right.
        if ((iw * hscale) < w) {
            mat.postTranslate((w - (iw * hscale)) * .5f, 0);
        }


        this.setImageMatrix(mat);
    }
}
