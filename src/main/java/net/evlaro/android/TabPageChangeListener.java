/*
 * Reacts to page changes in the special-events pager. It hides the screen container, records the
 * page in the activity's history, and resets all three tabs to grey icons. It then shows the
 * selected tab in white with its active icon and fires a tracking event for that page's deep link.
 * Scroll callbacks are ignored.
 */
package net.evlaro.android;

import android.graphics.Color;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

class TabPageChangeListener implements ViewPager.OnPageChangeListener {
   final SpecialEventsActivity activity;

   TabPageChangeListener(SpecialEventsActivity activity) {
      this.activity = activity;
   }

   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   public void onPageScrollStateChanged(int state) {
   }

   public void onPageSelected(int position) {
      this.activity.hideScreenContainer();
      // One selection is left out of the history when suppressPageHistory is set, and the flag is cleared.
      if (this.activity.suppressPageHistory) {
         this.activity.suppressPageHistory = false;
      } else {
         this.activity.pageHistory.add(position);
      }

      // Resetting tabs 0 to 2 first leaves only the chosen tab active; for example, selecting 1
      // turns tabs 0 and 2 grey and tab 1 white.
      this.activity.styleTab(0, ContextCompat.getColor(this.activity, R.color.grey_8c), R.drawable.tabbar_icn_blackfriday, "");
      this.activity.styleTab(1, ContextCompat.getColor(this.activity, R.color.grey_8c), R.drawable.tabbar_icn_bestdeals, "");
      this.activity.styleTab(2, ContextCompat.getColor(this.activity, R.color.grey_8c), R.drawable.tabbar_icn_adscans, "");
      // A position outside 0 to 2 leaves every tab grey and sends no tracking event.
      switch(position) {
      case 0:
         this.activity.styleTab(position, Color.WHITE, R.drawable.tabbar_icn_blackfriday_active, "");
         this.activity.fireTrackEvent("shopapp://blackfriday");
         break;
      case 1:
         this.activity.styleTab(position, Color.WHITE, R.drawable.tabbar_icn_bestdeals_active, "");
         this.activity.fireTrackEvent("shopapp://blackfriday/best-deals");
         break;
      case 2:
         this.activity.styleTab(position, Color.WHITE, R.drawable.tabbar_icn_adscans_active, "");
         this.activity.fireTrackEvent("shopapp://blackfriday/adscans");
      }

   }
}
