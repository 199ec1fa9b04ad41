/*
 * Connects the update-password screen's views to an UpdatePasswordFragment's fields and forwards
 * their events to its methods. The constructor finds each view by id in source and stores it in
 * the fragment. For the three password boxes and the update button, it also keeps its own
 * reference so their listeners can be detached later. Focus changes on the three password fields,
 * each text change in the new-password field and debounced taps on the update layout reach the
 * fragment. unbind may run once: it clears the fragment's fields, then removes every listener the
 * constructor added.
 */
package net.evlaro.android.more.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class UpdatePasswordFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the views and callbacks; unbind sets it to null, which also marks this
   * binding as spent.
   */
  private UpdatePasswordFragment target;

  /**
   * These View fields hold the views that carry listeners, so unbind can still detach them after
   * the fragment's own fields are nulled.
   */
  private View currentPasswordView;

  private View newPasswordView;

  /**
   * Kept so unbind can remove this exact watcher instance, since removeTextChangedListener matches
   * by reference.
   */
  private TextWatcher newPasswordTextWatcher;

  private View confirmPasswordView;

  private View updatePasswordView;

  public UpdatePasswordFragment_ViewBinding(final UpdatePasswordFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent from source or the view has another type;
    // the quoted text names the field in that error.
    target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.current_password, "field 'currentPasswordEdit' and method 'currentPasswordFocusChange'");
    target.currentPasswordEdit = Utils.castView(view, R.id.current_password, "field 'currentPasswordEdit'", EditText.class);
    currentPasswordView = view;
    // hasFocus is not passed on, so the fragment is called on both gaining and losing focus
    // without being told which.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.currentPasswordFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.new_password, "field 'newPasswordEdit', method 'newPasswordFocusChange', and method 'newPasswordTextChange'");
    target.newPasswordEdit = Utils.castView(view, R.id.new_password, "field 'newPasswordEdit'", EditText.class);
    newPasswordView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.newPasswordFocusChange();
      }
    });
    // Only onTextChanged forwards, once per edit of the new password: typing one character or
    // pasting a string each give one call. The other two callbacks do nothing.
    newPasswordTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.newPasswordTextChange();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(newPasswordTextWatcher);
    view = Utils.findRequiredView(source, R.id.confirm_password, "field 'confirmPasswordEdit' and method 'confirmPasswordFocusChange'");
    target.confirmPasswordEdit = Utils.castView(view, R.id.confirm_password, "field 'confirmPasswordEdit'", EditText.class);
    confirmPasswordView = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.confirmPasswordFocusChange();
      }
    });
    target.titleLayout = Utils.findRequiredViewAsType(source, R.id.title_layout, "field 'titleLayout'", LinearLayout.class);
    target.instruction8Characters = Utils.findRequiredViewAsType(source, R.id.instruction_8_characters, "field 'instruction8Characters'", TextView.class);
    target.instruction1Uppercase = Utils.findRequiredViewAsType(source, R.id.instruction_1_uppercase, "field 'instruction1Uppercase'", TextView.class);
    target.instruction1Lowercase = Utils.findRequiredViewAsType(source, R.id.instruction_1_lowercase, "field 'instruction1Lowercase'", TextView.class);
    target.instruction1Number = Utils.findRequiredViewAsType(source, R.id.instruction_1_number, "field 'instruction1Number'", TextView.class);
    view = Utils.findRequiredView(source, R.id.update_password_layout, "field 'updatePasswordLayout' and method 'updatePasswordTap'");
    target.updatePasswordLayout = Utils.castView(view, R.id.update_password_layout, "field 'updatePasswordLayout'", RelativeLayout.class);
    updatePasswordView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a fast double
    // tap does not run updatePasswordTap twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.updatePasswordTap();
      }
    });
    target.updateText = Utils.findRequiredViewAsType(source, R.id.update, "field 'updateText'", TextView.class);
    target.scrollLayout = Utils.findRequiredViewAsType(source, R.id.scroll_layout, "field 'scrollLayout'", ScrollView.class);
    target.filler = Utils.findRequiredView(source, R.id.filler, "field 'filler'");
  }

  @Override
  public void unbind() {
    UpdatePasswordFragment target = this.target;
    // A second unbind fails here because the next line clears target on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenTitleText = null;
    target.errorMessageText = null;
    target.currentPasswordEdit = null;
    target.newPasswordEdit = null;
    target.confirmPasswordEdit = null;
    target.titleLayout = null;
    target.instruction8Characters = null;
    target.instruction1Uppercase = null;
    target.instruction1Lowercase = null;
    target.instruction1Number = null;
    target.updatePasswordLayout = null;
    target.updateText = null;
    target.scrollLayout = null;
    target.filler = null;

    // Listeners are detached through the saved views, because the fragment's fields are already
    // null at this point.
    currentPasswordView.setOnFocusChangeListener(null);
    currentPasswordView = null;
    newPasswordView.setOnFocusChangeListener(null);
    ((TextView) newPasswordView).removeTextChangedListener(newPasswordTextWatcher);
    // The watcher is removed before the reference is dropped; otherwise it would stay on the view
    // and keep calling into the fragment.
    newPasswordTextWatcher = null;
    newPasswordView = null;
    confirmPasswordView.setOnFocusChangeListener(null);
    confirmPasswordView = null;
    updatePasswordView.setOnClickListener(null);
    updatePasswordView = null;
  }
}
