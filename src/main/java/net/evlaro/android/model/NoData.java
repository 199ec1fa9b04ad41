package net.evlaro.android.model;

import java.io.Serializable;

/**
 * What NoDataFragment shows in place of an empty list: title, message, icon and searched keywords,
 * plus where to go back to: the container id to show the fragment in (tabFragment, 0 = the
 * default), the NavigationPage tab (tabIndicator, -1 = none) with its fragment name and title, and
 * whether the previous fragment is restored instead.
 */
public class NoData implements Serializable {
    private String title;
    private String message;
    private String searchKeywords;
    private int icon;
    private int tabFragment;
    private int tabIndicator = -1;
    private String tabName;
    private String tabTitle;
    private boolean restoreFragment;

    public NoData() {
    }

    public NoData(String message) {
        this.message = message;
    }

    public NoData(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public NoData(String title, String message, String searchKeywords) {
        this(title, message);
        this.searchKeywords = searchKeywords;
    }

    public NoData(String title, String message, int icon) {
        this(title, message);
        this.icon = icon;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getSearchKeywords() { return searchKeywords; }
    public int getIcon() { return icon; }
    public void setIcon(int icon) { this.icon = icon; }
    public int getTabFragment() { return tabFragment; }
    public void setTabFragment(int tabFragment) { this.tabFragment = tabFragment; }
    public int getTabIndicator() { return tabIndicator; }
    public void setTabIndicator(int tabIndicator) { this.tabIndicator = tabIndicator; }
    public String getTabName() { return tabName; }
    public void setTabName(String tabName) { this.tabName = tabName; }
    public String getTabTitle() { return tabTitle; }
    public void setTabTitle(String tabTitle) { this.tabTitle = tabTitle; }
    public boolean isRestoreFragment() { return restoreFragment; }
    public void setRestoreFragment(boolean restoreFragment) { this.restoreFragment = restoreFragment; }
}
