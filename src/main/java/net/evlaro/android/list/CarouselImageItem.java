/*
 * Builds one carousel page from a JSON object that holds four image URLs, one per width step, plus
 * a link that is opened on tap. The holder looks up the MultiNetworkImageView in the inflated
 * layout. Each view update passes that widget the URL array, the matching width cutoffs and the
 * shared Volley image loader. A tap hands the stored link to SlickUtils.startUrlIntent.
 */
package net.evlaro.android.list;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.view.View;

import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.R;
import net.evlaro.android.util.SlickUtils;
import net.evlaro.android.widget.MultiNetworkImageView;

import org.json.JSONObject;

public class CarouselImageItem extends SlickFastItem<CarouselImageItem.CarouselImageHolder> {
    private String targetUrl;
    /**
     * Slot i pairs with widthCutoffs[i], so image480url sits at 0 with 480 and image1280url at 3
     * with 1280; both arrays must keep the same length and order.
     */
    private String[] images = new String[4];
    private int[] widthCutoffs = new int[]{480, 720, 1080, 1280};

    public CarouselImageItem(JSONObject json){
        super(R.layout.coupon_carousel_image);
        // optString does not throw on a missing key, unlike getString.
        images[0] = json.optString("image480url");
        images[1] = json.optString("image720url");
        images[2] = json.optString("image1080url");
        images[3] = json.optString("image1280url");
        targetUrl = json.optString("inappurl");
    }

    @Override
    public CarouselImageHolder createViewHolder(View root) {
        return new CarouselImageHolder(root);
    }

    @Override
    public void updateViewFromHolder(View root, CarouselImageHolder holder) {
        holder.image.setImage(images, widthCutoffs, FastVolley.getImageLoader());
    }

    @Override
    public void onItemClick(Activity activity, Fragment fragment) {
        SlickUtils.startUrlIntent(activity, targetUrl);
    }

    public static class CarouselImageHolder{
        public MultiNetworkImageView image;

        public CarouselImageHolder(View view){
            image = (MultiNetworkImageView)view.findViewById(R.id.carousel_item_image);
        }
    }
}
