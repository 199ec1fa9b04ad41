/*
 * Binds forum threads to list rows, reusing each row's child views through a ViewHolder stored in
 * the row's tag. The constructor takes the list from a Threads object, and addThreads and
 * updateDeal both change that list in place without notifying the list view. addThreads appends
 * later pages, and updateDeal copies a deal's favorite and vote flags onto the matching thread.
 * getView fills each row, and the last-post button sends the row position to the
 * ThreadClickListener.
 */
package net.evlaro.android.forums;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.Threads;
import net.evlaro.android.utility.EvlaroUtils;

public class ThreadAdapter extends BaseAdapter {
    private static final String TAG = ThreadAdapter.class.getName();
    private Context context;
    private List<Thread> threads;
    private ForumThreadFragment.ThreadClickListener listener;

    /**
     * Keeps the list returned by threads.getThreads() itself (or a new empty list when that is
     * null), so addThreads and updateDeal change that same list.
     */
    public ThreadAdapter(final Context context, final Threads threads,
                         final ForumThreadFragment.ThreadClickListener listener) {
        this.context = context;
        this.threads = threads.getThreads() != null ? threads.getThreads() : new ArrayList<Thread>();
        this.listener = listener;
    }

    /**
     * Appends to the end of the held list, so existing positions stay put; a null Threads, a null
     * list or an empty list changes nothing.
     */
    public void addThreads(final Threads threads) {
        if (threads != null && threads.getThreads() != null && threads.getThreads().size() > 0) {
            this.threads.addAll(threads.getThreads());
        }
    }

    @Override
    public int getCount() {
        return threads != null ? threads.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        // An empty list gives null; otherwise position must lie between 0 and getCount() - 1.
        if (threads == null || threads.size() <= 0) {
            return null;
        }
        return threads.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position is the id, so an id names a slot rather than a thread.
        return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup group) {
        Thread thread = (Thread) getItem(position);
        ViewHolder holder;

        // A recycled row brings back its ViewHolder from the tag, so every view set below must be
        // set on each bind or it keeps the previous thread's value.
        if (view == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row layout parameters from the
            // parent but leaves adding the row to the list view.
            view = inflater.inflate(R.layout.forum_non_deal_row, group, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(thread.getPosterTitle());
        holder.title.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        holder.replies.setText(EvlaroUtils.formatCompactNumber(thread.getNumReplies()));
        holder.replies.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // Blank or missing post time clears the date views, so a recycled row does not keep the
        // last thread's date.
        if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
            // The same post time is formatted twice: a slash date for the divider and a
            // twelve-hour time after "at ".
            holder.dateDivider.setText(
                    EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
            // time is null-checked because findViewById returns null when the inflated layout has
            // no view with that id.
            if (holder.time != null) {
                holder.time.setText("at " +
                        EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.hour12Format));
            }
        } else {
            holder.dateDivider.setText("");
            if (holder.time != null) {
                holder.time.setText("");
            }
        }

        holder.postUser.setText(thread.getPostUserName());

        holder.lastPostButton.setVisibility(View.VISIBLE);
        // Each bind replaces the listener, so a recycled row reports its current position, not the
        // one it was created for.
        holder.lastPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                HeapInternal.captureClick(view);
                String message = context.getResources().getString(R.string.loading_last_post);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                listener.onThreadSelected(position);
            }
        });

        if (thread.isShowFlag()) {
            holder.sticky.setText(thread.getFlagText());

            // Flag colors arrive as hex digits without the leading '#', which is prepended before
            // parsing, so "FF0000" becomes "#FF0000"; a null value becomes "#null", which
            // Color.parseColor rejects, so White text or an LtGray background is used instead.
            try {
                holder.sticky.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
            } catch (Exception e) {
                // Fall back when the color can't be parsed
                holder.sticky.setTextColor(ContextCompat.getColor(context, R.color.White));
            }

            // mutate() gives this row's background its own drawable state, so setting the color
            // does not change other rows sharing the same background drawable.
            try {
                ((GradientDrawable) holder.sticky.getBackground().mutate()).setColor(
                        Color.parseColor("#" + thread.getFlagBackgroundColor()));
            } catch (Exception e) {
                // Fall back when the color can't be parsed
                ((GradientDrawable) holder.sticky.getBackground().mutate()).setColor(
                        ContextCompat.getColor(context, R.color.LtGray));
            }

            holder.stickyWrapper.setVisibility(View.VISIBLE);
        } else {
            holder.stickyWrapper.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Finds the first thread whose id equals the deal's and copies its favorite and up and down
     * vote flags onto it in place; later matches are not touched, and a deal with no match changes
     * nothing.
     */
    public void updateDeal (final Deal deal) {
        for (Thread thread : threads) {
            if (thread.getId() == deal.getId()) {
                thread.setFavorite(deal.isFavorite());
                thread.setHasVotedDown(deal.isHasVotedDown());
                thread.setHasVotedUp(deal.isHasVotedUp());
                break;
            }
        }
    }

    static class ViewHolder {

        private final TextView title;
        private final TextView sticky;
        private final TextView replies;
        private final TextView dateDivider;
        private final TextView time;
        private final TextView postUser;
        private final ImageView lastPostButton;
        private final LinearLayout stickyWrapper;

        public ViewHolder(final View view) {
            title = (TextView) view.findViewById(R.id.deal_item_title);
            sticky = (TextView) view.findViewById(R.id.deal_item_sticky);
            replies = (TextView) view.findViewById(R.id.deal_item_replies);
            dateDivider = (TextView) view.findViewById(R.id.deal_item_date_divider);
            time = (TextView) view.findViewById(R.id.deal_item_time);
            postUser = (TextView) view.findViewById(R.id.deal_item_postname);
            lastPostButton = (ImageView) view.findViewById(R.id.deal_last_post_button);
            stickyWrapper = (LinearLayout) view.findViewById(R.id.deal_item_sticky_wrapper);
        }
    }
}
