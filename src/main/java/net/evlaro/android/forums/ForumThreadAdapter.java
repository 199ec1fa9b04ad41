/*
 * Turns a batch of forum threads into list rows that show the title, reply count, score thumbs,
 * post date, poster, an optional flag label and an optional read dot. The constructor fixes
 * whether thumbnails are shown and loads the saved read-thread map, and later pages are appended
 * through addThreads. getView inflates a row, wraps its views in a ViewHolder and fills them from
 * the thread at that position. A last-post tap reports the position to the fragment's listener,
 * and updateFromDeal copies favourite and vote state from a deal onto the matching thread.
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
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.Threads;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class ForumThreadAdapter extends BaseAdapter {
    private final static String TAG = ForumThreadAdapter.class.getName();
    /**
     * Context of this adapter instance.
     */
    private Context context;

    private boolean showImages;

    private List<Thread> threads;

    private ForumThreadFragment.ThreadClickListener listener;

    private Map<Integer, Integer> readThreadIds;

    private TaplyticsVar<Boolean> showReadIndicatorVar;

    /**
     * The threads list is taken by reference when present, so later appends also land in the list
     * of the Threads object passed in; a null list becomes a new empty list, so addThreads can
     * always append.
     */
    public ForumThreadAdapter(Context c, Threads data, ForumThreadFragment.ThreadClickListener listener) {
        this.threads = data.getThreads() != null ? data.getThreads() : new ArrayList<Thread>();
        context = c;
        this.listener = listener;

        // Thumbnails appear only when the global list-images preference and the data's own
        // show-image flag are both true; this choice also picks the row layout and whether the
        // ViewHolder looks up a thumbnail view.
        if (AppPreferences.listImages) {
            this.showImages = data.isShowImage();
        } else {
            this.showImages = false;
        }
        readThreadIds = EvlaroUtils.loadReadUnreadList(context);
        if (readThreadIds == null)
            readThreadIds = new HashMap<>();
        // A Taplytics variable that defaults to false; its value is read in getView to decide
        // whether the read dot is shown.
        showReadIndicatorVar = new TaplyticsVar<>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {

            }
        });

    }

    /**
     * Null or empty batches are ignored. Appending does not notify the list view, so the caller
     * must still call notifyDataSetChanged to show the new rows.
     */
    public void addThreads(Threads threads) {
        if (threads != null && threads.getThreads() != null && threads.getThreads().size() > 0) {
            this.threads.addAll(threads.getThreads());
        }
    }

    @Override
    public int getCount() {
        return threads != null ? threads.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (threads != null && threads.size() > 0) ? threads.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each call inflates a new row from the layout chosen by showImages and does not use
     * convertView, so the ViewHolder always refers to views of this row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Thread thread = (Thread) getItem(position);
        View rowViewResult;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (showImages) {
            rowViewResult = inflater.inflate(R.layout.forum_deal_row, parent, false);
        } else {
            rowViewResult = inflater.inflate(R.layout.forum_deal_no_image_row, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(rowViewResult, showImages);
        viewHolder.bind(thread);

        // If Picasso throws while setting up the load, the placeholder drawable is set directly; a
        // failed download is handled by the error drawable instead.
        if (showImages) {
            try {
                Picasso.with(context)
                        .load(thread.getImage())
                        .transform((AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation))
                        .error(R.drawable.ic_sd)
                        .into(viewHolder.thumbnail);
            } catch (Exception ex) {
                viewHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sd));
            }
        }

        viewHolder.titleText.setText(thread.getPosterTitle());
        viewHolder.titleText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        viewHolder.repliesText.setText(String.valueOf(thread.getNumReplies()));
        viewHolder.repliesText.setTypeface(EvlaroApplication.Fonts.openSansBold);
        viewHolder.lastPostButton.setVisibility(View.VISIBLE);

        // position is captured when the row is built, so a tap reports the index this row had at
        // that moment.
        viewHolder.lastPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                String textMsg = context.getResources().getString(R.string.loading_last_post);
                Toast toast = Toast.makeText(context, textMsg, Toast.LENGTH_LONG);
                toast.show();
                listener.onThreadSelected(position);
            }
        });

        // A score level of exactly zero hides the whole thumbs container.
        if (thread.getScoreLevel() == 0.0) {
            viewHolder.thumbsContainer.setVisibility(View.GONE);
        } else {
            viewHolder.thumbsContainer.setVisibility(View.VISIBLE);

            // Front-page and popular threads show only the first thumb with the up icon; the other
            // four are hidden.
            if (thread.isFrontPage() || thread.isPopularDeal()) {
                viewHolder.ratingThumbs.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
                viewHolder.ratingThumbs.get(1).setVisibility(View.GONE);
                viewHolder.ratingThumbs.get(2).setVisibility(View.GONE);
                viewHolder.ratingThumbs.get(3).setVisibility(View.GONE);
                viewHolder.ratingThumbs.get(4).setVisibility(View.GONE);
            } else {
                // The magnitude gives the number of thumbs and the sign gives their direction. For
                // -2.5: thumbs 0 and 1 stay (2.5, 1.5 left), thumb 2 gets 0.5 and is faded to
                // alpha 100, and thumbs 3 and 4 go to zero or below and are hidden; all five get
                // the down icon. For 3, thumbs 0 to 2 stay and 3 and 4 are hidden. A level of
                // exactly 5 skips the loop, so the five thumbs keep their layout state.
                double scoreLevel = thread.getScoreLevel();
                if (scoreLevel != 5) {
                    double numThumbsRemaining = Math.abs(scoreLevel);
                    for (int i = 0; i < 5; i++) {
                        double newNumThumbs = numThumbsRemaining - i;
                        if (viewHolder.ratingThumbs.get(i) != null) {
                            if (newNumThumbs <= 0) {
                                viewHolder.ratingThumbs.get(i).setVisibility(View.GONE);
                            } else if (newNumThumbs == 0.5) {
                                viewHolder.ratingThumbs.get(i).setImageAlpha(100);
                            }

                            if (scoreLevel < 0) {
                                viewHolder.ratingThumbs.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                            }
                        }
                    }
                }
            }
        }

        viewHolder.scoreText.setText(String.valueOf(thread.getScore()));
        viewHolder.scoreText.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // The date and time are set only for a non-blank posted time; otherwise both views keep
        // their inflated text. timeText is checked because the lookup may return null.
        if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
            viewHolder.dateDividerText.setText(EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
            if (viewHolder.timeText != null) {
                viewHolder.timeText.setText("at " + EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.hour12Format));
            }
        }
        viewHolder.posterText.setText(thread.getPostUserName());

        // The flag colours are hex strings without the leading hash. If parsing fails the text
        // falls back to white and the background to light gray.
        if (thread.isShowFlag()) {
            viewHolder.stickyText.setText(thread.getFlagText());
            try {
                viewHolder.stickyText.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
            } catch (Exception ex) {
                viewHolder.stickyText.setTextColor(ContextCompat.getColor(context, R.color.White));
            }

            try {
                ((GradientDrawable) viewHolder.stickyText.getBackground().mutate()).setColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
            } catch (Exception ex) {
                ((GradientDrawable) viewHolder.stickyText.getBackground().mutate()).setColor(ContextCompat.getColor(context, R.color.LtGray));
            }
            viewHolder.stickyWrapper.setVisibility(View.VISIBLE);
        } else {
            viewHolder.stickyWrapper.setVisibility(View.GONE);
        }

        // The read map is loaded again for every row, so a thread marked read after the adapter
        // was built still shows the read dot.
        readThreadIds = EvlaroUtils.loadReadUnreadList(context);
        if (readThreadIds == null)
            readThreadIds = new HashMap<>();

        if (showReadIndicatorVar.get()) {
            viewHolder.readIndicator.setVisibility(View.VISIBLE);
            // The thread id is looked up among the map's values, not its keys.
            if (readThreadIds.containsValue(thread.getThreadId())) {
                viewHolder.readIndicator.setImageResource(R.drawable.read_dot);
            } else {
                viewHolder.readIndicator.setImageResource(R.drawable.unread_dot);
            }
        } else {
            viewHolder.readIndicator.setVisibility(View.GONE);
        }

        return rowViewResult;
    }

    /**
     * Only the first thread whose id equals the deal's id gets the favourite and vote flags; a
     * deal with no matching thread changes nothing.
     */
    public void updateFromDeal(Deal deal) {
        for (Thread thread : threads) {
            if (thread.getId() == deal.getId()) {
                thread.setFavorite(deal.isFavorite());
                thread.setHasVotedDown(deal.isHasVotedDown());
                thread.setHasVotedUp(deal.isHasVotedUp());
                break;
            }
        }
    }

    /**
     * Holds the views of one inflated row. thumbnail is null when images are off, and ratingThumbs
     * keeps the five thumb views in order, so index i is the thumb with suffix i+1.
     */
    static class ViewHolder {
        private final TextView titleText;
        private final TextView stickyText;
        private final TextView scoreText;
        private final TextView repliesText;
        private final TextView dateDividerText;
        private final TextView timeText;
        private final TextView posterText;
        private final ImageView thumbnail;
        private final LinearLayout stickyWrapper;
        private final ImageView lastPostButton;
        public ImageView readIndicator;
        protected List<ImageView> ratingThumbs;
        private Thread thread;
        private final LinearLayout thumbsContainer;

        public ViewHolder(View rowResult, boolean showImages) {
            if (showImages) {
                thumbnail = rowResult.findViewById(R.id.deal_item_thumbnail);
            } else {
                thumbnail = null;
            }
            titleText = rowResult.findViewById(R.id.deal_item_title);
            stickyText = rowResult.findViewById(R.id.deal_item_sticky);

            ratingThumbs = new ArrayList<>();
            ratingThumbs.add((ImageView) rowResult.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            ratingThumbs.add((ImageView) rowResult.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            ratingThumbs.add((ImageView) rowResult.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            ratingThumbs.add((ImageView) rowResult.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            ratingThumbs.add((ImageView) rowResult.findViewById(R.id.deal_thumb_rating_thumbnail_5));

            scoreText = rowResult.findViewById(R.id.deal_item_score_level);
            repliesText = rowResult.findViewById(R.id.deal_item_replies);
            dateDividerText = rowResult.findViewById(R.id.deal_item_date_divider);
            timeText = rowResult.findViewById(R.id.deal_item_time);
            posterText = rowResult.findViewById(R.id.deal_item_postname);
            lastPostButton = rowResult.findViewById(R.id.deal_last_post_button);
            readIndicator = rowResult.findViewById(R.id.read_unread_dot);
            thumbsContainer = rowResult.findViewById(R.id.thumbs_container);
            stickyWrapper = rowResult.findViewById(R.id.deal_item_sticky_wrapper);
        }

        public void bind(Thread thread) {
            this.thread = thread;
        }
    }
}
