/*
 * Wires a FeaturedTabFragment to its inflated layout. The constructor looks up the deals list and
 * two sponsored views, and stores the list on the fragment. It gives each sponsored view a
 * debounced click listener that calls the fragment's matching tap handler. unbind reverses this
 * once, nulling the list field and removing both listeners.
 */
package net.evlaro.android.deals;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class FeaturedTabFragment_ViewBinding implements Unbinder {
  private FeaturedTabFragment target;

  /**
   * Kept so unbind can remove the listener from the same view it was attached to.
   */
  private View sponsoredOverlayView;

  private View sponsoredLayoutView;

  public FeaturedTabFragment_ViewBinding(final FeaturedTabFragment target, View source) {
    this.target = target;

    View view;
    target.dealsList = Utils.findRequiredViewAsType(source, R.id.featured_deals_list, "field 'dealsList'", ListView.class);
    view = Utils.findRequiredView(source, R.id.sponsored_overlay, "method 'sponsorOverlayTap'");
    sponsoredOverlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sponsorOverlayTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.sponsored_layout, "method 'sponsorLayoutTap'");
    sponsoredLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.sponsorLayoutTap();
      }
    });
  }

  @Override
  public void unbind() {
    FeaturedTabFragment target = this.target;
    // target is cleared before the views are touched, so a second unbind throws here instead of
    // reaching the already nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dealsList = null;

    sponsoredOverlayView.setOnClickListener(null);
    sponsoredOverlayView = null;
    sponsoredLayoutView.setOnClickListener(null);
    sponsoredLayoutView = null;
  }
}
