/*
 * Builds a section header row that shows a fixed header string in bold.
 */
package net.evlaro.android.forums.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;

public class GroupHeaderRow implements RowBuilder {

    private final String header;

    public GroupHeaderRow(final String header) {
        this.header = header;
    }

    /**
     * Inflates a fresh view on every call, ignoring oldView, then sets the header text and its
     * font.
     */
    @Override
    public View createView(final LayoutInflater inflater, final View oldView) {
        View view = inflater.inflate(R.layout.forum_group_header_row, null);

        TextView headerName = (TextView) view.findViewById(R.id.header_name);
        headerName.setText(header);
        headerName.setTypeface(EvlaroApplication.Fonts.robotoBold);

        return view;
    }
}
