package net.evlaro.android.profile;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.OnboardingWelcome;
import net.evlaro.android.R;
import net.evlaro.android.RedesignedOnboarding;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.NoLocationFragment;
import net.evlaro.android.model.User;
import net.evlaro.android.more.login.LoginActivity;
import net.evlaro.android.profile.messages.MessagesFragment;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.tab.SlidingTabLayout;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

/**
 * Class that handles the profile tab.
 */
public class ProfileFragment extends DealOutclickFragment {
    private static final String TAG = ProfileFragment.class.getName();

    private static final Object LOCK = new Object();
    SDWebView webView;
    RelativeLayout articlePagesLayout;
    @BindView(R.id.profile_tab_pager)
    public ViewPager mViewPager;
    public int currentPosition = 0;
    public int selectedPosition = 0;
    private String[] tabFragmentClassNames;
    private boolean isReady = false;
    private SlidingTabLayout slidingTabLayout;
    private List<TabInfo> tabInfos = new ArrayList<>();
    private View rootView;
    private net.evlaro.android.model.Thread thread;
    private RelativeLayout profileInfoLayout;
    private int expandDuration = 50;
    private int collapseDuration = 225;
    private boolean animationEnded = false;
    private boolean animationRunning = false;
    private boolean wasDealsTabTapped = false;
    private int savedPosition = -1;
    private boolean scrollLocked = false;
    private boolean pageScrolling = false;
    private int infoLayoutHeight = 0;
    private boolean infoLayoutCollapsed = false;
    private TextView notificationBubble;
    private EditProfileFragment editProfileFragment;
    boolean pendingSync = false;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView called");

        // Skips the section-page event while eventCount is 2. The Notifications tab is only
        // tracked when the pager is on position 0.
        if (AnalyticsTracker.eventCount != 2 && this.currentPosition == 0) {
            AnalyticsTracker.trackSectionPage("Notifications", "Profile");
        }

        // Inflate the layout
        rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        ButterKnife.bind(this, rootView);
        NavigationPage page = (NavigationPage) getActivity();
        page.selectProfileTab();
        page.resetSearchState();
        page.hideSearchPanel();
        setHasOptionsMenu(true);

