/*
 * Wires the views of the forum thread screen's sort panel and thread list into the fragment's
 * fields and routes taps on the sort controls to its handler methods. The constructor looks up
 * each required view by id and keeps every view that gets a click listener in its own field.
 * unbind clears the fragment's fields and removes those listeners, so the views no longer hold the
 * fragment.
 */
package net.evlaro.android.forums;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ForumThreadFragment_ViewBinding implements Unbinder {
  private ForumThreadFragment target;

  private View sortLayoutView;

  private View sortSlideOverlayView;

  private View sortNewestThreadsView;

  private View sortNewestCommentsView;

  private View sortDealScoreView;

  public ForumThreadFragment_ViewBinding(final ForumThreadFragment target, View source) {
    this.target = target;

    View view;
    // A required view whose id is missing from source makes the lookup throw, with the quoted
    // field name in the message.
    target.sortLabelText = Utils.findRequiredViewAsType(source, R.id.sort_label, "field \'sortLabelText\'", TextView.class);
    target.sortNewestThreadsLabelText = Utils.findRequiredViewAsType(source, R.id.sort_newest_threads_label, "field \'sortNewestThreadsLabelText\'", TextView.class);
    target.sortNewestCommentsLabelText = Utils.findRequiredViewAsType(source, R.id.sort_newest_comments_label, "field \'sortNewestCommentsLabelText\'", TextView.class);
    // This view is both stored as a field and given a click listener, so it is found once and then
    // cast to RelativeLayout.
    view = Utils.findRequiredView(source, R.id.sort_deal_score, "field \'sortScoreLayout\' and method \'sortScoreTap\'");
    target.sortScoreLayout = Utils.castView(view, R.id.sort_deal_score, "field \'sortScoreLayout\'", RelativeLayout.class);
    sortDealScoreView = view;
    // The debouncing listener drops further clicks that arrive in quick succession, so one tap
    // runs a sort handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sortScoreTap();
      }
    });
    target.sortScoreLabelText = Utils.findRequiredViewAsType(source, R.id.sort_deal_score_label, "field \'sortScoreLabelText\'", TextView.class);
    target.sortSlidingPanel = Utils.findRequiredViewAsType(source, R.id.sort_options, "field \'sortSlidingPanel\'", RelativeLayout.class);
    target.threadsList = Utils.findRequiredViewAsType(source, R.id.threads_list, "field \'threadsList\'", ListView.class);
    view = Utils.findRequiredView(source, R.id.sort_layout, "method \'sortTap\'");
    sortLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sortTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_slide_overlay, "method \'sortSlideOverlayTap\'");
    sortSlideOverlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sortSlideOverlayTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_newest_comments, "method \'sortCommentsTap\'");
    sortNewestCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sortCommentsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_newest_threads, "method \'sortThreadsTap\'");
    sortNewestThreadsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sortThreadsTap();
      }
    });
  }

  
  /**
   * The target is cleared before its fields, so this binder stops referring to the fragment.
   */
  public void unbind() {
    

    ForumThreadFragment target = this.target;
    this.target = null;

    target.sortLabelText = null;
    target.sortNewestThreadsLabelText = null;
    target.sortNewestCommentsLabelText = null;
    target.sortScoreLayout = null;
    target.sortScoreLabelText = null;
    target.sortSlidingPanel = null;
    target.threadsList = null;

    // Removing each listener drops the reference that the anonymous listener holds to the
    // fragment.
    sortDealScoreView.setOnClickListener(null);
    sortDealScoreView = null;

    sortLayoutView.setOnClickListener(null);
    sortLayoutView = null;
    sortSlideOverlayView.setOnClickListener(null);
    sortSlideOverlayView = null;
    sortNewestCommentsView.setOnClickListener(null);
    sortNewestCommentsView = null;
    sortNewestThreadsView.setOnClickListener(null);
    sortNewestThreadsView = null;
  }
}
