/*
 * Binds five views of a SearchActivity's layout to its fields by id and clears them again on
 * unbind. The constructor must be given a view tree containing every id, since
 * findRequiredViewAsType throws if a view is missing or has the wrong type.
 */
package net.evlaro.android.search;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class SearchActivity_ViewBinding implements Unbinder
{
    /**
     * Kept only so unbind can reach the activity; null after unbinding.
     */
    private SearchActivity activity;
    
    public SearchActivity_ViewBinding(SearchActivity activity, View view)
    {
        this.activity = activity;
        activity.rankerLayout = Utils.findRequiredViewAsType(view, R.id.ranker_layout, "field 'rankerLayout'", LinearLayout.class);
        activity.rankerParent = Utils.findRequiredViewAsType(view, R.id.ranker_parent, "field 'rankerParent'", LinearLayout.class);
        activity.rankerSlugText = Utils.findRequiredViewAsType(view, R.id.ranker_slug, "field 'rankerSlugText'", TextView.class);
        activity.rankerStickyText = Utils.findRequiredViewAsType(view, R.id.ranker_sticky, "field 'rankerStickyText'", TextView.class);
        activity.searchHistoryLayout = Utils.findRequiredViewAsType(view, R.id.search_history_layout, "field 'searchHistoryLayout'", LinearLayout.class);
    }

    @Override
    public void unbind()
    {
        // The field is nulled at the end, so a second unbind call returns here and does nothing.
        if (activity == null)
        {
            return;
        }
        activity.rankerLayout = null;
        activity.rankerParent = null;
        activity.rankerSlugText = null;
        activity.rankerStickyText = null;
        activity.searchHistoryLayout = null;
        activity = null;
    }
    
}
