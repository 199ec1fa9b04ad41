/*
 * Builds the header row of a forum group list. It holds a title, inflates the header layout, shows
 * the title in bold Roboto and reports HEADER_ITEM as its type.
 */
package net.evlaro.android.forums.mapping;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;

public class ForumGroupHeaderItem implements ForumGroupItem
{
	private final String headerTitle;

	public ForumGroupHeaderItem(String headerTitle)
	{
		this.headerTitle = headerTitle;
	}

	@Override
	public View getView(LayoutInflater inflater, View view)
	{
		// A new row is inflated with no parent on each call, so the incoming view argument is
		// replaced rather than reused.
		view = inflater.inflate(R.layout.forum_group_header_row, null);
		TextView htTV = (TextView) view.findViewById(R.id.header_name);
		htTV.setText(headerTitle);
		htTV.setTypeface(EvlaroApplication.Fonts.Roboto_Bold);
		return view;
	}

	@Override
	public int getViewType() {
		return HEADER_ITEM;
	}
}