        // Find the profile info layout and the tab pager
        profileInfoLayout = (RelativeLayout) rootView.findViewById(R.id.profile_info_layout);
        // Assigns the pager again after ButterKnife.bind has already set it; both lookups resolve
        // the same id.
        mViewPager = (ViewPager) rootView.findViewById(R.id.profile_tab_pager);
        //update pager with tabs of top section
        ProfileFragment.TabPagerAdapter tabPagerAdapter = new ProfileFragment.TabPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(tabPagerAdapter);

        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.profile_sliding_tabs);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setDealsFragment(true);

        // Add the tabs
        slidingTabLayout.setTabViewResources(R.layout.profile_tab_layout, R.id.profile_tab_name);
        // Tab views are built from the pager's adapter here, so the adapter must be set first and
        // the tab resources must be configured before this call.
        slidingTabLayout.setViewPager(mViewPager);
        // Assumes tab index 1 is Messages and that its tab layout holds the bubble; reordering the
        // tab list breaks this lookup.
        notificationBubble = (TextView) slidingTabLayout.getTabStrip().getChildAt(1).findViewById(R.id.profile_tabs_notification_bubble);
        notificationBubble.setTypeface(EvlaroApplication.Fonts.openSansBold);

        updateUnreadBadge();

        //Set up the Profile  View and Badge Views
        ImageView profileImageView = (ImageView) rootView.findViewById(R.id.profile_image_view);
        TextView usernameTextView = (TextView) rootView.findViewById(R.id.profile_username);
        TextView badgeTextView = (TextView) rootView.findViewById(R.id.profile_badge_text);
        TextView reputationTextView = (TextView) rootView.findViewById(R.id.profile_reputation_text);
        TextView titleTextView = (TextView) rootView.findViewById(R.id.profile_title_text);
        Button editButton = (Button) rootView.findViewById(R.id.edit_profile);
        final RelativeLayout editProfileLayout = (RelativeLayout) rootView.findViewById(R.id.edit_profile_layout);
        editButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        if (AppPreferences.midnightTheme) {
            editButton.setBackgroundResource(R.drawable.edit_button_background_midnight);
        }

        editButton.setOnClickListener(new View.OnClickListener() {
            /**
             * On click listener for the "Edit Profile" button, to
             * open the edit profile screen.
             */
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                editProfileFragment = new EditProfileFragment();
                editProfileLayout.setVisibility(View.VISIBLE);
                // Adds the edit screen on top of the profile and puts it on the back stack under
                // the same tag, so popBackStack in onBackPressed removes it.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.edit_profile_frame, editProfileFragment, "edit_profile_fragment").addToBackStack("edit_profile_fragment").commit();
            }
        });

        updateTabColors(0);

        webView = (SDWebView) rootView.findViewById(R.id.article_pages_webview);
        articlePagesLayout = (RelativeLayout) rootView.findViewById(R.id.article_pages_layout);

        User user = AppPreferences.user;
        if (user == null) {
            user = new User();
            user.setName(AppPreferences.accountUsername);
            user.setAvatar(AppPreferences.accountAvatarUrl);
            user.setAvatarHeight(AppPreferences.accountAvatarHeight);
            user.setAvatarWidth(AppPreferences.accountAvatarWidth);
            user.setReputation(AppPreferences.accountReputation);
        }
        // Falls back to the default avatar when either the avatar or its URL is null. Picasso also
        // shows ic_avatar while loading and on error.
        if (user.getAvatar() != null && user.getAvatar().getUrl() != null) {
            if (user.getAvatarHeight() > 0 && user.getAvatarWidth() > 0) {
                Picasso.with(getActivity())
                        .load(user.getAvatar().getUrl())
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.roundedCornerTransformation)
                        .placeholder(R.drawable.ic_avatar)
                        .error(R.drawable.ic_avatar).into(profileImageView);
            } else {
                Picasso.with(getActivity())
                        .load(user.getAvatar().getUrl())
                        .placeholder(R.drawable.ic_avatar)
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.roundedCornerTransformation)
                        .error(R.drawable.ic_avatar)
                        .into(profileImageView);
            }
        } else {
            // No avatar: show the default image
            profileImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_avatar));
        }

        usernameTextView.setText(user.getName());
        usernameTextView.setTypeface(EvlaroApplication.Fonts.openSansBold);
        // The reputation is shortened by formatCountK before " Reputation Points" is appended.
        reputationTextView.setText(EvlaroUtils.formatCountK(user.getReputation()) + " Reputation Points");
        reputationTextView.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        titleTextView.setText(user.getTitle());
        titleTextView.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        if (user.isShowBadge()) {
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(user.getBadgeText());

            // A badge colour that is missing or malformed makes parseColor throw; the catch falls
            // back to white text.
            try {
                badgeTextView.setTextColor(Color.parseColor("#" + user.getBadgeColor()));
            } catch (Exception e) {
                badgeTextView.setTextColor(getResources().getColor(R.color.White));
            }
            // The same fallback applies to the background, which is assumed to be a
            // GradientDrawable. If the cast fails, the catch block repeats the cast and throws
            // again.
            try {
                GradientDrawable backgroundGradient = (GradientDrawable) badgeTextView.getBackground();
                backgroundGradient.setColor(Color.parseColor("#" + user.getBadgeBackgroundColor()));
            } catch (Exception e) {
                GradientDrawable backgroundGradient = (GradientDrawable) badgeTextView.getBackground();
                backgroundGradient.setColor(getResources().getColor(R.color.LtGray));
            }
        } else {
            badgeTextView.setVisibility(View.GONE);
        }

        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Indexes tabInfos by tab position, so the list must have an entry for every tab.
                return tabInfos.get(position).getColor();
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Track whether a page swipe is in progress
                if (positionOffset != 0) {
                    pageScrolling = true;
                } else {
                    pageScrolling = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                selectedPosition = position;
                updateTabColors(position);

                // The positions map to the order of loadTabs: 0 Notifications, 1 Messages, 2
                // Activity, 3 Saved, 4 History.
                if (AnalyticsTracker.eventCount != 2) {
                    switch (position) {
                        case 0:
                            AnalyticsTracker.trackSectionPage("Notifications", "Profile");
                            break;
                        case 1:
                            HashMap eventData = new HashMap<>();
                            // Sends the last page's message count and the has-more flag as one
                            // value, for example "12|true".
                            eventData.put("omn.contentcount", MessagesFragment.lastPageMessageCount + "|" + MessagesFragment.hasMoreMessages);
                            AnalyticsTracker.trackSectionPageWithData("Messages", "Profile", eventData);
                            break;
                        case 2:
                            AnalyticsTracker.trackSectionPage("Activity", "Profile");
                            break;
                        case 3:
                            AnalyticsTracker.trackSectionPage("Saved", "Profile");
                            break;
                        case 4:
                            AnalyticsTracker.trackSectionPage("History", "Profile");
                            break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        return rootView;
    }

    public void updateTabLayout(int position) {
        // Position 2 turns off even distribution. Calling setViewPager again rebuilds the tabs
        // with the new setting.
        if (position == 2) {
            slidingTabLayout.setDistributeEvenly(false);
        } else {
            slidingTabLayout.setDistributeEvenly(true);
        }
        slidingTabLayout.setViewPager(mViewPager);
    }

    /**
     * Highlights the tab at the given position and greys out the rest.
     */
    private void updateTabColors(int position) {
        for (int i = 0; i < slidingTabLayout.getTabStrip().getChildCount(); i++) {
            if (i == position) {
                ((TextView) slidingTabLayout.getTabStrip().getChildAt(i).findViewById(R.id.profile_tab_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.blue_sd));
            } else {
                ((TextView) slidingTabLayout.getTabStrip().getChildAt(i).findViewById(R.id.profile_tab_name)).setTextColor(ContextCompat.getColor(getContext(), R.color.MedGray));
            }
        }
    }

    /**
     * If called before the view exists, the page does not load. pendingSync is set, and onResume
     * later fetches a web token instead of loading the article.
     */
    public void showArticle(net.evlaro.android.model.Thread thread) {
        if (articlePagesLayout != null) {
            articlePagesLayout.setVisibility(View.VISIBLE);
            webView.setActivity(getActivity())
                    .setReferenceString("Profile:ArticlePage")
                    .setLoadUrl(thread.getPermaLink())
                    .setCheckoutListener(this)
                    .loadPage();

            pendingSync = false;
        } else {
            pendingSync = true;
        }
        this.thread = thread;
    }

    public void hideArticle() {
        pendingSync = false;

        if (articlePagesLayout != null) {
            articlePagesLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (slidingTabLayout != null) {
            slidingTabLayout.setViewPager(mViewPager);
            // Rebinding the pager recreates the tab views, so the bubble reference is stale and
            // must be looked up and restyled again.
            notificationBubble = (TextView) slidingTabLayout.getTabStrip().getChildAt(1).findViewById(R.id.profile_tabs_notification_bubble);
            notificationBubble.setTypeface(EvlaroApplication.Fonts.openSansBold);
            updateUnreadBadge();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume: ");

        NavigationPage activity;

        // Runs the work deferred by showArticle when it was called before the view was created.
        if (pendingSync) {
            // If there is a pending sync, do it
            ApiEventService apiEventService = new ApiEventService(getActivity());
            apiEventService.fetchWebToken();

            pendingSync = false;
        }

        Intent loginIntent;
        if (AppPreferences.authKey != null) {
            // A single pass after registration clears the flag, resets eventCount to 1 and
            // switches to the deals tab.
            if (AppPreferences.registrationComplete) {
                // Here we have just completed registration, go to the deals tab
                AppPreferences.setBoolean("registrationComplete", false);
                AnalyticsTracker.eventCount = 1;
                activity = ((NavigationPage) getActivity());
                activity.dealsTabTap();
            } else {
                // Log the current user
                User user = AppPreferences.user;
                Log.d(TAG, "user: " + user);
            }
        } else {
            // With no auth key, a first launch with redesigned onboarding enabled goes to
            // RedesignedOnboarding and the legacy first launch goes to OnboardingWelcome. Both
            // finish the host activity. Any other case opens the login screen without finishing
            // the host.
            if (AppPreferences.firstLaunchMenu && AppConfig.onboardingEnabled && AppConfig.onboardingVariant > -1) {
                // Send it to onboarding screen
                AppPreferences.setBoolean("onboarding", true);
                AnalyticsTracker.authActionSource = "ExplicitOnboarding";
                loginIntent = new Intent(getActivity(), RedesignedOnboarding.class);
                getActivity().finish();
            } else if (AppPreferences.firstLaunchMenu && !AppPreferences.onboarding) {
                // Send it to onboarding screen
                AppPreferences.setBoolean("onboarding", true);
                AnalyticsTracker.authActionSource = "Onboarding";
                loginIntent = new Intent(getActivity(), OnboardingWelcome.class);
                getActivity().finish();
            } else {
                loginIntent = new Intent(getActivity(), LoginActivity.class);
            }
            startActivity(loginIntent);
        }

        // Make sure the search panel is closed
        if (getActivity() instanceof NavigationPage) {
            activity = (NavigationPage) getActivity();
            activity.closeSearchPanel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate: ");

        // Tabs are loaded in onCreate, before onCreateView builds the adapter, because getCount
        // reads tabInfos.
        loadTabs();
    }

    /**
     * Loads the names of the tabs and the fragment classes associated with them. This is used
     * to populate the view pager for the top navigation panel.
     */
    private void loadTabs() {
        tabFragmentClassNames = getResources().getStringArray(R.array.profile_tab_fragments);
        // The result of this call is discarded.
        getResources().getStringArray(R.array.short_profile_tab_fragments);

        TypedValue typedValue = new TypedValue();
        // The divider colour comes from the current theme, so it follows the midnight theme.
        getActivity().getTheme().resolveAttribute(R.attr.row_divider, typedValue, true);
        int dividerColor = typedValue.data;

        // The order of these entries is the tab order. It must match profile_tab_fragments and the
        // position switch in onPageSelected.
        tabInfos.add(new TabInfo(getString(R.string.profile_notifications), getResources().getColor(R.color.subnav_profile), dividerColor));
        tabInfos.add(new TabInfo(getString(R.string.profile_messages), getResources().getColor(R.color.subnav_profile), dividerColor));
        tabInfos.add(new TabInfo(getString(R.string.profile_activity_feed), getResources().getColor(R.color.subnav_profile), dividerColor));
        tabInfos.add(new TabInfo(getString(R.string.profile_saved_favorites), getResources().getColor(R.color.subnav_profile), dividerColor));
        tabInfos.add(new TabInfo(getString(R.string.profile_thread_history), getResources().getColor(R.color.subnav_profile), dividerColor));
    }

    /**
     * The first height is measured once and cached so that later expands restore it.
     */
    public void collapseInfoLayout() {
        if (!infoLayoutCollapsed) {
            infoLayoutCollapsed = true;
            if (infoLayoutHeight == 0) {
                infoLayoutHeight = profileInfoLayout.getHeight();
            }
            ProfileFragment.HeightAnimation animation = new ProfileFragment.HeightAnimation(profileInfoLayout, infoLayoutHeight, false);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationEnded = true;
                    animationRunning = false;
                }
            });
            animation.setDuration(collapseDuration);
            profileInfoLayout.startAnimation(animation);
        }
    }

    public void expandInfoLayout() {
        if (infoLayoutCollapsed) {
            infoLayoutCollapsed = false;
            // Restores the cached height. If the layout was never collapsed, it stays unchanged
            // because the guard blocks the call.
            ProfileFragment.HeightAnimation animation = new ProfileFragment.HeightAnimation(profileInfoLayout, infoLayoutHeight, true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    animationEnded = true;
                    animationRunning = false;
                }
            });
            animation.setDuration(expandDuration);
            profileInfoLayout.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed() {
        // The back press is handled in order: the article web view's history first, then the
        // edit-profile web view overlay, and otherwise one pop of the back stack.
        if (articlePagesLayout.getVisibility() == View.VISIBLE) {
            if (webView.canGoBack()) {
                webView.goBack();
                ((NavigationPage) getActivity()).setSearchPanelVisible(true);
            } else {
                webView.clearHistory();
                articlePagesLayout.setVisibility(View.GONE);
                ((NavigationPage) getActivity()).setSearchPanelVisible(false);
                ((NavigationPage) getActivity()).focusSearchPanel();
            }
        } else if (editProfileFragment != null && editProfileFragment.webviewLayout.getVisibility() == View.VISIBLE) {
            // Resets the edit web view state before hiding it, so a later open does not start in a
            // pending-login state.
            editProfileFragment.getWebViewFragment().getWebView().setReferenceString("about:blank");
            editProfileFragment.getWebViewFragment().getWebView().setLoginPending(false);

            editProfileFragment.webviewLayout.setVisibility(View.GONE);
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    public void updateUnreadBadge() {
        if (notificationBubble != null && AppPreferences.user != null) {
            int count = AppPreferences.user.getUnreadpmcount();
            if (count > 0) {
                // The badge is capped at 99 so that it fits, for example 250 unread shows "99". A
                // count of zero or less hides the badge.
                if (count > 99) {
                    count = 99;
                }
                notificationBubble.setText(Integer.toString(count));
                notificationBubble.setVisibility(View.VISIBLE);
            } else {
                notificationBubble.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Class used to make a tab layout and view pager for top navigation.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager fragmentManager;

        TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            this.fragmentManager = fragmentManager;
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "TabFragmentPagerAdapter.getItem , position: " + position);

            DealOutclickFragment fragment = null;
            try {
                // Tab fragments are made by reflection from class names in the resource array. Any
                // failure is reported to Crashlytics and returns null, which the pager cannot
                // handle.
                fragment = (DealOutclickFragment) Class.forName(tabFragmentClassNames[position]).newInstance();
                fragment.setParent(ProfileFragment.this);
            } catch (Throwable t) {
                Crashlytics.logException(t);
                fragment = null;
            }

            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Once a location is known, a placeholder NoLocationFragment is removed and
            // POSITION_NONE is returned so that the pager recreates the page through getItem.
            if (object instanceof NoLocationFragment && AppPreferences.userLocation != null) {
                fragmentManager.beginTransaction().remove((Fragment) object).commit();
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            return tabInfos.size();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return tabInfos.get(position).getTitle();
        }
    }

    /**
     * Animates a view's height between 0 and targetHeight. Expanding grows from 0 to targetHeight;
     * collapsing shrinks from targetHeight to 0.
     */
    public static class HeightAnimation extends Animation {
        private final int targetHeight;
        private final View target;
        private final boolean expanding;

        public HeightAnimation(View view, int targetHeight, boolean expanding) {
            this.target = view;
            this.targetHeight = targetHeight;
            this.expanding = expanding;
            Log.i(TAG, "OnScroll targetHeight = " + targetHeight);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight;
            if (expanding) {
                // For example, with targetHeight 300 and interpolatedTime 0.5, the height is 150
                // in both directions. The end height is 300 when expanding and 0 when collapsing.
                newHeight = (int) (targetHeight * interpolatedTime);
            } else {
                newHeight = (int) (targetHeight * (1 - interpolatedTime));
            }
            target.getLayoutParams().height = newHeight;
            target.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        /**
         * Reports that this animation changes the view's bounds, since it resizes the view through
         * its layout params.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Class to store the information associated with a particular tab.
     */
    static class TabInfo {
        private final CharSequence title;
        private final int color;
        private final int dividerColor;

        /**
         * Constructor to create the tab info.
         */
        TabInfo(CharSequence title, int color, int dividerColor) {
            this.title = title;
            this.color = color;
            this.dividerColor = dividerColor;
        }

        CharSequence getTitle() {
            return title;
        }

        int getColor() {
            return color;
        }
    }
}
