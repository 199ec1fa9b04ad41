/*
 * Shows the category list, optionally topped by a banner row and a carousel of featured coupon
 * images, plus a web view layout that can take over the screen. onCreateView either loads a cached
 * Categories object from the last day or fetches one over the network. Both paths build a
 * CategoryGroupListAdapter and, when featured coupons exist, call showFeaturedHeader. Three pieces
 * share the carousel's page state: a fling listener, a touch listener that turns short taps into
 * clicks, and a PageTracker that tells the click handler which coupon is showing. Tapping a
 * category row stores that category in preferences and switches to the category deals screen.
 */
package net.evlaro.android.categories;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.coupons.ImagePagerAdapter;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Categories;
import net.evlaro.android.model.Category;
import net.evlaro.android.model.ImageCarousel;
import net.evlaro.android.model.NoData;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also serves as the list's item click listener, so it has to be registered in onCreateView after
 * the views are bound.
 */
public class CategoriesFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {
    private static final String logTag = CategoriesFragment.class.getName();

    /**
     * Created in showFeaturedHeader and given every touch on the carousel pager; it stays null
     * until a carousel is shown.
     */
    private GestureDetector gestureDetector;

    /**
     * Both fields are filled by ButterKnife.bind in onCreateView and are null before that call.
     */
    @BindView(R.id.categories_fragment)
    RelativeLayout topLevelLayout;
    @BindView(R.id.categories_list)
    ListView categoriesList;
    private RelativeLayout blackFridayLayout;
    private SwipeRefreshLayout refreshLayout;
    private SDWebView blackFridayWebView;
    /**
     * Carousel page the fling listener last moved to. The bounds checks in onFling keep it in
     * 0..featuredCount-1, and it is reapplied to the indicator when the header is rebuilt.
     */
    private int currentFeaturedPage = 0;
    /**
     * Number of carousel images. onItemClick also uses it to work out how many header rows come
     * before the categories.
     */
    private int featuredCount = 0;
    private View featuredHeader;
    /**
     * Screen width bucket set in onCreateView and matched against 480, 720, 1080 and 1280 by
     * getCarouselImageUrl. It is static, so all instances share it.
     */
    private static int screenWidth;
    /**
     * True while the web view layout replaces the list; onBackPressed checks it.
     */
    private boolean blackFridayShown = false;
    private CirclePageIndicator pageIndicator;
    /**
     * Last Categories loaded from cache or network. The carousel click handler reads it to map a
     * page to its coupon.
     */
    private Categories categories;
    private CategoryGroupListAdapter categoryAdapter;
    private PageTracker pageTracker;

    public CategoriesFragment() {
        // Required empty public constructor
    }

