/*
 * Binds the three views of a deal-alert group row into a GroupViewHolder. ButterKnife.inject on a
 * holder reaches inject, which finds each required view by id in the source, casts it and stores
 * it in the matching field. reset clears those fields again.
 */
package net.evlaro.android.more.dealalerts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.evlaro.android.R;

public class DealAlertsListAdapter$GroupViewHolder$$ViewInjector<T extends DealAlertsListAdapter.GroupViewHolder> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted field description only labels the error ButterKnife raises when the id is absent
    // from the row layout.
    view = finder.findRequiredView(source, R.id.deal_alert_image, "field 'dealAlertImage'");
    target.dealAlertImage = finder.castView(view, R.id.deal_alert_image, "field 'dealAlertImage'");
    view = finder.findRequiredView(source, R.id.keyword_text, "field 'keywordText'");
    target.keywordText = finder.castView(view, R.id.keyword_text, "field 'keywordText'");
    view = finder.findRequiredView(source, R.id.deal_alert_toggle, "field 'dealAlertToggle'");
    target.dealAlertToggle = finder.castView(view, R.id.deal_alert_toggle, "field 'dealAlertToggle'");
  }

  @Override public void reset(T target) {
    target.dealAlertImage = null;
    target.keywordText = null;
    target.dealAlertToggle = null;
  }
}
