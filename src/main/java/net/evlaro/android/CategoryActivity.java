/*
 * Hosts the category screen by supplying its layout to SlickActivity.
 */
package net.evlaro.android;

public class CategoryActivity extends SlickActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.category_activity;
	}
}
