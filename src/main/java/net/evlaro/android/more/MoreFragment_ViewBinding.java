/*
 * Binds MoreFragment to its inflated layout: the constructor finds each view by id in source,
 * assigns it to the fragment's package-private fields, and attaches a debouncing click listener
 * that forwards to the matching tap method. The clickable rows are kept here as well, because
 * unbind needs them to detach their listeners after it has nulled every view field of the
 * fragment. An instance can be unbound only once.
 */
package net.evlaro.android.more;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class MoreFragment_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind uses it to detect a second call.
   */
  private MoreFragment target;

  /**
   * Rows with click handlers are kept so unbind can remove their listeners; favorites, feedback,
   * login, rate and settings rows exist only here, not as fragment fields.
   */
  private View logoutRowView;
  private View favoritesRowView;
  private View feedbackRowView;
  private View loginRowView;
  private View rateAppRowView;
  private View settingsRowView;

  public MoreFragment_ViewBinding(final MoreFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with an error naming the field when the id is absent from the layout
    // or the view has another type.
    target.loginImage = Utils.findRequiredViewAsType(source, R.id.login_image, "field 'loginImage'", ImageView.class);
    target.loginText = Utils.findRequiredViewAsType(source, R.id.login, "field 'loginText'", TextView.class);
    // logout_row is both a field and a click target, so it is found once and then cast for the
    // field.
    view = Utils.findRequiredView(source, R.id.logout_row, "field 'logoutRow' and method 'logoutTap'");
    target.logoutRow = Utils.castView(view, R.id.logout_row, "field 'logoutRow'", LinearLayout.class);
    logoutRowView = view;
    // DebouncingOnClickListener collapses rapid repeat taps, so one burst of clicks calls
    // logoutTap once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.logoutTap();
      }
    });
    target.logoutText = Utils.findRequiredViewAsType(source, R.id.logout, "field 'logoutText'", TextView.class);
    target.reputationText = Utils.findRequiredViewAsType(source, R.id.reputation, "field 'reputationText'", TextView.class);
    target.favoritesText = Utils.findRequiredViewAsType(source, R.id.favorites, "field 'favoritesText'", TextView.class);
    target.settingsText = Utils.findRequiredViewAsType(source, R.id.settings, "field 'settingsText'", TextView.class);
    target.rateAppText = Utils.findRequiredViewAsType(source, R.id.rate_app, "field 'rateAppText'", TextView.class);
    target.feedbackText = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'feedbackText'", TextView.class);
    target.badgeLayout = Utils.findRequiredViewAsType(source, R.id.badge_layout, "field 'badgeLayout'", RelativeLayout.class);
    target.badgeText = Utils.findRequiredViewAsType(source, R.id.badge, "field 'badgeText'", TextView.class);
    // From here on, rows are looked up only for their click handlers.
    view = Utils.findRequiredView(source, R.id.favorites_row, "method 'favoritesTap'");
    favoritesRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.favoritesTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback_row, "method 'feedbackTap'");
    feedbackRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.feedbackTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_row, "method 'loginTap'");
    loginRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.loginTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.rate_app_row, "method 'rateAppTap'");
    rateAppRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.rateAppTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_row, "method 'settingsTap'");
    settingsRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.settingsTap();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is copied and this.target nulled first, so a second unbind throws the exception
    // above instead of clearing again.
    MoreFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields drops the fragment's references to the layout's views.
    target.loginImage = null;
    target.loginText = null;
    target.logoutRow = null;
    target.logoutText = null;
    target.reputationText = null;
    target.favoritesText = null;
    target.settingsText = null;
    target.rateAppText = null;
    target.feedbackText = null;
    target.badgeLayout = null;
    target.badgeText = null;

    // Removing each listener breaks the link from the row views back to the fragment through the
    // forwarding lambdas.
    logoutRowView.setOnClickListener(null);
    logoutRowView = null;
    favoritesRowView.setOnClickListener(null);
    favoritesRowView = null;
    feedbackRowView.setOnClickListener(null);
    feedbackRowView = null;
    loginRowView.setOnClickListener(null);
    loginRowView = null;
    rateAppRowView.setOnClickListener(null);
    rateAppRowView = null;
    settingsRowView.setOnClickListener(null);
    settingsRowView = null;
  }
}
