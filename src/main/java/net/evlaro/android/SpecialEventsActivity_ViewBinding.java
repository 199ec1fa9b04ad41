/*
 * Fills the activity's pager, tab strip and close button fields from an inflated view, and clears
 * those same three fields on unbind; one instance serves one bind and one unbind.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import net.evlaro.android.widgets.CustomViewPager;

public class SpecialEventsActivity_ViewBinding implements Unbinder {
   private SpecialEventsActivity target;

   public SpecialEventsActivity_ViewBinding(SpecialEventsActivity target, View view) {
      this.target = target;
      // Each lookup throws if the id is missing or the found view has another type, and the quoted
      // field name goes into that error message.
      target.mViewPager = Utils.findRequiredViewAsType(view, R.id.tab_pager, "field 'mViewPager'", CustomViewPager.class);
      target.mSlidingTabs = Utils.findRequiredViewAsType(view, R.id.tablayout, "field 'mSlidingTabs'", TabLayout.class);
      target.close = Utils.findRequiredViewAsType(view, R.id.close_button, "field 'close'", ImageView.class);
   }

   public void unbind() {
      SpecialEventsActivity target = this.target;
      if (target == null) {
         // A second unbind lands here, because the first one set target to null.
         throw new IllegalStateException("Bindings already cleared.");
      } else {
         this.target = null;
         target.mViewPager = null;
         target.mSlidingTabs = null;
         target.close = null;
      }
   }
}
