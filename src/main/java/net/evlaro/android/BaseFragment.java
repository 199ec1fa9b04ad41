/*
 * Base class for app screens shown as fragments, either alone or as pages of a host fragment; it
 * ties them to the host activity for Back, the top bar, the header and a reusable progress dialog.
 * Four deal lists sit in static fields shared by every instance and subclass: addDealsToCache
 * replaces a list by key, addDealsCollectionToCache appends to one already cached, and the save
 * and restore callbacks write them into and read them back from the instance state bundle.
 * swapNoData swaps a tab container's content for a no-data screen built by reflection.
 */
package net.evlaro.android;

import android.app.ProgressDialog;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Collection;

import net.evlaro.android.model.Deals;
import net.evlaro.android.model.NoData;
import net.evlaro.android.utility.SlickPreferences;

public class BaseFragment extends Fragment implements SlickPreferences.SlickPreferenceListener {
    private static final String TAG = BaseFragment.class.getName();

    private Fragment parentFragment;
    private Fragment hostFragment;

    /**
     * Static, so one cache serves all screens; a write or a state restore in any screen changes
     * what every other screen sees.
     */
    protected static Deals featuredDeals, frontpageDeals, popularDeals, localDeals;
    protected static long featuredDealsTTL, frontpageDealsTTL, popularDealsTTL, localDealsTTL;
    /**
     * These keys pick a cache slot in the add methods and in nothing else; matching is by exact
     * string equality, so callers must pass these constants.
     */
    protected static final String FEATURED_DEALS = "FeautredDeals";
    protected static final String FRONTPAGE_DEALS = "FrontpageDeals";
    protected static final String POPULAR_DEALS = "PopularDeals";
    protected static final String LOCAL_DEALS = "LocalDeals";

    private Object objectValue;
    private ProgressDialog progressDialog;

    public void setParent(Fragment parent) {
        this.parentFragment = parent;
    }

    public Fragment getParent() {
        return this.parentFragment;
    }

