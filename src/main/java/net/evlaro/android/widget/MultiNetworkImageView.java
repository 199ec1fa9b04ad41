/*
 * A network image view that picks one of several image URLs by its own current width and reloads
 * when a layout changes its bounds. Callers hand in the URLs, matching width cutoffs and a Volley
 * loader together through setImage. No image is requested until all three are set.
 */
package net.evlaro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class MultiNetworkImageView extends NetworkImageView {
    /**
     * Parallel to widthCutoffs: the URL at index ix is used when the width is below
     * widthCutoffs[ix], so widthCutoffs must be at least as long as this array.
     */
    private String[] imageUrls;
    private ImageLoader loader;
    private int[] widthCutoffs;

    public MultiNetworkImageView(Context context) {
        super(context);
    }

    public MultiNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImage(String[] imageUrls, int[] widthCutoffs, ImageLoader loader) {
        this.imageUrls = imageUrls;
        this.widthCutoffs = widthCutoffs;
        this.loader = loader;

        // Before the first layout the width is 0, so the first cutoff above 0 wins; onLayout later
        // reloads with the real width.
        loadFittingImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a real bounds change triggers a reload, so repeated layouts at the same size do not
        // restart the request.
        if (changed) {
            loadFittingImage();
        }
    }

    private void loadFittingImage() {
        // If the width is at or above every cutoff, nothing is loaded and whatever URL was set
        // before stays.
        int w = getWidth();

        if (imageUrls != null && widthCutoffs != null && loader != null) {

            // The loop stops at the first match, so only the first cutoff above the width triggers
            // a load. With cutoffs {200, 400} and width 150, the first URL is loaded.
            for (int ix = 0; ix < imageUrls.length; ix++) {
                if (w < widthCutoffs[ix]) {
                    this.setImageUrl(imageUrls[ix], loader);
                    break;
                }
            }
        }
    }
}
