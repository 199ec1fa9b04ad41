/*
 * RecyclerView adapter that shows the front-page deal list, with each row bound from a Deal held
 * in a shared list. add appends results and prefetches their images, and clearList empties the
 * list and resets the footer tracking. onBindViewHolder fills a row and reads the static
 * SlickPreferences flags on every bind. It also inserts a day divider and shows a loading spinner
 * near the bottom while showFooter is set. Row clicks go to the DealItemClickListener with
 * whichever Deal the holder was last bound to.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

public class FrontPageResultsListAdapter extends RecyclerView.Adapter<FrontPageResultsListAdapter.ViewHolder> {

    private static final String TAG = FrontPageResultsListAdapter.class.getName();
    private List<Deal> deals = null;
    private DealItemClickListener itemClickListener = null;
    /**
     * Highest position bound since the last clearList. onBindViewHolder uses it to decide which
     * rows count as the bottom of the list for the footer spinner.
     */
    private int lastBottomPosition = 0;
    /**
     * Read only on bind, so a change takes effect on rows bound afterwards.
     */
    private boolean showFooter = false;
    private static final String HASH_SIGN = "#";

    private Context context = null;

    public FrontPageResultsListAdapter(Context context, Deals deals, DealItemClickListener itemClickListener) {
        this.context = context;
        this.deals = deals.getDeals();
        this.itemClickListener = itemClickListener;
    }

    /**
     * Removes from index 0 once per original element, then sends a single range-removed
     * notification covering every row. The count is captured first because the list shrinks during
     * the loop. For 5 deals, five removals are followed by notifyItemRangeRemoved(0, 5). An empty
     * list sends no notification.
     */
    public void clearList() {
        lastBottomPosition = 0;
        int listSize = deals.size();
        if (listSize > 0) {
            for (int i = 0; i < listSize; i++) {
                deals.remove(0);
            }
            notifyItemRangeRemoved(0, listSize);
        }
    }


    /**
     * Null, null-list and empty results are ignored. Otherwise each image is fetched into
     * Picasso's cache without a target. The fetch uses the same transformation choice as
     * onBindViewHolder, so the cached entry matches the later request. Any failure in a fetch is
     * swallowed so one bad image does not stop the rest.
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

    public List<Deal> getDeals() {
        return deals;
    }

    @Override
    public int getItemCount() {
        return (deals != null) ? deals.size() : 0;
    }


    public void showFooter(){
        showFooter = true;
    }

    public void hideFooter() {
        showFooter = false;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Marks the deal as front-page on every bind; the flag lives on the shared Deal object.
        final Deal deal = (Deal) getItem(position);
        deal.setFrontPage(true);

        // The spinner is reset first because holders are recycled. It is then shown for any row at
        // or past lastBottomPosition-1 while showFooter is set. The check runs before
        // lastBottomPosition is updated below. With rows 0..9 already bound, binding row 10 tests
        // 10 >= 8 and shows the spinner.
        holder.itemProgressBar.setVisibility(View.GONE);
        if ((position >= lastBottomPosition-1) && showFooter) {
            holder.itemProgressBar.setVisibility(View.VISIBLE);
        }

        // Must be set on every bind, because the click listener reads mDeal at click time.
        holder.setDeal(deal);

        // Show a date divider when the posting day differs from the previous row
        holder.itemDate.setVisibility(View.GONE);
        // Row 0 never gets a divider. Other rows compare the first ten characters of their
        // posted-time string with the previous row's. Any difference shows the formatted date, so
        // both strings must be at least ten characters or substring throws.
        if (position > 0) {
            String datePreviousElement = ((Deal) getItem(position-1)).getTimePosted().substring(0, 10);
            String dateCurrentElement = deal.getTimePosted().substring(0, 10);
            if (!datePreviousElement.equals(dateCurrentElement)) {
                String date = SlickUtils.formatTimePosted(deal.getTimePosted(), SlickUtils.sDateFormatOut);
                holder.itemDate.setText(date);
                holder.itemDate.setVisibility(View.VISIBLE);
            }
        }
        // Keeps the maximum bound position. Scrolling back up leaves it unchanged.
        lastBottomPosition = (lastBottomPosition >= position) ? lastBottomPosition : position;

        if (SlickPreferences.display_list_images) {
            holder.itemThumbnailLayout.setVisibility(View.VISIBLE);
            // Any exception from building or starting the Picasso request falls back to the
            // placeholder drawable. The fallback is skipped if context is null.
            try {
                Picasso.with(context)
                        .load(deal.getImage())
                        .error(R.drawable.ic_sd)
                        .transform(((SlickPreferences.midnight_theme) ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION))
                        .into(holder.itemThumbnail);
            } catch (Exception e) {
                if (context != null) {
                    holder.itemThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
                }
            }
        } else {
            // Made visible again in the branch above, since rows are recycled.
            holder.itemThumbnailLayout.setVisibility(View.GONE);
        }


        holder.itemTitle.setText(deal.getTitle());
        holder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        holder.itemPrice.setText(deal.getPrice());
        holder.itemPrice.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        holder.itemExtra.setText(deal.getExtra());
        holder.itemExtra.setTypeface(EvlaroApplication.Fonts.OpenSans_SemiboldItalic);

        holder.itemScore.setText(String.valueOf(deal.getScore()));
        holder.itemScore.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        holder.itemReplies.setText(String.valueOf(deal.getNumReplies()));
        holder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        // Visibility is set on every bind so a recycled row does not keep a previous deal's fire
        // icon.
        holder.itemFireDeal.setVisibility(View.VISIBLE);
        if (deal.isFireDeal()) {
            holder.itemFireDeal.setImageResource(R.drawable.ic_fire);
        } else {
            holder.itemFireDeal.setVisibility(View.GONE);
        }

        holder.itemSticky.setVisibility(View.VISIBLE);
        // Color.parseColor gets "#" plus the stored hex, so the stored value must not include its
        // own '#'. An unparseable value throws IllegalArgumentException. In midnight theme the
        // flag's background color is used as the text color and no background is set.
        if (deal.isShowFlag()) {
            if (!SlickPreferences.midnight_theme) { // Non-Midnight
                holder.itemSticky.setText(deal.getFlagText());
                holder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN+deal.getFlagTextColor()));
                holder.itemSticky.setBackgroundColor(Color.parseColor(HASH_SIGN+deal.getFlagBackgroundColor()));
            } else { // Midnight
                holder.itemSticky.setVisibility(View.VISIBLE);
                holder.itemSticky.setText(deal.getFlagText());
                holder.itemSticky.setTextColor(Color.parseColor(HASH_SIGN+deal.getFlagBackgroundColor()));
            }
        } else {
            holder.itemSticky.setVisibility(View.INVISIBLE);
        }

        // Alpha is set in both branches because recycled rows would otherwise keep a faded look
        // from an expired deal. The thumbnail is only touched when images are shown.
        if (deal.isExpired()) {
           if (SlickPreferences.display_list_images) {
               holder.itemThumbnail.setAlpha(0.5f);
           }
           holder.itemTitle.setAlpha(0.5f);
           holder.itemPrice.setAlpha(0.5f);
           holder.itemFireDeal.setAlpha(0.5f);
        } else {
            if (SlickPreferences.display_list_images) {
                holder.itemThumbnail.setAlpha(1f);
            }
            holder.itemTitle.setAlpha(1f);
            holder.itemPrice.setAlpha(1f);
            holder.itemFireDeal.setAlpha(1f);
        }
    }

    @Override
    public FrontPageResultsListAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final View convertView;
        final ViewHolder viewHolder;

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.deal_list_row, viewGroup, false);

        viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClickListener.onItemClick(viewHolder.mDeal);
            }
        });
        return viewHolder;
    }

    /**
     * Returns null for an empty or null list. A position past the end of a non-empty list throws
     * from List.get.
     */
    public Object getItem(int position) {
        return (deals != null && deals.size() > 0) ? deals.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's child views, looked up once by id in the constructor.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final FrameLayout itemThumbnailLayout;

        /**
         * Deal last bound to this holder, read by the row click listener.
         */
        private Deal mDeal;


        private final ImageView itemThumbnail;
        private final ImageView itemFireDeal;
        private final TextView itemTitle;
        private final TextView itemPrice;
        private final TextView itemExtra;
        private final TextView itemSticky;
        private final TextView itemScore;
        private final TextView itemReplies;
        private final TextView itemDate;
        private final ProgressBar itemProgressBar;

        public void setDeal(Deal deal) {
            this.mDeal = deal;
        }

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemThumbnailLayout = (FrameLayout) itemView.findViewById(R.id.deal_row_thumbnail_layout);
            this.itemThumbnail = (ImageView) itemView.findViewById(R.id.deal_row_thumbnail);
            this.itemFireDeal = (ImageView) itemView.findViewById(R.id.deal_row_fire);
            this.itemTitle =  (TextView) itemView.findViewById(R.id.deal_row_title);
            this.itemPrice =  (TextView) itemView.findViewById(R.id.deal_row_price);
            this.itemExtra = (TextView) itemView.findViewById(R.id.deal_row_extra);
            this.itemSticky = (TextView) itemView.findViewById(R.id.deal_row_sticky);
            this.itemScore = (TextView) itemView.findViewById(R.id.deal_row_score_level);
            this.itemReplies = (TextView) itemView.findViewById(R.id.deal_row_replies);
            this.itemDate = (TextView) itemView.findViewById(R.id.deal_row_date_divider);
            this.itemProgressBar = (ProgressBar) itemView.findViewById(R.id.lazy_load_progress_bar);
        }
    }

}
