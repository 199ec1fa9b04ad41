/*
 * Connects ActivityFeedFragment's two layout fields to views under a given root. The constructor
 * looks each one up by id and type and assigns it, and unbind clears both fields and drops the
 * fragment reference.
 */
package net.evlaro.android.profile.activityfeed;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class ActivityFeedFragment_ViewBinding implements Unbinder {
    private ActivityFeedFragment target;

    public ActivityFeedFragment_ViewBinding(ActivityFeedFragment target, View source) {
        this.target = target;

        target.activityTabFragment = Utils.findRequiredViewAsType(source, R.id.activity_tab_fragment, "field 'activityTabFragment'", RelativeLayout.class);
        target.activityListView = Utils.findRequiredViewAsType(source, R.id.activity_list, "field 'activityListView'", ListView.class);
    }

    @Override
    public void unbind() {
        // Once target is null, a second unbind does nothing.
        if (target != null) {
            target.activityTabFragment = null;
            target.activityListView = null;
            target = null;
        }
    }
}
