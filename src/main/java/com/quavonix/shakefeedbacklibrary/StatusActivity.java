/*
 * Hosts StatusFragment as the whole screen content, first initialising FastVolley if it is not
 * available. The fragment is added only on first creation, since a recreation restores it.
 */
package com.quavonix.shakefeedbacklibrary;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.R;

/**
 * Shows the release notes and the feedback filed for this version (StatusFragment).
 */
public class StatusActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.status_title);
		if(!FastVolley.isAvailable()){
			FastVolley.init(getApplicationContext());
		}
		if(savedInstanceState == null){
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new StatusFragment()).commit();
		}
	}
}
