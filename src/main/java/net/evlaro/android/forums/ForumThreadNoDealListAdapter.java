/*
 * Backs a forum list of non-deal threads with a single text-only row layout, reusing rows that the
 * list hands back. getView inflates a row and a ViewHolder only when no view is passed in. It
 * stores the holder as the view's tag so later calls reuse its looked-up TextViews, then writes
 * the title, formatted reply count, date and an optional colored flag label. add appends later
 * pages to the list that getCount and getItem read, and updateThread copies favorite and vote
 * flags from a Deal onto the thread with the matching id.
 */
package net.evlaro.android.forums;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.Threads;
import net.evlaro.android.utility.SlickUtils;

public class ForumThreadNoDealListAdapter  extends BaseAdapter {

    private static final String TAG = ForumThreadNoDealListAdapter.class.getName();
    /**
     * Taken from the Threads given to the constructor and grown in place by add.
     */
    private List<Thread> threads;
    private Context context;

    public ForumThreadNoDealListAdapter(Context context, Threads threads) {
        this.context = context;
        this.threads = threads.getThreads();
    }

    public void add(Threads additionalResults) {

        // Null pages, pages with a null list and empty pages are skipped.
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
        // Null for an empty or null list; an out-of-range position in a non-empty list throws
        // IndexOutOfBoundsException from List.get.
        return threads != null && threads.size() > 0 ? threads.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        Thread thread = (Thread)getItem(position);
        ViewHolder holder;

        // A reused row already carries its holder as its tag, so inflation and view lookups happen
        // only for new rows; that tag is the only link between the two branches.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.forum_non_deal_row, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }

        // Set the title text
        holder.itemTitle.setText(thread.getPosterTitle());
        holder.itemTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        // The reply count goes through SlickUtils.replies1KStr rather than being printed as a
        // plain number.
        holder.itemReplies.setText(SlickUtils.replies1KStr(thread.getNumReplies()));
        holder.itemReplies.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

        // Set the date
        holder.itemDate.setText(SlickUtils.formatTimePostedAlt(thread.getTimePosted(), SlickUtils.dateFormatOutAlt));

        // Because rows are reused, both branches set the label's visibility and every field above
        // is overwritten on each call, so no text from a previous thread stays visible. Colors
        // from an earlier flagged thread may remain, but they are hidden while the label is
        // INVISIBLE.
        if (thread.isShowFlag()) {

            // text
            holder.itemSticky.setText(thread.getFlagText());

            // foreground color
            try {
                // A flag color that Color.parseColor rejects after the # prefix falls back to
                // white text and, below, a light gray background.
                holder.itemSticky.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
            } catch (Exception e) {
                holder.itemSticky.setTextColor(context.getResources().getColor(R.color.White));
            }

            // background color
            try {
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

        return view;
    }

    /**
     * Updates only the first thread whose id equals the deal's by ==, copying the favorite and
     * vote flags; no row is refreshed here.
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
     * Caches the four TextViews of one row so a reused row skips findViewById.
     */
    static class ViewHolder {

        private final TextView itemTitle;
        private final TextView itemSticky;

        private final TextView itemReplies;
        private final TextView itemDate;

        public ViewHolder(View rootView) {
            this.itemTitle = (TextView)rootView.findViewById(R.id.deal_item_title);
            this.itemSticky = (TextView)rootView.findViewById(R.id.deal_item_sticky);

            this.itemReplies = (TextView)rootView.findViewById(R.id.deal_item_replies);
            this.itemDate = (TextView)rootView.findViewById(R.id.deal_item_date_divider);
        }
    }
}
