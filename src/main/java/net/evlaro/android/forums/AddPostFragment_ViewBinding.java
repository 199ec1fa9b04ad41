/*
 * Connects AddPostFragment to its inflated layout. The constructor looks up each required view,
 * stores it in the fragment's fields and routes clicks and focus changes to the fragment's
 * handlers. unbind undoes all of this, and it may run once per binding.
 */
package net.evlaro.android.forums;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.BackAwareEditText;

public class AddPostFragment_ViewBinding implements Unbinder {
  /**
   * Nulled by unbind; a null value marks the bindings as already released.
   */
  private AddPostFragment target;

  /**
   * Views that carry listeners are kept here, so unbind can detach those listeners after the
   * fragment's fields are nulled.
   */
  private View viewCategoryDropdown;
  private View viewPostTitle;
  private View viewPostMessage;
  private View viewSubmitPost;

  public AddPostFragment_ViewBinding(final AddPostFragment target, View source) {
    this.target = target;

    View view;
    // The required-view lookups throw if the layout lacks the id; the description string names the
    // field or method in that error.
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.category_dropdown, "field 'categoryDropdown' and method 'categoryDropdownTap'");
    target.categoryDropdown = Utils.castView(view, R.id.category_dropdown, "field 'categoryDropdown'", TextView.class);
    viewCategoryDropdown = view;
    // The debouncing listener drops a click that arrives while an earlier one is still being
    // handled, so a rapid double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.categoryDropdownTap();
      }
    });
    target.categoryDropdownIndicator = Utils.findRequiredViewAsType(source, R.id.category_dropdown_indicator, "field 'categoryDropdownIndicator'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.post_title_edit, "field 'postTitleEditText' and method 'postTitleEditFocusChange'");
    target.postTitleEditText = Utils.castView(view, R.id.post_title_edit, "field 'postTitleEditText'", BackAwareEditText.class);
    viewPostTitle = view;
    // The focus flag passed in is ignored; the fragment's handler reads hasFocus from the view
    // itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.postTitleEditFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.post_message, "field 'postMessageEditText' and method 'postMessageEditFocusChange'");
    target.postMessageEditText = Utils.castView(view, R.id.post_message, "field 'postMessageEditText'", BackAwareEditText.class);
    viewPostMessage = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.postMessageEditFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.submit_post_layout, "method 'submitPostTap'");
    viewSubmitPost = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitPostTap();
      }
    });
  }

  @Override
  public void unbind() {
    AddPostFragment target = this.target;
    // A second call throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.errorMessageText = null;
    target.categoryDropdown = null;
    target.categoryDropdownIndicator = null;
    target.postTitleEditText = null;
    target.postMessageEditText = null;

    // Removing the listeners drops their references to the fragment, so the views no longer call
    // into it.
    viewCategoryDropdown.setOnClickListener(null);
    viewCategoryDropdown = null;
    viewPostTitle.setOnFocusChangeListener(null);
    viewPostTitle = null;
    viewPostMessage.setOnFocusChangeListener(null);
    viewPostMessage = null;
    viewSubmitPost.setOnClickListener(null);
    viewSubmitPost = null;
  }
}
