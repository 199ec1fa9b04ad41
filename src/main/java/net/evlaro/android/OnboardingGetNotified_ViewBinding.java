/*
 * Connects an OnboardingGetNotified screen to its layout. Three text views are stored in the
 * screen's fields, and a tap on the gotit_layout container is routed to gotItTap; unbind undoes
 * both steps.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OnboardingGetNotified_ViewBinding implements Unbinder {
    private OnboardingGetNotified target;
    /**
     * This view is held only so that unbind can remove its click listener.
     */
    private View gotItLayoutView;

    public OnboardingGetNotified_ViewBinding(final OnboardingGetNotified target, View source) {
        this.target = target;

        target.screenTitle = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitle'", TextView.class);
        target.screenMessage = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessage'", TextView.class);
        // gotItButton holds the inner text, but the tap handler sits on the surrounding
        // gotit_layout, so a tap anywhere in that container counts.
        target.gotItButton = Utils.findRequiredViewAsType(source, R.id.gotit, "field 'gotItButton'", TextView.class);

        gotItLayoutView = Utils.findRequiredView(source, R.id.gotit_layout, "method 'gotItTap'");
        gotItLayoutView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.gotItTap();
            }
        });
    }

    @Override
    public void unbind() {
        OnboardingGetNotified target = this.target;
        // target is cleared before the fields are reset, so a second unbind throws rather than
        // repeating the work.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.screenTitle = null;
        target.screenMessage = null;
        target.gotItButton = null;

        gotItLayoutView.setOnClickListener(null);
        gotItLayoutView = null;
    }
}
