/*
 * SlickActivity host using the thread_view_activity layout and the right_menu layout for its
 * right-hand menu.
 */
package net.evlaro.android;

public class ThreadViewActivity extends SlickActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.thread_view_activity;
    }

    @Override
    protected int getRightMenuId() {
        return R.layout.right_menu;
    }
}
