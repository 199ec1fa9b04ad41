/*
 * Search screen with a ThreadFragment for results in the sliding menu and a ThreadViewFragment as
 * the content. On resume it opens the menu and raises the keyboard. A new search intent reopens
 * the menu and passes the intent to the result fragment. Back closes the screen from the menu or
 * returns to the menu from a thread, and choosing a thread slides to the content.
 */
package net.evlaro.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import net.evlaro.android.analytics.MixPanelHelper;

public class SearchActivity extends SlickActivity {
    private ThreadFragment searchFrag;
    private ThreadViewFragment threadFrag;

    private Handler handler = new Handler();

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        searchFrag = (ThreadFragment) getSupportFragmentManager().findFragmentById(R.id.search_fragment);
		threadFrag = (ThreadViewFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		
		MixPanelHelper.trackViewScreen("search");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Run 100 ms after resume rather than inline; showMenu(false) opens the menu without
        // animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSlidingMenu().showMenu(false);
                searchFrag.showKeyboard();
            }
        }, 100);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.thread_view_activity;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this search, not the one that started the
		// activity.
		setIntent(intent);
        getSlidingMenu().showMenu();
        searchFrag.newSearch(intent);
	}

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes Back, so it either closes the screen from the results menu or
        // goes back to it from a thread.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(getSlidingMenu().isMenuShowing()){
                finish();
            }else{
                getSlidingMenu().showMenu();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Left empty; the behind offset is set in showThread instead.
     */
    @Override
	protected void setMenuSize(int screen) {
	}
	
	@Override
	protected int getMenuLayout() {
		return R.layout.thread_activity;
	}
	
	@Override
	protected int getRightMenuId() {
		return R.layout.right_menu;
	}
	
	@Override
	public void showThread(long threadId) {
		// threadFrag is null when the layout has no R.id.fragment, and then showing a thread does
		// nothing.
		if(threadFrag != null){
			getSlidingMenu().showContent();
			// Resets the menu's behind offset to menu_offset_size each time a thread is shown.
			getSlidingMenu().setBehindOffset((int)getResources().getDimension(R.dimen.menu_offset_size));
			threadFrag.showThread(threadId);
		}
	}
}
