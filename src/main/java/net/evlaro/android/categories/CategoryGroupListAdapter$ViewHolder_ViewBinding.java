/*
 * Looks up a category row's icon and name views by resource ID into
 * CategoryGroupListAdapter.ViewHolder, failing if either is absent or of the wrong type. unbind
 * clears them, and unbinding twice throws IllegalStateException.
 */
package net.evlaro.android.categories;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class CategoryGroupListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private CategoryGroupListAdapter.ViewHolder target;

  public CategoryGroupListAdapter$ViewHolder_ViewBinding(CategoryGroupListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.categoryIcon = Utils.findRequiredViewAsType(source, R.id.category_icon, "field 'categoryIcon'", ImageView.class);
    target.categoryName = Utils.findRequiredViewAsType(source, R.id.category_name, "field 'categoryName'", TextView.class);
  }

  @Override
  public void unbind() {
    CategoryGroupListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target before clearing the fields is what lets a repeat call be detected.
    this.target = null;

    target.categoryIcon = null;
    target.categoryName = null;
  }
}
