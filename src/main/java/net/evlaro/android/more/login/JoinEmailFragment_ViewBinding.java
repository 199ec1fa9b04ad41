/*
 * Connects a JoinEmailFragment to its inflated layout. The constructor finds each required view by
 * id, failing immediately if one is missing or of the wrong type, and fills the fragment's fields.
 * It also attaches listeners: focus changes on the email and password boxes, and taps on
 * back-to-deals, join now, log in, Google and Facebook. Every view that gets a listener is also
 * stored here, so unbind can detach exactly those listeners. unbind clears the fragment's fields
 * and listeners and throws if called a second time.
 */
package net.evlaro.android.more.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.BackAwareEditText;

public class JoinEmailFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind; that null is the guard against unbinding twice.
     */
    private JoinEmailFragment target;

    /**
     * Each of these references exists only so unbind can remove its listener. Views bound only as
     * fields are not kept here.
     */
    private View backToDealsView;
    private View emailAddressEditView;
    private View passwordEditView;
    private View joinNowLayoutView;
    private View loginLayoutView;
    private View withGoogleLayoutView;
    private View withFacebookLayoutView;

    public JoinEmailFragment_ViewBinding(final JoinEmailFragment target, View source) {
        this.target = target;

        View view;
        // back_to_deals is both a field and a click target, so it is fetched once and then cast.
        // The description names both for the failure message.
        view = Utils.findRequiredView(source, R.id.back_to_deals, "field 'backToDealsText' and method 'backToDealsTap'");
        target.backToDealsText = Utils.castView(view, R.id.back_to_deals, "field 'backToDealsText'", TextView.class);
        backToDealsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backToDealsTap();
            }
        });
        // Display-only views: bound to fields with no listeners, so unbind only nulls them.
        target.screenImage = Utils.findRequiredViewAsType(source, R.id.screen_image, "field 'screenImage'", ImageView.class);
        target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
        target.screenMessageText = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessageText'", TextView.class);
        target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.email_address_edit, "field 'emailAddressEdit' and method 'emailAddressFocusChange'");
        // The box is cast to BackAwareEditText rather than EditText, so the layout must use that
        // widget or binding throws.
        target.emailAddressEdit = Utils.castView(view, R.id.email_address_edit, "field 'emailAddressEdit'", BackAwareEditText.class);
        emailAddressEditView = view;
        // Fires for focus gain and loss alike; the boolean is ignored, so emailAddressFocusChange
        // must inspect the view to tell them apart.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.emailAddressFocusChange();
            }
        });
        view = Utils.findRequiredView(source, R.id.password_edit, "field 'passwordEdit' and method 'passwordFocusChange'");
        target.passwordEdit = Utils.castView(view, R.id.password_edit, "field 'passwordEdit'", BackAwareEditText.class);
        passwordEditView = view;
        // Same pattern for the password box, forwarding to passwordFocusChange.
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View p0, boolean p1) {
                target.passwordFocusChange();
            }
        });
        // joinNowText and loginText are the labels, while the click listeners go on the
        // surrounding join_now_layout and log_in_layout, so a tap anywhere in each layout counts.
        target.joinNowText = Utils.findRequiredViewAsType(source, R.id.join_now, "field 'joinNowText'", TextView.class);
        target.haveAccountText = Utils.findRequiredViewAsType(source, R.id.have_account, "field 'haveAccountText'", TextView.class);
        target.loginText = Utils.findRequiredViewAsType(source, R.id.log_in, "field 'loginText'", TextView.class);
        target.withFacebookButton = Utils.findRequiredViewAsType(source, R.id.with_facebook, "field 'withFacebookButton'", TextView.class);
        target.withGoogleButton = Utils.findRequiredViewAsType(source, R.id.with_google, "field 'withGoogleButton'", TextView.class);
        target.termsOfServiceAgreement = Utils.findRequiredViewAsType(source, R.id.terms_of_service_agreement, "field 'termsOfServiceAgreement'", TextView.class);
        view = Utils.findRequiredView(source, R.id.join_now_layout, "method 'joinNowTap'");
        joinNowLayoutView = view;
        // Every click binding here is debounced, so rapid double taps call the fragment method
        // once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.joinNowTap();
            }
        });
        view = Utils.findRequiredView(source, R.id.log_in_layout, "method 'loginTap'");
        loginLayoutView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.loginTap();
            }
        });
        view = Utils.findRequiredView(source, R.id.with_google_layout, "method 'registerWithGoogleTap'");
        withGoogleLayoutView = view;
        // Taps on with_google_layout call registerWithGoogleTap; withGoogleButton above is a
        // label-only field with no listener.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.registerWithGoogleTap();
            }
        });
        view = Utils.findRequiredView(source, R.id.with_facebook_layout, "method 'registerWithFacebookTap'");
        withFacebookLayoutView = view;
        // Likewise, the Facebook layout, not withFacebookButton, receives the tap.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.registerWithFacebookTap();
            }
        });
    }

    @Override
    public void unbind() {
        JoinEmailFragment target = this.target;
        // Reading and nulling target first means a repeated unbind throws before touching any
        // view.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.backToDealsText = null;
        target.screenImage = null;
        target.screenTitleText = null;
        target.screenMessageText = null;
        target.errorMessageText = null;
        target.emailAddressEdit = null;
        target.passwordEdit = null;
        target.joinNowText = null;
        target.haveAccountText = null;
        target.loginText = null;
        target.withFacebookButton = null;
        target.withGoogleButton = null;
        target.termsOfServiceAgreement = null;

        // Each listener is removed before its reference is dropped, so the views stop calling into
        // the fragment once the binding is released.
        backToDealsView.setOnClickListener(null);
        backToDealsView = null;
        emailAddressEditView.setOnFocusChangeListener(null);
        emailAddressEditView = null;
        passwordEditView.setOnFocusChangeListener(null);
        passwordEditView = null;
        joinNowLayoutView.setOnClickListener(null);
        joinNowLayoutView = null;
        loginLayoutView.setOnClickListener(null);
        loginLayoutView = null;
        withGoogleLayoutView.setOnClickListener(null);
        withGoogleLayoutView = null;
        withFacebookLayoutView.setOnClickListener(null);
        withFacebookLayoutView = null;
    }
}
