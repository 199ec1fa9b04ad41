/*
 * Connects a ForgotPasswordFragment to its layout. The constructor finds the title, error text and
 * email box. It routes the email box's focus changes to emailAddressFocusChange and taps on
 * reset_password to resetPasswordTap. The two listener-bearing views are kept so unbind can detach
 * their listeners. unbind may run only once.
 */
package net.evlaro.android.more.login;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ForgotPasswordFragment_ViewBinding implements Unbinder {
    /**
     * Nulled by unbind, which makes a second unbind throw.
     */
    private ForgotPasswordFragment target;

    private View emailAddressEditView;
    private View resetPasswordView;

    public ForgotPasswordFragment_ViewBinding(final ForgotPasswordFragment target, View source) {
        this.target = target;

        View view;
        target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
        target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
        // Looked up once as a View because it serves both the field and the focus listener. A
        // missing id throws, naming both.
        view = Utils.findRequiredView(source, R.id.email_address_edit, "field 'emailAddressEdit' and method 'emailAddressFocusChange'");
        target.emailAddressEdit = Utils.castView(view, R.id.email_address_edit, "field 'emailAddressEdit'", EditText.class);
        emailAddressEditView = view;
        // Called for focus gain and loss alike; the fragment checks isFocused to tell them apart.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.emailAddressFocusChange();
            }
        });
        view = Utils.findRequiredView(source, R.id.reset_password, "method 'resetPasswordTap'");
        resetPasswordView = view;
        // Debounced, so a quick double tap submits the reset only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.resetPasswordTap();
            }
        });
    }

    @Override
    public void unbind() {
        ForgotPasswordFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.screenTitleText = null;
        target.errorMessageText = null;
        target.emailAddressEdit = null;

        // Listeners are removed before the references are dropped, so the views stop calling into
        // the fragment.
        emailAddressEditView.setOnFocusChangeListener(null);
        emailAddressEditView = null;
        resetPasswordView.setOnClickListener(null);
        resetPasswordView = null;
    }
}
