/*
 * Puts the tab ViewPager under `source` into `ProfileFragment.mViewPager`, and `unbind()` sets it
 * back to null. The constructor throws if the view is missing, and a second `unbind()` throws.
 */
package net.evlaro.android.profile;

import androidx.viewpager.widget.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ProfileFragment_ViewBinding implements Unbinder {
    private ProfileFragment target;

    public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
        this.target = target;

        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.profile_tab_pager, "field 'mViewPager'", ViewPager.class);
    }

    @Override
    public void unbind() {
        ProfileFragment target = this.target;
        // A null `target` means the bindings are already cleared, so a repeat call fails instead
        // of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mViewPager = null;
    }
}