    /**
     * Turns horizontal flings on the carousel into page changes through the indicator, moving at
     * most one page per fling.
     */
    class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true makes the touch listener report the down event as consumed, so the rest
         * of the gesture keeps reaching it.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // A gesture that drifts more than 250 px vertically is not treated as a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 250) {
                    return false;
                }

                // A swipe needs more than 120 px of horizontal travel and more than 200 px/s of
                // horizontal speed. For example, a 150 px leftward move at 300 px/s advances one
                // page unless the last page is already showing.
                if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    // right to left swipe

                    if (currentFeaturedPage + 1 < featuredCount) {
                        currentFeaturedPage++;
                         // Setting the indicator's page also moves the pager it is bound to.
                         pageIndicator.setCurrentItem(currentFeaturedPage);
                    }
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    // left to right swipe
                    if (currentFeaturedPage > 0) {
                        currentFeaturedPage--;
                        pageIndicator.setCurrentItem(currentFeaturedPage);
                    }
                }

            } catch (Exception e) {
            }
            // Any exception raised while reading the events or paging is swallowed, and the fling
            // is reported as unhandled in every case.
            return false;
        }
    }

    /**
     * Straight-line distance between two touch points, converted from pixels with
     * EvlaroUtils.pxToDp. For example, a 30 px by 40 px move is 50 px before conversion. The touch
     * listener uses it to tell a tap from a drag.
     */
    private double distanceInDp(float downX, float downY, float upX, float upY) {
        final double dx = downX - upX;
        final double dy = downY - upY;
        final double distanceInPx = (Math.sqrt(dx * dx + dy * dy));

        return EvlaroUtils.pxToDp(getActivity(), distanceInPx);
    }

    /**
     * Replaces the content with the no-data view, titled with the categories label.
     */
    private void showNoData() {
        swapNoData(this, new NoData(getResources().getString(R.string.categories_label), getResources().getString(R.string.no_categories)));
    }

    /**
     * Builds one ImageView per carousel entry, in list order, and starts an asynchronous Picasso
     * load with rounded corners into each. The views may still be empty when returned. An empty
     * list gives an empty array.
     */
    private ImageView[] createCarouselViews(List<ImageCarousel> carouselImages) {
        int numImages = carouselImages.size();
        ImageView[] imageViews = new ImageView[numImages];

        Iterator<ImageCarousel> imageCarousels = carouselImages.iterator();

        int i = 0;
        while (imageCarousels.hasNext()) {
            ImageCarousel imageCarousel = imageCarousels.next();

            final ImageView imageView = new ImageView(getActivity());

            Picasso.with(getActivity()).load(getCarouselImageUrl(imageCarousel)).transform(EvlaroUtils.roundedCornerTransformation).into(imageView);

            imageViews[i++] = imageView;
        }

        return imageViews;
    }

    /**
     * Picks the image URL variant that matches the static screenWidth bucket; any other bucket
     * value returns null.
     */
    private String getCarouselImageUrl(ImageCarousel imageCarousel) {
        String imageUrl = null;

        switch (screenWidth ) {
            case 480:
                imageUrl = imageCarousel.getImage480Url();
                break;

            case 720:
                imageUrl = imageCarousel.getImage720Url();
                break;

            case 1080:
                imageUrl = imageCarousel.getImage1080Url();
                break;

            case 1280:
                imageUrl = imageCarousel.getImage1280Url();
                break;
        }

        return imageUrl;
    }

    /**
     * Inflates the carousel header, wires up paging, fling, tap and click handling, and adds the
     * header to the list. Any earlier carousel header row is removed first.
     */
    private void showFeaturedHeader(List<ImageCarousel> imageCarouselList) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Removing the previous header keeps a refresh or reload from stacking a second carousel
        // above the list.
        if (featuredHeader != null) {
            categoriesList.removeHeaderView(featuredHeader);
        }
        featuredHeader = inflater.inflate(R.layout.featured_store_header, null);

        TextView fsLabel = (TextView) featuredHeader.findViewById(R.id.featured_store_label);
        fsLabel.setTypeface(EvlaroApplication.Fonts.openSansBold);

        ViewPager viewPager = (ViewPager) featuredHeader.findViewById(R.id.featured_store_view_pager);
        pageIndicator = (CirclePageIndicator)featuredHeader.findViewById(R.id.indicator);

        ImagePagerAdapter adapter = new ImagePagerAdapter();

        viewPager.setAdapter(adapter);


        adapter.setImages(createCarouselViews(imageCarouselList));
        adapter.notifyDataSetChanged();

        // The dot indicator is bound and shown only when there are two or more images. A single
        // image hides it but keeps its space, since it is INVISIBLE rather than GONE.
        if (imageCarouselList.size() > 1) {
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setCurrentItem(this.currentFeaturedPage);
            pageIndicator.setVisibility(View.VISIBLE);
        } else {
            pageIndicator.setVisibility(View.INVISIBLE);
        }

        featuredCount = imageCarouselList.size();

        // Each header gets a fresh tracker. It is seeded with the pager's current item because
        // adding a listener does not report the page already showing.
        pageTracker = new PageTracker();

        viewPager.addOnPageChangeListener(pageTracker);
        pageTracker.onPageSelected(viewPager.getCurrentItem());

        gestureDetector = new GestureDetector(getActivity(), new FlingGestureListener());

        // Every touch goes to the fling detector, and its result decides whether the event is
        // consumed. A quick, short touch is also turned into performClick so the click listener
        // below runs.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;
            private float downX;
            private float downY;
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = Calendar.getInstance().getTimeInMillis();
                    downX = event.getX();
                    downY = event.getY();
                }

                // A short touch with little movement counts as a click
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Both timestamps are wall-clock milliseconds, so the difference is the press
                    // duration. For example, a 200 ms press that moves 8 dp counts as a click,
                    // while a 600 ms press does not.
                    if ((System.currentTimeMillis() - downTime) < 500 && distanceInDp(downX, downY, event.getX(), event.getY()) < 15) {
                        v.performClick();
                    }
                }

                return CategoriesFragment.this.gestureDetector.onTouchEvent(event);
            }
        });

        // Opens the featured coupon for the page last reported to pageTracker. Indexing works
        // because both callers build the header from the same categories.getFeaturedCoupons() list
        // that is read here.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);

                if (categories != null) {
                    if (categories.getFeaturedCoupons() != null && categories.getFeaturedCoupons().size() > 0) {
                        int currentPage = pageTracker.getCurrentPage();
                        ImageCarousel imageCarousel = categories.getFeaturedCoupons().get(currentPage);
                        Map<String, Object> clickInfo = new HashMap<String, Object>();
                        clickInfo.put("originalURL", imageCarousel.getInAppUrl());
                        clickInfo.put("origin", AnalyticsTracker.currentSection);
                        clickInfo.put("omn.outclickType", "couponCarousel");
                        clickInfo.put("omn.threadType", "Categories");

                        // The URL that is opened is the one returned by
                        // AnalyticsTracker.trackOutclick, built from this click info.
                        String outclickUrl = AnalyticsTracker.trackOutclick(clickInfo, getContext(), null, null);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(outclickUrl));

                        // If starting the plain VIEW intent throws, it is retried with the
                        // BROWSABLE category. A second failure propagates out of the click
                        // handler.
                        try {
                            startActivity(i);
                        } catch (Exception e) {
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(i);
                        }
                    }
                }
            }
        });

        categoriesList.addHeaderView(featuredHeader);
    }

    /**
     * While the web view layout is shown, back first walks the web view's history and then closes
     * the layout; otherwise the activity's fragment back stack is popped.
     */
    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        if (blackFridayShown) {
            if (blackFridayWebView.canGoBack()) {
                blackFridayWebView.goBack();
            } else {
                hideBlackFriday();
            }
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Hands menu creation to the host, which has to be a NavigationPage or the cast throws. This
     * runs only when onCreateView requested an options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        ((NavigationPage) getActivity()).onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.categories_fragment, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.categories_refresh_list);
        blackFridayLayout = (RelativeLayout) view.findViewById(R.id.black_friday_layout);
        blackFridayWebView = (SDWebView) view.findViewById(R.id.black_friday_webview);

        // An options menu is requested only when the framework action bar exists, so
        // onCreateOptionsMenu runs only in that case.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
            getActivity().getActionBar().setHomeButtonEnabled(false);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            setHasOptionsMenu(true);
        }

        // Binding has to happen before categoriesList is used below.
        ButterKnife.bind(this, view);

        // Set before any carousel is built, because getCarouselImageUrl reads it.
        screenWidth = EvlaroUtils.getScreenWidthBucket(getActivity());

        categoriesList.setOnItemClickListener(this);

        NavigationPage navigationPage = null;

        // The host can be another activity, such as SearchActivity. In that case the search-state
        // calls and the cache are skipped, and the data is always fetched.
        if (getActivity() instanceof NavigationPage) {
            navigationPage = (NavigationPage) getActivity();

            navigationPage.resetSearchState();
            navigationPage.dismissSearchPanel();
        }

        if (navigationPage != null && navigationPage.isInCache("Categories")) {
            loadCategories();
        } else {
            retrieveCategories();
        }

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());

        AnalyticsTracker.trackSectionPage("CategoriesList", "Categories");

        // Pull-to-refresh always fetches and bypasses the cache. Both callbacks of
        // retrieveCategories stop the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveCategories();
            }
        });

        // Adds the banner header for this variant. On the network path it is added before the
        // carousel header arrives. On the cache path loadCategories has already added the
        // carousel. The row order therefore differs, but the header count that onItemClick relies
        // on does not.
        if (EvlaroUtils.checkCategoriesBannerVariant(0, "CategoryListHeroBanner", view.getContext())) {
            LinearLayout buttonLayout = new LinearLayout(view.getContext());
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
            buttonLayout.setLayoutParams(layoutParams);
            buttonLayout.addView(EvlaroUtils.createCategoriesBanner(view.getContext(), this, "Categories:"));
            categoriesList.addHeaderView(buttonLayout);
        }

        return view;
    }

    /**
     * Hides the list and loads url into the web view. It passes service followed by referer as the
     * reference string and this fragment as the checkout listener. onBackPressed or
     * hideBlackFriday undoes this.
     */
    public void showBlackFridayPage(String url, String service, String referer) {
        blackFridayShown = true;
        blackFridayLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);

        blackFridayWebView.setActivity(getActivity()).setReferenceString(service + referer).setLoadUrl(url).setCheckoutListener(this).loadPage();
    }

    public void hideBlackFriday() {
        blackFridayShown = false;
        blackFridayLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the search full-screen on resume, and onPause expands the search panel again; both
     * happen only when the host is a NavigationPage.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(logTag, "onResume");

        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).showSearchFullScreen();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).expandSearchPanel();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeapInternal.captureClick(view);

        if (categoryAdapter != null) {
            // Resets the saved list position and the cache flag under these preference keys before
            // a new category is opened.
            AppPreferences.setInt("evlaro_category_list_position", -1);
            AppPreferences.setBoolean("evlaro_category_use_cache", false);

            // Skip the header rows (banner and/or featured carousel) to get the adapter position
            Object baseObject;
            // Header rows come first in ListView positions. With both banner and carousel present,
            // 2 is subtracted, so position 3 gives item 1. With neither, the position is used as
            // is. With exactly one, 1 is subtracted. Positions that fall within the header rows
            // map to item 0. The carousel counts as present when featuredCount > 0.
            if (EvlaroUtils.checkCategoriesBannerVariant(0, "CategoryListHeroBanner", view.getContext())
                    && featuredCount > 0) {
                int selectedPosition = position >= 2 ? position - 2 : 0;
                baseObject = (BaseModel) categoryAdapter.getItem(selectedPosition);
            } else if (!EvlaroUtils.checkCategoriesBannerVariant(0, "CategoryListHeroBanner", view.getContext())
                    && featuredCount <= 0) {
                baseObject = (BaseModel) categoryAdapter.getItem(position);
            } else {
                int selectedPosition = position >= 1 ? position - 1 : 0;
                baseObject = (BaseModel) categoryAdapter.getItem(selectedPosition);
            }

            // Only Category rows navigate; getItem returning null or any other model does nothing.
            if (baseObject instanceof Category) {
                Category category = (Category) baseObject;


                Map<String, Object> clickInfo = new HashMap<String, Object>();
                clickInfo.put("omn.primaryCategory", category.getName());

                AnalyticsTracker.trackAction("CategoriesList:Tap", clickInfo);

                // The chosen category is handed over through preferences under evlaro_category
                // before the screen switch.
                AppPreferences.setObject("evlaro_category", category, Category.class);

                // SearchActivity swaps in CategoryDealFragment by class name. Any other host has
                // to be a NavigationPage, which switches to its page index 2.
                if (getActivity() instanceof SearchActivity) {
                    ((SearchActivity) getActivity()).swapFragment(CategoryDealFragment.class.getName());
                } else {
                    NavigationPage navigationPage = (NavigationPage) getActivity();
                    navigationPage.swapFragment(2);
                }
            }
        }
    }

    /**
     * Uses the cached Categories only if it exists and was cached within 24 * 60 = 1440 minutes;
     * otherwise it falls through to a network fetch. Does nothing while the fragment is detached.
     */
    private void loadCategories() {
        if (getActivity() != null) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            Categories categories = navigationPage.getCachedObject("Categories", Categories.class);

            if (categories != null && EvlaroUtils.isWithinMinutes(navigationPage.getCachedTimestamp("Categories"), 24 * 60)) {
                this.categories = categories;

                categoryAdapter = new CategoryGroupListAdapter(getActivity(), categories.getCategories());
                categoryAdapter.notifyDataSetChanged();

                if (categories.getFeaturedCoupons() != null && categories.getFeaturedCoupons().size() > 0) {
                    showFeaturedHeader(categories.getFeaturedCoupons());
                }

                categoriesList.setAdapter(categoryAdapter);
            } else {
                retrieveCategories();
            }
        }
    }

    /**
     * Fetches categories using the density bucket, service URL, timestamp token, platform name and
     * version code, and shows a progress dialog until the callback runs.
     */
    private void retrieveCategories() {
        Log.d(logTag, "retrieveCategories");
        showLoadingProgressDialog(getResources().getString(R.string.retrieving_categories));

        ServiceHelper.getService().categories(EvlaroUtils.getDensityBucket(getActivity()), ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<Categories>() {
            @Override
            public void success(Categories categories, Response response) {
                // The response can arrive after the fragment is detached, so the UI is touched
                // only while it is still added.
                if (isAdded()) {
                    if (categories != null) {
                        dismissProgressDialog();

                        // Handles three outcomes. A "success" status caches and shows the data.
                        // The exact auth error message shows the auth error. Any other status
                        // shows the no-data view.
                        if ("success".equals(categories.getStatus())) {
                            if (getActivity() != null) {
                                CategoriesFragment.this.categories = categories;

                                if (getActivity() instanceof NavigationPage) {
                                    NavigationPage navigationPage = (NavigationPage) getActivity();
                                    // Cached under the same key that onCreateView and
                                    // loadCategories check.
                                    navigationPage.addToCache("Categories", categories, Categories.class);
                                }

                                categoryAdapter = new CategoryGroupListAdapter(getActivity(), categories.getCategories());
                                categoryAdapter.notifyDataSetChanged();

                                if (categories.getFeaturedCoupons() != null && categories.getFeaturedCoupons().size() > 0) {
                                    showFeaturedHeader(categories.getFeaturedCoupons());
                                }

                                categoriesList.setAdapter(categoryAdapter);
                            }
                        } else if ("error".equals(categories.getStatus()) && "Invalid auth_token and apikey".equals(categories.getMessage())) {
                            if (getActivity() != null) {
                                EvlaroUtils.showAuthError(getActivity());
                            }
                        } else {
                            showNoData();
                        }
                    }
                }

                // Stops the pull-to-refresh spinner whatever the outcome.
                refreshLayout.setRefreshing(false);
            }

            // Any Retrofit failure stops both indicators and, if the fragment is still attached,
            // shows the no-data view.
            @Override
            public void failure(RetrofitError error) {
                refreshLayout.setRefreshing(false);
                dismissProgressDialog();
                if (isAdded()) {
                    showNoData();
                }
            }
        });
    }

    /**
     * Remembers the last selected carousel page, starting at 0, so the click handler knows which
     * coupon is showing. It is separate from currentFeaturedPage, which only follows fling-driven
     * moves.
     */
    public class PageTracker extends ViewPager.SimpleOnPageChangeListener {
        private int currentPage = 0;

        @Override
        public void onPageSelected(int position) {
            currentPage = position;
        }

        public final int getCurrentPage() {
            return currentPage;
        }
    }
}
