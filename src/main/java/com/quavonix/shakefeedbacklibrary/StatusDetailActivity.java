/*
 * Hosts the status detail layout with its title and no home icon, and sets up FastVolley with the
 * application context when it is not yet available.
 */
package com.quavonix.shakefeedbacklibrary;

import net.evlaro.android.R;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quaderix.fastlibrary.request.FastVolley;

public class StatusDetailActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.status_detail_activity);
		setTitle(R.string.status_title);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		// Only initialised when not already available, so a queue set up earlier is kept.
		if(!FastVolley.isAvailable()){
			FastVolley.init(getApplicationContext());
		}
	}
}
