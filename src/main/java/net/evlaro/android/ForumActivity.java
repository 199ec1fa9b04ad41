/*
 * Runs the shared SlickActivity behaviour using the forum layout.
 */
package net.evlaro.android;

public class ForumActivity extends SlickActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.forum_activity;
	}
}
