/*
 * Backs a forum thread list with one row per Thread from a Threads result, choosing a layout with
 * or without a thumbnail once, at construction. getView inflates a fresh row on each call and
 * wraps it in a ViewHolder that looks up its child views. It then fills the title, reply count,
 * rating thumbs, score, date, poster name and an optional colored flag label. add appends later
 * pages to the same list that getCount and getItem read, and updateThread copies favorite and vote
 * flags from a Deal onto the thread with the same id.
 */
package net.evlaro.android.forums;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.Threads;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

public class ForumThreadListAdapter extends BaseAdapter {

    private static final String TAG = ForumThreadListAdapter.class.getName();
    /**
     * Taken from the Threads given to the constructor; add appends to this same list, so getCount
     * grows with each added page.
     */
    private List<Thread> threads;
    /**
     * The context this adapter was constructed with; each instance keeps its own.
     */
    private Context context;
    /**
     * Fixed at construction: true only when the display_list_images preference is on and the
     * Threads result asks for images. It picks the row layout and whether a thumbnail is loaded.
     */
    private boolean showImage = false;

    public ForumThreadListAdapter(Context context, Threads threads) {
        this.threads = threads.getThreads();
        this.context = context;

        if (SlickPreferences.display_list_images) {
            this.showImage = threads.isShowImage();
        }
        else {
            this.showImage = false;
        }
    }

    public void add(Threads additionalResults) {
        // Null pages, pages with a null list and empty pages are ignored, so adding them leaves
        // the count unchanged.
        if (additionalResults != null && additionalResults.getThreads() != null && additionalResults.getThreads().size() > 0){
            threads.addAll(additionalResults.getThreads());
        }
    }

    @Override
    public int getCount() {
        return threads != null ? threads.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty or null list; for a position outside a non-empty list,
        // List.get throws IndexOutOfBoundsException.
        return threads != null && threads.size() > 0 ? threads.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the thread, if the list
        // is reordered or grows in front.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Thread thread = (Thread)getItem(position);
        View rowView;
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, so no child view carries text or visibility from
        // another thread; the steps below that set a value only in some cases rely on this.
        if (showImage) {
            rowView = inflater.inflate(R.layout.forum_deal_row, viewGroup, false);
        }
        else
        {
            rowView = inflater.inflate(R.layout.forum_deal_no_image_row, viewGroup, false);
        }


        // showImage is passed so the holder looks up the thumbnail only when the image layout was
        // inflated; otherwise itemThumbnail is null and is not touched below.
        ViewHolder holder = new ViewHolder(rowView, showImage);
        holder.setThread(thread);

        if (showImage) {
            // Set the image
            try {
                // The rounded transformation is used only under the midnight theme. A failed load
                // shows ic_sd via error(), and an exception thrown while building the request sets
                // the same drawable directly.
                Picasso.with(context).load(thread.getImage())
                        .transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : SlickUtils.NO_TRANSFORMATION)
                        .error(R.drawable.ic_sd).into(holder.itemThumbnail);

            }
            catch (Exception e) {
                holder.itemThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
            }
        }

        // Set the title text
        holder.itemTitle.setText(thread.getPosterTitle());
        holder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        holder.itemReplies.setText(String.valueOf(thread.getNumReplies()));
        holder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        double scoreLevel = thread.getScoreLevel();

        // Set hotness thumbs
        if (scoreLevel != 5) {
            double dScoreLevel = Math.abs(scoreLevel);
            for (int ii = 0; ii < 5; ii++) {
                double res = dScoreLevel - ii;

                // Null entries are skipped, which covers a layout that lacks one of the five thumb
                // ids.
                if (holder.thumbs.get(ii) != null) {
                    if (res <= 0) {
                        holder.thumbs.get(ii).setVisibility(View.GONE);
                    } else if (res == 0.50) {
                        holder.thumbs.get(ii).setImageAlpha(100);
                    }

                    // Force the icon down.
                    if (scoreLevel < 0) {
                        holder.thumbs.get(ii).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                    }
                }
            }
        }

        // Set the hotness score
        holder.itemScore.setText(String.valueOf(thread.getScore()));
        holder.itemScore.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        // Set the date
        if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
            holder.itemDate.setText(SlickUtils.formatTimePostedAlt(thread.getTimePosted(), SlickUtils.dateFormatAlt));
        }

        // Set the post name
        holder.itemPostname.setText(thread.getPostUserName());

        // Set the flag text

        // for threads

        if (thread.isShowFlag()) {

            // text
            holder.itemSticky.setText(thread.getFlagText());

            // foreground color
            try {
                // The stored value gets a # prefix before parsing; Color.parseColor throws
                // IllegalArgumentException on an unrecognized string, and that falls back to white
                // text.
                holder.itemSticky.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
            } catch (Exception e) {
                holder.itemSticky.setTextColor(context.getResources().getColor(R.color.White));
            }

            // background color
            try {
                // Same parsing for the background, falling back to light gray.
                holder.itemSticky.setBackgroundColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
            } catch (Exception e) {
                holder.itemSticky.setBackgroundColor(context.getResources().getColor(R.color.LtGray));
            }

            // Force it visible to compensate for the invisible ones.
            holder.itemSticky.setVisibility(View.VISIBLE);
        }
        else {
            // Make it invisible for padding purposes.
            holder.itemSticky.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    /**
     * Copies the favorite and up/down vote flags from the deal onto the first thread whose id
     * matches by ==, then stops. With no match the list is unchanged, and no row is redrawn here.
     */
    public void updateThread(Deal dealToUpdate) {

        // Update the deal
        for (Thread thread : threads) {
            if (thread.getId() == dealToUpdate.getId()) {
                thread.setFavorite(dealToUpdate.isFavorite());
                thread.setHasVotedDown(dealToUpdate.isHasVotedDown());
                thread.setHasVotedUp(dealToUpdate.isHasVotedUp());

                break;
            }
        }
    }

    /**
     * Holds the child views of one inflated row. thumbs keeps the five rating images in order, so
     * index 0 is the first thumb that the rating loop shows or hides.
     */
    static class ViewHolder {
        private Thread thread;

        private final ImageView itemThumbnail;
        private final TextView itemTitle;
        private final TextView itemSticky;

        protected ArrayList<ImageView> thumbs;
        private final TextView itemScore;
        private final TextView itemReplies;
        private final TextView itemDate;
        private final TextView itemPostname;

        public ViewHolder(View rootView, boolean showImage) {
            if (showImage) {
                itemThumbnail = (ImageView)rootView.findViewById(R.id.deal_item_thumbnail);
            }
            else {
                this.itemThumbnail = null;
            }

            this.itemTitle = (TextView)rootView.findViewById(R.id.deal_item_title);

            this.itemSticky = (TextView)rootView.findViewById(R.id.deal_item_sticky);

            thumbs = new ArrayList<ImageView>();

            thumbs.add((ImageView)rootView.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            thumbs.add((ImageView)rootView.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            thumbs.add((ImageView)rootView.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            thumbs.add((ImageView)rootView.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            thumbs.add((ImageView)rootView.findViewById(R.id.deal_thumb_rating_thumbnail_5));

            this.itemScore = (TextView)rootView.findViewById(R.id.deal_item_score_level);

            this.itemReplies = (TextView)rootView.findViewById(R.id.deal_item_replies);
            this.itemDate = (TextView)rootView.findViewById(R.id.deal_item_date_divider);

            this.itemPostname = (TextView)rootView.findViewById(R.id.deal_item_postname);
        }

        public void setThread(Thread deal) {
            this.thread = deal;
        }
    }
}
