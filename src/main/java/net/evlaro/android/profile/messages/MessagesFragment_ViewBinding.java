/*
 * Assigns MessagesFragment's three annotated view fields from an inflated layout, implementing
 * ButterKnife's Unbinder. The constructor looks up each view by id and expected type through
 * required-view lookups. unbind nulls the same fields and clears its target, so a second call
 * throws IllegalStateException instead of running twice.
 */
package net.evlaro.android.profile.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;

import net.evlaro.android.R;

public class MessagesFragment_ViewBinding implements Unbinder {
  private MessagesFragment target;

  public MessagesFragment_ViewBinding(MessagesFragment target, View source) {
    this.target = target;

    target.messagesTabFragment = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.messages_tab_fragment, "field 'messagesTabFragment'", RelativeLayout.class);
    target.messagesListView = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.messages_list, "field 'messagesListView'", ListView.class);
    target.newComposeButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.new_compose, "field 'newComposeButton'", ImageView.class);
  }

  @Override
  public void unbind() {
    MessagesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.messagesTabFragment = null;
    target.messagesListView = null;
    target.newComposeButton = null;
  }
}
