package net.evlaro.android;

/**
 * View ids that the server-driven screen and the sign-in sheet look up by these names; each is the
 * R.id of the view in screen_type_layout / onboarding_bottom_sheet.
 */
public final class ViewIds {
    public static final int viewPager = R.id.view_pager;
    public static final int slidingTabs = R.id.sliding_tabs;
    public static final int swipeRefresh = R.id.screen_type_refresh_layout;
    public static final int errorContainer = R.id.no_data_layout;
    public static final int errorTitle = R.id.no_data_title;
    public static final int errorDescription = R.id.no_data_description;
    public static final int errorFeedback = R.id.no_data_description2;
    public static final int retryButton = R.id.retry_button;
    public static final int openInBrowserButton = R.id.open_in_browser;
    public static final int noContentView = R.id.no_data_layout_scrollview;
    public static final int tabTitle = R.id.browse_tab_name;
    public static final int continue_with_email_button = R.id.continue_with_email_button;
    public static final int magic_link_facebook = R.id.magic_link_facebook;
    public static final int magic_link_google = R.id.magic_link_google;
    public static final int terms_and_policy = R.id.terms_and_policy;

    private ViewIds() {
    }
}
