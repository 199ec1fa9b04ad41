/*
 * Wires a DealAlertEdit screen to its layout. The constructor looks up each required view in the
 * source view and stores the text labels, the category, store and brand rows, and their dividers
 * in the target's fields. It also attaches debounced click listeners that forward taps on eleven
 * views to the matching target methods. The binding keeps its own reference to every clicked view
 * so that unbind can detach those listeners later; unbind nulls the target's fields and listeners,
 * and calling it a second time throws.
 */
package net.evlaro.android.more.dealalerts;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class DealAlertEdit_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses the null to detect a repeated call.
   */
  private DealAlertEdit target;

  /**
   * These view references exist only so that unbind can remove the click listeners set on them.
   */
  private View categoryRowView;

  private View storeRowView;

  private View brandRowView;

  private View nameRowView;

  private View ratingRowView;

  private View keywordRowView;

  private View forumRowView;

  private View notificationRowView;

  private View pauseRowView;

  private View deleteRowView;

  private View backButtonView;

  /**
   * Each lookup throws if the id is missing from source, naming the field or method in its
   * message, so a layout that lacks any of these views fails here rather than on a later tap.
   */
  public DealAlertEdit_ViewBinding(final DealAlertEdit target, View source) {
    this.target = target;

    View view;
    target.name_field = Utils.findRequiredViewAsType(source, R.id.name_text, "field 'name_field'", TextView.class);
    target.rating_field = Utils.findRequiredViewAsType(source, R.id.rating_text, "field 'rating_field'", TextView.class);
    target.keyword_field = Utils.findRequiredViewAsType(source, R.id.keyword_text, "field 'keyword_field'", TextView.class);
    target.forum_field = Utils.findRequiredViewAsType(source, R.id.forum_text, "field 'forum_field'", TextView.class);
    target.category_field = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'category_field'", TextView.class);
    // Category, store and brand rows are both stored on the target and clicked, so one lookup
    // feeds the field and the listener; castView throws if the row is not a LinearLayout.
    view = Utils.findRequiredView(source, R.id.category_row, "field 'category_row' and method 'categoryTap'");
    target.category_row = Utils.castView(view, R.id.category_row, "field 'category_row'", LinearLayout.class);
    categoryRowView = view;
    // DebouncingOnClickListener ignores a tap that arrives while an earlier debounced tap is still
    // being handled, so a rapid double tap does not call categoryTap twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.categoryTap();
      }
    });
    // Dividers are plain Views with no listener; only their references are handed to the target.
    target.category_divider = Utils.findRequiredView(source, R.id.category_divider, "field 'category_divider'");
    target.store_field = Utils.findRequiredViewAsType(source, R.id.store_text, "field 'store_field'", TextView.class);
    view = Utils.findRequiredView(source, R.id.store_row, "field 'store_row' and method 'storeTap'");
    target.store_row = Utils.castView(view, R.id.store_row, "field 'store_row'", LinearLayout.class);
    storeRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.storeTap();
      }
    });
    target.store_divider = Utils.findRequiredView(source, R.id.store_divider, "field 'store_divider'");
    target.brand_field = Utils.findRequiredViewAsType(source, R.id.brand_text, "field 'brand_field'", TextView.class);
    view = Utils.findRequiredView(source, R.id.brand_row, "field 'brand_row' and method 'brandTap'");
    target.brand_row = Utils.castView(view, R.id.brand_row, "field 'brand_row'", LinearLayout.class);
    brandRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.brandTap();
      }
    });
    target.brand_divider = Utils.findRequiredView(source, R.id.brand_divider, "field 'brand_divider'");
    target.notification_field = Utils.findRequiredViewAsType(source, R.id.notification_text, "field 'notification_field'", TextView.class);
    target.pause_field = Utils.findRequiredViewAsType(source, R.id.pause_text, "field 'pause_field'", TextView.class);
    // From here on, rows are looked up only for their click handlers; the target gets no field for
    // them.
    view = Utils.findRequiredView(source, R.id.name_row, "method 'nameTap'");
    nameRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nameTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.rating_row, "method 'ratingTap'");
    ratingRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.ratingTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.keyword_row, "method 'keywordTap'");
    keywordRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.keywordTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.forum_row, "method 'forumTap'");
    forumRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.forumTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.notification_row, "method 'notificationTap'");
    notificationRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.notificationTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.pause_row, "method 'pauseTap'");
    pauseRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pauseTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete_row, "method 'deleteTap'");
    deleteRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.deleteTap();
      }
    });
    // The back control is not a row but is bound the same way, to backTap.
    view = Utils.findRequiredView(source, R.id.edit_alert_back, "method 'backTap'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backTap();
      }
    });
  }

  /**
   * Reads target into a local and nulls the field before clearing anything, so a second call hits
   * the null check and throws IllegalStateException.
   */
  @Override
  public void unbind() {
    DealAlertEdit target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these are nulled the target holds no views, and any later use of these fields throws
    // NullPointerException.
    target.name_field = null;
    target.rating_field = null;
    target.keyword_field = null;
    target.forum_field = null;
    target.category_field = null;
    target.category_row = null;
    target.category_divider = null;
    target.store_field = null;
    target.store_row = null;
    target.store_divider = null;
    target.brand_field = null;
    target.brand_row = null;
    target.brand_divider = null;
    target.notification_field = null;
    target.pause_field = null;

    // Each anonymous listener holds the target, so removing it from its view breaks the
    // view-to-target link; the saved view reference is then dropped as well.
    categoryRowView.setOnClickListener(null);
    categoryRowView = null;
    storeRowView.setOnClickListener(null);
    storeRowView = null;
    brandRowView.setOnClickListener(null);
    brandRowView = null;
    nameRowView.setOnClickListener(null);
    nameRowView = null;
    ratingRowView.setOnClickListener(null);
    ratingRowView = null;
    keywordRowView.setOnClickListener(null);
    keywordRowView = null;
    forumRowView.setOnClickListener(null);
    forumRowView = null;
    notificationRowView.setOnClickListener(null);
    notificationRowView = null;
    pauseRowView.setOnClickListener(null);
    pauseRowView = null;
    deleteRowView.setOnClickListener(null);
    deleteRowView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
