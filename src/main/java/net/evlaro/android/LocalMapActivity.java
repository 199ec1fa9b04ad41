/*
 * Activity that only supplies local_map_activity as its layout and inherits everything else from
 * SlickActivity.
 */
package net.evlaro.android;

public class LocalMapActivity extends SlickActivity {
	@Override
	protected int getLayoutId() {
		return R.layout.local_map_activity;
	}

}
