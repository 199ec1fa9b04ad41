/*
 * Assigns NotificationsFragment's two bound views from the inflated layout when ButterKnife.bind
 * runs, and clears them again in unbind.
 */
package net.evlaro.android.profile.notifications;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class NotificationsFragment_ViewBinding implements Unbinder {
  private NotificationsFragment target;

  public NotificationsFragment_ViewBinding(NotificationsFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view has another type, naming the field in the message.
    target.notificationsTabFragment = Utils.findRequiredViewAsType(source, R.id.notifications_tab_fragment, "field 'notificationsTabFragment'", RelativeLayout.class);
    target.notificationsListView = Utils.findRequiredViewAsType(source, R.id.notifications_list, "field 'notificationsListView'", ListView.class);
  }

  @Override
  public void unbind() {
    NotificationsFragment target = this.target;
    // A second unbind throws, since the first cleared the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationsTabFragment = null;
    target.notificationsListView = null;
  }
}
