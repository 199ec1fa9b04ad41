/*
 * Connects NeedLinkFragment's annotated fields and tap handlers to its inflated layout. The
 * constructor looks up each required view by id, stores it on the fragment, and sets debounced
 * click listeners that call cancelTap and linkAccountsTap. unbind reverses this by clearing the
 * fields and listeners, and it may run only once.
 */
package net.evlaro.android.more.login;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class NeedLinkFragment_ViewBinding implements Unbinder {
  /**
   * Also serves as the bound flag: it is nulled in unbind, and a second unbind sees null and
   * throws.
   */
  private NeedLinkFragment target;

  /**
   * Kept only so unbind can remove its listener later.
   */
  private View cancelView;

  private View linkAccountsView;

  public NeedLinkFragment_ViewBinding(final NeedLinkFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from the layout or the view is not of the given
    // type. The quoted name only labels that error.
    target.screenTitleText = Utils.findRequiredViewAsType(source, R.id.screen_title, "field 'screenTitleText'", TextView.class);
    target.screenMessageText = Utils.findRequiredViewAsType(source, R.id.screen_message, "field 'screenMessageText'", TextView.class);
    target.linkMessageText = Utils.findRequiredViewAsType(source, R.id.link_message, "field 'linkMessageText'", TextView.class);
    target.errorMessageText = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'errorMessageText'", TextView.class);
    target.linkImage = Utils.findRequiredViewAsType(source, R.id.link_image, "field 'linkImage'", ImageView.class);
    target.linkNameText = Utils.findRequiredViewAsType(source, R.id.link_name, "field 'linkNameText'", TextView.class);
    target.linkEmailAddressText = Utils.findRequiredViewAsType(source, R.id.link_email_address, "field 'linkEmailAddressText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cancel, "method 'cancelTap'");
    cancelView = view;
    // The debouncing listener drops a repeat click that arrives before the first one finishes, so
    // a double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.link_accounts_layout, "method 'linkAccountsTap'");
    linkAccountsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.linkAccountsTap();
      }
    });
  }

  @Override
  public void unbind() {
    NeedLinkFragment target = this.target;
    // A second call throws IllegalStateException instead of failing on the already-cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.screenTitleText = null;
    target.screenMessageText = null;
    target.linkMessageText = null;
    target.errorMessageText = null;
    target.linkImage = null;
    target.linkNameText = null;
    target.linkEmailAddressText = null;

    // Removing the listeners ends their references to the fragment.
    cancelView.setOnClickListener(null);
    cancelView = null;
    linkAccountsView.setOnClickListener(null);
    linkAccountsView = null;
  }
}
