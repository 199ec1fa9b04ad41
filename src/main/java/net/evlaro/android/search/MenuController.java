package net.evlaro.android.search;

import android.view.View;

import net.evlaro.android.browse.BrowseStoreDetailFragment;

/**
 * The overflow menu button of a host's header (NavigationPage or SearchActivity). A screen that
 * has a popup menu turns the button on with setMenuVisible(true, screen); a tap then opens that
 * screen's popup, which is anchored to the button.
 */
public class MenuController {

    private final View menuButton;

    public MenuController(View menuButton) {
        this.menuButton = menuButton;
    }

    public View getAnchor() {
        return menuButton;
    }

    public void setMenuVisible(boolean visible, final BrowseStoreDetailFragment screen) {
        if (menuButton == null) {
            return;
        }
        if (visible && screen != null) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screen.showPopupMenu();
                }
            });
            menuButton.setVisibility(View.VISIBLE);
        } else {
            menuButton.setOnClickListener(null);
            menuButton.setVisibility(View.GONE);
        }
    }
}
