/*
 * Connects a PostFragment to its inflated layout. The constructor looks up each view by id under
 * source and stores it in the matching fragment field. It also attaches click or focus listeners
 * that forward to fragment methods. Views that carry listeners are also kept in this object's own
 * fields, so unbind can detach them after the fragment's fields are cleared. The binding must be
 * built after the layout exists, and unbind must run exactly once when those views are discarded.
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

public final class PostFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first thing in unbind, so a null value means the bindings
   * were already released.
   */
  private PostFragment target;

  /**
   * Each of these fields holds a view that was given a listener, so unbind can still reach it
   * after the fragment's fields are nulled; categoryDropdownView is the only one with both a click
   * and a focus listener.
   */
  private View categoryDropdownView;

  private View dealUrlView;

  private View postTitleEditView;

  private View priceView;

  private View postMessageView;

  private View submitPostView;

  /**
   * Every lookup here is required: if an id is absent under source or the view is of another
   * class, the Butter Knife helper throws an IllegalStateException naming the quoted field or
   * method, so a layout change that drops or retypes one of these ids fails at bind time instead
   * of leaving a null field.
   */
  public PostFragment_ViewBinding(final PostFragment target, View source) {
    this.target = target;

    View view;
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    target.errorDealUrl = Utils.findRequiredViewAsType(source, R.id.error_message_deal_url, "field 'errorDealUrl'", TextView.class);
    target.errorTitle = Utils.findRequiredViewAsType(source, R.id.error_title, "field 'errorTitle'", TextView.class);
    target.errorCategory = Utils.findRequiredViewAsType(source, R.id.error_category, "field 'errorCategory'", TextView.class);
    target.errorPost = Utils.findRequiredViewAsType(source, R.id.error_post_word_limit, "field 'errorPost'", TextView.class);
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
    target.dealImage = Utils.findRequiredViewAsType(source, R.id.deal_image, "field 'dealImage'", ImageView.class);
    target.pageSubTitle = Utils.findRequiredViewAsType(source, R.id.page_sub_title, "field 'pageSubTitle'", TextView.class);
    target.categoryDropdownLayout = Utils.findRequiredViewAsType(source, R.id.category_dropdown_layout, "field 'categoryDropdownLayout'", RelativeLayout.class);
    // Views that need both a fragment field and a listener are fetched untyped first and then
    // cast, so the same reference can be stored for unbind and given listeners.
    view = Utils.findRequiredView(source, R.id.category_dropdown, "method 'categoryDropdownTap' and method 'categoryFocusChange'");
    target.categoryDropdown = Utils.castView(view, R.id.category_dropdown, "field 'categoryDropdown'", TextView.class);
    categoryDropdownView = view;
    // DebouncingOnClickListener ignores a tap that arrives before clicks are re-enabled after the
    // previous one, so a quick double tap calls categoryDropdownTap once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.categoryDropdownTap();
      }
    });
    // The hasFocus flag is discarded, so categoryFocusChange runs both when the dropdown gains
    // focus and when it loses it; the fragment method must check the current focus state itself if
    // it needs to know which.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.categoryFocusChange();
      }
    });
    target.categoryDropdownIndicator = Utils.findRequiredViewAsType(source, R.id.category_dropdown_indicator, "field 'categoryDropdownIndicator'", ImageView.class);
    // On this screen the URL field has a focus listener, so urlFocusChange is reached whenever
    // focus enters or leaves it.
    view = Utils.findRequiredView(source, R.id.deal_url, "method 'urlFocusChange'");
    target.dealUrl = Utils.castView(view, R.id.deal_url, "field 'dealUrl'", BackAwareEditText.class);
    dealUrlView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        target.urlFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.post_title_edit, "method 'postTitleEditFocusChange'");
    target.postTitleEditText = Utils.castView(view, R.id.post_title_edit, "field 'postTitleEditText'", BackAwareEditText.class);
    postTitleEditView = view;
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
    // The clickable element is the whole submit layout container, so a tap anywhere inside it
    // triggers submitPostTap, and debouncing turns a fast double tap into one call.
    view = Utils.findRequiredView(source, R.id.submit_post_layout, "method 'submitPostTap'");
    target.submitPost = Utils.castView(view, R.id.submit_post_layout, "field 'submitPost'", RelativeLayout.class);
    submitPostView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.submitPostTap();
      }
    });
    // None of the remaining views gets a listener, so the fragment fields are their only
    // references and unbind just nulls them.
    target.shareSheetContainer = Utils.findRequiredViewAsType(source, R.id.share_sheet_container, "field 'shareSheetContainer'", LinearLayout.class);
    target.progressbarContainer = Utils.findRequiredViewAsType(source, R.id.progressbar_container, "field 'progressbarContainer'", LinearLayout.class);
    target.dealTitle = Utils.findRequiredViewAsType(source, R.id.deal_title, "field 'dealTitle'", TextView.class);
    target.dealImagePreview = Utils.findRequiredViewAsType(source, R.id.deal_image_preview, "field 'dealImagePreview'", ImageView.class);
    target.dealDescription = Utils.findRequiredViewAsType(source, R.id.deal_description, "field 'dealDescription'", TextView.class);
    target.dealSource = Utils.findRequiredViewAsType(source, R.id.deal_source, "field 'dealSource'", TextView.class);
    target.progressLayout = Utils.findRequiredViewAsType(source, R.id.progress_layout, "field 'progressLayout'", LinearLayout.class);
    target.submitProgress = Utils.findRequiredViewAsType(source, R.id.submit_progress, "field 'submitProgress'", ProgressBar.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.submitCheck = Utils.findRequiredViewAsType(source, R.id.submit_check, "field 'submitCheck'", ImageView.class);
    target.submitDealMessage = Utils.findRequiredViewAsType(source, R.id.submit_deal_message, "field 'submitDealMessage'", TextView.class);
  }

  /**
   * The target is copied to a local and this.target is nulled before any other step, so a repeated
   * call fails the null check and throws instead of touching cleared fields.
   */
  @Override
  public void unbind() {
    PostFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this point, fragment code that reads these fields sees null. Clearing them lets the
    // discarded view tree be collected even if the fragment outlives it.
    target.errorMessageText = null;
    target.errorDealUrl = null;
    target.errorTitle = null;
    target.errorCategory = null;
    target.errorPost = null;
    target.pageTitle = null;
    target.dealImage = null;
    target.pageSubTitle = null;
    target.categoryDropdownLayout = null;
    target.categoryDropdown = null;
    target.categoryDropdownIndicator = null;
    target.dealUrl = null;
    target.postTitleEditText = null;
    target.priceEditText = null;
    target.dealUrlImage = null;
    target.currency = null;
    target.postMessageEditText = null;
    target.submitPost = null;
    target.shareSheetContainer = null;
    target.progressbarContainer = null;
    target.dealTitle = null;
    target.dealImagePreview = null;
    target.dealDescription = null;
    target.dealSource = null;
    target.progressLayout = null;
    target.submitProgress = null;
    target.progressBar = null;
    target.submitCheck = null;
    target.submitDealMessage = null;

    // The anonymous listeners capture target, so each one is removed before its stored view is
    // dropped; otherwise the views would keep the fragment reachable. These fields are read
    // without null checks, so this relies on the constructor having completed.
    categoryDropdownView.setOnClickListener(null);
    categoryDropdownView.setOnFocusChangeListener(null);
    categoryDropdownView = null;
    dealUrlView.setOnFocusChangeListener(null);
    dealUrlView = null;
    postTitleEditView.setOnFocusChangeListener(null);
    postTitleEditView = null;
    priceView.setOnFocusChangeListener(null);
    priceView = null;
    postMessageView.setOnFocusChangeListener(null);
    postMessageView = null;
    submitPostView.setOnClickListener(null);
    submitPostView = null;
  }
}
