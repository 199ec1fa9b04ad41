/*
 * Binds the tab_pager view from the given root into the fragment's mViewPager, failing when that
 * view is missing or of the wrong type. unbind clears the field, and a second call throws.
 */
package net.evlaro.android.deals;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.CustomViewPager;

public class DealsFragment_ViewBinding implements Unbinder {
    private DealsFragment target;

    public DealsFragment_ViewBinding(DealsFragment target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.tab_pager, "field 'mViewPager'", CustomViewPager.class);
    }

    @Override
    public void unbind() {
        DealsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
    }
}