    public void dismissProgressDialog() {
        // Any exception from isShowing or dismiss is swallowed, so callers get no error whether or
        // not a dialog exists.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        catch (Exception exc) {

        }
    }

    public void onKeyPress(int keyCode, KeyEvent event) { }

    /**
     * The host activity's Back, passed on by NavigationPage; handleBackPressed unless a screen
     * handles it here.
     */
    public void onBackPressed() {
        handleBackPressed();
    }

    /** Leaves this screen: the host's back stack is popped. */
    public void handleBackPressed() {
        // With no attached screen there is no activity whose back stack could be popped, so Back
        // does nothing.
        if (isAttached()) {
            getHostActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /** The fragment (a pager screen) that shows this one as a page; null when shown on its own. */
    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public Fragment getHostFragment() {
        return hostFragment;
    }

    /** The activity this screen is shown in, also while it is a page of a host fragment. */
    public FragmentActivity getHostActivity() {
        // Falls back to this fragment's own activity when there is no host or the host has no
        // activity; the result can still be null.
        if (hostFragment != null && hostFragment.getActivity() != null) {
            return hostFragment.getActivity();
        }
        return getActivity();
    }

    public boolean isAttached() {
        // Requires both that this fragment is added and that getHostActivity finds an activity, so
        // a page whose host lost its activity counts as detached.
        return isAdded() && getHostActivity() != null;
    }

    /** The tab that shows this screen was tapped again: the screen puts its navigation back. */
    public void onReselected() {
        restoreNavigation();
    }

    /** This screen is on top again (after Back): the host's top bar is set for it again. */
    public void restoreNavigation() {
        // Only a NavigationPage host has a toolbar to refresh; any other activity is left
        // unchanged.
        if (getHostActivity() instanceof NavigationPage) {
            ((NavigationPage) getHostActivity()).refreshToolbar();
        }
    }

    /** This screen is shown again: a list screen scrolls back to where the user left it. */
    public void restoreScrollPosition() {
    }

    /** This screen's view is gone: the host's header no longer belongs to it. */
    public void resetNavigationState() {
        if (getHostActivity() instanceof NavigationPage) {
            HeaderController header = ((NavigationPage) getHostActivity()).getHeaderController();
            // Cleared only if the header still points at this screen, so a screen that has already
            // taken the header over keeps it.
            if (header != null && header.getCurrentFragment() == this) {
                header.setCurrentFragment(null);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after the superclass has torn down the view, on every view destruction, not only
        // when the fragment is removed.
        resetNavigationState();
    }

    public void setObjectValue(Object value) { this.objectValue = value; }

    /**
     * Replaces the slot named by dealListKey with value cast to Deals. An unknown key changes
     * nothing, a null key throws NullPointerException at the first equals, and a value that is not
     * a Deals throws ClassCastException.
     */
    protected void addDealsToCache(String dealListKey, Object value, Class type) {

        Log.d(TAG, "addDealsToCache - key: " + dealListKey);

        if (dealListKey.equals(FRONTPAGE_DEALS)) {
            frontpageDeals = (Deals) value;
        }
        else if (dealListKey.equals(POPULAR_DEALS)) {
            popularDeals = (Deals) value;
        }
        else if (dealListKey.equals(FEATURED_DEALS)) {
            featuredDeals = (Deals) value;
        }
        else if (dealListKey.equals(LOCAL_DEALS)) {
            localDeals = (Deals) value;
        }
    }

    public Object getObjectValue() { return this.objectValue; }

    protected void addDealsCollectionToCache(String dealListKey, Collection dealList) {
        Log.d(TAG, "addDealsCollectionToCache - key: " + dealListKey);
        // Null list or key returns at once. Appending needs a Deals already cached for the key; if
        // there is none, the items are dropped. For example, a list of 5 for POPULAR_DEALS goes
        // into whatever collection popularDeals.getDeals() returns.
        if (dealList == null || dealListKey == null)
            return;

        if ((dealListKey.equals(FRONTPAGE_DEALS) && frontpageDeals != null)) {
            frontpageDeals.getDeals().addAll(dealList);
        } else if (dealListKey.equals(POPULAR_DEALS) && popularDeals != null) {
            popularDeals.getDeals().addAll(dealList);
        } else if (dealListKey.equals(FEATURED_DEALS) && featuredDeals != null) {
            featuredDeals.getDeals().addAll(dealList);
        } else if (dealListKey.equals(LOCAL_DEALS) && localDeals != null) {
            localDeals.getDeals().addAll(dealList);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // The static lists go in under keys prefixed with the class name; putSerializable takes
        // them because Deals is Serializable, and a null list is stored as null.
        outState.putSerializable(TAG + "_featuredDeals", this.featuredDeals);
        outState.putSerializable(TAG + "_frontpageDeals", this.frontpageDeals);
        outState.putSerializable(TAG + "_popularDeals", this.popularDeals);
        outState.putSerializable(TAG + "_localDeals", this.localDeals);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        Log.d(TAG, "onViewStateRestored");
        super.onViewStateRestored(savedInstanceState);
        // With no saved state the static cache is kept; with saved state every slot is
        // overwritten, including with null for a list that was null when saved.
        if(savedInstanceState != null){
            featuredDeals = (Deals) savedInstanceState.getSerializable(TAG + "_featuredDeals");
            frontpageDeals = (Deals) savedInstanceState.getSerializable(TAG + "_frontpageDeals");
            popularDeals = (Deals) savedInstanceState.getSerializable(TAG + "_popularDeals");
            localDeals = (Deals) savedInstanceState.getSerializable(TAG + "_localDeals");
        }
    }

    @Override
    public void onPreferenceChange() {

    }

    public void showLoadingProgressDialog(String message) {
        // The dialog is built once and then reused; with no attached activity it stays null and
        // nothing is shown.
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (progressDialog == null) {
            return;
        }
        // The message is set on every call, so a reused dialog shows the latest text.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void invalidateChild() {

    }

    protected void swapNoData(BaseFragment fragment, NoData noData) {
        Log.d(TAG, "swapNoData");
        try {
            // The no-data screen is loaded by class name and needs a public no-argument
            // constructor; it is cast to DealOutclickFragment to receive the parent and the
            // NoData. Any failure here, including a missing class, a failed cast or no attached
            // activity, is swallowed and the current content stays.
            Class<?> noDataClass = Class.forName("net.evlaro.android.utility.NoDataFragment");
            Fragment nodataFragment = (Fragment) noDataClass.newInstance();
            ((DealOutclickFragment) nodataFragment).setParent(fragment);
            ((DealOutclickFragment) nodataFragment).setObjectValue(noData);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A positive container id from NoData wins; zero or less falls back to the
            // tab_fragment container.
            if (noData.getTabFragment() > 0) {
                fragmentTransaction.replace(noData.getTabFragment(), nodataFragment);
            }
            else {
                fragmentTransaction.replace(R.id.tab_fragment, nodataFragment);
            }
            // Commits even after state is saved, so the swap may be lost if the activity is later
            // recreated from that state.
            fragmentTransaction.commitAllowingStateLoss();
        }
        catch (Exception exc) { }
    }
}
