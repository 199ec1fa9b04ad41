/*
 * Shows the coupon store list, filled either from a cached summary stored under "CouponSummary" or
 * from a coupon-summary request, with an optional image carousel added as a list header.
 * onCreateView binds the views and sets an empty adapter, then calls loadCachedCoupons or
 * loadCoupons. A successful response is cached, kept in summary, and passed to showCarousel and
 * the adapter. Tapping a row saves the chosen Store and asks the host activity to swap fragments,
 * while tapping the carousel opens a tracked link for the selected page. header, carouselCount,
 * currentPage and pageListener are shared by carousel setup, the touch handlers, refresh and
 * searchStores.
 */
package net.evlaro.android.coupons;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.CouponSummary;
import net.evlaro.android.model.ImageCarousel;
import net.evlaro.android.model.NoData;
import net.evlaro.android.model.SearchStore;
import net.evlaro.android.model.Store;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponsFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {

	private static final String TAG = CouponsFragment.class.getName();
	/**
	 * Static, so every instance shares one value. It is set in onCreateView from the screen-width
	 * bucket and read by getCarouselImageUrl.
	 */
	private static int screenWidth;
	/**
	 * Carousel page index changed only by FlingGestureListener, kept between 0 and carouselCount -
	 * 1. showCarousel also uses it as the indicator's starting item.
	 */
	private int currentPage = 0;

	private CouponListAdapter adapter;
	private CouponSummary summary;
	private View header;
	private CirclePageIndicator pageIndicator;
	/**
	 * Stays 0 until showCarousel runs. openStore reads it to decide whether list positions include
	 * the header, and onFling reads it as the upper bound for swipes.
	 */
	private int carouselCount = 0;
	private GestureDetector gestureDetector;
	/**
	 * Holds the pager's last selected page, which the carousel click handler uses to pick which
	 * carousel item to open.
	 */
	private CouponsFragment.PageChangeListener pageListener;
	private SwipeRefreshLayout swipeRefreshLayout;

	@BindView(R.id.coupon_fragment)
	RelativeLayout topLevelLayout;

	@BindView(R.id.coupons_list)
	ListView couponsList;

	static String getLogTag() {
		return TAG;
	}

	/**
	 * The position comes from the ListView and includes any header, and the host must be a
	 * SearchActivity or a NavigationPage because the cast is not checked. The Store is written to
	 * preferences under "evlaro_store" before the swap is requested.
	 */
	public void openStore(int position) {
		Store store;

		// pull the store out of the adapter using the list view's header offset
		if (carouselCount > 0 && couponsList.getHeaderViewsCount() != 0) {
			// With the carousel header shown, list position 3 maps to adapter item 2, and a tap on
			// the header itself (position 0) maps to item 0. After searchStores removes the
			// header, getHeaderViewsCount is 0, so positions are used as they are even though
			// carouselCount stays set.
			store = (Store) adapter.getItem((position >= 1) ? position - 1 : 0);
		} else {
			store = (Store) adapter.getItem(position);
		}
		AppPreferences.setObject("evlaro_store", store, Store.class);

		// update the tab and swap fragments (the search screen shows it in its own frame)
		if (getActivity() instanceof SearchActivity) {
			((SearchActivity) getActivity()).swapFragment(CouponDetailFragment.class.getName());
		} else {
			((NavigationPage) getActivity()).swapFragment(1);
		}
	}

	/**
	 * Takes the straight-line distance in pixels and converts it to dp with the activity's
	 * metrics. For a 3 px horizontal and 4 px vertical move, the distance is 5 px before
	 * conversion.
	 */
	private double getDistanceDp(float x1, float y1, float x2, float y2) {
		double dx = x1 - x2;
		double dy = y1 - y2;
		double distanceInPx = Math.sqrt(dx * dx + dy * dy);
		return EvlaroUtils.pxToDp(getActivity(), distanceInPx);
	}

	public CouponListAdapter getAdapter() {
		return this.adapter;
	}

	/**
	 * A null message loads NoCouponFragment by class name, makes this fragment its parent, and
	 * replaces the tab frame with it on the back stack; any exception on that path is logged to
	 * Crashlytics. A non-null message is shown through swapNoData with the coupons label, flagged
	 * so the fragment can be restored.
	 */
	private void showNoData(String msg) {
		
		if (msg == null) {
			
			try {
				
				Class<?> noCouponClass = Class.forName("net.evlaro.android.coupons.NoCouponFragment");
				Fragment noCouponFragment = (Fragment) noCouponClass.newInstance();
				((DealOutclickFragment)noCouponFragment).setParent(this);
				final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
				ft.replace(R.id.tab_fragment, noCouponFragment).addToBackStack("NoCouponFragment").commit();
				ft.commit();
				
			} catch (Exception e) {
				Crashlytics.logException(e);
			} //end catch				
			
		} else {
		
			NoData data = new NoData(getResources().getString(R.string.coupons_label), msg);
	
	        data.setRestoreFragment(true);
	        
			swapNoData(this, data);
		
		} //end else
	}

	/**
	 * Builds one ImageView per carousel, in list order, so pager page i shows carousel i. The
	 * click handler depends on that match when it reads summary.getCarousels().get(page). Picasso
	 * fills each image asynchronously with rounded corners.
	 */
	private ImageView[] createCarouselViews(List<ImageCarousel> carousels) {
		ImageView[] images = new ImageView[carousels.size()];
		int count = 0;

		for (ImageCarousel carousel: carousels) {
			ImageView imageView = new ImageView(getActivity());
			Picasso.with(getActivity())
					.load(getCarouselImageUrl(carousel))
					.transform(EvlaroUtils.roundedCornerTransformation)
					.into(imageView);
			images[count] = imageView;
			count++;
		}

		return images;
	}

	/**
	 * Only the buckets 480, 720, 1080 and 1280 select a URL. Any other screenWidth value returns
	 * null.
	 */
	private String getCarouselImageUrl(ImageCarousel carousel) {
		String selectedImageUrl = null;

		switch(screenWidth) {
			case 480:
				selectedImageUrl = carousel.getImage480Url();
				break;
			case 720:
				selectedImageUrl = carousel.getImage720Url();
				break;
			case 1080:
				selectedImageUrl = carousel.getImage1080Url();
				break;
			case 1280:
				selectedImageUrl = carousel.getImage1280Url();
				break;
		}

		return selectedImageUrl;
	}


	/**
	 * Adds the carousel as a list header and sets up its pager, indicator, page tracking, swipe
	 * detection and tap handling. Callers must avoid adding it twice; loadCachedCoupons checks the
	 * header count, and refresh removes the old header before reloading.
	 */
	private void showCarousel(List<ImageCarousel> carousels) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// add the carousel to the list view header
		header = inflater.inflate(R.layout.featured_store_header, null);
		couponsList.addHeaderView(header);

		// update the header label font
		TextView label = (TextView) header.findViewById(R.id.featured_store_label);
		label.setTypeface(EvlaroApplication.Fonts.openSansBold);

		ViewPager viewPager = (ViewPager) header.findViewById(R.id.featured_store_view_pager);
		pageIndicator = (CirclePageIndicator) header.findViewById(R.id.indicator);
		ImagePagerAdapter mAdapter = new ImagePagerAdapter();

		viewPager.setAdapter(mAdapter);
		mAdapter.setImages(createCarouselViews(carousels));
		mAdapter.notifyDataSetChanged();

		// A single image gets no usable indicator, so the indicator is made invisible and never
		// attached to the pager.
		if (carousels.size() > 1) {
			pageIndicator.setViewPager(viewPager);
			pageIndicator.setCurrentItem(currentPage);
			pageIndicator.setVisibility(View.VISIBLE);
		} else {
			pageIndicator.setVisibility(View.INVISIBLE);
		}

		carouselCount = carousels.size();

		//set up page change listener
		pageListener = new CouponsFragment.PageChangeListener();
		viewPager.addOnPageChangeListener(pageListener);
		// Seeds the listener with the pager's current item, so getCurrentPage is valid before the
		// user has swiped.
		pageListener.onPageSelected(viewPager.getCurrentItem());

		//set up gesture detector
		gestureDetector = new GestureDetector(getActivity(), new CouponsFragment.FlingGestureListener());

		//new touch listener to detect carousel taps
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			private long downTime;
			private float downX;
			private float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				//remember where and when a touch down happened
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					downTime = Calendar.getInstance().getTimeInMillis();
					downX = event.getX();
					downY = event.getY();
				}

				//determine if this touch up is a tap
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A touch counts as a tap when it lasts under 500 ms and moves less than 15
					// dp. For example, a 200 ms press that moves 5 dp triggers performClick, which
					// runs the click listener below, while a 600 ms press does not.
					if (System.currentTimeMillis() - downTime < 500 && getDistanceDp(downX, downY, event.getX(), event.getY()) < 15.0) {
						v.performClick();
					}
				}

				// When this returns true, the pager's own touch handling is skipped for that
				// event. The detector reports ACTION_DOWN as handled because
				// FlingGestureListener.onDown returns true.
				return gestureDetector.onTouchEvent(event);
			}
		});

		//set up onClickListener for coupons carousel
		viewPager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeapInternal.captureClick(v);
				if ((summary != null) && (summary.getCarousels() != null)) {
					if ((summary.getCarousels().size() > 0)) {

						// The page comes from pageListener, not currentPage, so it matches what
						// the pager reports as selected.
						int page = pageListener.getCurrentPage();
						ImageCarousel carousel = summary.getCarousels().get(page);

						HashMap<String, Object> trackingDataObjects = new HashMap<String, Object>();
						trackingDataObjects.put("originalURL", carousel.getInAppUrl());
						trackingDataObjects.put("origin", AnalyticsTracker.currentSection);
						trackingDataObjects.put("omn.outclickType", "couponCarousel");
						trackingDataObjects.put("omn.threadType", "Coupons");
						// The trackOutclick result is parsed as the URI to open.
						Uri deepLink = Uri.parse(AnalyticsTracker.trackOutclick(trackingDataObjects, getContext(), null, null));

						Intent openTabIntent = new Intent(Intent.ACTION_VIEW, deepLink);
						try {
							getActivity().startActivity(openTabIntent);
						} catch (Exception e) {
							// If the first launch throws, the same intent is sent again with the
							// browsable category added.
							openTabIntent.addCategory(Intent.CATEGORY_BROWSABLE);
							getActivity().startActivity(openTabIntent);
						}
					}
				}
			}
		});

	}

	@Override
	public void onBackPressed() {
		((NavigationPage) getActivity()).restorePreviousTab();
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.coupons_fragment, container, false);
		NavigationPage navigationPage = null;

		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.coupon_list_refresh_list);

		if (getActivity() instanceof NavigationPage) {
			navigationPage = (NavigationPage) getActivity();
			navigationPage.selectCouponsTab();
			navigationPage.resetSearchState();
		}

		// The fields bound here are used on the following lines, so binding must happen before
		// them. screenWidth must be set before any carousel loads.
		ButterKnife.bind(this, v);
		setHasOptionsMenu(true);
		screenWidth = EvlaroUtils.getScreenWidthBucket(getActivity());

		couponsList.setOnItemClickListener(this);

		// Starts with an empty adapter so the network callback can append stores to it; the cached
		// path replaces it instead.
		adapter = new CouponListAdapter(getActivity(), new ArrayList<Store>());
		couponsList.setAdapter(adapter);

		// if the store summary exists in the cache, use it
		if ((navigationPage != null) && (navigationPage.isInCache("CouponSummary"))) {
			loadCachedCoupons();

		// otherwise, start from a clean state
		} else {
			loadCoupons();
		}

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			 public void onRefresh() {
				// Removes the old header and clears the adapter first, because loadCoupons adds a
				// new header and appends stores rather than replacing them.
				if (header != null) {
					couponsList.removeHeaderView(header);
				}
				adapter.clear();
				loadCoupons();
			}
		});

		// track screen view
		EvlaroApplication.tracker.setScreenName("Screen View");
		EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
		EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
		AnalyticsTracker.trackSectionPage("StoreList", "Coupons");
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		HeapInternal.captureClick(view);
		// A null adapter means no list to resolve a position against, so the tap is ignored.
		if (adapter != null) {
			openStore(position);
		}
	}

	/**
	 * Does nothing when the fragment has no activity. A cached summary is used only if it exists
	 * and its timestamp is within 1440 minutes; one cached 1500 minutes ago falls through to
	 * loadCoupons.
	 */
	private void loadCachedCoupons() {

		//make sure we have an activity
		if (getActivity() != null) {
			NavigationPage activity = (NavigationPage) getActivity();

			CouponSummary cachedCouponSummary = activity.getCachedObject("CouponSummary", CouponSummary.class);

			// use the cached summary only while it is less than a day old
			if ((cachedCouponSummary != null) && (EvlaroUtils.isWithinMinutes(
					activity.getCachedTimestamp("CouponSummary"), 1440))) {

				summary = cachedCouponSummary;

				// The header-count check stops a second carousel from being added if a header
				// already exists.
				if ((summary.getCarousels() != null) && (summary.getCarousels().size() > 0)
						&& (couponsList.getHeaderViewsCount() == 0)) {
					showCarousel(summary.getCarousels());
				}
				// Replaces the empty adapter created in onCreateView.
				adapter = new CouponListAdapter(getActivity(), summary.getStores());
				couponsList.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				loadCoupons();
			}
		}
	}

	/**
	 * Shows a progress dialog and requests the coupon summary with the density bucket, auth key,
	 * API key, timestamp token, platform and app version. Status "success" caches and shows the
	 * data. Status "error" with the exact invalid-auth message prompts re-login. Any other status,
	 * or a request failure, shows the no-stores message.
	 */
	private void loadCoupons() {
		Log.d(TAG, "retrieveCoupons");
		showLoadingProgressDialog(getResources().getString(R.string.retrieving_stores));

		ServiceHelper.getService().couponSummary(
				EvlaroUtils.getDensityBucket(getActivity()), AppPreferences.authKey,
				ServiceHelper.getApiKey(), EvlaroUtils
						.getTimestampToken(), "android", ServiceHelper.getAppVersion(),
				new Callback<CouponSummary>() {
					@Override
					public void success(CouponSummary couponSummary,
										Response response) {
						// Callbacks after the fragment is detached are dropped without touching
						// views or resources; a callback with no body only clears the loading state.
						if (isAdded() && (couponSummary == null)) {
							dismissProgressDialog();
							swipeRefreshLayout.setRefreshing(false);
						}
						if (isAdded() && (couponSummary != null)) {
							dismissProgressDialog();
							swipeRefreshLayout.setRefreshing(false);
							if ("success".equals(couponSummary.getStatus())) {

								// cache the data
								if ((getActivity() != null) && (getActivity() instanceof NavigationPage)) {
									((NavigationPage) getActivity()).addToCache(
										"CouponSummary",
										couponSummary,
										CouponSummary.class);
								}

								summary = couponSummary;

								if ((couponSummary.getCarousels() != null) && (couponSummary.getCarousels().size() > 0)) {
									showCarousel(couponSummary.getCarousels());
								}

								// addStores appends to the adapter's current items, which is why
								// refresh clears the adapter first.
								adapter.addStores(couponSummary.getStores());
								adapter.notifyDataSetChanged();
							} else if ("error".equals(couponSummary.getStatus()) && ("Invalid auth_token and apikey".equals(couponSummary.getMessage()))) {

								// prompt the user to log back in
								if (getActivity() != null) {
									EvlaroUtils.showAuthError(getActivity());
								}
							} else {
								showNoData(getResources().getString(R.string.no_store_coupons));
							}
						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (isAdded()) {
							dismissProgressDialog();
							showNoData(getResources().getString(R.string.no_store_coupons));
						}
					}
				}
		);
	}

	/**
	 * Searches stores by term and, on a success status with at least one store, replaces the
	 * adapter with the results. On any response while attached, the carousel header is removed. An
	 * empty result shows a message built from the term, and a non-success status or a request
	 * failure shows the search-error message.
	 */
	public void searchStores(final String term) {
		Log.d(TAG, "searchStores");

		ServiceHelper.getService().searchStores(term, EvlaroUtils.getDensityBucket(getActivity()),
				AppPreferences.authKey, ServiceHelper.getApiKey(),
				EvlaroUtils.getTimestampToken(),  "android",
				ServiceHelper.getAppVersion(), new Callback<SearchStore>() {
					@Override
					public void success(SearchStore result, Response response) {
						if (!isAdded()) {
							return;
						}
						Log.d(getLogTag(), "success: " + result.toString());

						// clear old results
						if (header != null) {
							couponsList.removeHeaderView(header);
						}

						if ("success".equals(result.getStatus())) {
							if ((result.getStores() != null) && (result.getStores().size() > 0)) {
								adapter = new CouponListAdapter(getActivity(), result.getStores());
								couponsList.setAdapter(adapter);
								adapter.notifyDataSetChanged();
							} else {
								String msg = String.format(getResources().getString(R.string.no_search_results), term);
								showNoData(msg);
							}
						} else {
							showNoData(getResources().getString(R.string.store_search_error));
						}

					}

					@Override
					public void failure(RetrofitError error) {
						if (isAdded()) {
							showNoData(getResources().getString(R.string.store_search_error));
						}
					}
				});
	}

	/**
	 * Turns horizontal flings on the carousel into page moves through the indicator, which moves
	 * the pager when the indicator is attached.
	 */
	class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {

				// only scroll if the gestures are horizontal
				if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
					return false;
				}

				// right to left swipe
				if (e1.getX() - e2.getX() > 120.0F
						&& Math.abs(velocityX) > 200.0F) {
					if (currentPage + 1 < carouselCount) {
						currentPage++;
						pageIndicator.setCurrentItem(currentPage);
					}
				}

				// left to right swipe
				else if (e2.getX() - e1.getX() > 120.0F
						&& Math.abs(velocityX) > 200.0F) {

					if (currentPage > 0) {
						currentPage--;
						pageIndicator.setCurrentItem(currentPage);
					}
				}
			} catch (Exception e) {
				// ignored
			}
			// Always returns false, whether or not a page changed, and any exception inside the
			// fling handling is dropped.
			return false;
		}
	}

	/**
	 * Records the most recently selected pager position.
	 */
	public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
		private int selectedPage = 0;

		@Override
		public void onPageSelected(int position) {
			selectedPage = position;
		}

		public final int getCurrentPage() {
			return selectedPage;
		}
	}
}
