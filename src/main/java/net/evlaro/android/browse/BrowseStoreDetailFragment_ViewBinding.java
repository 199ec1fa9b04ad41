/*
 * Fills a BrowseStoreDetailFragment's layout fields from its inflated root view. The constructor
 * looks up each id under source, checks that the view has the declared type, and assigns it
 * straight into the fragment. It has to run after the layout exists and before the fragment reads
 * these fields. A missing id or a wrong type throws at once.
 */
package net.evlaro.android.browse;

import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.tab.SlidingTabLayout;

public class BrowseStoreDetailFragment_ViewBinding implements Unbinder {
  private BrowseStoreDetailFragment target;

  public BrowseStoreDetailFragment_ViewBinding(BrowseStoreDetailFragment target, View source) {
    this.target = target;

    // The quoted field description is used only to build the error message when the lookup or cast
    // fails.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.store_tab_pager, "field 'mViewPager'", ViewPager.class);
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.store_sliding_tabs, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
    target.noDataRefreshLayout = Utils.findRequiredViewAsType(source, R.id.no_data_refresh_layout, "field 'noDataRefreshLayout'", SwipeRefreshLayout.class);
    target.noDataTitle = Utils.findRequiredViewAsType(source, R.id.no_data_title, "field 'noDataTitle'", TextView.class);
    target.noDataMessage = Utils.findRequiredViewAsType(source, R.id.no_data_message, "field 'noDataMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowseStoreDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mSlidingTabLayout = null;
    target.noDataRefreshLayout = null;
    target.noDataTitle = null;
    target.noDataMessage = null;
  }
}
