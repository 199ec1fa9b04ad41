/*
 * Fills list rows for a store's offers, choosing per row between the coupon layout and the deal
 * layout by the offer's type string. Each getView call sets every field of a possibly recycled row
 * again, including its image request, the code field's visibility and the click listener, so
 * nothing from an earlier offer stays on reuse. The store info only supplies the fallback image,
 * and discountText turns a coupon's discount into its price label.
 */
package net.evlaro.android.browse;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.R;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

/**
 * Rows of one tab of a store's screen: a deal offer shows its price, score and replies and opens
 * its thread on tap (OfferClickListener); a coupon offer shows its discount and reveals its code on
 * tap. Offers without an image show the store's logo.
 */
public class StoreDetailAdapter extends BaseAdapter {

    private final Context context;
    private final StoreScreen.StoreInfo storeInfo;
    private final List<StoreScreen.Offer> offers;
    private final int offerType;

    public StoreDetailAdapter(Context context, StoreScreen.StoreInfo storeInfo, List<StoreScreen.Offer> offers, int offerType) {
        this.context = context;
        this.storeInfo = storeInfo;
        // A null list becomes an empty one, so getCount returns 0 and no row is built.
        this.offers = offers != null ? offers : new ArrayList<StoreScreen.Offer>();
        this.offerType = offerType;
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public Object getItem(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return offers.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so everything below sets each field again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.store_offer_row, parent, false);
        final StoreScreen.Offer offer = offers.get(position);
        ImageView image = (ImageView) view.findViewById(R.id.offer_image);
        TextView title = (TextView) view.findViewById(R.id.offer_title);
        TextView description = (TextView) view.findViewById(R.id.offer_description);
        TextView price = (TextView) view.findViewById(R.id.offer_price);
        TextView details = (TextView) view.findViewById(R.id.offer_details);
        final TextView code = (TextView) view.findViewById(R.id.offer_code);

        title.setText(offer.getTitle());
        title.setTypeface(EvlaroApplication.Typefaces.title);
        description.setText(offer.getDescription());
        description.setVisibility(TextUtils.isEmpty(offer.getDescription()) ? View.GONE : View.VISIBLE);

        // The offer's own image wins; without one the store logo is used, and with no store info
        // the URL stays null so only the placeholder shows.
        String imageUrl = !TextUtils.isEmpty(offer.getImageUrl()) ? offer.getImageUrl()
                : storeInfo != null ? storeInfo.getStoreLogoUrl() : null;
        // Cancelling first stops an older Picasso load for this recycled ImageView from landing
        // after the new one; the placeholder covers the wait or a failed load.
        Picasso.with(context).cancelRequest(image);
        image.setImageResource(R.drawable.ic_sd);
        if (!TextUtils.isEmpty(imageUrl)) {
            Picasso.with(context).load(imageUrl).error(R.drawable.ic_sd)
                    .transform(AppSettings.midnightMode ? AppUtils.dealImageTransformMidnight : AppUtils.dealImageTransform)
                    .into(image);
        }

        // Matching ignores case, so "Coupon" also takes this branch; a null type goes to the deal
        // branch, since equalsIgnoreCase(null) is false.
        if ("coupon".equalsIgnoreCase(offer.getType())) {
            price.setText(discountText(offer.getDiscount()));
            details.setText(offer.isVerified() ? context.getString(R.string.store_offer_verified) : "");
            code.setVisibility(View.VISIBLE);
            code.setText(offer.isHasCouponCode() ? context.getString(R.string.store_offer_show_code)
                    : context.getString(R.string.store_offer_no_code));
            // Reads the offer captured for this bind; without a code a tap leaves the no-code
            // label as it is.
            View.OnClickListener reveal = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offer.isHasCouponCode()) {
                        code.setText(offer.getCouponCode());
                    }
                }
            };
            view.setOnClickListener(reveal);
        } else {
            price.setText(offer.getPrice());
            details.setText(context.getString(R.string.store_offer_counts, offer.getScore(), offer.getNumReplies()));
            // Hidden again here because a recycled coupon row left it visible.
            code.setVisibility(View.GONE);
            // The tab fragment that owns the list is found from parent and handed to the listener
            // with this row's offer.
            view.setOnClickListener(new OfferClickListener(
                    (BrowseStoreDetailTabFragment) FragmentManager.findFragment(parent), offer));
        }
        return view;
    }

    /** "25% off" or "$10 off"; empty when the offer has no discount. */
    private static String discountText(StoreScreen.Discount discount) {
        // A missing discount or a value of zero or below gives an empty label.
        if (discount == null || discount.getValue() <= 0) {
            return "";
        }
        // Type "percent" in any case puts the value before "% off"; any other type, null included,
        // gives "$", the value and " off".
        return "percent".equalsIgnoreCase(discount.getType()) ? discount.getValue() + "% off" : "$" + discount.getValue() + " off";
    }
}
