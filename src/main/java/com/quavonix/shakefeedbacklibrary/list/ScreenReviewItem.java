/*
 * A row showing one screenshot fetched from a URL through Volley's NetworkImageView and the shared
 * FastVolley image loader. Tapping the row does nothing.
 */
package com.quavonix.shakefeedbacklibrary.list;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import net.evlaro.android.R;
import com.quaderix.fastlibrary.list.BaseFastItem;
import com.quaderix.fastlibrary.request.FastVolley;

public class ScreenReviewItem extends BaseFastItem<ScreenReviewItem.ScreenReviewHolder> {
    private String url;

    public ScreenReviewItem(String shotUrl){
        super(R.layout.screen_review_item, false);
        url = shotUrl;
    }

    @Override
    public ScreenReviewHolder createViewHolder(View view) {
        return new ScreenReviewHolder(view);
    }

    @Override
    public void updateViewFromHolder(View view, ScreenReviewHolder holder) {
        // The placeholder and error images are set before setImageUrl so they apply to this load.
        // The download icon shows until the image arrives, and the error icon shows if the fetch
        // fails.
        holder.shot.setDefaultImageResId(android.R.drawable.stat_sys_download);
        holder.shot.setErrorImageResId(android.R.drawable.stat_notify_error);
        holder.shot.setImageUrl(url, FastVolley.getImageLoader());
    }

    @Override
    public void onItemClick(Activity act, Fragment fragment) {

    }

    public static class ScreenReviewHolder {
        public NetworkImageView shot;

        public ScreenReviewHolder(View row){
            shot = (NetworkImageView)row.findViewById(R.id.screen_item);
        }
    }
}
