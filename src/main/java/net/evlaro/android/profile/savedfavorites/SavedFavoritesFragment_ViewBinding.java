/*
 * Binds the favoritesList field of a SavedFavoritesFragment to the ListView with id favorites_list
 * in the given view, and clears it again. unbind nulls the field and drops the target, and a
 * second call throws IllegalStateException.
 */
package net.evlaro.android.profile.savedfavorites;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class SavedFavoritesFragment_ViewBinding implements Unbinder {
    private SavedFavoritesFragment target;

    public SavedFavoritesFragment_ViewBinding(SavedFavoritesFragment target, View source) {
        this.target = target;

        target.favoritesList = Utils.findRequiredViewAsType(source, R.id.favorites_list, "field 'favoritesList'", ListView.class);
    }

    @Override
    public void unbind() {
        SavedFavoritesFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.favoritesList = null;
    }
}
