/*
 * Forwards an Amazon MapActivity's lifecycle, configuration, title and options menu callbacks to
 * an ActionBarSherlock delegate that is created on first use. The delegate calls back the three
 * listener methods with Sherlock menu types. onCreatePanelMenu inflates the resource from
 * getMenuId(), and item clicks end in the Sherlock-typed onOptionsItemSelected. Subclasses
 * override those two to supply a menu and handle its items.
 */
package net.evlaro.android.widget;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.amazon.geo.maps.MapActivity;

/**
 * An Amazon Maps activity with the ActionBarSherlock action bar, as SherlockActivity does it for a
 * plain activity; the options menu comes from getMenuId().
 */
public abstract class SherlockAmazonMapActivity extends MapActivity implements ActionBarSherlock.OnCreatePanelMenuListener,
        ActionBarSherlock.OnPreparePanelListener, ActionBarSherlock.OnMenuItemSelectedListener {
    private ActionBarSherlock sherlock;

    protected final ActionBarSherlock getSherlock() {
        // FLAG_DELEGATE fits this class, which forwards each callback itself. Any first use,
        // including a lifecycle callback, creates the delegate.
        if (sherlock == null) sherlock = ActionBarSherlock.wrap(this, ActionBarSherlock.FLAG_DELEGATE);
        return sherlock;
    }

    public ActionBar getSupportActionBar() {
        return getSherlock().getActionBar();
    }

    public MenuInflater getSupportMenuInflater() {
        return getSherlock().getMenuInflater();
    }

    /**
     * 0 means no menu; onCreatePanelMenu inflates only positive ids.
     */
    protected int getMenuId() {
        return 0;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getSherlock().dispatchConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The delegate is notified before super here, as in pause, stop, destroy and title
        // changes. For post-resume and configuration changes it is notified after super.
        getSherlock().dispatchPostCreate(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getSherlock().dispatchPostResume();
    }

    @Override
    protected void onPause() {
        getSherlock().dispatchPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        getSherlock().dispatchStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getSherlock().dispatchDestroy();
        super.onDestroy();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        getSherlock().dispatchTitleChanged(title, color);
        super.onTitleChanged(title, color);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The platform menu is handed to the delegate, which then calls onCreatePanelMenu below
        // with its own Menu type.
        return getSherlock().dispatchCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return getSherlock().dispatchPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return getSherlock().dispatchOptionsItemSelected(item);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only the options panel gets a menu; any other feature returns false.
        if (featureId != Window.FEATURE_OPTIONS_PANEL) return false;
        if (getMenuId() > 0) getSupportMenuInflater().inflate(getMenuId(), menu);
        // Returns true even when getMenuId() is 0, so the panel still counts as created with an
        // empty menu.
        return true;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return featureId == Window.FEATURE_OPTIONS_PANEL;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The item is a Sherlock MenuItem, so this call goes to the overload below, not the
        // android.view one that dispatches to the delegate.
        return featureId == Window.FEATURE_OPTIONS_PANEL && onOptionsItemSelected(item);
    }

    /**
     * Default reports the item as not handled; subclasses override this to act on their menu
     * items.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void setContentView(int layoutResId) {
        // The layout goes through the delegate instead of the activity's own setContentView; the
        // same holds for the view-with-params overload below.
        getSherlock().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSherlock().setContentView(view, params);
    }

    public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
        getSherlock().setProgressBarIndeterminateVisibility(visible);
    }
}
