/*
 * Binds SearchFragment's result list field to its view in an inflated layout and later releases
 * it. The constructor fails if that view id is missing. unbind clears the field once and throws if
 * called a second time.
 */
package net.evlaro.android.search;

import androidx.annotation.CallSuper;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;

import net.evlaro.android.R;

public class SearchFragment_ViewBinding implements Unbinder {
  private SearchFragment target;

  public SearchFragment_ViewBinding(SearchFragment target, View source) {
    this.target = target;

    target.searchResultsList = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.search_results_list, "field 'searchResultsList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.searchResultsList = null;
  }
}
