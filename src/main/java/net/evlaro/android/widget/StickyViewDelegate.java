package net.evlaro.android.widget;

import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Lets pull-to-refresh start on a StickyListHeadersListView only when the list is scrolled to its
 * top.
 */
public class StickyViewDelegate implements ViewDelegate {

    @Override
    public boolean isReadyForPull(View view, float x, float y) {
        StickyListHeadersListView list = (StickyListHeadersListView) view;
        if (list.getFirstVisiblePosition() > 0) return false;
        View first = list.getListChildAt(0);
        return first == null || first.getTop() >= list.getWrappedList().getPaddingTop();
    }
}
