/*
 * Wires a NavigationPage to its layout. The constructor looks up fifteen views in the given root
 * and stores them in the page's fields. It then attaches tap handlers to five tab containers, and
 * each handler calls the matching page method. The tab containers are held here rather than on the
 * page, so that unbind can detach their listeners. After unbind the page's view fields are null
 * and a second unbind throws, so the page must not touch these views once unbind has run.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NavigationPage_ViewBinding implements Unbinder {
    /**
     * The page being wired. Unbind sets this to null, which marks this binding as spent.
     */
    private NavigationPage target;
    /**
     * These five tab container views are kept only so that unbind can clear their click listeners;
     * the page has no fields for them.
     */
    private View dealAlertsTabView;
    private View couponsTabView;
    private View dealsTabView;
    private View forumsTabView;
    private View profileTabView;

    public NavigationPage_ViewBinding(final NavigationPage target, View source) {
        this.target = target;

        // Each lookup throws IllegalStateException naming the field if the id is missing from
        // source. The typed variant also throws if the view is not of the given class, so a layout
        // change fails here instead of causing a later null or cast error.
        target.navigationContainer = Utils.findRequiredViewAsType(source, R.id.navigation, "field 'navigationContainer'", RelativeLayout.class);
        // dividerBorder is fetched as a plain View, so no type check applies to it.
        target.dividerBorder = Utils.findRequiredView(source, R.id.divider_one, "field 'dividerBorder'");
        target.dealAlertsTabText = Utils.findRequiredViewAsType(source, R.id.deal_alerts_tab_text, "field 'dealAlertsTabText'", TextView.class);
        target.couponsTabText = Utils.findRequiredViewAsType(source, R.id.coupons_tab_text, "field 'couponsTabText'", TextView.class);
        target.dealsTabText = Utils.findRequiredViewAsType(source, R.id.deals_tab_text, "field 'dealsTabText'", TextView.class);
        target.forumsTabText = Utils.findRequiredViewAsType(source, R.id.forums_tab_text, "field 'forumsTabText'", TextView.class);
        target.profileTabText = Utils.findRequiredViewAsType(source, R.id.profile_tab_text, "field 'profileTabText'", TextView.class);
        target.frontPageLayout = Utils.findRequiredViewAsType(source, R.id.front_page_layout, "field 'frontPageLayout'", LinearLayout.class);
        target.rankerLayout = Utils.findRequiredViewAsType(source, R.id.ranker_layout, "field 'rankerLayout'", LinearLayout.class);
        target.rankerParent = Utils.findRequiredViewAsType(source, R.id.ranker_parent, "field 'rankerParent'", LinearLayout.class);
        target.rankerSlugText = Utils.findRequiredViewAsType(source, R.id.ranker_slug, "field 'rankerSlugText'", TextView.class);
        target.rankerStickyText = Utils.findRequiredViewAsType(source, R.id.ranker_sticky, "field 'rankerStickyText'", TextView.class);
        target.searchHistoryLayout = Utils.findRequiredViewAsType(source, R.id.search_history_layout, "field 'searchHistoryLayout'", LinearLayout.class);
        target.webviewFrameEditUsername = Utils.findRequiredViewAsType(source, R.id.webview_frame_edit_username, "field 'webviewFrameEditUsername'", FrameLayout.class);
        target.lazyLoadProgressBar = Utils.findRequiredViewAsType(source, R.id.lazy_load_progress_bar, "field 'lazyLoadProgressBar'", ProgressBar.class);

        // The tap is taken by the tab's container rather than its text view. The description
        // string is what appears in the exception if R.id.deal_alerts_tab is absent.
        dealAlertsTabView = Utils.findRequiredView(source, R.id.deal_alerts_tab, "method 'dealAlertsTabTap'");
        // DebouncingOnClickListener drops a repeat tap that arrives before the previous one has
        // been released on the main thread, so a quick double tap runs dealAlertsTabTap only once.
        dealAlertsTabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.dealAlertsTabTap();
            }
        });
        couponsTabView = Utils.findRequiredView(source, R.id.coupons_tab, "method 'couponsTabTap'");
        couponsTabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.couponsTabTap();
            }
        });
        dealsTabView = Utils.findRequiredView(source, R.id.deals_tab, "method 'dealsTabTap'");
        dealsTabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.dealsTabTap();
            }
        });
        forumsTabView = Utils.findRequiredView(source, R.id.forums_tab, "method 'forumsTabTap'");
        forumsTabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.forumsTabTap();
            }
        });
        profileTabView = Utils.findRequiredView(source, R.id.profile_tab, "method 'profileTabTap'");
        profileTabView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.profileTabTap();
            }
        });
    }

    @Override
    public void unbind() {
        // The field is copied to a local and cleared first, so a second call hits the null check
        // and throws instead of running again.
        NavigationPage target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Dropping these references lets the layout be collected even if the page object outlives
        // it.
        target.navigationContainer = null;
        target.dividerBorder = null;
        target.dealAlertsTabText = null;
        target.couponsTabText = null;
        target.dealsTabText = null;
        target.forumsTabText = null;
        target.profileTabText = null;
        target.frontPageLayout = null;
        target.rankerLayout = null;
        target.rankerParent = null;
        target.rankerSlugText = null;
        target.rankerStickyText = null;
        target.searchHistoryLayout = null;
        target.webviewFrameEditUsername = null;
        target.lazyLoadProgressBar = null;

        // Listeners are removed along with the references; otherwise a tap on a still-attached tab
        // would call a page method whose view fields are now null.
        dealAlertsTabView.setOnClickListener(null);
        dealAlertsTabView = null;
        couponsTabView.setOnClickListener(null);
        couponsTabView = null;
        dealsTabView.setOnClickListener(null);
        dealsTabView = null;
        forumsTabView.setOnClickListener(null);
        forumsTabView = null;
        profileTabView.setOnClickListener(null);
        profileTabView = null;
    }
}
