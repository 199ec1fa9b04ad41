/*
 * A Volley network image view that treats missing or very short URLs as no image and clears both
 * the pending request and the displayed drawable for them.
 */
package net.evlaro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class SlickNetworkImageView extends NetworkImageView {
    public SlickNetworkImageView(Context context) {
        super(context);
    }

    public SlickNetworkImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SlickNetworkImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void setImageUrl(String url, ImageLoader imageLoader) {

        // Null, empty and any URL of 5 characters or fewer fall into the else branch.
        if (url != null && url.length() > 5) {
            super.setImageUrl(url, imageLoader);
        }
        else {
            // Passing null to the parent drops any pending load; clearing the drawable also
            // removes an image already shown.
            super.setImageUrl(null, imageLoader);
            this.setImageDrawable(null);
        }

    }
}
