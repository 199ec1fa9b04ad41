/*
 * ListView adapter for local deal results, filled from a Deals list. add appends results and
 * prefetches their images into Picasso's cache. getView reuses a recycled row when one is passed
 * in, otherwise it inflates a new row and caches its views in a tagged ViewHolder. It then fills
 * title, formatted price, store name, fire icon, flag label and expired fading, reading the static
 * SlickPreferences flags on every call.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

public class LocalResultsListAdapter extends BaseAdapter {

    /*===== Adapter Variables =====
     */
    private static final String TAG = LocalResultsListAdapter.class.getName();
    private List<Deal> deals = null;

    private Context context = null;
    /**
     * Prefix joined to the store name for the extra line, giving " at " + name.
     */
    private static final String AT_STORE = " at ";
    private static final String HASH_SIGN = "#";

    public LocalResultsListAdapter(Context context, Deals deals) {
        this.context = context;
        this.deals = deals.getDeals();
    }


    /**
     * Ignores null, null-list and empty results. Each image is fetched into Picasso's cache with
     * the same transformation getView uses, so the cached entry matches the later display request.
     * Failures in a fetch are swallowed.
     */
    public void add(Deals dealResults) {
        if (dealResults != null && dealResults.getDeals() != null && dealResults.getDeals().size() > 0) {
            deals.addAll(dealResults.getDeals());
            for(Deal deal:dealResults.getDeals()) {
                try {
                    Picasso.with(context)
                            .load(deal.getImage())
                            .transform(((SlickPreferences.midnight_theme) ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION))
                            .fetch();
                } catch (Exception e) {

                }
            }
        }
    }

    @Override
    public int getCount() {
        return (deals != null) ? deals.size() : 0;
    }

    public List<Deal> getDeals() {
        return deals;
    }

    @Override
    public Object getItem(int position) {
        // Null for an empty or null list. Out-of-range positions on a non-empty list throw from
        // List.get.
        return (deals != null && deals.size() > 0) ? deals.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View optionalView, final ViewGroup parent) {
        final View convertView;
        ViewHolder viewHolder;
        final Deal deal = (Deal) getItem(position);

        /*  ===== ViewHolder Setup and Caching on First View Instantiation =====
         *  The row's views are looked up once with findViewById and kept in the ViewHolder tag.
         */
        if (optionalView == null) {

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.local_deal_list_row, parent, false);

            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row must have been created by this method, since its tag is cast straight
            // to ViewHolder.
            convertView = optionalView;
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (SlickPreferences.display_list_images) {
            viewHolder.itemThumbnailLayout.setVisibility(View.VISIBLE);
            try {
                Picasso.with(context)
                        .load(deal.getImage())
                        .transform(((SlickPreferences.midnight_theme) ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION))
                        .into(viewHolder.itemThumbnail);
            } catch (Exception e) {
                // On failure, the request is cancelled and the image cleared. This keeps a
                // recycled row from showing the previous deal's thumbnail or having a stale load
                // land in it.
                Picasso.with(context).cancelRequest(viewHolder.itemThumbnail);
                viewHolder.itemThumbnail.setImageDrawable(null);
            }

            // Padding is in pixels (10 left and right) and is reapplied on every bind while images
            // are shown.
            viewHolder.itemThumbnail.setPadding(10, 0, 10, 0);
        } else {
            // Made visible again above when images are turned back on.
            viewHolder.itemThumbnailLayout.setVisibility(View.GONE);
        }

        viewHolder.itemTitle.setText(deal.getTitle());
        viewHolder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        viewHolder.itemPrice.setText(SlickUtils.formatPrice(deal.getPrice()));
        viewHolder.itemPrice.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        viewHolder.itemExtra.setText(AT_STORE + deal.getStoreName());
        viewHolder.itemExtra.setTypeface(EvlaroApplication.Fonts.OpenSans_SemiboldItalic);

        // Hidden first and shown only for fire deals, so recycled rows do not keep an old icon.
        viewHolder.itemFireDeal.setVisibility(View.GONE);
        if (deal.isFireDeal()) {
            viewHolder.itemFireDeal.setImageResource(R.drawable.ic_fire);
            viewHolder.itemFireDeal.setVisibility(View.VISIBLE);
        }

        // The flag color is built as "#" plus the stored value, so parseColor throws
        // IllegalArgumentException if that is not a valid color. In midnight theme the background
        // color becomes the text color and no background is drawn.
        if (deal.isShowFlag()) {
            if (!SlickPreferences.midnight_theme) { //Non-Midnight
                viewHolder.itemSticky.setVisibility(View.VISIBLE);
                viewHolder.itemSticky.setText(deal.getFlagText());
                viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN+deal.getFlagTextColor()));
                viewHolder.itemSticky.setBackgroundColor(Color.parseColor(HASH_SIGN+deal.getFlagBackgroundColor()));

            } else {    //Midnight
                viewHolder.itemSticky.setVisibility(View.VISIBLE);
                viewHolder.itemSticky.setText(deal.getFlagText());
                viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN+deal.getFlagBackgroundColor()));
            }
        } else {
            viewHolder.itemSticky.setVisibility(View.INVISIBLE);
        }

        // Both branches set alpha because rows are reused. Without the reset, a row that once
        // showed an expired deal would stay faded.
        if (deal.isExpired()) {
            if (SlickPreferences.display_list_images) {
                viewHolder.itemThumbnail.setAlpha(.5f);
            }
            viewHolder.itemTitle.setAlpha(.5f);
            viewHolder.itemPrice.setAlpha(.5f);
            viewHolder.itemFireDeal.setAlpha(.5f);
        } else {
            if (SlickPreferences.display_list_images) {
                viewHolder.itemThumbnail.setAlpha(1f);
            }
            viewHolder.itemTitle.setAlpha(1f);
            viewHolder.itemPrice.setAlpha(1f);
            viewHolder.itemFireDeal.setAlpha(1f);
        }

        return convertView;
    }


    /**
     * Holds the row's child views so findViewById runs only when a row is first inflated.
     */
    public static class ViewHolder {
        private final FrameLayout itemThumbnailLayout;

        public final ImageView itemThumbnail;
        public final ImageView itemFireDeal;
        public final TextView itemTitle;
        public final TextView itemPrice;
        public final TextView itemExtra;
        public final TextView itemSticky;

        public ViewHolder(View view) {
            this.itemThumbnailLayout = (FrameLayout) view.findViewById(R.id.deal_row_thumbnail_layout);
            this.itemThumbnail = (ImageView) view.findViewById(R.id.deal_row_thumbnail);
            this.itemFireDeal = (ImageView) view.findViewById(R.id.deal_row_fire);
            this.itemTitle =  (TextView) view.findViewById(R.id.deal_row_title);
            this.itemPrice =  (TextView) view.findViewById(R.id.deal_row_price);
            this.itemExtra = (TextView) view.findViewById(R.id.deal_row_extra);
            this.itemSticky = (TextView) view.findViewById(R.id.deal_row_sticky);
        }
    }
}
