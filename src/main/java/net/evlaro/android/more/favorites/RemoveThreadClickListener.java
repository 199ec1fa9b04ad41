/*
 * Passed to FavoritesListAdapter; the fragment removes the thread by its thread id.
 */
package net.evlaro.android.more.favorites;

public interface RemoveThreadClickListener {
	void removeThread(net.evlaro.android.model.Thread thread);
}
