/*
 * Backs a list view of deal rows. It holds the deal list taken from a Deals object, appends
 * further pages through addDeals and empties the list in place through clear. getView binds each
 * row through a cached ViewHolder and resets every visibility it touches, because rows are
 * recycled; it also wires the row tap to the DealClickListener with the deal and position.
 * Thumbnail loading and prefetching both go through Picasso, with a transformation chosen by the
 * midnight theme flag. A read/unread dot appears only when the Taplytics boolean is true, and its
 * state comes from the read list that EvlaroUtils loads on every bind.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class DealListAdapter extends BaseAdapter {
    private static final String TAG = DealListAdapter.class.getName();

    private List<Deal> deals;
    private Context context;
    private DealClickListener listener;
    /**
     * Read list loaded by EvlaroUtils; a deal counts as read when its thread id is among the map's
     * values, not its keys. It is never null once the constructor has run.
     */
    private Map<Integer, Integer> readStates;
    /**
     * Taplytics switch for the read dot, created with a default of false.
     */
    private TaplyticsVar<Boolean> readIndicatorVar;

    public DealListAdapter(final Context context, Deals deals, DealClickListener listener) {
        this.context = context;
        // Keeps the Deals object's list itself, so addDeals and clear change that same list.
        this.deals = deals.getDeals();
        this.listener = listener;

        // A null result means no stored list; an empty map keeps the later containsValue lookups
        // from failing.
        readStates = EvlaroUtils.loadReadUnreadList(context);
        if (readStates == null) {
            readStates = new HashMap<Integer, Integer>();
        }

        // Create the variable
        readIndicatorVar = new TaplyticsVar<Boolean>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            // The listener does nothing, so a new value is picked up only when getView next calls
            // get().
            @Override
            public void variableUpdated(Object newValue) {
            }
        });

    }

    /**
     * Empties the list in place by removing the head once per element: size 3 removes index 0
     * three times. The list object is kept, so references obtained from getDeals stay valid.
     * Observers are notified only when something was removed.
     */
    public void clear() {
        int size = deals.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                deals.remove(0);
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * handles if passed deals return null or none - simply returns
     */
    public void addDeals(final Deals deals) {
        // A null Deals, a null list or an empty list all return without changing anything.
        if (deals != null && deals.getDeals() != null && deals.getDeals().size() > 0) {
            // This method itself does not call notifyDataSetChanged.
            this.deals.addAll(deals.getDeals());
            for (final Deal deal : deals.getDeals()){
                // Warms Picasso with each image using the same theme-based transformation that
                // getView applies; an exception on one image is swallowed and the loop moves on.
                try {
                    Picasso.with(context).load(deal.getImage())
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).fetch();
                } catch (final Exception ex) {
                    // image prefetch failures are ignored
                }
            }
        }
    }

    public List<Deal> getDeals(){
        return deals;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows.
        return deals != null ? deals.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty; otherwise position must be in range, or get
        // throws.
        return deals != null && deals.size() > 0 ? deals.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder holder;
        final Deal deal = (Deal) getItem(position);
        deal.setFeaturedDeal(true);

        // Inflate the row and cache its child lookups only for a new row; a recycled row already
        // carries its ViewHolder in its tag.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.deal_list_row, viewGroup, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        }else{
            holder = (ViewHolder) v.getTag();
        }


        holder.setDeal(deal);
        holder.setPosition(position);
        final ViewHolder clickHolder = holder;

        // A fresh listener is set on each bind so it captures this row's deal. The position is
        // read from the holder at tap time, and getView has just set it. Heap records the click
        // before the listener is called, and jumpToLastPost is false on this path.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                listener.onDealClick(deal, false, clickHolder.position);
            }
        });

        // With images on, the thumbnail shows and the padding views are removed. With images off,
        // the thumbnail is removed and the paddings turn invisible but keep their space.
        if (AppPreferences.listImages) {
            holder.thumbnailLayout.setVisibility(View.VISIBLE);
            try {
                Picasso.with(context).load(deal.getImage())
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).into(holder.thumbnail);
            } catch (final Exception ex) {
                // If Picasso throws, the row falls back to the ic_sd drawable.
                holder.thumbnail.setImageResource(R.drawable.ic_sd);
            }
            holder.topPadding.setVisibility(View.GONE);
            holder.bottomPadding.setVisibility(View.GONE);
        }else{
            holder.thumbnailLayout.setVisibility(View.GONE);
            holder.topPadding.setVisibility(View.INVISIBLE);
            holder.bottomPadding.setVisibility(View.INVISIBLE);
        }

        holder.titleView.setText(deal.getTitle());
        holder.titleView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        holder.priceView.setText(deal.getPrice());
        holder.priceView.setTypeface(EvlaroApplication.Fonts.openSansBold);
        // Builds the line under the title. Extra "Free shipping" with store "Acme" gives "Free
        // shipping at Acme"; only the store gives "at Acme"; only the extra gives "Free shipping "
        // with a trailing space. With neither, the string stays empty and the view is hidden
        // below.
        String extra = "";
        if (deal.getExtra() != null && !deal.getExtra().equals("")) {
            extra = deal.getExtra() + " ";
        }
        if (deal.getStoreName() != null && !deal.getStoreName().equals("")) {
            extra = extra + "at " + deal.getStoreName();
        }
        holder.extraView.setText(extra);
        holder.extraView.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);
        holder.scoreView.setText(String.valueOf(deal.getScore()));
        holder.scoreView.setTypeface(EvlaroApplication.Fonts.openSansBold);
        holder.repliesView.setText(String.valueOf(deal.getNumReplies()));
        holder.repliesView.setTypeface(EvlaroApplication.Fonts.openSansBold);
        holder.dateDivider.setVisibility(View.GONE);
        // Each view is first made visible and then hidden if its data is missing, so a recycled
        // row never keeps the previous deal's state.
        holder.fireIcon.setVisibility(View.VISIBLE);

        if(deal.isFireDeal()){
            holder.fireIcon.setImageResource(R.drawable.ic_fire);
        }else{
            holder.fireIcon.setVisibility(View.GONE);
        }

        holder.priceView.setVisibility(View.VISIBLE);
        if(deal.getPrice() == null || deal.getPrice().equals("")){
            holder.priceView.setVisibility(View.GONE);
        }

        holder.extraView.setVisibility(View.VISIBLE);
        if(extra.equals("")){
            holder.extraView.setVisibility(View.GONE);
        }

        // Set the flag stuff
        if (deal.isShowFlag()) {
            holder.stickyView.setVisibility(View.VISIBLE);
            holder.stickyView.setText(deal.getFlagText());
            // Flag colours are stored without the leading '#', which is prepended before parsing.
            holder.stickyView.setTextColor(Color.parseColor("#" + deal.getFlagTextColor()));
            // mutate() gives this row its own drawable state, so recolouring it does not change
            // other rows that share the same background.
            GradientDrawable sd = (GradientDrawable) holder.stickyView.getBackground().mutate();
            sd.setColor(Color.parseColor("#" + deal.getFlagBackgroundColor()));
        } else {
            holder.stickyView.setVisibility(View.INVISIBLE);
        }

        // Reloaded on every bind so that a deal marked read after the adapter was built shows the
        // read dot. A null result falls back to an empty map, which leaves every deal unread.
        readStates = EvlaroUtils.loadReadUnreadList(context);
        if (readStates == null) {
            readStates = new HashMap<Integer, Integer>();
        }

        // The dot is shown only when the Taplytics value is true; otherwise it is removed from the
        // layout.
        if (readIndicatorVar.get()) {

            holder.readDot.setVisibility(View.VISIBLE);

            if (readStates.containsValue(deal.getThreadId())) {
                holder.readDot.setImageResource(R.drawable.read_dot);
            } else {
                holder.readDot.setImageResource(R.drawable.unread_dot);
            }
        } else {
            holder.readDot.setVisibility(View.GONE);
        }

        return v;
    }


    /**
     * Caches a row's child views so that recycled rows skip findViewById; deal and position hold
     * the row's current binding.
     */
    public static class ViewHolder {
        public final ImageView thumbnail;
        public final ImageView fireIcon;
        public final TextView titleView;
        public final TextView priceView;
        public final TextView extraView;
        public final TextView stickyView;
        public final TextView scoreView;
        public final TextView repliesView;
        public final TextView dateDivider;
        private final FrameLayout thumbnailLayout;
        private final View topPadding;
        private final View bottomPadding;
        public ImageView readDot;
        protected List<ImageView> ratingThumbs;

        private Deal deal;
        private int position;

        /**
         * Finds every child once. All five rating thumbs are looked up, the first gets the
         * thumbs-up image and the other four are hidden, so each row shows a single thumb.
         */
        public ViewHolder(View v){
            thumbnailLayout = (FrameLayout) v.findViewById(R.id.deal_row_thumbnail_layout);
            thumbnail = (ImageView) v.findViewById(R.id.deal_row_thumbnail);
            fireIcon = (ImageView) v.findViewById(R.id.deal_row_fire);
            titleView = (TextView) v.findViewById(R.id.deal_row_title);
            priceView = (TextView) v.findViewById(R.id.deal_row_price);
            extraView = (TextView) v.findViewById(R.id.deal_row_extra);
            stickyView = (TextView) v.findViewById(R.id.deal_row_sticky);
            scoreView = (TextView) v.findViewById(R.id.deal_row_score_level);
            repliesView = (TextView) v.findViewById(R.id.deal_row_replies);
            dateDivider = (TextView) v.findViewById(R.id.deal_row_date_divider);
            topPadding = v.findViewById(R.id.no_image_padding_top);
            bottomPadding = v.findViewById(R.id.no_image_padding_bottom);
            readDot = (ImageView) v.findViewById(R.id.read_unread_dot);
            ratingThumbs = new ArrayList<>();
            ratingThumbs.add((ImageView) v.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            ratingThumbs.add((ImageView) v.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            ratingThumbs.add((ImageView) v.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            ratingThumbs.add((ImageView) v.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            ratingThumbs.add((ImageView) v.findViewById(R.id.deal_thumb_rating_thumbnail_5));
            ratingThumbs.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
            ratingThumbs.get(1).setVisibility(View.GONE);
            ratingThumbs.get(2).setVisibility(View.GONE);
            ratingThumbs.get(3).setVisibility(View.GONE);
            ratingThumbs.get(4).setVisibility(View.GONE);
        }

        public void setDeal(Deal deal){
            this.deal = deal;
        }

        public void setPosition(int position){
            this.position = position;
        }
    }
}
