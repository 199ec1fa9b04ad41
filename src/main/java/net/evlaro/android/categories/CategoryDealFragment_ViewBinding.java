/*
 * Connects CategoryDealFragment's views and click handlers to an inflated layout by resource ID.
 * The constructor assigns each view field and attaches a debouncing click listener that calls the
 * matching alert or sort method on the fragment. Views that carry a listener are also kept in
 * private fields so that unbind can detach those listeners. unbind nulls both the fragment's
 * fields and its own, and it may be called only once.
 */
package net.evlaro.android.categories;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CategoryDealFragment_ViewBinding implements Unbinder {
  private CategoryDealFragment target;

  /**
   * Kept only so unbind can remove the listener. The overlay and the three sort option views have
   * listeners but no fragment field.
   */
  private View categoryAddAlertView;

  private View sortArrowsView;

  private View sortSlideOverlayView;

  private View sortCommentsView;

  private View sortScoreView;

  private View sortThreadsView;

  public CategoryDealFragment_ViewBinding(final CategoryDealFragment target, View source) {
    this.target = target;

    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.category_deal_fragment, "field 'topLevelLayout'", RelativeLayout.class);
    View view;
    // findRequiredView followed by castView does the same lookup as findRequiredViewAsType, but
    // keeps the plain View for attaching the listener.
    view = Utils.findRequiredView(source, R.id.category_add_alert, "field 'categoryAddAlert' and method 'categoryAddAlert'");
    target.categoryAddAlert = Utils.castView(view, R.id.category_add_alert, "field 'categoryAddAlert'", ImageView.class);
    categoryAddAlertView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a double tap
    // calls categoryAddAlert once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.categoryAddAlert();
      }
    });
    target.sortLabelText = Utils.findRequiredViewAsType(source, R.id.sort_label, "field 'sortLabelText'", TextView.class);
    target.sortNewestThreadsLabelText = Utils.findRequiredViewAsType(source, R.id.sort_newest_threads_label, "field 'sortNewestThreadsLabelText'", TextView.class);
    target.sortNewestCommentsLabelText = Utils.findRequiredViewAsType(source, R.id.sort_newest_comments_label, "field 'sortNewestCommentsLabelText'", TextView.class);
    target.sortScoreLabelText = Utils.findRequiredViewAsType(source, R.id.sort_deal_score_label, "field 'sortScoreLabelText'", TextView.class);
    target.dealsList = Utils.findRequiredViewAsType(source, R.id.deals_list, "field 'dealsList'", ListView.class);
    target.sortSlidingPanel = Utils.findRequiredViewAsType(source, R.id.sort_options, "field 'sortSlidingPanel'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.sort_arrows, "field 'sortArrows' and method 'sortTap'");
    target.sortArrows = Utils.castView(view, R.id.sort_arrows, "field 'sortArrows'", ImageView.class);
    sortArrowsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortTap();
      }
    });
    // The overlay has no fragment field; tapping it only calls sortSlideOverlayTap.
    view = Utils.findRequiredView(source, R.id.sort_slide_overlay, "method 'sortSlideOverlayTap'");
    sortSlideOverlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortSlideOverlayTap();
      }
    });
    // Each of the three sort option rows calls its own handler: newest comments calls
    // sortCommentsTap, deal score calls sortScoreTap and newest threads calls sortThreadsTap.
    view = Utils.findRequiredView(source, R.id.sort_newest_comments, "method 'sortCommentsTap'");
    sortCommentsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortCommentsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_deal_score, "method 'sortScoreTap'");
    sortScoreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortScoreTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sort_newest_threads, "method 'sortThreadsTap'");
    sortThreadsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sortThreadsTap();
      }
    });
  }

  /**
   * Throws IllegalStateException if already unbound, because the first call nulled target.
   */
  @Override
  public void unbind() {
    CategoryDealFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topLevelLayout = null;
    target.categoryAddAlert = null;
    target.sortLabelText = null;
    target.sortNewestThreadsLabelText = null;
    target.sortNewestCommentsLabelText = null;
    target.sortScoreLabelText = null;
    target.dealsList = null;
    target.sortSlidingPanel = null;
    target.sortArrows = null;

    // Removing the listeners stops these views from calling into the fragment after unbinding.
    categoryAddAlertView.setOnClickListener(null);
    categoryAddAlertView = null;
    sortArrowsView.setOnClickListener(null);
    sortArrowsView = null;
    sortSlideOverlayView.setOnClickListener(null);
    sortSlideOverlayView = null;
    sortCommentsView.setOnClickListener(null);
    sortCommentsView = null;
    sortScoreView.setOnClickListener(null);
    sortScoreView = null;
    sortThreadsView.setOnClickListener(null);
    sortThreadsView = null;
  }
}
