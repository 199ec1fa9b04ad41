/*
 * Binds LoginFragment's views and handlers. The constructor looks up each required view in source
 * by id, stores it in the fragment's fields and attaches listeners that forward to fragment
 * methods. It keeps its own reference to every view that got a listener, so unbind can detach
 * those listeners and clear both the fragment's fields and its own. Binding needs the inflated
 * layout, and unbind may run only once per binding.
 */
package net.evlaro.android.more.login;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.BackAwareEditText;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled first by unbind, so a null value marks the binding as
   * already cleared.
   */
  private LoginFragment target;

  /**
   * This and the following View fields exist only so unbind can remove the listener attached to
   * each view.
   */
  private View backToDealsView;

  private View emailAddressEditView;

  private View passwordEditView;

  private View passwordForgotView;

  private View joinNowTextLayoutView;

  private View loginLayoutView;

  private View withFacebookLayoutView;

  private View withGoogleLayoutView;

  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if source lacks the id, using this description in its message.
    // castView throws likewise when the view has an unexpected type.
    view = Utils.findRequiredView(source, R.id.back_to_deals, "field 'backToDealsText' and method 'backToDealsTap'");
    target.backToDealsText = Utils.castView(view, R.id.back_to_deals, "field 'backToDealsText'", TextView.class);
    backToDealsView = view;
    // Debounced click listeners ignore further debounced clicks until the main thread has finished
    // with the current one, so a quick double tap fires once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.backToDealsTap();
      }
    });
    target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
    target.screenMessageText = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessageText'", TextView.class);
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.email_address_edit, "field 'emailAddressEdit' and method 'emailAddressFocusChange'");
    target.emailAddressEdit = Utils.castView(view, R.id.email_address_edit, "field 'emailAddressEdit'", BackAwareEditText.class);
    emailAddressEditView = view;
    // Both gaining and losing focus call emailAddressFocusChange. The view and hasFocus arguments
    // are dropped, so the fragment must read the focus state itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.emailAddressFocusChange();
      }
    });
    target.passwordEditLayout = Utils.findRequiredViewAsType(source, R.id.password_layout, "field 'passwordEditLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.password_edit, "field 'passwordEdit', method 'onEditorAction', and method 'passwordFocusChange'");
    target.passwordEdit = Utils.castView(view, R.id.password_edit, "field 'passwordEdit'", BackAwareEditText.class);
    passwordEditView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEditorAction(p0, p1, p2);
      }
    });
    // As with the email field, the focus handler runs on both focus gain and focus loss.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      public void onFocusChange(View p0, boolean p1) {
        target.passwordFocusChange();
      }
    });
    view = Utils.findRequiredView(source, R.id.password_forgot, "field 'passwordForgot' and method 'passwordForgotTap'");
    target.passwordForgot = Utils.castView(view, R.id.password_forgot, "field 'passwordForgot'", TextView.class);
    passwordForgotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.passwordForgotTap();
      }
    });
    target.joinNowText = Utils.findRequiredViewAsType(source, R.id.join_now, "field 'joinNowText'", TextView.class);
    target.dontHaveAccountText = Utils.findRequiredViewAsType(source, R.id.dont_have_account, "field 'dontHaveAccountText'", TextView.class);
    target.loginText = Utils.findRequiredViewAsType(source, R.id.login, "field 'loginText'", TextView.class);
    target.withFacebookButton = Utils.findRequiredViewAsType(source, R.id.with_facebook, "field 'withFacebookButton'", TextView.class);
    target.withGoogleButton = Utils.findRequiredViewAsType(source, R.id.with_google, "field 'withGoogleButton'", TextView.class);
    view = Utils.findRequiredView(source, R.id.join_now_text_layout, "field 'joinNowTextLayout' and method 'joinNowTap'");
    target.joinNowTextLayout = Utils.castView(view, R.id.join_now_text_layout, "field 'joinNowTextLayout'", RelativeLayout.class);
    joinNowTextLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.joinNowTap();
      }
    });
    // The login, Facebook and Google layouts are bound only for their clicks and have no matching
    // fragment field.
    view = Utils.findRequiredView(source, R.id.login_layout, "method 'loginTap'");
    loginLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.loginTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.with_facebook_layout, "method 'registerWithFacebookTap'");
    withFacebookLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.registerWithFacebookTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.with_google_layout, "method 'registerWithGoogleTap'");
    withGoogleLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      public void doClick(View p0) {
        target.registerWithGoogleTap();
      }
    });
  }

  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind throws, because target is cleared before anything else happens.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.backToDealsText = null;
    target.screenTitleText = null;
    target.screenMessageText = null;
    target.errorMessageText = null;
    target.emailAddressEdit = null;
    target.passwordEditLayout = null;
    target.passwordEdit = null;
    target.passwordForgot = null;
    target.joinNowText = null;
    target.dontHaveAccountText = null;
    target.loginText = null;
    target.withFacebookButton = null;
    target.withGoogleButton = null;
    target.joinNowTextLayout = null;

    // Listeners are removed before the references are dropped, so the views stop calling into the
    // fragment after unbinding.
    backToDealsView.setOnClickListener(null);
    backToDealsView = null;
    emailAddressEditView.setOnFocusChangeListener(null);
    emailAddressEditView = null;
    ((TextView) passwordEditView).setOnEditorActionListener(null);
    ((TextView) passwordEditView).setOnFocusChangeListener(null);
    passwordEditView = null;
    passwordForgotView.setOnClickListener(null);
    passwordForgotView = null;
    joinNowTextLayoutView.setOnClickListener(null);
    joinNowTextLayoutView = null;
    loginLayoutView.setOnClickListener(null);
    loginLayoutView = null;
    withFacebookLayoutView.setOnClickListener(null);
    withFacebookLayoutView = null;
    withGoogleLayoutView.setOnClickListener(null);
    withGoogleLayoutView = null;
  }
}
