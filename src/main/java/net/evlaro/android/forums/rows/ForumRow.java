/*
 * Builds one list row showing a forum's title and description in the app's bold and semibold
 * fonts.
 */
package net.evlaro.android.forums.rows;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Forum;

public class ForumRow implements RowBuilder {

    private final Forum forum;

    public ForumRow(final Forum forum) {
        this.forum = forum;
    }

    public Forum getForum() {
        return forum;
    }

    /**
     * Inflates a new row on every call and never reuses oldView; with a null root, the layout_
     * attributes on the layout's root view are not applied, so the list that adds the row sets its
     * layout.
     */
    @Override
    public View createView(final LayoutInflater inflater, final View oldView) {
        View view = inflater.inflate(R.layout.forum_group_list_row, null);

        TextView forumName = (TextView) view.findViewById(R.id.forum_name);
        TextView forumDetail = (TextView) view.findViewById(R.id.forum_description);

        forumName.setText(forum.getTitle());
        forumName.setTypeface(EvlaroApplication.Fonts.openSansBold);
        forumDetail.setText(forum.getDescription());
        forumDetail.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        return view;
    }
}
