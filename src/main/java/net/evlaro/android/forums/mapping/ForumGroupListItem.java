/*
 * Wraps one Forum as a list row of type LIST_ITEM. getView inflates the list-row layout and fills
 * its name and description from the forum, and getForum returns the wrapped forum.
 */
package net.evlaro.android.forums.mapping;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Forum;

public class ForumGroupListItem implements ForumGroupItem
{
	private final Forum forum;

	public ForumGroupListItem(Forum forum)
	{
		this.forum = forum;
	}

	public Forum getForum()
	{
		return forum;
	}

	@Override
	public int getViewType() {
		return LIST_ITEM;
	}

	@Override
	public View getView(LayoutInflater inflater, View view) {
		// A fresh row is inflated on each call, so the passed view is never reused.
		view = inflater.inflate(R.layout.forum_group_list_row, null);
		TextView texNameTV = (TextView) view.findViewById(R.id.forum_name);
		TextView textDescTV = (TextView) view.findViewById(R.id.forum_description);

		texNameTV.setText(forum.getTitle());
		texNameTV.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
		textDescTV.setText(forum.getDescription());
		textDescTV.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

		return view;
	}
}
