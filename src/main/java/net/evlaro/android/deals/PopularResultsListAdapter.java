/*
 * Feeds a ListView of popular deals: it wraps the deal list taken from a Deals object, and getView
 * binds each Deal into a recycled deal_list_row through a ViewHolder. add appends a page of
 * results, refreshes the view and prefetches their images with Picasso, while clearList empties
 * the same list. A row shows a date divider when its popular-time prefix differs from the row
 * above. Images, flag colors and dimming follow the static SlickPreferences settings, and row
 * clicks go to the DealItemClickListener given at construction.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

public class PopularResultsListAdapter extends BaseAdapter {

    private static final String TAG = PopularResultsListAdapter.class.getName();

    /**
     * Prefixed to the hex color strings held by a Deal so that Color.parseColor receives its
     * expected "#RRGGBB" or "#AARRGGBB" form.
     */
    private static final String HASH_SIGN = "#";

    private Context context;

    private List<Deal> deals;

    private DealItemClickListener itemClickListener;

    public PopularResultsListAdapter(Context context, Deals deals, DealItemClickListener itemClickListener) {
        super();
        Log.d(TAG, "PopularResultsListAdapter - init() , deals size: " + deals.getDeals().size());

        this.context = context;
        // Keeps the list object that getDeals returns rather than building a new one here, so add
        // and clearList change that list in place. deals must be non-null, since the log line
        // above already calls getDeals on it.
        this.deals = deals.getDeals();
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears out the underlying list of deals.
     */
    public void clearList() {
        // The size is read once before the loop because each remove(0) shrinks the list; removing
        // index 0 that many times empties it, and notifyDataSetChanged runs only when something
        // was removed.
        final int deals_size = this.deals.size();
        if (deals_size > 0) {
            for (int i = 0; i < deals_size; i++ ) {
                this.deals.remove(0);
            }

            notifyDataSetChanged();
        }
    }

    public void add(Deals moreResults) {
        // Null, null-list and empty inputs are ignored, and the view is not notified for them.
        if ((moreResults != null) && (moreResults.getDeals() != null) && (moreResults.getDeals().size() > 0)) {
            this.deals.addAll(moreResults.getDeals());
            notifyDataSetChanged();

            for (Deal deal : moreResults.getDeals()) {
                try {
                    // Prefetches each new image into Picasso's cache with the same transformation
                    // that getView applies, so rows can use the cached result. An exception for
                    // one deal is swallowed and the loop moves on to the next.
                    Picasso.with(context).load(deal.getImage()).transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION).fetch();
                } catch (Exception e) {
                }
            }
        }
    }

    public List<Deal> getDeals() {
        return this.deals;
    }

    @Override
    public int getCount() {
        return (this.deals != null) ? this.deals.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is empty; otherwise position is passed straight to List.get.
        return (this.deals != null && this.deals.size() > 0) ? this.deals.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change after add or clearList.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Deal deal = (Deal) getItem(position);
        // Each deal drawn by this adapter is flagged as popular on the model object itself.
        deal.setPopularDeal(true);

        ViewHolder viewHolder;

        View rowView = convertView;

        // convertView is a recycled row from the ListView, and a new row is inflated with its
        // ViewHolder attached as the tag only when it is null. Because rows are reused, every
        // later step must reset each visibility and alpha an earlier bind may have changed.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.deal_list_row, parent, false);

            viewHolder = new ViewHolder(rowView);

            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // A new listener is set on each bind so that a recycled row reports the deal it now shows,
        // not the one it held before.
        rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(deal);
            }
        });

        viewHolder.setDeal(deal);

        // Hidden first because the recycled row may have shown a divider; row 0 never gets one.
        viewHolder.itemDate.setVisibility(View.GONE);

        if (position > 0) {
            // Compares the first 10 characters of getTimePopular for this row and the previous
            // one, so both values must be at least 10 characters long. When the prefixes differ,
            // the divider shows this deal's time formatted with sDateFormatOut, marking where the
            // prefix changes in list order.
            String previousDate = ((Deal) getItem(position - 1)).getTimePopular().substring(0, 10);
            String currentDate = deal.getTimePopular().substring(0, 10);

            if (!previousDate.equals(currentDate)) {
                viewHolder.itemDate.setText(SlickUtils.formatTimePosted(deal.getTimePopular(), SlickUtils.sDateFormatOut));
                viewHolder.itemDate.setVisibility(View.VISIBLE);
            }
        }

        if (SlickPreferences.display_list_images) {
            viewHolder.itemThumbnailLayout.setVisibility(View.VISIBLE);
            try {
                Picasso.with(context).load(deal.getImage()).transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION).into(viewHolder.itemThumbnail);
            } catch (Exception e) {
                // If Picasso throws while setting up the load, the placeholder drawable ic_sd is
                // shown instead.
                viewHolder.itemThumbnail.setImageResource(R.drawable.ic_sd);
            }
        } else {
            viewHolder.itemThumbnailLayout.setVisibility(View.GONE);
        }

        viewHolder.itemTitle.setText(deal.getTitle());
        viewHolder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        viewHolder.itemPrice.setText(deal.getPrice());
        viewHolder.itemPrice.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        viewHolder.itemExtra.setVisibility(View.GONE);

        viewHolder.itemScore.setText(String.valueOf(deal.getScore()));
        viewHolder.itemScore.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        viewHolder.itemReplies.setText(String.valueOf(deal.getNumReplies()));
        viewHolder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        // Made visible before the check because a recycled row may have hidden it.
        viewHolder.itemFireDeal.setVisibility(View.VISIBLE);

        if (deal.isFireDeal()) {
            viewHolder.itemFireDeal.setImageResource(R.drawable.ic_fire);
        } else {
            viewHolder.itemFireDeal.setVisibility(View.GONE);
        }

        if (deal.isShowFlag()) {
            if (SlickPreferences.midnight_theme) {
                viewHolder.itemSticky.setVisibility(View.VISIBLE);
                viewHolder.itemSticky.setText(deal.getFlagText());
                // In the midnight theme the flag's background color is used as its text color and
                // no background is set; otherwise both text and background colors come from the
                // deal. parseColor throws if a stored value is not a valid hex color.
                viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN + deal.getFlagBackgroundColor()));
            } else {
                viewHolder.itemSticky.setVisibility(View.VISIBLE);
                viewHolder.itemSticky.setText(deal.getFlagText());
                viewHolder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN + deal.getFlagTextColor()));
                viewHolder.itemSticky.setBackgroundColor(Color.parseColor(HASH_SIGN + deal.getFlagBackgroundColor()));
            }
        } else {
            // INVISIBLE rather than GONE keeps the flag's space in the row layout.
            viewHolder.itemSticky.setVisibility(View.INVISIBLE);
        }

        // Expired deals are dimmed to half opacity and other deals are restored to full, because a
        // recycled row may carry either state. The thumbnail's alpha is changed only while images
        // are displayed.
        if (deal.isExpired()) {
            if (SlickPreferences.display_list_images) {
                viewHolder.itemThumbnail.setAlpha(0.5f);
            }
            viewHolder.itemTitle.setAlpha(0.5f);
            viewHolder.itemPrice.setAlpha(0.5f);
            viewHolder.itemFireDeal.setAlpha(0.5f);
        } else {
            if (SlickPreferences.display_list_images) {
                viewHolder.itemThumbnail.setAlpha(1.0f);
            }
            viewHolder.itemTitle.setAlpha(1.0f);
            viewHolder.itemPrice.setAlpha(1.0f);
            viewHolder.itemFireDeal.setAlpha(1.0f);
        }

        return rowView;
    }

    /**
     * Holds the row's child views so that getView does not call findViewById on each bind; the
     * holder is stored as the row's tag.
     */
    public static class ViewHolder {
        private Deal mDeal;
        private final FrameLayout itemThumbnailLayout;
        public final TextView itemReplies, itemScore, itemTitle, itemPrice, itemSticky, itemDate, itemExtra;
        public final ImageView itemThumbnail, itemFireDeal;

        public ViewHolder(View view) {
            itemThumbnailLayout = (FrameLayout) view.findViewById(R.id.deal_row_thumbnail_layout);
            itemThumbnail = (ImageView) view.findViewById(R.id.deal_row_thumbnail);
            itemFireDeal = (ImageView) view.findViewById(R.id.deal_row_fire);
            itemTitle = (TextView) view.findViewById(R.id.deal_row_title);
            itemPrice = (TextView) view.findViewById(R.id.deal_row_price);
            itemExtra = (TextView) view.findViewById(R.id.deal_row_extra);
            itemSticky = (TextView) view.findViewById(R.id.deal_row_sticky);
            itemScore = (TextView) view.findViewById(R.id.deal_row_score_level);
            itemReplies = (TextView) view.findViewById(R.id.deal_row_replies);
            itemDate = (TextView) view.findViewById(R.id.deal_row_date_divider);
        }

        public void setDeal(Deal deal) {
            // Records the deal currently bound to this row.
            mDeal = deal;
        }
    }
}
