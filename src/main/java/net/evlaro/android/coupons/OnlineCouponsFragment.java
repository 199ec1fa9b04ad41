/*
 * Lists a store's online coupons under a header showing the store's logo, loading them from the
 * service one page at a time. onCreateView resets the paging state and asks for page 1. onScroll
 * asks for the next page once the reader nears the end, and a swipe refresh asks for page 1 again,
 * replacing the rows when the reply arrives. The fields page, loading and hasMore are shared
 * between the scroll listener and the request callbacks. loading is set before each request and
 * cleared when a reply is handled, so scrolling starts no new page load while one is pending.
 * Tapping a row flips its activated flag to expand or collapse it.
 */
package net.evlaro.android.coupons;

import android.content.Intent;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Coupons;
import net.evlaro.android.model.NoData;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OnlineCouponsFragment extends DealOutclickFragment implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

	private final static String TAG = OnlineCouponsFragment.class.getName();

	/**
	 * Last page requested; starts at 1 and is stepped back when a later page fails.
	 */
	private int page = 1;
	/**
	 * True while the first or a scroll-started request is pending; it starts true, so no scroll
	 * load can begin before page 1 has been handled.
	 */
	private boolean loading = true;
	/**
	 * Copied from each handled reply's more flag; once false, scrolling loads no further pages.
	 */
	private boolean hasMore = true;
	private View footerView;
	private CouponAdapter adapter;

    @BindView(R.id.coupon_detail_fragment) SwipeRefreshLayout swipeRefreshLayout;
	@BindView(R.id.coupons_list) ListView couponsList;

    @Override
    public void onBackPressed() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.coupons_list_fragment, container, false);
        ButterKnife.bind(this, view);

		// Footer row shown at the bottom of the list while a further page loads; loadNextPage adds
		// it and every reply removes it.
		footerView = getActivity().getLayoutInflater().inflate(R.layout.infinite_scroll, null);
		// The adapter starts with an empty list that the request callbacks fill; share taps go to
		// shareCoupon and outclicks come back to this fragment.
		adapter = new CouponAdapter(getActivity(), new ArrayList<
		    Coupon>(), new CouponShareListener() {

			@Override
			public void onShare(Coupon coupon) {
				shareCoupon(coupon);
			}
			
		}, this);
		
		// The header takes list position 0 and shifts every coupon row down by one, which
		// onItemClick undoes.
		couponsList.addHeaderView(createHeaderView());
		couponsList.setAdapter(adapter);
		couponsList.setOnScrollListener(this);
		couponsList.setOnItemClickListener(this);

		// Resetting here makes a recreated view start again from the first page, with scroll
		// loading blocked until that page arrives.
		page = 1;
		hasMore = true;
		loading = true;
		retrieveCoupons(page, false);
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// A refresh goes back to page 1 with refresh true, so no progress dialog is shown;
				// the adapter is cleared only when the reply is handled, so the old rows stay
				// visible until then.
				page = 1;
				retrieveCoupons(page, true);
			}
		});

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

		return view;
	}

	private View createHeaderView() {
		View view = getActivity().getLayoutInflater().inflate(R.layout.coupon_detail_header, null);
		ImageView storeImage = (ImageView) view.findViewById(R.id.featured_store_image);
		Picasso.with(getActivity())
			.load(AppPreferences.store.getStoreLogoMarqueeUrl())
			.fit().centerCrop()
	        .into(storeImage);
		
	  	if (AppPreferences.midnightTheme) {
		    storeImage.setBackgroundColor(ContextCompat.getColor(
		        getActivity(), R.color.white_fc));
		    storeImage.setBackgroundResource(R.drawable.rounded_deal_alert_icon);
      }

      return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		HeapInternal.captureClick(view);

      if (couponsList != null) {
			// Position 0 is the header, so list position 3 maps to adapter index 2. Flipping the
			// activated flag and redrawing makes getView inflate the other layout for that row.
			if (position > 0) {
				Coupon coupon = (Coupon) adapter.getItem(position - 1);
				if (coupon.isActivated()) {
					coupon.setActivated(false);
				} else {
					coupon.setActivated(true);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// nothing to do
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		boolean load = false;
		if (visibleItemCount > 0) {
			// The total counts the header and any footer. With 20 items, first visible 10 and 5
			// visible give 15, which is at least 14, so the next page loads if more exist and none
			// is pending.
			if ((firstVisibleItem + visibleItemCount) >= 0.70 * totalItemCount) {
				if (hasMore && !loading) {
					load = true;
				}
			}
		}
		
		if (load) {
			// loading is set before the request, so scroll events that arrive in the meantime
			// start nothing.
			loading = true;
			loadNextPage();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button switches the activity to the coupons screen; true is returned for every
		// item, so no menu selection is passed on.
		if (item.getItemId() == android.R.id.home) {
			((NavigationPage) getActivity()).instantiateFragment(1, "CouponsFragment");
		}

		return true;
	}

	private void loadNextPage() {

		// The footer is added as not selectable; page advances before the request so a failed
		// reply can compare it with the page it asked for.
		couponsList.addFooterView(footerView, null, false);
		page++;
		retrieveCoupons(page, false);
	}

	private void retrieveCoupons(final int page,
			final boolean refresh) {
		Log.d(TAG, "retrieveCoupons");
		
		// Only the first load of page 1 shows a progress dialog; refreshes use the swipe indicator
		// and later pages use the footer.
		if (page == 1 && !refresh) {
			showLoadingProgressDialog(getResources().getString(R.string.retrieving_coupons));
		}

		// Deep-linking stores use the plain coupon endpoint, and other stores use the filtered
		// endpoint limited to online coupons; both callbacks handle replies the same way.
		if (AppPreferences.store.isDeepLinking()) {
            ServiceHelper.getService().coupon(
                    AppPreferences.store.getStoreid(),
                    page,
                    EvlaroUtils.getDensityBucket(getActivity()),
                    AppPreferences.authKey,
                    ServiceHelper.getServiceUrl(),
                    EvlaroUtils.getTimestampToken(),
                    "android",
                    ServiceHelper.getVersionCode(),
                    new Callback<Coupons>() {

                        @Override
                        public void success(Coupons coupons, Response response) {
                            handleResponse(coupons, response);
                        }

                        public void handleResponse(Coupons coupons, Response response) {
                            // Replies that arrive while the fragment is detached, or with no body,
                            // are ignored.
                            if (isAdded() && coupons != null) {
                                swipeRefreshLayout.setRefreshing(false);
                                hideFooter();
                                dismissProgressDialog();

                                // A refresh clears the rows here, after the reply has arrived,
                                // whatever the reply's status.
                                if (refresh) {
                                    adapter.clear();
                                }

                                if ("success".equals(coupons.getStatus())) {
                                    adapter.addCoupons(coupons.getCoupons());
                                    adapter.notifyDataSetChanged();
                                } else {
                                    // The exact invalid-credentials message goes to the auth error
                                    // handler; any other non-success status shows the empty-state
                                    // view.
                                    if ("error".equals(coupons.getStatus()) && "Invalid auth_token and apikey".equals(coupons.getMessage())) {
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        showNoCoupons();
                                    }
                                }

                                hasMore = coupons.isMore();
                                loading = false;
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (isAdded()) {
                                swipeRefreshLayout.setRefreshing(false);
                                hideFooter();

                                // On a failed later page, page steps back only if no newer page
                                // has been requested since, so the next scroll asks for the same
                                // page again. For example, a failed page 3 with page still at 3
                                // leaves page at 2, and the next load requests 3.
                                if (page == 1) {
                                    dismissProgressDialog();
                                } else if (OnlineCouponsFragment.this.page == page) {
                                    OnlineCouponsFragment.this.page--;
                                }

                                // Any failure shows the empty-state view and clears loading so
                                // that scrolling can retry.
                                showNoCoupons();
                                loading = false;
                            }
                        }
                    });


		}
		else {
			// retrieve by store id
            ServiceHelper.getService().couponFiltered(
                    AppPreferences.store.getStoreid(),
                    page,
                    EvlaroUtils.getDensityBucket(getActivity()),
                    "online",
                    AppPreferences.authKey,
                    ServiceHelper.getServiceUrl(),
                    EvlaroUtils.getTimestampToken(),
                    "android",
                    ServiceHelper.getVersionCode(),
                    new Callback<Coupons>() {

                        @Override
                        public void success(Coupons coupons, Response response) {
                            handleResponse(coupons, response);
                        }

                        // Handled exactly like the deep-linking reply: status checks, empty state,
                        // paging flags.
                        public void handleResponse(Coupons coupons, Response response) {
                            if (isAdded() && coupons != null) {
                                swipeRefreshLayout.setRefreshing(false);
                                hideFooter();
                                dismissProgressDialog();

                                if (refresh) {
                                    adapter.clear();
                                }

                                if ("success".equals(coupons.getStatus())) {
                                    adapter.addCoupons(coupons.getCoupons());
                                    adapter.notifyDataSetChanged();
                                } else {
                                    if ("error".equals(coupons.getStatus()) && "Invalid auth_token and apikey".equals(coupons.getMessage())) {
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        showNoCoupons();
                                    }
                                }

                                hasMore = coupons.isMore();
                                loading = false;
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            if (isAdded()) {
                                swipeRefreshLayout.setRefreshing(false);
                                hideFooter();

                                if (page == 1) {
                                    dismissProgressDialog();
                                } else if (OnlineCouponsFragment.this.page == page) {
                                    OnlineCouponsFragment.this.page--;
                                }

                                showNoCoupons();
                                loading = false;
                            }
                        }
                    });
		}
	}

	/**
	 * Called after every reply, including those for which no footer was shown; an exception from
	 * the removal is logged and ignored.
	 */
	private void hideFooter() {
		try {
			couponsList.removeFooterView(footerView);
		} catch (Exception e) {
			Log.e(TAG, "hideFooter exception: " + e, e);
		}
	}
	
	/**
	 * Sends a plain-text share intent with the title as the subject and the permalink as the text;
	 * a null coupon starts nothing.
	 */
	public void shareCoupon(Coupon coupon) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if (coupon != null) {
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, coupon.getTitle());
			sharingIntent.putExtra(Intent.EXTRA_TEXT, coupon.getPermaLink());
			getActivity().startActivity(sharingIntent);
		}
	}
			
	/**
	 * Hands the empty-state label and the no-store-coupons message to the inherited swapNoData.
	 */
	private void showNoCoupons() {
		swapNoData(this, new NoData(getResources().getString(R.string.coupons_label),
 				getResources().getString(R.string.no_store_coupons)));
	}
	
}
