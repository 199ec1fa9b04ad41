/*
 * Connects a ConnectEvlaroFacebookGoogleFragment to its inflated layout. The constructor finds
 * each required view in source and stores it in the fragment's fields. It also adds listeners:
 * focus changes and text edits on the username box call usernameFocusChange and
 * usernameTextChange, and taps on the join layout call joinTap. The views that carry listeners are
 * also kept in this object, so unbind can detach them later. unbind may run only once, since it
 * nulls target and a second call throws.
 */
package net.evlaro.android.more.login;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ConnectEvlaroFacebookGoogleFragment_ViewBinding implements Unbinder {
    /**
     * The bound fragment. unbind sets it to null, and that null is how a repeated unbind is
     * detected.
     */
    private ConnectEvlaroFacebookGoogleFragment target;

    /**
     * Kept only so unbind can remove the focus listener and text watcher from this view.
     */
    private View usernameEditView;
    /**
     * The same watcher instance is stored because removeTextChangedListener needs that exact
     * object to detach it.
     */
    private TextWatcher usernameEditTextWatcher;
    private View joinLayoutView;

    public ConnectEvlaroFacebookGoogleFragment_ViewBinding(final ConnectEvlaroFacebookGoogleFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws, naming the field, if the id is missing from source or the
        // view has another type, so a layout mismatch fails here rather than as a later null.
        target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
        target.screenMessageText = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessageText'", TextView.class);
        target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
        target.loginImage = Utils.findRequiredViewAsType(source, R.id.login_image, "field 'loginImage'", ImageView.class);
        target.loginNameText = Utils.findRequiredViewAsType(source, R.id.login_name, "field 'loginNameText'", TextView.class);
        target.loginEmailAddressText = Utils.findRequiredViewAsType(source, R.id.login_email_address, "field 'loginEmailAddressText'", TextView.class);
        // The view is fetched once as a plain View because it backs a field and two listeners. The
        // description names all three so a lookup failure reports every binding that depends on
        // it.
        view = Utils.findRequiredView(source, R.id.username_edit, "field 'usernameEdit', method 'usernameFocusChange', and method 'usernameTextChange'");
        target.usernameEdit = Utils.castView(view, R.id.username_edit, "field 'usernameEdit'", EditText.class);
        usernameEditView = view;
        // Fires on both gaining and losing focus. The boolean is ignored, so the fragment must
        // inspect the view itself to tell which happened.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.usernameFocusChange();
            }
        });
        // Only onTextChanged forwards, so usernameTextChange runs once per edit, after the new
        // text is in place.
        usernameEditTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                target.usernameTextChange();
            }

            @Override
            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            @Override
            public void afterTextChanged(Editable p0) {
            }
        };
        ((TextView) view).addTextChangedListener(usernameEditTextWatcher);
        // join_layout gets no fragment field; it is bound only as a click target.
        view = Utils.findRequiredView(source, R.id.join_layout, "method 'joinTap'");
        joinLayoutView = view;
        // The debouncing listener suppresses rapid repeat taps, so a quick double tap reaches
        // joinTap once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.joinTap();
            }
        });
    }

    @Override
    public void unbind() {
        // Copying target and then nulling the field makes any second unbind throw instead of
        // touching views again.
        ConnectEvlaroFacebookGoogleFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.screenTitleText = null;
        target.screenMessageText = null;
        target.errorMessageText = null;
        target.loginImage = null;
        target.loginNameText = null;
        target.loginEmailAddressText = null;
        target.usernameEdit = null;

        // Listeners are detached before the references are dropped, so the views no longer call
        // into the fragment after unbinding.
        usernameEditView.setOnFocusChangeListener(null);
        ((TextView) usernameEditView).removeTextChangedListener(usernameEditTextWatcher);
        usernameEditTextWatcher = null;
        usernameEditView = null;
        joinLayoutView.setOnClickListener(null);
        joinLayoutView = null;
    }
}
