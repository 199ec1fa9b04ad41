/*
 * Shows a single store logo as a list row that cannot be clicked. The image is loaded from its URL
 * through the shared Volley image loader.
 */
package net.evlaro.android.list;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.view.View;

import com.android.volley.toolbox.NetworkImageView;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.R;

public class StoreLogoItem extends SlickFastItem<StoreLogoItem.LogoHolder> {
    private String logoUrl;

    public StoreLogoItem(String logo){
        // false is the clickable flag, so this row is built non-clickable, which is why
        // onItemClick is empty.
        super(R.layout.store_logo_item, false);
        this.logoUrl = logo;
    }

    @Override
    public LogoHolder createViewHolder(View itemView) {
        return new LogoHolder(itemView);
    }

    @Override
    public void updateViewFromHolder(View parent, LogoHolder holder) {
        // The URL is reapplied on each bind, so a recycled view switches to this item's logo.
        holder.imageView.setImageUrl(logoUrl, FastVolley.getImageLoader());
    }

    @Override
    public void onItemClick(Activity act, Fragment frag) {

    }

    public static class LogoHolder {
        public NetworkImageView imageView;

        public LogoHolder(View itemView){
            this.imageView = (NetworkImageView) itemView.findViewById(R.id.store_logo_image);
        }
    }
}
