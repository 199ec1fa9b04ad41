/*
 * Fills a BrowseStoreDetailTabFragment's layout fields from its inflated root view, checking each
 * found view against its declared type. If an id is absent or the type differs, it throws with the
 * field named in the message.
 */
package net.evlaro.android.browse;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class BrowseStoreDetailTabFragment_ViewBinding implements Unbinder {
  private BrowseStoreDetailTabFragment target;

  public BrowseStoreDetailTabFragment_ViewBinding(BrowseStoreDetailTabFragment target, View source) {
    this.target = target;

    // The refresh container is looked up by the id coupon_detail_fragment, so the tab layout must
    // have a SwipeRefreshLayout under that id.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.coupon_detail_fragment, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.storeList = Utils.findRequiredViewAsType(source, R.id.coupons_list, "field 'storeList'", ListView.class);
    target.noDataLayout = Utils.findRequiredViewAsType(source, R.id.no_data_layout, "field 'noDataLayout'", LinearLayout.class);
    target.noDataTitle = Utils.findRequiredViewAsType(source, R.id.no_data_title, "field 'noDataTitle'", TextView.class);
    target.noDataMessage = Utils.findRequiredViewAsType(source, R.id.no_data_message, "field 'noDataMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    BrowseStoreDetailTabFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.storeList = null;
    target.noDataLayout = null;
    target.noDataTitle = null;
    target.noDataMessage = null;
  }
}
