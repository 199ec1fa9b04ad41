/*
 * Looks up the forum list screen's root layout and list view in the inflated source and assigns
 * them to the fragment's fields.
 */
package net.evlaro.android.forums;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ForumsFragment_ViewBinding implements Unbinder {
  private ForumsFragment target;

  public ForumsFragment_ViewBinding(ForumsFragment target, View source) {
    this.target = target;

    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.forums_fragment, "field 'topLevelLayout'", RelativeLayout.class);
    target.forumsList = Utils.findRequiredViewAsType(source, R.id.forums_list, "field 'forumsList'", ListView.class);
  }

  
  /**
   * No listeners are set here, so unbinding clears the bound view fields and drops the target.
   */
  public void unbind() {
    

    ForumsFragment target = this.target;
    // A second unbind finds the target already null and only sets the field to null again.
    if (target != null) {
      target.topLevelLayout = null;
      target.forumsList = null;
    }
    this.target = null;

    
  }
}
