/*
 * Contract for forum group list rows: each row builds its own view and reports HEADER_ITEM or
 * LIST_ITEM as its type.
 */
package net.evlaro.android.forums.mapping;

import android.view.LayoutInflater;
import android.view.View;

public interface ForumGroupItem
{
	public static final int HEADER_ITEM = 0;
	public static final int LIST_ITEM = 1;

	public abstract View getView(LayoutInflater inflater, View view);

	public abstract int getViewType();
}
