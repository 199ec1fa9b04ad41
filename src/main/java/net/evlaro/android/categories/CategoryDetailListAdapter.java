/*
 * Binds a growing list of Deal objects to list rows, each showing a thumbnail, title, score, reply
 * count, an optional flag badge, the posting date and the poster's name. Rows are inflated once
 * and then reused, with a ViewHolder stored as each row's tag to keep its child views. add appends
 * later pages of results, and updateDeal copies favorite and vote state from an updated deal onto
 * the matching deal in the list.
 */
package net.evlaro.android.categories;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class CategoryDetailListAdapter extends BaseAdapter {
    private static final String TAG = CategoryDetailListAdapter.class.getName();
    /**
     * Holds whatever list Deals.getDeals() returned at construction; add appends to this same list
     * object.
     */
    private List<Deal> deals;
    private Context context;

    public CategoryDetailListAdapter(Context context, Deals deals) {
        this.context = context;
        this.deals = deals.getDeals();
    }

    /**
     * A null page, a page with a null list, or an empty list leaves the adapter unchanged.
     */
    public void add(Deals additionalResults) {
        if (additionalResults != null && additionalResults.getDeals() != null && additionalResults.getDeals().size() > 0) {
            deals.addAll(additionalResults.getDeals());
        }
    }

    @Override
    public Object getItem(int position) {
        return deals != null && deals.size() > 0 ? deals.get(position) : null;
    }

    @Override
    public int getCount() {
        return deals != null ? deals.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are row positions, not deal ids, so an id shifts if deals are inserted before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final Deal deal = (Deal)getItem(position);

        // A null convertView means no recycled row is available, so one is inflated and its child
        // lookups are cached in a ViewHolder tag; later calls reuse that tag.
        if (convertView == null) {
            final LayoutInflater layoutInflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_deal_list_row, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // The midnight theme selects rounded thumbnails, and otherwise the image is left
        // untransformed; a failed load shows ic_sd through the error drawable.
        try {
            Picasso.with(context)
                    .load(deal.getImage())
                    .transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION)
                    .error(R.drawable.ic_sd)
                    .into(viewHolder.itemThumbnail);
        } catch (Exception e) {
            // Exceptions thrown while the request is built, such as a null deal, fall back to the
            // same placeholder set directly.
            viewHolder.itemThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
        }

        viewHolder.itemTitle.setText(deal.getTitle());
        viewHolder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
        viewHolder.itemScore.setText(String.valueOf(deal.getScore()));
        viewHolder.itemScore.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
        viewHolder.itemReplies.setText(String.valueOf(deal.getNumReplies()));
        viewHolder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
        if (deal.isShowFlag()) {
            viewHolder.itemSticky.setText(deal.getFlagText());
            // The flag colors are stored without a leading '#', so a value of FF0000 is parsed as
            // #FF0000.
            viewHolder.itemSticky.setTextColor(Color.parseColor("#"+deal.getFlagTextColor()));
            viewHolder.itemSticky.setBackgroundColor(Color.parseColor("#"+deal.getFlagBackgroundColor()));
            viewHolder.itemSticky.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so a recycled row's layout does
            // not shift when the flag is absent.
            viewHolder.itemSticky.setVisibility(View.INVISIBLE);
        }

        // The date is set only when present. With a blank time, the date field is cleared.
        if (deal.getTimePosted() != null && deal.getTimePosted().trim().length() > 0) {
            viewHolder.itemDate.setText(SlickUtils.formatTimePosted(deal.getTimePosted(), SlickUtils.shortDateFormatOut));
        } else {
            viewHolder.itemDate.setText("");
        }

        viewHolder.itemPostname.setText(deal.getPostUserName());

        return convertView;
    }

    /**
     * Does a linear search and stops at the first deal whose id matches; only the favorite and
     * vote flags are copied, and when no id matches nothing changes.
     */
    public void updateDeal(Deal dealToUpdate) {
        for (Deal deal : deals) {
            if (deal.getId() == dealToUpdate.getId()) {
                deal.setFavorite(dealToUpdate.isFavorite());
                deal.setHasVotedDown(dealToUpdate.isHasVotedDown());
                deal.setHasVotedUp(dealToUpdate.isHasVotedUp());
                break;
            }
        }
    }

    /**
     * Caches the row's child views once per inflated row, so recycled rows skip repeated
     * findViewById calls.
     */
    static class ViewHolder {
        private final ImageView itemThumbnail;
        private final TextView itemTitle;
        private final TextView itemSticky;
        private final TextView itemScore;
        private final TextView itemReplies;
        private final TextView itemDate;
        private final TextView itemPostname;

        public ViewHolder(View convertView) {
            this.itemThumbnail = (ImageView)convertView.findViewById(R.id.deal_item_thumbnail);
            this.itemTitle = (TextView)convertView.findViewById(R.id.deal_item_title);
            this.itemSticky = (TextView)convertView.findViewById(R.id.deal_item_sticky);
            this.itemScore = (TextView)convertView.findViewById(R.id.deal_item_score_level);
            this.itemReplies = (TextView)convertView.findViewById(R.id.deal_item_replies);
            this.itemDate = (TextView)convertView.findViewById(R.id.deal_item_date_divider);
            this.itemPostname = (TextView)convertView.findViewById(R.id.deal_item_postname);
        }
    }
}
