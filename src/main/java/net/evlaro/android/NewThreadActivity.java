/*
 * Activity whose only customisation is its new-thread layout resource.
 */
package net.evlaro.android;

public class NewThreadActivity extends SlickActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.new_thread_activity;
	}
	
}
