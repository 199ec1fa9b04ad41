/*
 * Hosts the deal detail screen with a right-side menu layout, and makes the home button toggle the
 * sliding menu.
 */
package net.evlaro.android;

import com.actionbarsherlock.view.MenuItem;

public class DealDetailActivity extends SlickActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_detail;
    }

    @Override
    protected int getRightMenuId(){
        return R.layout.right_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home is handled here; every other item goes to SlickActivity.
            case android.R.id.home:
                getSlidingMenu().toggle();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
