/*
 * Ties a cursor loader to a list adapter and reloads it when observed content changes. refresh
 * restarts the loader under its id with this object as callbacks and marks it active. onChange
 * reloads only while active, and stop destroys the loader and clears that flag. Finished and reset
 * loads swap the cursor into the adapter when one is set.
 */
package net.evlaro.android.util;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import net.evlaro.android.SlickActivity;

public abstract class SlickLoader extends ContentObserver implements LoaderManager.LoaderCallbacks<Cursor> {

	private SlickActivity parent;
	private SlickCursorAdapter adapter;
	private Cursor data;
	private int loaderId;
    private boolean active = false;

	public SlickLoader(Handler handler, SlickActivity parent, int loaderId, SlickCursorAdapter adapter) {
		super(handler);
		this.parent = parent;
		this.loaderId = loaderId;
		this.adapter = adapter;
	}

	public SlickLoader(Handler handler, SlickActivity parent, int loaderId) {
		this(handler, parent, loaderId, null);
	}

	public void setAdapter(SlickCursorAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onChange(boolean selfChange) {
        // Changes arriving before refresh or after stop are ignored.
        if (this.active)
            this.refresh();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		this.data = data;
		if (this.adapter != null)
			this.adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		this.data = null;
		if (this.adapter != null) 
			this.adapter.swapCursor(null);
	}
	
	public void refresh() {
		if (this.parent != null) {
            this.active = true;
			// restartLoader starts a new load even if one exists for this id; subclasses supply
			// onCreateLoader.
			this.parent.getSupportLoaderManager().restartLoader(this.loaderId, null, this);
        }
	}
	
	public void stop() {
		if (this.parent != null) 
			this.parent.getSupportLoaderManager().destroyLoader(this.loaderId);
        this.active = false;
	}
	
	public boolean isValidCursor(Cursor c) {
		// Moves the cursor to its first row as a side effect, and gives false for an empty cursor.
		return c != null && !c.isClosed() && c.moveToFirst();
	}
	
}
