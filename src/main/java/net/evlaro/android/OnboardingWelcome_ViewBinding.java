/*
 * Connects an OnboardingWelcome screen to its layout. Its title, message and button text views go
 * into the screen's fields, and taps on the getstarted_layout container call getStartedTap; unbind
 * reverses both steps.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OnboardingWelcome_ViewBinding implements Unbinder {
    private OnboardingWelcome target;
    private View getStartedLayoutView;

    public OnboardingWelcome_ViewBinding(final OnboardingWelcome target, View source) {
        this.target = target;

        target.screenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitle'", TextView.class);
        target.screenMessage = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessage'", TextView.class);
        // The button field is only the text. Taps are handled by the enclosing getstarted_layout,
        // which is looked up separately below.
        target.getStartedButton = Utils.findRequiredViewAsType(source, R.id.getstarted, "field 'getStartedButton'", TextView.class);

        getStartedLayoutView = Utils.findRequiredView(source, R.id.getstarted_layout, "method 'getStartedTap'");
        // The debounced listener ignores a second tap made before the first is released, so
        // getStartedTap does not run twice from a quick double tap.
        getStartedLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.getStartedTap();
            }
        });
    }

    @Override
    public void unbind() {
        OnboardingWelcome target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Nulling target first means any later unbind call fails the check above.
        this.target = null;

        target.screenTitle = null;
        target.screenMessage = null;
        target.getStartedButton = null;

        // The listener is removed so a tap after unbind cannot reach a screen whose fields are
        // already null.
        getStartedLayoutView.setOnClickListener(null);
        getStartedLayoutView = null;
    }
}
