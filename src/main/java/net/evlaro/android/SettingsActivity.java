package net.evlaro.android;

/**
 * Activity that uses the settings_activity layout, which holds the old SettingsFragment.
 */
public class SettingsActivity extends SlickActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.settings_activity;
	}
}
