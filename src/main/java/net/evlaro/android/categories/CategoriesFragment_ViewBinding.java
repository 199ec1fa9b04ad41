/*
 * Fills CategoriesFragment's topLevelLayout and categoriesList from the inflated view by resource
 * ID and clears both on unbind. A second unbind throws IllegalStateException, because the first
 * call nulls the target reference.
 */
package net.evlaro.android.categories;

import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CategoriesFragment_ViewBinding implements Unbinder {
  private CategoriesFragment target;

  public CategoriesFragment_ViewBinding(CategoriesFragment target, View source) {
    this.target = target;

    // Each description string names the field in the error raised if the view is missing or has
    // the wrong type.
    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.categories_fragment, "field 'topLevelLayout'", RelativeLayout.class);
    target.categoriesList = Utils.findRequiredViewAsType(source, R.id.categories_list, "field 'categoriesList'", ListView.class);
  }

  @Override
  public void unbind() {
    CategoriesFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.topLevelLayout = null;
    target.categoriesList = null;
  }
}
