/*
 * Connects a DealAlertsFragment to its layout. The constructor finds each required view in source
 * and stores eighteen views in the target's fields. It routes taps on the create, save and
 * cancel-tooltip views, plus editor actions and focus changes on the keyword field, to target
 * methods. References to the four views that carry listeners are kept so that unbind can detach
 * them; unbind clears all fields and listeners and may run only once.
 */
package net.evlaro.android.more.dealalerts;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;
import net.evlaro.android.widgets.BackAwareEditText;

public class DealAlertsFragment_ViewBinding implements Unbinder {
  /**
   * Non-null until unbind, which relies on the null to reject a second call.
   */
  private DealAlertsFragment target;

  /**
   * These four references exist only so that unbind can remove the listeners set on them.
   */
  private View createDealView;

  private View keywordEditView;

  private View saveAlertView;

  private View cancelTooltipView;

  /**
   * A missing id or a wrong view type throws during construction, with the quoted field or method
   * description in the message.
   */
  public DealAlertsFragment_ViewBinding(final DealAlertsFragment target, View source) {
    this.target = target;

    View view;
    target.dealAlertsLayout = Utils.findRequiredViewAsType(source, R.id.deal_alerts_layout, "field 'dealAlertsLayout'", RelativeLayout.class);
    target.dealAlertLabel = Utils.findRequiredViewAsType(source, R.id.deal_alert_label, "field 'dealAlertLabel'", TextView.class);
    target.dealAlertMessageLabel = Utils.findRequiredViewAsType(source, R.id.deal_alert_message_label, "field 'dealAlertMessageLabel'", TextView.class);
    target.createLayout = Utils.findRequiredViewAsType(source, R.id.create_layout, "field 'createLayout'", LinearLayout.class);
    // castView fails unless create_deal is a TextView; the same view also receives the tap
    // listener.
    view = Utils.findRequiredView(source, R.id.create_deal, "field 'createDealButton' and method 'createDealAlertTap'");
    target.createDealButton = Utils.castView(view, R.id.create_deal, "field 'createDealButton'", TextView.class);
    createDealView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.createDealAlertTap();
      }
    });
    // The keyword field gets two listeners, so the lookup description names the field and both
    // methods.
    view = Utils.findRequiredView(source, R.id.keyword_edit, "field 'keywordEditText', method 'onEditorAction', and method 'keywordEditFocusChange'");
    target.keywordEditText = Utils.castView(view, R.id.keyword_edit, "field 'keywordEditText'", BackAwareEditText.class);
    // findRequiredView returns a View, so a TextView cast is needed to reach
    // setOnEditorActionListener.
    keywordEditView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // The target's return value is passed straight back: true tells the TextView the action
        // was consumed, and false lets default handling run.
        return target.onEditorAction(p0, p1, p2);
      }
    });
    // The focus listener discards both the view and the new focus flag, so keywordEditFocusChange
    // must query focus itself to tell gaining focus from losing it.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p) {
        target.keywordEditFocusChange();
      }
    });
    // These views, the dummy ones included, are only stored on the target; none of them gets a
    // listener.
    target.dealAlertsList = Utils.findRequiredViewAsType(source, R.id.deal_alerts_list, "field 'dealAlertsList'", ListView.class);
    target.dummyCreateLayout = Utils.findRequiredViewAsType(source, R.id.dummy_create_layout, "field 'dummyCreateLayout'", LinearLayout.class);
    target.dummyKeywordEdit = Utils.findRequiredViewAsType(source, R.id.dummy_keyword_edit, "field 'dummyKeywordEdit'", BackAwareEditText.class);
    target.successBanner = Utils.findRequiredViewAsType(source, R.id.success_banner, "field 'successBanner'", ImageView.class);
    target.tooltipOverlay = Utils.findRequiredViewAsType(source, R.id.tooltip_overlay, "field 'tooltipOverlay'", RelativeLayout.class);
    target.dealAlertsHeader = Utils.findRequiredViewAsType(source, R.id.deal_alerts_header, "field 'dealAlertsHeader'", RelativeLayout.class);
    target.tooltipArrow = Utils.findRequiredViewAsType(source, R.id.tooltip_arrow, "field 'tooltipArrow'", ImageView.class);
    target.tooltipText = Utils.findRequiredViewAsType(source, R.id.tooltip_text, "field 'tooltipText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.save_alert, "field 'saveAlertButton' and method 'saveAlertTap'");
    target.saveAlertButton = Utils.castView(view, R.id.save_alert, "field 'saveAlertButton'", RelativeLayout.class);
    saveAlertView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.saveAlertTap();
      }
    });
    target.saveAlertText = Utils.findRequiredViewAsType(source, R.id.save_alert_text, "field 'saveAlertText'", TextView.class);
    // cancelTooltip is both a field and a tap target, while dummyCancelTooltip below is stored as
    // a field only.
    view = Utils.findRequiredView(source, R.id.cancel_tooltip, "field 'cancelTooltip' and method 'cancelTooltipTap'");
    target.cancelTooltip = Utils.castView(view, R.id.cancel_tooltip, "field 'cancelTooltip'", TextView.class);
    cancelTooltipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelTooltipTap();
      }
    });
    target.dummyCancelTooltip = Utils.findRequiredViewAsType(source, R.id.dummy_cancel_tooltip, "field 'dummyCancelTooltip'", TextView.class);
  }

  /**
   * Copies the target to a local and nulls the field before clearing, so a repeat call throws
   * IllegalStateException at the null check.
   */
  @Override
  public void unbind() {
    DealAlertsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // All eighteen fields are nulled so the fragment keeps no view references after unbinding.
    target.dealAlertsLayout = null;
    target.dealAlertLabel = null;
    target.dealAlertMessageLabel = null;
    target.createLayout = null;
    target.createDealButton = null;
    target.keywordEditText = null;
    target.dealAlertsList = null;
    target.dummyCreateLayout = null;
    target.dummyKeywordEdit = null;
    target.successBanner = null;
    target.tooltipOverlay = null;
    target.dealAlertsHeader = null;
    target.tooltipArrow = null;
    target.tooltipText = null;
    target.saveAlertButton = null;
    target.saveAlertText = null;
    target.cancelTooltip = null;
    target.dummyCancelTooltip = null;

    // Removing each listener breaks the link from view to target held by the anonymous listener;
    // the keyword field needs both its editor-action and focus listeners cleared.
    createDealView.setOnClickListener(null);
    createDealView = null;
    ((TextView) keywordEditView).setOnEditorActionListener(null);
    keywordEditView.setOnFocusChangeListener(null);
    keywordEditView = null;
    saveAlertView.setOnClickListener(null);
    saveAlertView = null;
    cancelTooltipView.setOnClickListener(null);
    cancelTooltipView = null;
  }
}
