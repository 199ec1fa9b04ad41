/*
 * Connects EditPostFragment to its inflated layout. The constructor looks up three views, stores
 * two of them in the fragment's fields, and attaches a focus listener and a debounced click
 * listener that call the fragment's handlers. unbind clears those fields and listeners.
 */
package net.evlaro.android.deals;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class EditPostFragment_ViewBinding implements Unbinder {
  private EditPostFragment target;

  private View editPostAreaView;
  private View submitButtonView;

  public EditPostFragment_ViewBinding(final EditPostFragment target, View source) {
    this.target = target;

    View view;
    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.edit_post_layout, "field 'topLevelLayout'", RelativeLayout.class);
    // findRequiredView throws when the id is missing from the layout; the description string names
    // the field and method that needed it.
    view = Utils.findRequiredView(source, R.id.edit_post_area, "field 'editPostAreaEditText' and method 'editPostAreaEditTextFocusChange'");
    target.editPostAreaEditText = Utils.castView(view, R.id.edit_post_area, "field 'editPostAreaEditText'", EditText.class);
    editPostAreaView = view;
    ((View)view).setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.editPostAreaEditTextFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_post_button, "method 'submitPost'");
    submitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.submitPost();
      }
    });
  }

  @Override
  public void unbind() {
    EditPostFragment target = this.target;
    // target doubles as the bound flag: null means unbind already ran, so a second call throws
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topLevelLayout = null;
    target.editPostAreaEditText = null;

    editPostAreaView.setOnFocusChangeListener(null);
    editPostAreaView = null;
    submitButtonView.setOnClickListener(null);
    submitButtonView = null;
  }
}
