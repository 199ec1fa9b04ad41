package net.evlaro.android;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.squareup.picasso.Picasso;

import net.evlaro.android.screen.ScreenFragment;

/**
 * The title header of a host (NavigationPage, SearchActivity) over the view inflated from
 * R.layout.navigation_header: a back button, an optional image and title, and the context menu
 * button that opens the popup of the screen on show. The screen that owns the header registers
 * itself with setCurrentFragment and then calls updateHeader.
 */
public class HeaderController {

    private final FragmentActivity host;
    private final View header;
    private final View backButton;
    private final ImageView image;
    private final TextView title;
    private final View contextMenuButton;

    private Fragment currentFragment;
    private boolean showingDetail = false;
    private boolean contextMenuShown = false;

    public HeaderController(FragmentActivity host, View header) {
        this.host = host;
        this.header = header;
        this.backButton = header.findViewById(R.id.header_back_button);
        this.image = (ImageView) header.findViewById(R.id.header_image);
        this.title = (TextView) header.findViewById(R.id.header_title);
        this.contextMenuButton = header.findViewById(R.id.header_context_menu_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeaderController.this.host.onBackPressed();
            }
        });
        contextMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment instanceof ScreenFragment) {
                    ((ScreenFragment) currentFragment).showPopupMenu();
                }
            }
        });
    }

    public View getView() {
        return header;
    }

    public void setCurrentFragment(Fragment fragment) {
        if (fragment != this.currentFragment) {
            showingDetail = false;
        }
        this.currentFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Shows the header for the registered screen: the back button when the screen sits above a
     * root screen (or shows a detail), the context menu button when the screen asked for it.
     */
    public void updateHeader() {
        header.setVisibility(View.VISIBLE);
        int depth = host.getSupportFragmentManager().getBackStackEntryCount();
        setBackButtonVisible(showingDetail || depth > 0);
        contextMenuButton.setVisibility(contextMenuShown ? View.VISIBLE : View.GONE);
    }

    public void setShowingDetail(boolean showingDetail) {
        this.showingDetail = showingDetail;
        if (showingDetail) {
            setBackButtonVisible(true);
        }
    }

    public boolean isShowingDetail() {
        return showingDetail;
    }

    public void setTitle(String text, String imageUrl) {
        title.setText(text);
        title.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Picasso.with(host).load(imageUrl).into(image);
        }
    }

    public void setBackButtonVisible(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showContextMenuButton() {
        contextMenuShown = true;
        contextMenuButton.setVisibility(View.VISIBLE);
    }

    public void hideContextMenuButton() {
        contextMenuShown = false;
        contextMenuButton.setVisibility(View.GONE);
    }

    public View getContextMenuAnchor() {
        return contextMenuButton;
    }

    public void show() {
        header.setVisibility(View.VISIBLE);
    }

    public void hide() {
        header.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return header.getVisibility() == View.VISIBLE;
    }
}
