/*
 * Connects the edit-profile views under `source` to an EditProfileFragment through ButterKnife.
 * The constructor copies four views into the fragment's fields and routes clicks on four other
 * views to fragment methods. It keeps the clicked views in its own fields so that `unbind()` can
 * remove their listeners later. `unbind()` must come after construction, and a second call throws.
 */
package net.evlaro.android.profile;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class EditProfileFragment_ViewBinding implements Unbinder {
    private EditProfileFragment target;
    private View viewChangeEmail;
    private View viewChangePassword;
    private View viewChangeUsername;
    private View viewEditProfileLayout;

    public EditProfileFragment_ViewBinding(final EditProfileFragment target, View source) {
        this.target = target;

        // Throws if `source` has no view with this ID or the view is not of the given class. The
        // quoted string names the field in that error.
        target.webviewLayout = Utils.findRequiredViewAsType(source, R.id.webview_layout, "field 'webviewLayout'", RelativeLayout.class);
        target.changeEmailText = Utils.findRequiredViewAsType(source, R.id.change_email_text, "field 'changeEmailText'", TextView.class);
        target.changePasswordText = Utils.findRequiredViewAsType(source, R.id.change_password_text, "field 'changePasswordText'", TextView.class);
        target.changeUsernameText = Utils.findRequiredViewAsType(source, R.id.change_username_text, "field 'changeUsernameText'", TextView.class);

        this.viewChangeEmail = Utils.findRequiredView(source, R.id.change_email, "method 'changeEmail'");
        // The debouncing listener drops rapid repeat clicks, so one tap calls `changeEmail()`
        // once.
        this.viewChangeEmail.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeEmail();
            }
        });

        this.viewChangePassword = Utils.findRequiredView(source, R.id.change_password, "method 'changePassword'");
        this.viewChangePassword.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changePassword();
            }
        });

        this.viewChangeUsername = Utils.findRequiredView(source, R.id.change_username, "method 'changeUsername'");
        this.viewChangeUsername.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.changeUsername();
            }
        });

        // Setting a listener makes the layout clickable, so it consumes taps on its empty area,
        // and `doNothing()` receives them.
        this.viewEditProfileLayout = Utils.findRequiredView(source, R.id.edit_profile_layout, "method 'doNothing'");
        this.viewEditProfileLayout.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.doNothing();
            }
        });
    }

    @Override
    public void unbind() {
        EditProfileFragment target = this.target;
        // Clearing `this.target` first makes any later call fail here rather than act on a
        // released fragment.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webviewLayout = null;
        target.changeEmailText = null;
        target.changePasswordText = null;
        target.changeUsernameText = null;
        // The anonymous listeners capture `target`, so clearing them ends their hold on the
        // fragment.
        viewChangeEmail.setOnClickListener(null);
        viewChangePassword.setOnClickListener(null);
        viewChangeUsername.setOnClickListener(null);
        viewEditProfileLayout.setOnClickListener(null);
    }
}
