/*
 * Lists in-store coupons for the store in AppPreferences.store, loaded page by page from
 * couponFiltered with the "instore" filter. onCreateView adds a logo header, sets an empty
 * CouponAdapter and requests page 1. When the visible rows reach 70% of the list, onScroll calls
 * loadNextPage, which shows a footer while the next page loads. page, loading and hasMore control
 * these requests: loading stays true from a request until its callback, and hasMore follows the
 * response's isMore flag. Pull-to-refresh asks for page 1 again and clears the adapter before
 * adding the new coupons.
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

public class InStoreCouponsFragment extends DealOutclickFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
	private static final String TAG = InStoreCouponsFragment.class.getName();

	private CouponAdapter adapter;
	private int page = 1;
	/**
	 * Starts as true so onScroll cannot ask for more pages before the first page has arrived.
	 */
	private boolean loading = true;
	private boolean hasMore = true;
	private View footer;

	@BindView(R.id.coupon_detail_fragment)
	SwipeRefreshLayout swipeRefreshLayout;

	@BindView(R.id.coupons_list)
	ListView couponsList;

	private void showNoCoupons() {
		swapNoData(this, new NoData(
				getResources().getString(R.string.coupons_label),
				getResources().getString(R.string.no_store_coupons)));
	}

	/**
	 * Builds the list header with the current store's marquee logo, scaled to fill the image view.
	 * In the midnight theme, a background is also set on the image.
	 */
	private View createHeader() {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View header = inflater.inflate(R.layout.coupon_detail_header, null);
		ImageView image = (ImageView) header.findViewById(R.id.featured_store_image);

		Picasso.with(getActivity())
		 .load(AppPreferences.store.getStoreLogoMarqueeUrl())
		 .fit()
		 .centerCrop()
		 .into(image);

		if (AppPreferences.midnightTheme) {
			image.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white_fc));
			image.setBackgroundResource(R.drawable.rounded_deal_alert_icon);
		}

		return header;
	}

	/**
	 * The footer is added as non-selectable, and page is incremented before the request. A failed
	 * request rolls page back if page still equals the requested number.
	 */
	private void loadNextPage() {
		couponsList.addFooterView(footer, null, false);
		page++;
		loadCoupons(page, false);
	}

	@Override
	public void onBackPressed() {
		getActivity().getSupportFragmentManager().popBackStack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		View v = inflater.inflate(R.layout.coupons_list_fragment, container, false);
		ButterKnife.bind(this, v);

		footer = getActivity().getLayoutInflater().inflate(R.layout.infinite_scroll, null);
		adapter = new CouponAdapter(getActivity(), new ArrayList<Coupon>(), new CouponShareListener() {
			@Override
			public void onShare(Coupon coupon) {
				shareCoupon(coupon);
			}
		}, this);

		couponsList.addHeaderView(createHeader());
		couponsList.setAdapter(adapter);
		couponsList.setOnScrollListener(this);
		couponsList.setOnItemClickListener(this);

		page = 1;
		hasMore = true;
		loading = true;
		loadCoupons(page, false);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			 public void onRefresh() {
				page = 1;
				loadCoupons(page, true);
			}
		});

		// track screen view
		EvlaroApplication.tracker.setScreenName("Screen View");
		EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
		EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		HeapInternal.captureClick(view);
		if (couponsList != null) {

			// update the adjusted position to take the header into account
			if (position > 0) {
				int adjustedPosition = position - 1;
				Coupon coupon = (Coupon) adapter.getItem(adjustedPosition);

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
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home asks the NavigationPage host to show tab 1 with CouponsFragment. The method returns
		// true for every item, including ones it does not handle.
		if (item.getItemId() == android.R.id.home) {
			((NavigationPage) getActivity()).instantiateFragment(1, "CouponsFragment");
		}
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		// not used
	}

	@Override
	public void onScroll(AbsListView absListView, int firstItem, int visibleItems, int totalItems) {
		// The total count includes the header and any footer. For example, first item 10 with 5
		// visible out of 20 gives 15, which is at least 14, so the next page loads if hasMore is
		// true and no request is in flight.
		if ((visibleItems > 0) && (((firstItem + visibleItems) >= (totalItems * .7)))
				&& (hasMore) && (!loading)) {
			loading = true;
			loadNextPage();
		}
	}

	private void loadCoupons(final int pageNumber, final boolean refresh) {
		Log.d(TAG, "retrieveCoupons");

		// The blocking progress dialog is shown only for the first page of a non-refresh load.
		if ((pageNumber == 1) && (!refresh)) {
			showLoadingProgressDialog(getResources().getString(R.string.retrieving_coupons));
		}

		ServiceHelper.getService().couponFiltered(
				AppPreferences.store.getStoreid(),
				pageNumber,
				EvlaroUtils.getDensityBucket(getActivity()),
				"instore",
				AppPreferences.authKey,
				ServiceHelper.getApiKey(),
				EvlaroUtils.getTimestampToken(),
				"android",
				ServiceHelper.getAppVersion(),
				new Callback<Coupons>() {
					@Override
					public void success(Coupons coupons, Response response) {
						if (isAdded() && (coupons != null)) {
							swipeRefreshLayout.setRefreshing(false);

							hideFooter();
							dismissProgressDialog();

							// A refresh clears the adapter only once its response arrives, so the
							// old coupons stay visible until then.
							if (refresh) {
								adapter.clear();
							}

							if ("success".equals(coupons.getStatus())) {
								adapter.addCoupons(coupons.getCoupons());
								adapter.notifyDataSetChanged();

							} else if ("error".equals(coupons.getStatus()) && ("Invalid auth_token and apikey".equals(coupons.getMessage()))) {

								// prompt the user to log back in
								if (getActivity() != null) {
									EvlaroUtils.showAuthError(getActivity());
								}

							} else {
								showNoCoupons();
							}

							// hasMore is updated on every non-null response, whatever its status,
							// and loading is released so scrolling can request again.
							hasMore = coupons.isMore();
							loading = false;

						}
					}

					@Override
					public void failure(RetrofitError error) {
						if (isAdded()) {
							swipeRefreshLayout.setRefreshing(false);
							hideFooter();

							// Dismisses the dialog that was shown for a first page. For a later
							// page that failed while it was still the current one, page is reduced
							// so the next scroll asks for that page again; for example, a failed
							// page 3 sets page back to 2.
							if (pageNumber == 1) {
								dismissProgressDialog();
							} else if (page == pageNumber) {
								page--;
							}
							showNoCoupons();
							loading = false;
						}
					}
				}
		);
	}

	/**
	 * Called after every response, whether or not a footer was added. Any exception from the
	 * removal is logged rather than thrown.
	 */
	private void hideFooter() {
		try {
			couponsList.removeFooterView(footer);
		} catch (Exception e) {
			Log.e(TAG, "hideFooter exception: " + e, e);
		}
	}

	/**
	 * Shares the coupon's title as the subject and its permalink as plain text. A null coupon
	 * launches nothing.
	 */
	public void shareCoupon(Coupon coupon) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if (coupon != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, coupon.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, coupon.getPermaLink());
			getActivity().startActivity(intent);
		}
	}
}
