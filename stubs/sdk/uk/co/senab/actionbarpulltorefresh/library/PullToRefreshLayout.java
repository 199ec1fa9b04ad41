/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout (chrisbanes, not served): a FrameLayout
 * that, when the user drags down over a pullable child that is scrolled to its top, shows a progress
 * bar along its top edge and tells the listener a refresh started.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class PullToRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private final ProgressBar header;
    OnRefreshListener listener;
    final Map<Class<?>, ViewDelegate> delegates = new HashMap<>();
    private boolean refreshing;
    private float downY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This stub puts the progress bar inside the layout, where it covers the top of the child.
        // The library instead adds its header view to the Activity's window, over the action bar.
        header = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        header.setIndeterminate(true);
        header.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A layout hosted by a <fragment> tag is finished twice (the tag finishes its view again).
        if (header.getParent() == null)
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        header.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (header.getParent() == null) {
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private boolean isReadyForPull(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == header || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            ViewDelegate delegate = null;
            for (Map.Entry<Class<?>, ViewDelegate> entry : delegates.entrySet()) {
                if (entry.getKey().isInstance(child)) {
                    delegate = entry.getValue();
                }
            }
            boolean ready = delegate != null ? delegate.isReadyForPull(child, x, y) : !child.canScrollVertically(-1);
            if (!ready) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (listener == null || refreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling && event.getY() - downY > touchSlop && isReadyForPull(event.getX(), event.getY())) {
                    pulling = true;
                }
                break;
            default:
                pulling = false;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        // In this stub a refresh can only start when the finger lifts. With the library's default
        // options, a refresh starts during the move as soon as the pull reaches that distance, and
        // the header shows the pull's progress until then.
        if (action == MotionEvent.ACTION_UP) {
            pulling = false;
            // The library's default: a pull of half the layout's height starts a refresh.
            if (event.getY() - downY >= getHeight() / 2f) {
                setRefreshing(true);
                listener.onRefreshStarted(this);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pulling = false;
        }
        return true;
    }
}
