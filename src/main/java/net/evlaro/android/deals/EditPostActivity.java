package net.evlaro.android.deals;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.adobe.mobile.Config;
import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class EditPostActivity extends FragmentActivity {
    private static final String TAG = EditPostActivity.class.getName();

    /**
     * These are class names from R.array.edit_post_fragments, and showFragment indexes into them
     * by position.
     */
    private String[] fragmentClassNames;

    //////////////////////////////////////////////////////////////////////////////
    /**
     * Setup fragment to edit post into container
     *
     * @param pos The fragment offset in edit_post_fragments
     */
    //////////////////////////////////////////////////////////////////////////////
    public void showFragment(int pos, String backStackTagName, Object value) {
        try {
            // Any failure here, such as a bad index, an unknown class, or missing intent extras,
            // is caught and sent to Crashlytics, and no fragment is shown.
            Class fragmentClass = Class.forName(fragmentClassNames[pos]);
            Fragment f;
            f = (Fragment) fragmentClass.newInstance();

            // Get field to modify from fields fragment & pass as arg to
            // the detail fragment. (note: arguments must be bundled - not
            // just set directly as they may be lost!)
            Bundle args = new Bundle();
            args.putString("post",
                    getIntent().getExtras().getString("post"));
            args.putString("page",
                    getIntent().getExtras().getString("page"));

            f.setArguments(args);

            // Pass any value to the detail fragment (they can do with it
            // as they wish, like setting it directly into an editText, or
            // populating a list)
            ((DealOutclickFragment) f).setObjectValue(value);

            // The back-stack entry uses backStackTagName, and the fragment tag is always
            // "EditPostFragment".
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Add fragment to container using transaction.
            transaction.add(
                    R.id.edit_post_fragment,
                    f,
                    "EditPostFragment")
                    .addToBackStack(backStackTagName);
            transaction.commit();

        } catch (Exception e) {
            Crashlytics.logException(e);
        }

    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * Handles backPress based on results of active fragment's allowBackPressed() method
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        EditPostFragment frag = (EditPostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.edit_post_fragment);
        if (frag.allowBackPressed()) {
            super.onBackPressed();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * Handles restart based on results of global loggedOut flag
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public void onUserInteraction() {
        // A logout flagged anywhere in the app restarts it on the next touch, before the touch is
        // passed on.
        if (EvlaroUtils.loggedOut)
            EvlaroUtils.restartApp(this);
        super.onUserInteraction();
    }

    //////////////////////////////////////////////////////////////////////////////
    /**
     * Set theme per static midnight theme preferences in AppPreferences
     *
     * @param savedInstanceState current state of the instance
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the choice does not
        // apply to the inflated views.
        if (AppPreferences.midnightTheme)
            setTheme(R.style.Theme_Evlaro_Dark);
        else
            setTheme(R.style.Theme_Evlaro);

        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.edit_post);

        // Bind annotated views
        ButterKnife.bind(this);

        // Setup the localised title and behaviour of the action bar
        if (getActionBar() != null) {
            getActionBar().setTitle(getResources().getString(R.string.edit_post));
            getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
            // Turning the title off and then on again makes the action bar redraw the title that
            // was just set.
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowTitleEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        }

        // This must load before showFragment, which reads fragmentClassNames. Position 0 is the edit
        // fragment.
        fragmentClassNames = getResources().getStringArray(R.array.edit_post_fragments);

        showFragment(0, "EditPostFragment", null);
    }

    //////////////////////////////////////////////////////////////////////////////

    /**
     * onOptionsItemSelected - user has tapped on a menu button
     *
     * @param item - the item that was tapped
     * @return boolean
     */
    //////////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        HeapInternal.captureClick(this, item); // Heap Analytics
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home closes the editor. Every other item is also reported as handled.
                EvlaroUtils.hideKeyboard(this, getCurrentFocus());
                this.finish();
                return true;
            default:
                return true; // return false to bubble
        }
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
}
