package net.evlaro.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

/**
 * The top bar of a host: the search field (the frame holding the search bar) above the title
 * header. A root screen shows the search field; a screen pushed over it (nested state) shows the
 * header with its back button instead. A screen such as the post form may also hide the search
 * field and show its own title.
 */
public class ToolbarController {

    private final FragmentActivity host;
    private final View searchFrame;
    private final HeaderController header;

    public ToolbarController(FragmentActivity host, View searchFrame, HeaderController header) {
        this.host = host;
        this.searchFrame = searchFrame;
        this.header = header;
    }

    public void showRootState() {
        header.setShowingDetail(false);
        header.setBackButtonVisible(false);
        header.hide();
        showSearchField();
    }

    public void showNestedState() {
        hideSearchField();
        header.show();
        header.setBackButtonVisible(true);
    }

    public void handleBack() {
        clearSearchFocus();
        host.getSupportFragmentManager().popBackStack();
    }

    public void hideSearchField() {
        if (searchFrame != null) {
            searchFrame.setVisibility(View.GONE);
        }
    }

    public void showSearchField() {
        if (searchFrame != null) {
            searchFrame.setVisibility(View.VISIBLE);
        }
    }

    public void setSearchEnabled(boolean enabled) {
        setEnabled(searchFrame, enabled);
    }

    public void showTitle() {
        header.show();
    }

    public void hideTitle() {
        header.hide();
    }

    public void setTitle(String title) {
        header.setTitle(title, null);
    }

    public void clearSearchFocus() {
        if (searchFrame == null) {
            return;
        }
        View focused = searchFrame.findFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    private static void setEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setEnabled(group.getChildAt(i), enabled);
            }
        }
    }
}
