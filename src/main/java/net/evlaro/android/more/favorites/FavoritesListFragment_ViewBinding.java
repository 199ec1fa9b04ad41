/*
 * Binds FavoritesListFragment's favoritesList field to the ListView with id favorites_list (what
 * ButterKnife.bind in onCreateView runs); unbind clears it, and a second call throws.
 */
package net.evlaro.android.more.favorites;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class FavoritesListFragment_ViewBinding implements Unbinder {
  private FavoritesListFragment target;

  public FavoritesListFragment_ViewBinding(FavoritesListFragment target, View source) {
    this.target = target;

    target.favoritesList = Utils.findRequiredViewAsType(source, R.id.favorites_list, "field 'favoritesList'", ListView.class);
  }

  @Override
  public void unbind() {
    FavoritesListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.favoritesList = null;
  }
}
