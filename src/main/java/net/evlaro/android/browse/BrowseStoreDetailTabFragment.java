/*
 * Shows one tab of a store's detail screen: all offers, coupons only, or deals only, chosen by
 * offerType. The caller sets the offer lists, the StoreScreen and the offer type through the
 * setters before onCreateView runs. onCreateView then builds the list adapter and adds up to two list headers: a
 * best-deals carousel, and either an article/ad-scan carousel or a single article/ad-scan card. A
 * swipe-to-refresh calls loadStoreScreen, which fetches the store screen again, refilters the
 * offers for this tab and rebuilds the adapter and headers. Deal cards fetch a thread and hand it
 * to the host activity, and article and ad-scan cards open a web view.
 */
package net.evlaro.android.browse;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.Analytics;
import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.WebviewActivity;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.model.Thread;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BrowseStoreDetailTabFragment extends BaseFragment {

    @BindView(R.id.lv_store_list)
    ListView storeList;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;

    @BindView(R.id.no_data_layout)
    LinearLayout noDataLayout;

    @BindView(R.id.title)
    TextView noDataTitle;

    @BindView(R.id.message)
    TextView noDataMessage;

    /**
     * Values that offerType takes.
     */
    private final int TYPE_ALL = 0;
    private final int TYPE_COUPONS = 1;
    private final int TYPE_DEALS = 2;

    /**
     * Compared with AdditionalContent.getType() to choose between the article and ad-scan
     * rendering paths.
     */
    private final String ARTICLE_TYPE = "article";
    private final String ADSCAN_TYPE = "adscan";

    private final String HASH_PREFIX = "#";

    /**
     * Created in onCreateView only when still null, so a fragment whose view is rebuilt keeps its old
     * adapter; loadStoreScreen always replaces it.
     */
    private StoreDetailAdapter storeAdapter;
    /**
     * 0 shows all offers, 1 only coupons, 2 only deals; it also picks the empty-state text in onCreateView.
     */
    private int offerType;

    private View rootView;
    private BrowseStoreDetailFragment parentFragment;
    /**
     * Both header views are kept so that loadStoreScreen can remove the old headers before adding
     * rebuilt ones; without that a refresh would stack duplicate headers.
     */
    private View bestDealsHeader;
    private View additionalContentHeader;

    List<StoreScreen.Offer> offers;            //get my offer list based on the type(coupons, deals or all);
    List<StoreScreen.Offer> bestDeals;         //get my bestDeals list to show in header
    List<StoreScreen.AdditionalContent> additionalContent;
    /**
     * Must be set before onCreateView runs, because onCreateView reads getStoreInfo() from it to build the adapter.
     */
    private StoreScreen storeScreen;        //the data being passed in

    private static final String TAG = BrowseStoreDetailTabFragment.class.getName();

    public BrowseStoreDetailTabFragment() {
    }


    /*
        Set the refresh layout to take in an enabled parameter to prevent it from swiping due to gesture conflict
     */
    private void setSwipeEnabled(boolean enabled) {
        // The field stays null until ButterKnife binds the views in onCreateView, so touch events before
        // that point are ignored.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }

    /*
        Opens up the web view
     */

    private void openAdditionalContent(StoreScreen.AdditionalContent additionalContent) {
        String url;
        String title;

        // Putting the constant first lets a null type fall through to the ad-scan branch instead
        // of throwing. For an ad scan the title becomes the store name followed by " Ad".
        if (ARTICLE_TYPE.equals(additionalContent.getType())) {
            url = additionalContent.getArticleUrl();
            title = additionalContent.getTitle();
        } else {
            url = additionalContent.getAdscanUrl();
            title = additionalContent.getStoreName() + " Ad";
        }
        // The URL and title go to WebviewActivity under the "WebviewUrl" and "Title" extras.
        Intent i = new Intent(getActivity(), WebviewActivity.class);
        i.putExtra("WebviewUrl", url);
        i.putExtra("Title", title);
        startActivity(i);
    }

    /**
     * Builds the header shown when there is exactly one article or ad scan. It fills the same
     * thumbnail, label and title views for both types, but an article hides the page-count view.
     * An item whose type matches neither constant keeps only the publish time and the background
     * colour, and gets no click handler.
     */
    public View createSingleAdscanView(final StoreScreen.AdditionalContent additionalContent) {
        View adScan = getLayoutInflater().inflate(R.layout.single_adscan, null);
        // The static AppUtils.context is set here just before AppUtils.getTimeAgo is called.
        AppUtils.context = getContext();

        ImageView adscanThumbnail = (ImageView) adScan.findViewById(R.id.adscan_thumbnail);
        TextView numberOfPages = (TextView) adScan.findViewById(R.id.num_of_pages);
        TextView storeNameView = (TextView) adScan.findViewById(R.id.store);
        TextView pages = (TextView) adScan.findViewById(R.id.pages);
        TextView added = (TextView) adScan.findViewById(R.id.added);

        numberOfPages.setTypeface(EvlaroApplication.Typefaces.heading);
        storeNameView.setTypeface(EvlaroApplication.Typefaces.title);
        pages.setTypeface(EvlaroApplication.Typefaces.title);
        added.setTypeface(EvlaroApplication.Typefaces.body);
        added.setText(AppUtils.getTimeAgo(additionalContent.getPublishDate()));

        // Article path: the large label reads "Article" and the title comes from getTitle. The
        // image request is built only when getActivity() is non-null, because its pixel sizes come from
        // AppUtils.dpToPx(getActivity(), 155).
        if (additionalContent.getType().equals(ARTICLE_TYPE)) {
            numberOfPages.setText("Article");
            storeNameView.setText(additionalContent.getTitle());
            pages.setVisibility(View.GONE);
            if (getActivity() != null) {
                Picasso.with(adscanThumbnail.getContext())
                        .load(additionalContent.getArticleImageThumbnail())
                        .error(AppSettings.midnightMode ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default)
                        .resize(AppUtils.dpToPx(getActivity(), 155),
                                AppUtils.dpToPx(getActivity(), 155))
                        .centerCrop()
                        .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                        .into(adscanThumbnail);
            }
            adScan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAdditionalContent(additionalContent);
                }
            });
        }
        // Ad-scan path: both page views get the same count text, and the title comes from getTitle
        // rather than the store name.
        if (additionalContent.getType().equals(ADSCAN_TYPE)) {

            // Only exactly one page takes the singular form: 1 gives "1 Page", while 0 or 4 give
            // "0 Pages" and "4 Pages".
            if (additionalContent.getNumberOfAdscanPages() == 1) {
                pages.setText(additionalContent.getNumberOfAdscanPages() + " Page");
                numberOfPages.setText(additionalContent.getNumberOfAdscanPages() + " Page");


            } else {
                pages.setText(additionalContent.getNumberOfAdscanPages() + " Pages");
                numberOfPages.setText(additionalContent.getNumberOfAdscanPages() + " Pages");
            }
            storeNameView.setText(additionalContent.getTitle());

            // Reads the first entry of getAdscanThumbnailImages, so an ad-scan item needs at least
            // one thumbnail image.
            Picasso.with(adscanThumbnail.getContext())
                    .load(additionalContent.getAdscanThumbnailImages().get(0).getUrl())
                    .error(!AppSettings.midnightMode ? R.drawable.icn_adscans_default : R.drawable.icn_adscans_default_midnight)
                    .fit()
                    .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                    .into(adscanThumbnail);

            adScan.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openAdditionalContent(additionalContent);
                }
            });
        }

        // The background colour follows midnight mode so the header matches the surrounding list
        // theme.
        if (AppSettings.midnightMode) {
            adScan.setBackgroundColor(getResources().getColor(R.color.grey_11));
        } else {
            adScan.setBackgroundColor(getResources().getColor(R.color.grey_ee));
        }
        return adScan;
    }


    /*
      Creates a single top deal card for the carousel; tapping it loads and opens the deal's thread.
     */
    public View createTopDealView(final StoreScreen.Offer newOffer, boolean isLastTopDeal) {
        // Wider side padding on the last card gives the horizontal carousel a margin after its
        // final item.
        View topDealContainer = getLayoutInflater().inflate(R.layout.top_deal, null);

        if (isLastTopDeal) {
            topDealContainer.setPadding(AppUtils.dpToPx(getContext(), 15), 0, AppUtils.dpToPx(getContext(), 15), 0);
        }
        ImageView threadImage = (ImageView) topDealContainer.findViewById(R.id.top_deal_thumbnail);
        ImageView fireIcon = (ImageView) topDealContainer.findViewById(R.id.fire_icon);
        TextView dealPrice = (TextView) topDealContainer.findViewById(R.id.price);
        TextView dealTitle = (TextView) topDealContainer.findViewById(R.id.title);
        TextView voteCount = (TextView) topDealContainer.findViewById(R.id.votes_count);
        TextView commentCount = (TextView) topDealContainer.findViewById(R.id.comments_count);
        TextView newDealBadge = (TextView) topDealContainer.findViewById(R.id.deal_badge);
        newDealBadge.setTypeface(EvlaroApplication.Typefaces.title);
        // The fire icon is hidden here for non-fire deals and set visible again further down for
        // fire deals, so both cases are decided explicitly.
        if (!newOffer.isFireDeal()) {
            fireIcon.setVisibility(View.GONE);
        }

        // The card holds only summary data. A tap requests the full Thread by the offer id and
        // opens it once the response arrives asynchronously.
        topDealContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", newOffer.getId());
                Call<Thread> getThread = EvlaroApplication.apiClient.getService().getThread(params);
                getThread.enqueue(new Callback<Thread>() {
                    @Override
                    public void onResponse(Call<Thread> call, Response<Thread> response) {
                        // A null body, which Retrofit gives for unsuccessful HTTP responses, is
                        // handled like a failed call.
                        final Thread thread = response.body();
                        if (thread == null) {
                            onFailure(call, new Throwable("HTTP " + response.code()));
                            return;
                        }
                        if (thread != null) {
                            // On a "success" status the thread source is recorded for analytics
                            // first, then the thread is opened through whichever host type getActivity() is.
                            // NavigationPage and SearchActivity take different openThread
                            // signatures, so each needs its own cast.
                            if ("success".equals(thread.getStatus())) {

                                Analytics.threadSource = "Store Page Best Deals";
                                if ((getActivity() instanceof NavigationPage)) {
                                    NavigationPage activity = (NavigationPage) getActivity();
                                    if (activity != null) {
                                        activity.setLoading(false);
                                        activity.openThread(thread, null, -1, "StoreTopDeals", false, false, null);
                                    }
                                }
                                if (getActivity() instanceof SearchActivity) {
                                    SearchActivity activity = (SearchActivity) getActivity();
                                    if (activity != null) {
                                        activity.setLoading(false);
                                        activity.openThread(thread, null, -1, "StoreTopDeals", null);
                                    }
                                }
                                AppUtils.onThreadOpened(thread, getActivity());
                            } else {
                                // This exact status and message pair sends the user into the
                                // invalid-auth handling. Every other failure is tracked as a
                                // thread error and shows the generic retrieve-error dialog.
                                if ("error".equals(thread.getStatus()) && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                                    AppUtils.handleInvalidAuth(getActivity());
                                } else {
                                    Analytics.trackEvent("Frontpage", Analytics.errorAction, Analytics.threadErrorLabel);
                                    if (getActivity() != null) {
                                        AppUtils.createDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.thread_retrieve_error_message)).show();
                                    }
                                }
                            }
                            // Cleared after every non-null response, success or error, so a later
                            // thread load is not blocked.
                            Analytics.threadLoading = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<Thread> call, Throwable t) {
                        // Network or parse failures are tracked the same way as a bad status. The
                        // dialog is shown only while getActivity() has window focus, but the loading flag is
                        // cleared either way.
                        Analytics.trackEvent("Frontpage", Analytics.errorAction, Analytics.threadErrorLabel);
                        if (getActivity() != null && getActivity().hasWindowFocus()) {
                            AppUtils.createDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.thread_retrieve_error_message)).show();
                        }
                        Analytics.threadLoading = false;
                    }
                });
            }
        });
        dealPrice.setTypeface(EvlaroApplication.Typefaces.heading);
        dealTitle.setTypeface(EvlaroApplication.Typefaces.title);
        voteCount.setTypeface(EvlaroApplication.Typefaces.body);
        commentCount.setTypeface(EvlaroApplication.Typefaces.body);

        if (newOffer.isFireDeal()) {
            fireIcon.setVisibility(View.VISIBLE);
        }
        dealPrice.setText(newOffer.getPrice());
        dealTitle.setText(newOffer.getTitle());
        voteCount.setText(String.valueOf(newOffer.getScore()));
        commentCount.setText(String.valueOf(newOffer.getNumReplies()));

        // getFlagTextColor must hold a string that Color.parseColor accepts, such as "#RRGGBB", or
        // it throws IllegalArgumentException. When the flag is off the badge is INVISIBLE rather
        // than GONE, so it still takes space and cards stay aligned.
        if (newOffer.isShowFlag()) {
            newDealBadge.setVisibility(View.VISIBLE);
            newDealBadge.setText(newOffer.getFlagText());
            newDealBadge.setTextColor(Color.parseColor(newOffer.getFlagTextColor()));
        } else {
            newDealBadge.setVisibility(View.INVISIBLE);
        }
        // If building the Picasso request throws, for example on an empty image path, the default
        // ic_sd drawable is set directly instead.
        try {
            Picasso.with(threadImage.getContext()).load(newOffer.getImageUrl())
                    .error(R.drawable.ic_sd)
                    .transform(AppSettings.midnightMode ? AppUtils.dealImageTransformMidnight : AppUtils.dealImageTransform)
                    .into(threadImage);

        } catch (Exception e) {
            threadImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_sd));
        }
        // Only midnight mode changes the title colour and badge background; otherwise the layout's
        // defaults stay.
        if (AppSettings.midnightMode) {
            dealTitle.setTextColor(getResources().getColor(R.color.grey_ee));
            newDealBadge.setBackground(getResources().getDrawable(R.drawable.new_badge_bg_midnight));
        }

        return topDealContainer;
    }

    /*
        This will create the header for the listview staging for your top deals carousel list found
        this will be of type "List" of bestDeals
    */

    public View createTopDealsCarousel(List<StoreScreen.Offer> bestDealsList) {
        // Builds the best-deals header: a titled, horizontally scrolling grid with one card per
        // best deal, in list order. The title uses the store name from the storeScreen field, so
        // that field must be set.
        View topDealCarousel = getLayoutInflater().inflate(R.layout.top_deals_container, null);
        TextView dealsCarouselTitle = (TextView) topDealCarousel.findViewById(R.id.top_deal_carousel_title);
        HorizontalScrollView dealsCarouselScrollView = (HorizontalScrollView) topDealCarousel.findViewById(R.id.top_deal_carousel_scrollview);
        GridLayout dealsCarouselContainer = (GridLayout) topDealCarousel.findViewById(R.id.top_deal_carousel);
        final View divider = topDealCarousel.findViewById(R.id.deal_row_divider);


        // While the finger moves horizontally, swipe-to-refresh is turned off so the sideways drag
        // does not start a refresh; lifting the finger or any other action turns it back on.
        // Returning false leaves the event unconsumed, so the scroll view still scrolls.
        dealsCarouselScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setSwipeEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setSwipeEnabled(false);
                        break;
                    default:
                        setSwipeEnabled(true);
                        break;
                }
                return false;
            }
        });
        divider.setVisibility(View.VISIBLE);
        dealsCarouselTitle.setText("Today's Best " + storeScreen.getStoreInfo().getStoreName() + " Deals");
        dealsCarouselTitle.setTypeface(EvlaroApplication.Typefaces.heading);
        // Asks the parent to go on intercepting touches normally, so vertical list scrolling still
        // works over the carousel.
        dealsCarouselScrollView.getParent().requestDisallowInterceptTouchEvent(false);

        if (AppSettings.midnightMode) {
            dealsCarouselTitle.setTextColor(getResources().getColor(R.color.White));
            topDealCarousel.setBackgroundColor(getResources().getColor(R.color.grey_22));
        } else {
            topDealCarousel.setBackgroundColor(getResources().getColor(R.color.LtGray));
        }

        // The counter is raised before the comparison, so only the final element matches the size.
        // For three deals, i runs 1, 2, 3 and only the third card gets last = true and the extra
        // end padding.
        if (bestDealsList != null) {
            int i = 0;
            for (StoreScreen.Offer offer : bestDealsList) {
                boolean last;

                i++;
                if (i == bestDealsList.size()) {
                    last = true;
                } else {
                    last = false;
                }
                dealsCarouselContainer.addView(createTopDealView(offer, last));
            }
        }

        return topDealCarousel;
    }

    /*
        Reloads the store screen and rebuilds the list and its headers
     */
    public void loadStoreScreen() {
        // The store id comes from the static AppSettings.currentStore, not from the storeScreen
        // field, so the refresh targets whichever store is current.
        Map<String, String> params = new HashMap<>();
        params.put("storeid", String.valueOf(AppSettings.currentStore.getStoreid()));
        Call<StoreScreen> getStoreScreenCall = EvlaroApplication.apiClient.getService().getStoreScreen(params);
        getStoreScreenCall.enqueue(new Callback<StoreScreen>() {
            @Override
            public void onResponse(Call<StoreScreen> call, Response<StoreScreen> response) {
                // The spinner is stopped first, on both the response and the failure paths, so it
                // never stays on however the request ends.
                swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful()) {
                    StoreScreen storeResponse = response.body();

                    // A successful HTTP response with a non-"success" status rebuilds nothing and
                    // keeps the previous list on screen.
                    if ("success".equals(storeResponse.getStatus())) {
                        storeScreen = response.body();
                        List<StoreScreen.Offer> singleOfferList = new ArrayList<>();

                        // All rebuilding happens only when isAdded() returns true. Otherwise the new
                        // storeScreen is stored but no views change.
                        if (isAdded()) {
                            // Only the all tab replaces bestDeals, additionalContent and
                            // storeScreen. The coupon and deal tabs replace only offers, so their
                            // headers are rebuilt from the lists set earlier through the setters.
                            // A type outside 0 to 2 leaves offers as they were.
                            switch (offerType) {
                                case TYPE_ALL:
                                    setOffers(storeScreen.getOffers());
                                    setBestDeals(storeScreen.getBestDeals());
                                    setAdditionalContent(storeScreen.getAdditionalContent());
                                    setStoreScreen(storeScreen);
                                    break;
                                case TYPE_COUPONS:
                                    // Coupons are chosen by a case-insensitive match of the offer
                                    // type against "coupon". For example, types ["Coupon", "deal"]
                                    // keep only the first offer.
                                    for (int x = 0; x < storeScreen.getOffers().size(); x++) {
                                        if (storeScreen.getOffers().get(x).getType().equalsIgnoreCase("coupon")) {
                                            singleOfferList.add(storeScreen.getOffers().get(x));
                                        }
                                    }
                                    setOffers(singleOfferList);
                                    break;
                                // The deals tab lists every best deal first, then each offer whose
                                // type matches "deal" case-insensitively. For example, best deals
                                // [A, B] and offers [C coupon, D Deal] give [A, B, D].
                                case TYPE_DEALS:
                                    //put best deals in first
                                    for (int x = 0; x < storeScreen.getBestDeals().size(); x++) {
                                        singleOfferList.add(storeScreen.getBestDeals().get(x));
                                    }

                                    for (int x = 0; x < storeScreen.getOffers().size(); x++) {
                                        if (storeScreen.getOffers().get(x).getType().equalsIgnoreCase("deal")) {
                                            singleOfferList.add(storeScreen.getOffers().get(x));
                                        }
                                    }
                                    setOffers(singleOfferList);
                                    break;
                            }
                            // A new adapter replaces the old one so the filtered offers and store
                            // info from this response are shown.
                            storeAdapter = new StoreDetailAdapter(getActivity(), storeScreen.getStoreInfo(), offers, offerType);
                            storeList.setAdapter(storeAdapter);

                            // The empty-state layout is only toggled for the coupon and deal tabs;
                            // on the all tab it keeps whatever visibility it already has.
                            if (offerType > 0) {
                                if (offers == null || offers.isEmpty()) {
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    noDataLayout.setVisibility(View.GONE);
                                }
                            }
                            // The old headers are taken off before new ones are added, so repeated
                            // refreshes do not pile up headers. addHeaderView then adds them in
                            // order: best deals above articles and ad scans.
                            storeList.removeHeaderView(bestDealsHeader);
                            storeList.removeHeaderView(additionalContentHeader);

                            // Here one best deal is enough for the carousel, whereas onCreateView requires
                            // more than two.
                            if (bestDeals != null && bestDeals.size() > 0) {
                                bestDealsHeader = createTopDealsCarousel(bestDeals);
                                storeList.addHeaderView(bestDealsHeader);
                            }

                            if (additionalContent != null && additionalContent.size() > 0) {
                                // Two or more items get a scrolling carousel; exactly one gets the
                                // larger single-card view.
                                if (additionalContent.size() > 1) {
                                    additionalContentHeader = createAdscanCarousel(additionalContent);
                                    storeList.addHeaderView(additionalContentHeader);
                                } else {
                                    additionalContentHeader = createSingleAdscanView(additionalContent.get(0));
                                    storeList.addHeaderView(additionalContentHeader);
                                }
                            }

                        }
                    }
                    if ("error".equals(storeResponse.getStatus()) && "Invalid auth_token and apikey".equals(storeResponse.getMessage())) {
                        AppUtils.handleInvalidAuth(getContext());
                    }
                }
            }

            @Override
            public void onFailure(Call<StoreScreen> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    public void setAdditionalContent(List<StoreScreen.AdditionalContent> additionalContent) {
        this.additionalContent = additionalContent;
    }

    public void setBestDeals(List<StoreScreen.Offer> bestDeals) {
        this.bestDeals = bestDeals;
    }

    /**
     * Must be called before onCreateView, which reads offerType to choose the empty-state text and to decide
     * whether the empty state applies.
     */
    public void setOfferType(int offerType) {
        this.offerType = offerType;
    }

    public void setOffers(List<StoreScreen.Offer> offers) {
        this.offers = offers;
    }

    public void setParentFragment(BrowseStoreDetailFragment fragment) {
        parentFragment = fragment;

    }

    public void setStoreScreen(StoreScreen storeScreen) {
        this.storeScreen = storeScreen;
    }

    @Override
    public void onBackPressed() {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflates the tab layout and binds the @BindView fields. Every view field above is null
        // until ButterKnife.bind runs here.
        rootView = inflater.inflate(R.layout.store_detail_tab_list_fragment, container, false);
        ButterKnife.bind(this, rootView);

        noDataTitle.setTypeface(EvlaroApplication.Typefaces.body);
        noDataMessage.setTypeface(EvlaroApplication.Typefaces.body);
        // Only the coupon and deal tabs get empty-state text; case 0 leaves the layout's own text.
        switch (offerType) {
            case TYPE_ALL:
                break;
            case TYPE_COUPONS:
                noDataTitle.setText("No Coupons");
                noDataMessage.setText("There are no Coupons for this merchant right now.");
                break;
            case TYPE_DEALS:
                noDataTitle.setText("No Deals");
                noDataMessage.setText("There are no Deals for this merchant right now.");
                break;
        }

        // Uses the offers list and offer type that were set before this call. The adapter is
        // created only when none exists yet.
        if (storeAdapter == null) {
            storeAdapter = new StoreDetailAdapter(getActivity(), storeScreen.getStoreInfo(), offers, offerType);
        }
        // Same rule as in loadStoreScreen: the empty state is shown only for tab types above zero,
        // and only when offers is null or empty.
        if (offerType > 0) {
            if (offers == null || offers.isEmpty()) {
                noDataLayout.setVisibility(View.VISIBLE);
            } else {
                noDataLayout.setVisibility(View.GONE);
            }
        }
        storeList.setAdapter(storeAdapter);

        // On first build the best-deals carousel appears only with three or more best deals. For
        // example, a list of 2 gives no carousel, while a list of 3 gives three cards.
        if (bestDeals != null && bestDeals.size() > 2) {
            bestDealsHeader = createTopDealsCarousel(bestDeals);
            storeList.addHeaderView(bestDealsHeader);
        }

        // Same header choice as in loadStoreScreen: a carousel for more than one item, the single
        // view for exactly one.
        if (additionalContent != null && additionalContent.size() > 0) {
            if (additionalContent.size() > 1) {
                additionalContentHeader = createAdscanCarousel(additionalContent);
                storeList.addHeaderView(additionalContentHeader);
            } else {
                additionalContentHeader = createSingleAdscanView(additionalContent.get(0));
                storeList.addHeaderView(additionalContentHeader);

            }
        }

        // Each pull-to-refresh issues a new store-screen request. loadStoreScreen stops the
        // spinner when it finishes.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStoreScreen();
            }
        });

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return rootView;
    }

    /*
        This will create a single Adscan Card that will be created within the carousel;
     */
    public View createAdscanCard(final StoreScreen.AdditionalContent additionalContent, boolean isLastCard) {
        // Builds one card for the article and ad-scan carousel. The ad-scan branch shows the store
        // name and page count, the article branch shows the title and the "Article" label, and
        // both fill the publish time and open the content on tap.
        View adscanCard = getLayoutInflater().inflate(R.layout.adscan, null);
        AppUtils.initialize(getContext());
        // As with the top-deal cards, only the last card gets the extra end padding.
        if (isLastCard) {
            adscanCard.setPadding(AppUtils.dpToPx(getContext(), 15), 0, AppUtils.dpToPx(getContext(), 15), 0);
        }

        final ImageView adscanThumbnail = (ImageView) adscanCard.findViewById(R.id.adscan_thumbnail);
        TextView storeNameView = (TextView) adscanCard.findViewById(R.id.store_name);
        TextView numberOfPages = (TextView) adscanCard.findViewById(R.id.num_of_pages);
        TextView timeAgo = (TextView) adscanCard.findViewById(R.id.time_ago);

        numberOfPages.setTypeface(EvlaroApplication.Typefaces.title);
        timeAgo.setTypeface(EvlaroApplication.Typefaces.caption);
        storeNameView.setTypeface(EvlaroApplication.Typefaces.title);
        if (AppSettings.midnightMode) {
            storeNameView.setTextColor(getResources().getColor(R.color.White));
            numberOfPages.setTextColor(getResources().getColor(R.color.White));
        }

        // The thumbnail is first fetched without a target. Only when that succeeds is a second
        // request made to load it into the view; on error the default drawable for the current
        // theme is loaded instead.
        if (additionalContent.getType().equals(ADSCAN_TYPE)) {
            Picasso.with(adscanThumbnail.getContext())
                    .load(additionalContent.getAdscanThumbnailImages().get(0).getUrl())
                    .fetch(new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            Picasso.with(adscanThumbnail.getContext())
                                    .load(additionalContent.getAdscanThumbnailImages().get(0).getUrl())
                                    .error(AppSettings.midnightMode ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default)
                                    .fit()
                                    .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                                    .into(adscanThumbnail);
                        }

                        @Override
                        public void onError() {
                            Picasso.with(adscanThumbnail.getContext())
                                    .load(AppSettings.midnightMode ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default)
                                    .fit()
                                    .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                                    .into(adscanThumbnail);
                        }
                    });
            storeNameView.setText(additionalContent.getStoreName());
            timeAgo.setText(AppUtils.getTimeAgo(additionalContent.getPublishDate()));
            // Same pluralisation as the single view: only a count of exactly 1 reads "Page".
            if (additionalContent.getNumberOfAdscanPages() == 1) {
                numberOfPages.setText(String.valueOf(additionalContent.getNumberOfAdscanPages()) + " Page");
            } else {
                numberOfPages.setText(String.valueOf(additionalContent.getNumberOfAdscanPages()) + " Pages");
            }
        }

        // Articles use getArticleImageThumbnail rather than the ad-scan image list, and the
        // success callback checks getActivity() for null because its sizes come from AppUtils.dpToPx(getActivity(),
        // ...).
        if (additionalContent.getType().equals(ARTICLE_TYPE)) {
            Picasso.with(adscanThumbnail.getContext())
                    .load(additionalContent.getArticleImageThumbnail())
                    .fetch(new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {
                            if (getActivity() != null) {
                                Picasso.with(adscanThumbnail.getContext())
                                        .load(additionalContent.getArticleImageThumbnail())
                                        .error(AppSettings.midnightMode ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default)
                                        .resize(AppUtils.dpToPx(getActivity(), 130),
                                                AppUtils.dpToPx(getActivity(), 120))
                                        .centerCrop()
                                        .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                                        .into(adscanThumbnail);
                            }
                        }


                        @Override
                        public void onError() {
                            Picasso.with(adscanThumbnail.getContext())
                                    .load(AppSettings.midnightMode ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default)
                                    .fit()
                                    .transform(AppSettings.midnightMode ? AppUtils.adscanTransformMidnight : AppUtils.adscanTransform)
                                    .into(adscanThumbnail);
                        }
                    });

            storeNameView.setText(additionalContent.getTitle());
            timeAgo.setText(AppUtils.getTimeAgo(additionalContent.getPublishDate()));
            numberOfPages.setText("Article");
        }
        // The click handler is attached for every type, so even a card with an unmatched type
        // opens the web view, through the ad-scan branch of openAdditionalContent.
        adscanCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openAdditionalContent(additionalContent);
            }
        });

        return adscanCard;
    }

    /**
     * Builds the article and ad-scan carousel header. It hides the title bar's see-more and
     * collapse controls, shows only the bottom divider, and adds one card per item in list order.
     */
    public View createAdscanCarousel(List<StoreScreen.AdditionalContent> additionalContent) {
        View adScanCarousel = getLayoutInflater().inflate(R.layout.adscan_container, null);
        RelativeLayout headerLayout = (RelativeLayout) adScanCarousel.findViewById(R.id.adscan_carousel_title_bar);
        GridLayout cardContainer = (GridLayout) adScanCarousel.findViewById(R.id.adscan_carousel);
        TextView carouselTitle = (TextView) adScanCarousel.findViewById(R.id.adscan_carousel_title);
        LinearLayout headerSeeMore = (LinearLayout) adScanCarousel.findViewById(R.id.see_more);
        LinearLayout collapse = (LinearLayout) adScanCarousel.findViewById(R.id.collapse);
        HorizontalScrollView adscanHorizontalScrollView = (HorizontalScrollView) adScanCarousel.findViewById(R.id.adscan_carousel_scrollview);
        final View divider1 = adScanCarousel.findViewById(R.id.deal_row_divider_one);
        final View divider2 = adScanCarousel.findViewById(R.id.deal_row_divider_two);
        final View divider3 = adScanCarousel.findViewById(R.id.deal_row_divider);
        headerSeeMore.setVisibility(View.GONE);
        collapse.setVisibility(View.GONE);

        // Same gesture handling as the best-deals carousel: swipe-to-refresh is off during
        // horizontal moves and back on afterwards, and the event is never consumed.
        adscanHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        setSwipeEnabled(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        setSwipeEnabled(false);
                        break;
                    default:
                        setSwipeEnabled(true);
                        break;
                }
                return false;
            }
        });

        divider1.setVisibility(View.GONE);
        divider2.setVisibility(View.GONE);
        divider3.setVisibility(View.VISIBLE);
        carouselTitle.setPadding(AppUtils.dpToPx(getActivity(), 5), AppUtils.dpToPx(getActivity(), 0), AppUtils.dpToPx(getActivity(), 0), AppUtils.dpToPx(getActivity(), 0));
        carouselTitle.setText("Articles & Ad Scans");
        adscanHorizontalScrollView.getParent().requestDisallowInterceptTouchEvent(false);


        carouselTitle.setTypeface(EvlaroApplication.Typefaces.heading);
        if (AppSettings.midnightMode) {
            carouselTitle.setTextColor(getResources().getColor(R.color.White));
            adScanCarousel.setBackgroundColor(getResources().getColor(R.color.grey_11));
        } else {
            adScanCarousel.setBackgroundColor(getResources().getColor(R.color.grey_ee));
        }

        // As in createTopDealsCarousel, the counter is raised before the comparison. For four
        // items, only the fourth gets last = true.
        if (additionalContent != null) {
            int i = 0;
            for (final StoreScreen.AdditionalContent card : additionalContent) {
                boolean last;

                i++;
                if (i == additionalContent.size()) {
                    last = true;
                } else {
                    last = false;
                }

                cardContainer.addView(createAdscanCard(card, last));
            }
        }
        return adScanCarousel;
    }
}
