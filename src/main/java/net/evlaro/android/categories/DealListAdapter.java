/*
 * Feeds a list of deals into an AdapterView and builds or recycles one row per deal, filling its
 * thumbnail, title, thumb rating, score, reply count, flag banner, post date, poster name and read
 * dot. Rows are reused through a ViewHolder kept in each view's tag, so getView sets or resets
 * every field on each call rather than relying on a fresh layout. Whether the read dot shows
 * depends on a Taplytics variable and on a read-thread map reloaded from EvlaroUtils for each row.
 * addDeals and updateDeal change the backing list in place and do not redraw the list, so changes
 * appear once the caller notifies the view.
 */
package net.evlaro.android.categories;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    /**
     * Map of read threads. Only its values are checked, against each deal's thread id, and getView
     * replaces it with a fresh load on every call.
     */
    private Map<Integer, Integer> readThreads;
    /**
     * Taplytics variable that gates the read dot. It defaults to false, and its update listener
     * does nothing, so a new value is seen only the next time getView reads it.
     */
    private TaplyticsVar<Boolean> showReadIndicatorVar;


    public DealListAdapter(Context con, Deals deals) {
        this.context = con;
        // Holds the very list returned by getDeals, so addDeals and updateDeal change that same
        // list object.
        this.deals = deals.getDeals();

        // A null load is replaced by an empty map so that later containsValue calls never act on
        // null.
        readThreads = EvlaroUtils.loadReadUnreadList(context);
        if (readThreads == null) {
            readThreads = new HashMap<Integer, Integer>();
        }

        showReadIndicatorVar = new TaplyticsVar<Boolean>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object value) {

            }
        });

    }

    public void addDeals(Deals deals) {

        // Only a non-empty batch is appended. A null Deals, a null list or an empty list leaves
        // the adapter unchanged, and the view is not redrawn here.
        if (deals != null && deals.getDeals() != null && deals.getDeals().size() > 0) {
            this.deals.addAll(deals.getDeals());
        }

    }

    public Object getItem(int pos) {
        // Returns null for an empty list. A position past the end throws from List.get.
        return deals != null && deals.size() > 0 ? deals.get(pos) : null;
    }

    public int getCount() {
        return deals != null ? deals.size() : 0;
    }

    public long getItemId(int pos) {
        // The position doubles as the id, so ids change if the list is reordered.
        return pos;
    }


    public View getView(final int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        Deal deal = (Deal) getItem(pos);

        // A recycled row already carries its ViewHolder in its tag, so only a new row is inflated
        // and has its child views looked up.
        if (view == null) {

            LayoutInflater viewInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            // With attachToRoot false, the parent supplies the row's layout params but the row is
            // not added to it; the AdapterView adds it.
            view = viewInflater.inflate(R.layout.category_deal_list_row, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);

        } else {

            holder = (ViewHolder) view.getTag();

        }

        if (AppPreferences.listImages) {
            holder.thumbnailLayout.setVisibility(View.VISIBLE);
            // If building or starting the Picasso request throws, the default icon is set
            // directly. A failed download is handled by error(), which shows the same icon.
            try{
                //load the image
                Picasso.with(context)
                        .load(deal.getImage())
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .error(R.drawable.ic_sd) //put default Image
                        .into(holder.thumbnail);
            } catch (Exception ex) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sd));
            }
        } else {
            holder.thumbnailLayout.setVisibility(View.GONE);
        }


        //set title
        holder.title.setText(deal.getTitle());
        holder.title.setTypeface(EvlaroApplication.fonts.openSansSemibold);

        //set thumbsup
        if (deal.getScoreLevel() == 0) {
            holder.thumbsContainer.setVisibility(View.GONE);
        } else {
            holder.thumbsContainer.setVisibility(View.VISIBLE);

            //set thumbs up
            if (deal.isFrontPage() || deal.isPopularDeal()) {
                holder.ratingThumbs.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
                holder.ratingThumbs.get(0).setImageAlpha(255);
                holder.ratingThumbs.get(1).setVisibility(View.GONE);
                holder.ratingThumbs.get(2).setVisibility(View.GONE);
                holder.ratingThumbs.get(3).setVisibility(View.GONE);
                holder.ratingThumbs.get(4).setVisibility(View.GONE);
            } else {
                // Every thumb is first reset to visible, opaque and thumbs-up, so a recycled row
                // does not keep hidden, faded or thumbs-down thumbs from an earlier deal.
                for (int i = 0; i < 5; i++) {
                    if (holder.ratingThumbs.get(i) != null) {
                        holder.ratingThumbs.get(i).setVisibility(View.VISIBLE);
                        holder.ratingThumbs.get(i).setImageAlpha(255);
                        holder.ratingThumbs.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_up);
                    }
                }

                double scoreLevel = deal.getScoreLevel();
                // A level of 5 keeps all five thumbs full. Otherwise thumb i gets |level| minus i:
                // zero or less hides it, exactly 0.5 fades it to alpha 100, and anything larger
                // stays full. A negative level turns every thumb to thumbs-down. For example, -2.5
                // gives 2.5, 1.5, 0.5, -0.5, -1.5, which shows two full thumbs-down, one faded
                // thumb and two hidden ones.
                if (scoreLevel != 5) {
                    double postiveScoreLevel = Math.abs(scoreLevel);
                    for (int i = 0; i < 5; i++) {
                        double numVotesForThumb = postiveScoreLevel - i;
                        if (holder.ratingThumbs.get(i) != null) {
                            if (numVotesForThumb <= 0) {
                                holder.ratingThumbs.get(i).setVisibility(View.GONE);
                            } else if (numVotesForThumb == .5) {
                                holder.ratingThumbs.get(i).setImageAlpha(100);
                            }
                            if (scoreLevel < 0) {
                                holder.ratingThumbs.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                            }
                        }
                    }
                }
            }
        }

        //set score level, replies
        holder.score.setText(String.valueOf(deal.getScore()));
        holder.score.setTypeface(EvlaroApplication.fonts.openSansBold);

        holder.replies.setText(String.valueOf(deal.getNumReplies()));
        holder.replies.setTypeface(EvlaroApplication.fonts.openSansBold);

        //set sticky banner text and color
        if (deal.isShowFlag()) {
            // Flag colors arrive as hex digits without the '#', and Color.parseColor throws
            // IllegalArgumentException for text it cannot parse. mutate() gives this row's
            // background its own state, so recoloring it leaves other rows that share the drawable
            // untouched. The background must be a GradientDrawable or the cast throws.
            holder.sticky.setText(deal.getFlagText());
            holder.sticky.setTextColor(Color.parseColor("#" + deal.getFlagTextColor())); //set text color
            //set rounded rectangle background color
            ((GradientDrawable) holder.sticky.getBackground().mutate()).setColor(Color.parseColor("#" + deal.getFlagBackgroundColor())); //set background color
            holder.stickyWrapper.setVisibility(View.VISIBLE); //set visibility
        } else {
            holder.stickyWrapper.setVisibility(View.GONE); //set visibility
        }

        //set date
        if (deal.getTimePosted() != null && deal.getTimePosted().trim().length() > 0) {
            // With a blank post time these fields are cleared below so a recycled row's old
            // date does not show.
            holder.dateDivider.setText(EvlaroUtils.formatApiDate(deal.getTimePosted(), EvlaroUtils.slashDateFormat));
            if (holder.time != null) {
                holder.time.setText("at " + EvlaroUtils.formatApiDate(deal.getTimePosted(), EvlaroUtils.hour12Format));
            }
        } else {
            holder.dateDivider.setText("");
            if (holder.time != null) {
                holder.time.setText("");
            }
        }

        // Expired deals fade the title, and the thumbnail when it is shown. The else branch
        // restores full opacity for recycled rows.
        if (deal.isExpired()){
            if (AppPreferences.listImages) {
                holder.thumbnail.setAlpha(.5f);
            }
            holder.title.setAlpha(.5f);
        } else {
            if (AppPreferences.listImages) {
                holder.thumbnail.setAlpha(1f);
            }
            holder.title.setAlpha(1f);
        }

        //set post user name
        holder.postUserName.setText(deal.getPostUserName());

        //put a dot next to deals that the user has opened
        readThreads = EvlaroUtils.loadReadUnreadList(context);
        // The list is reloaded for every row, so a thread opened after the adapter was built shows
        // as read. A null load counts as nothing read.
        if (readThreads == null) {
            readThreads = new HashMap<Integer, Integer>();
        }
        if (showReadIndicatorVar.get()) {
            holder.readDot.setVisibility(View.VISIBLE);
            // Matches against the map's values, not its keys.
            if (readThreads.containsValue(deal.getThreadId())) {
                holder.readDot.setImageResource(R.drawable.read_dot);
            } else {
                holder.readDot.setImageResource(R.drawable.unread_dot);
            }
        } else {
            holder.readDot.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Caches a row's child views once at inflation so recycled rows skip the lookups. findViewById
     * gives null for an id the layout lacks, which is why time and the thumbs are null-checked in
     * getView.
     */
    static class ViewHolder {

        private final LinearLayout thumbsContainer;
        private final LinearLayout stickyWrapper;
        private final ImageView thumbnail;
        private final TextView title;
        private final TextView sticky;
        private final TextView score;
        private final TextView replies;
        private final TextView dateDivider;
        private final TextView time;
        private final TextView postUserName;
        private FrameLayout thumbnailLayout;

        protected List<ImageView> ratingThumbs;
        public ImageView readDot;

        public ViewHolder(View view) {
            thumbnail = (ImageView) view.findViewById(R.id.deal_item_thumbnail);
            title = (TextView) view.findViewById(R.id.deal_item_title);
            sticky = (TextView) view.findViewById(R.id.deal_item_sticky);
            score = (TextView) view.findViewById(R.id.deal_item_score_level);
            replies = (TextView) view.findViewById(R.id.deal_item_replies);
            dateDivider = (TextView) view.findViewById(R.id.deal_item_date_divider);
            time = (TextView) view.findViewById(R.id.deal_item_time);
            postUserName = (TextView) view.findViewById(R.id.deal_item_postname);
            thumbnailLayout = (FrameLayout) view.findViewById(R.id.deal_item_thumbnail_layout);
            readDot = (ImageView) view.findViewById(R.id.read_unread_dot);
            // Thumbs are stored in order 1 to 5, so index i in getView is thumb i+1.
            ratingThumbs = new ArrayList<ImageView>();
            ratingThumbs.add((ImageView)view.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            ratingThumbs.add((ImageView)view.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            ratingThumbs.add((ImageView)view.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            ratingThumbs.add((ImageView)view.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            ratingThumbs.add((ImageView)view.findViewById(R.id.deal_thumb_rating_thumbnail_5));
            thumbsContainer = (LinearLayout)view.findViewById(R.id.thumbs_container);
            stickyWrapper = (LinearLayout) view.findViewById(R.id.deal_item_sticky_wrapper);

        }
    }

    /**
     * Finds the first deal with the same id and copies only its favorite and vote flags; all other
     * fields keep their old values. If no deal matches, the list is unchanged. The view is not
     * redrawn here.
     */
    public void updateDeal(Deal updatedDeal) {

        for(Deal deal : deals)
            if(deal.getId() == updatedDeal.getId()) {
                deal.setFavorite(updatedDeal.isFavorite());
                deal.setHasVotedDown(updatedDeal.isHasVotedDown());
                deal.setHasVotedUp(updatedDeal.isHasVotedUp());
                break;
            }
    }

}
