/*
 * Binds the fragment's favoritesList field to the ListView with id favorites_list inside the
 * source view, and sets it back to null on reset.
 */
package net.evlaro.android.more.favorites;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import net.evlaro.android.R;

public class FavoritesListFragment$$ViewInjector<T extends net.evlaro.android.more.favorites.FavoritesListFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when no view with that id exists, and the quoted field description
    // names the field in that failure.
    view = finder.findRequiredView(source, R.id.favorites_list, "field 'favoritesList'");
    target.favoritesList = (ListView) finder.castView(view, R.id.favorites_list, "field 'favoritesList'");
  }

  @Override public void reset(T target) {
    target.favoritesList = null;
  }
}
