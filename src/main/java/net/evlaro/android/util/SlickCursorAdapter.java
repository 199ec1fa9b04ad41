/*
 * CursorAdapter positions the cursor and calls newView and bindView, which forward to the
 * callback's createView and updateView. For drop-down rows, a callback that also implements the
 * spinner interface takes over; otherwise the base adapter's drop-down handling applies.
 * getPosition finds a row by scanning the current cursor for a column value.
 */
package net.evlaro.android.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Cursor adapter whose rows (and spinner drop-down rows) are built and bound by the screen that
 * owns it. The cursor must have an _id column; it is swapped in by a SlickLoader.
 */
public class SlickCursorAdapter extends CursorAdapter {

    public interface SlickAdapterCallback {
        View createView(Cursor data, ViewGroup parent);

        void updateView(Cursor data, View row);
    }

    public interface SlickAdapterSpinnerCallback extends SlickAdapterCallback {
        View createDropView(Cursor data, ViewGroup parent);

        View updateDropView(Cursor data, View row, ViewGroup parent);
    }

    protected final SlickAdapterCallback callback;

    public SlickCursorAdapter(Context context, Cursor cursor, SlickAdapterCallback callback) {
        // Flags 0 turn off automatic requery and content observer registration; fresh data arrives
        // only by swapping the cursor.
        super(context, cursor, 0);
        this.callback = callback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return callback.createView(cursor, parent);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        callback.updateView(cursor, view);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (!(callback instanceof SlickAdapterSpinnerCallback)) return super.getDropDownView(position, convertView, parent);
        Cursor cursor = getCursor();
        // Falls back to the base behavior when there is no cursor or the position is out of range.
        if (cursor == null || !cursor.moveToPosition(position)) return super.getDropDownView(position, convertView, parent);
        SlickAdapterSpinnerCallback spinner = (SlickAdapterSpinnerCallback) callback;
        // A recycled drop-down view goes to updateDropView, and whatever view it returns is used.
        return convertView == null ? spinner.createDropView(cursor, parent) : spinner.updateDropView(cursor, convertView, parent);
    }

    /** The position of the first row whose column holds value, or -1. */
    public int getPosition(long value, String column) {
        Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed()) return -1;
        int index = cursor.getColumnIndex(column);
        // A missing column gives index -1, which ends the loop at once and yields -1. The scan
        // moves the shared cursor, leaving it on the matched row or past the end.
        for (int pos = 0; index >= 0 && cursor.moveToPosition(pos); pos++) {
            if (cursor.getLong(index) == value) return pos;
        }
        return -1;
    }
}
