/*
 * Binds a ShareDealFragment to its layout in the same way: each required view is found by id under
 * source and assigned to the fragment, and the interactive ones get listeners that call back into
 * it. Compared with the post screen's binding, this one adds a close icon with a tap handler and
 * binds the deal URL field with no focus callback. The six views with listeners are remembered
 * here so unbind can detach them. unbind may run only once, and only after the constructor
 * finished.
 */
package net.evlaro.android.post;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.BackAwareEditText;

public final class ShareDealFragment_ViewBinding implements Unbinder {
  /**
   * Cleared at the start of unbind, so a null value marks the bindings as already released.
   */
  private ShareDealFragment target;

  /**
   * Of the stored views, closeView and submitPostView have click listeners only,
   * categoryDropdownView has both click and focus listeners, and the three edit views have focus
   * listeners only; unbind clears exactly these.
   */
  private View closeView;

  private View submitPostView;

  private View categoryDropdownView;

  private View postTitleEditView;

  private View priceView;

  private View postMessageView;

  /**
   * All lookups are required: a missing id or a view of the wrong class makes the Butter Knife
   * helper throw an IllegalStateException naming the quoted field or method, so layout mismatches
   * surface here rather than as null fields later.
   */
  public ShareDealFragment_ViewBinding(final ShareDealFragment target, View source) {
    this.target = target;

    View view;
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    target.errorDealUrl = Utils.findRequiredViewAsType(source, R.id.error_message_deal_url, "field 'errorDealUrl'", TextView.class);
    target.errorTitle = Utils.findRequiredViewAsType(source, R.id.error_title, "field 'errorTitle'", TextView.class);
    target.errorCategory = Utils.findRequiredViewAsType(source, R.id.error_category, "field 'errorCategory'", TextView.class);
    target.errorPost = Utils.findRequiredViewAsType(source, R.id.error_post_word_limit, "field 'errorPost'", TextView.class);
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
    target.dealImage = Utils.findRequiredViewAsType(source, R.id.deal_image, "field 'dealImage'", ImageView.class);
    // The close icon is stored both as the fragment's ImageView field and as a plain View here.
    // The debounced listener keeps a rapid second tap from calling closeTap again before clicks
    // are re-enabled.
    view = Utils.findRequiredView(source, R.id.close, "method 'closeTap'");
    target.close = Utils.castView(view, R.id.close, "field 'close'", ImageView.class);
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.closeTap();
      }
    });
    // Taps anywhere in the submit layout container reach submitPostTap, and debouncing collapses a
    // fast double tap into one call.
    view = Utils.findRequiredView(source, R.id.submit_post_layout, "method 'submitPostTap'");
    target.submitPost = Utils.castView(view, R.id.submit_post_layout, "field 'submitPost'", RelativeLayout.class);
    submitPostView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.submitPostTap();
      }
    });
    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
    target.submitDealMessage = Utils.findRequiredViewAsType(source, R.id.submit_deal_message, "field 'submitDealMessage'", TextView.class);
    target.submitCheck = Utils.findRequiredViewAsType(source, R.id.submit_check, "field 'submitCheck'", ImageView.class);
    target.submitProgress = Utils.findRequiredViewAsType(source, R.id.submit_progress, "field 'submitProgress'", ProgressBar.class);
    target.pageSubTitle = Utils.findRequiredViewAsType(source, R.id.page_sub_title, "field 'pageSubTitle'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.category_dropdown, "method 'categoryDropdownTap' and method 'categoryFocusChange'");
    target.categoryDropdown = Utils.castView(view, R.id.category_dropdown, "field 'categoryDropdown'", TextView.class);
    categoryDropdownView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.categoryDropdownTap();
      }
    });
    // The focus callback ignores hasFocus, so categoryFocusChange fires on both focus gain and
    // focus loss and must read the focus state itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.categoryFocusChange();
      }
    });
    target.categoryDropdownIndicator = Utils.findRequiredViewAsType(source, R.id.category_dropdown_indicator, "field 'categoryDropdownIndicator'", ImageView.class);
    // The URL field is bound with a single typed lookup and no listener, so nothing in this
    // binding reacts to its focus and unbind only nulls the field.
    target.dealUrl = Utils.findRequiredViewAsType(source, R.id.deal_url, "field 'dealUrl'", BackAwareEditText.class);
    view = Utils.findRequiredView(source, R.id.post_title_edit, "method 'postTitleEditFocusChange'");
    target.postTitleEditText = Utils.castView(view, R.id.post_title_edit, "field 'postTitleEditText'", BackAwareEditText.class);
    postTitleEditView = view;
    // As with the other edit fields, postTitleEditFocusChange runs on both entering and leaving
    // the field, because the hasFocus argument is not passed on.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.postTitleEditFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.price, "method 'priceEditFocusChange'");
    target.priceEditText = Utils.castView(view, R.id.price, "field 'priceEditText'", BackAwareEditText.class);
    priceView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.priceEditFocusChange();
      }
    });
    target.shareSheetContainer = Utils.findRequiredViewAsType(source, R.id.share_sheet_container, "field 'shareSheetContainer'", LinearLayout.class);
    target.dealTitle = Utils.findRequiredViewAsType(source, R.id.deal_title, "field 'dealTitle'", TextView.class);
    target.dealImagePreview = Utils.findRequiredViewAsType(source, R.id.deal_image_preview, "field 'dealImagePreview'", ImageView.class);
    target.dealDescription = Utils.findRequiredViewAsType(source, R.id.deal_description, "field 'dealDescription'", TextView.class);
    target.progressbarContainer = Utils.findRequiredViewAsType(source, R.id.progressbar_container, "field 'progressbarContainer'", LinearLayout.class);
    target.dealSource = Utils.findRequiredViewAsType(source, R.id.deal_source, "field 'dealSource'", TextView.class);
    target.dealUrlImage = Utils.findRequiredViewAsType(source, R.id.deal_url_image, "field 'dealUrlImage'", ImageView.class);
    target.currency = Utils.findRequiredViewAsType(source, R.id.currency, "field 'currency'", TextView.class);
    view = Utils.findRequiredView(source, R.id.post_message, "method 'postMessageEditFocusChange'");
    target.postMessageEditText = Utils.castView(view, R.id.post_message, "field 'postMessageEditText'", BackAwareEditText.class);
    postMessageView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.postMessageEditFocusChange();
      }
    });
  }

  /**
   * Because this.target is nulled before anything else, a second call hits the null check and
   * throws instead of running against cleared fields.
   */
  @Override
  public void unbind() {
    ShareDealFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once these assignments run, fragment code that touches these fields sees null. Clearing them
    // lets the old view tree be collected even if the fragment lives on.
    target.errorMessageText = null;
    target.errorDealUrl = null;
    target.errorTitle = null;
    target.errorCategory = null;
    target.errorPost = null;
    target.pageTitle = null;
    target.dealImage = null;
    target.close = null;
    target.submitPost = null;
    target.progressLayout = null;
    target.submitDealMessage = null;
    target.submitCheck = null;
    target.submitProgress = null;
    target.pageSubTitle = null;
    target.progressBar = null;
    target.categoryDropdown = null;
    target.categoryDropdownIndicator = null;
    target.dealUrl = null;
    target.postTitleEditText = null;
    target.priceEditText = null;
    target.shareSheetContainer = null;
    target.dealTitle = null;
    target.dealImagePreview = null;
    target.dealDescription = null;
    target.progressbarContainer = null;
    target.dealSource = null;
    target.dealUrlImage = null;
    target.currency = null;
    target.postMessageEditText = null;

    // Each anonymous listener holds target, so it is removed before the stored view reference is
    // dropped, which stops the views from keeping the fragment reachable.
    closeView.setOnClickListener(null);
    closeView = null;
    submitPostView.setOnClickListener(null);
    submitPostView = null;
    categoryDropdownView.setOnClickListener(null);
    categoryDropdownView.setOnFocusChangeListener(null);
    categoryDropdownView = null;
    postTitleEditView.setOnFocusChangeListener(null);
    postTitleEditView = null;
    priceView.setOnFocusChangeListener(null);
    priceView = null;
    postMessageView.setOnFocusChangeListener(null);
    postMessageView = null;
  }
}
