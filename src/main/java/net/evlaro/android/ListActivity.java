/*
 * Activity that only names list_activity as its layout and inherits all other behavior from
 * SlickActivity.
 */
package net.evlaro.android;

public class ListActivity extends SlickActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.list_activity;
	}
}
