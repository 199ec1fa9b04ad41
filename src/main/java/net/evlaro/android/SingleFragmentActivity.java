/*
 * Base activity that hosts exactly one fragment, supplied by the subclass through createFragment,
 * in fragment_container. While running it restarts the app on user interaction after a logout, and
 * it pairs analytics lifecycle collection with resume and pause.
 */
package net.evlaro.android;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AppCompatActivity;

import com.adobe.mobile.Config;

import net.evlaro.android.utility.EvlaroUtils;

public abstract class SingleFragmentActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.fragment_container);
		// After recreation the FragmentManager restores the earlier fragment, so a new one is
		// added only when none exists; adding it again would stack two fragments.
		if (fragment == null) {
			fragment = createFragment();
			fm.beginTransaction()
					.add(R.id.fragment_container, fragment)
					.commit();
		}
	}

	@Override
	public void onUserInteraction() {
		// EvlaroUtils.loggedOut is a shared static flag. Any touch or key after it is set restarts
		// the app.
		if(EvlaroUtils.loggedOut) {
			EvlaroUtils.restartApp(this);
		}
		super.onUserInteraction();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.collectLifecycle(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Config.pauseCollectingLifecycleData();
	}

	protected abstract Fragment createFragment();
}
