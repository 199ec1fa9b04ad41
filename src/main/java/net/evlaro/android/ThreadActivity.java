/*
 * SlickActivity host whose only change is the thread_activity layout.
 */
package net.evlaro.android;

public class ThreadActivity extends SlickActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.thread_activity;
    }
}
