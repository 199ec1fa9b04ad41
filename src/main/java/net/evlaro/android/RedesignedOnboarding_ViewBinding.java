/*
 * Binds a RedesignedOnboarding screen to its layout, filling eight view fields and routing input
 * back to the screen. Editor actions on the search field go to onEditorAction, each text change
 * there calls updateGrid, the continue button calls continueClicked and the back arrow calls
 * onBackPressed. Views that carry handlers are also kept here so that unbind can detach them.
 * Unbind nulls the screen's fields and throws if it is run a second time.
 */
package net.evlaro.android;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class RedesignedOnboarding_ViewBinding implements Unbinder {
    private RedesignedOnboarding target;
    private View onboardingSearchView;
    /**
     * Kept because removeTextChangedListener needs the exact watcher instance that was added; a
     * fresh instance would not match, and the old watcher would keep calling updateGrid.
     */
    private TextWatcher searchWatcher;
    private View continueButtonView;
    private View backArrowView;

    public RedesignedOnboarding_ViewBinding(final RedesignedOnboarding target, View source) {
        this.target = target;

        target.onboardingLayout = Utils.findRequiredViewAsType(source, R.id.onboarding_layout, "field 'onboardingLayout'", LinearLayout.class);
        target.onboardingGrid = Utils.findRequiredViewAsType(source, R.id.onboarding_grid, "field 'onboardingGrid'", GridView.class);
        target.onboardingHeader = Utils.findRequiredViewAsType(source, R.id.onboarding_header, "field 'onboardingHeader'", TextView.class);
        // One lookup serves both the field and the two listeners. castView then throws
        // IllegalStateException if the view is not an EditText.
        View view = Utils.findRequiredView(source, R.id.onboarding_search, "field 'onboardingSearch', method 'onEditorAction', and method 'updateGrid'");
        target.onboardingSearch = Utils.castView(view, R.id.onboarding_search, "field 'onboardingSearch'", EditText.class);
        onboardingSearchView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The screen's return value is passed through unchanged: true consumes the editor
                // action, such as the keyboard's search or done key, and false leaves it to
                // default handling.
                return target.onEditorAction(textView, actionId, event);
            }
        });
        searchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // updateGrid is called on every edit, whether typed, pasted or deleted; the change
                // positions and counts are not passed on.
                target.updateGrid();
            }

            // TextWatcher requires this callback and afterTextChanged, and both do nothing here.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(searchWatcher);
        // The same local is reused for each view that serves as both a field and a click source.
        view = Utils.findRequiredView(source, R.id.continue_button, "field 'continueButton' and method 'continueClicked'");
        target.continueButton = Utils.castView(view, R.id.continue_button, "field 'continueButton'", TextView.class);
        continueButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.continueClicked();
            }
        });
        // topDivider is fetched untyped, so any view with that id is accepted.
        target.topDivider = Utils.findRequiredView(source, R.id.top_divider, "field 'topDivider'");
        target.headerLayout = Utils.findRequiredViewAsType(source, R.id.header_layout, "field 'headerLayout'", LinearLayout.class);
        // Tapping the arrow goes through the screen's own onBackPressed, so it behaves like the
        // back action as the screen handles it.
        view = Utils.findRequiredView(source, R.id.back_arrow, "field 'backArrow' and method 'onBackPressed'");
        target.backArrow = Utils.castView(view, R.id.back_arrow, "field 'backArrow'", ImageView.class);
        backArrowView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBackPressed();
            }
        });
    }

    @Override
    public void unbind() {
        RedesignedOnboarding target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.onboardingLayout = null;
        target.onboardingGrid = null;
        target.onboardingHeader = null;
        target.onboardingSearch = null;
        target.continueButton = null;
        target.topDivider = null;
        target.headerLayout = null;
        target.backArrow = null;

        ((TextView) onboardingSearchView).setOnEditorActionListener(null);
        ((TextView) onboardingSearchView).removeTextChangedListener(searchWatcher);
        // The watcher reference is dropped only after it has been removed from the search field
        // above.
        searchWatcher = null;
        onboardingSearchView = null;
        // The continue and back views only need their click listeners cleared before their
        // references are released.
        continueButtonView.setOnClickListener(null);
        continueButtonView = null;
        backArrowView.setOnClickListener(null);
        backArrowView = null;
    }
}
