/*
 * Groups the cursor's rows under sticky headers labelled with the text of one column. The list
 * calls getHeaderId to decide where a new group starts and getHeaderView to draw its header. Both
 * go through headerAt, which moves the adapter's cursor to the requested row.
 */
package net.evlaro.android.util;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * SlickCursorAdapter for a StickyListHeadersListView: rows are grouped by the text of one column,
 * shown in a header built from headerLayout (a TextView).
 */
public class SlickHeaderAdapter extends SlickCursorAdapter implements StickyListHeadersAdapter {
    private final String headerColumn;
    private final int headerLayout;
    private final LayoutInflater inflater;

    public SlickHeaderAdapter(Context context, Cursor cursor, SlickAdapterCallback callback, String headerColumn, int headerLayout) {
        super(context, cursor, callback);
        this.headerColumn = headerColumn;
        this.headerLayout = headerLayout;
        this.inflater = LayoutInflater.from(context);
    }

    private String headerAt(int position) {
        Cursor cursor = getCursor();
        // Returns null when there is no cursor or the position is out of range. The cursor must
        // contain headerColumn, because getColumnIndex gives -1 for a missing column and
        // getString(-1) throws.
        if (cursor == null || !cursor.moveToPosition(position)) return null;
        return cursor.getString(cursor.getColumnIndex(headerColumn));
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header view is reused and only its text is replaced.
        View header = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        String text = headerAt(position);
        // A layout whose root is not a TextView is returned without any text. A null header is
        // shown as an empty string.
        if (header instanceof TextView) ((TextView) header).setText(text != null ? text : "");
        return header;
    }

    @Override
    public long getHeaderId(int position) {
        String text = headerAt(position);
        // Rows with equal text get equal ids, so neighbouring rows share one header. Rows with no
        // text all map to 0.
        return text != null ? text.hashCode() : 0;
    }
}
