/*
 * Feeds a RecyclerView front page that mixes deal rows with placeholder rows for a banner, an
 * adscan carousel, a top-deals carousel, a tooltip and ads, all kept as Deal entries in one list.
 * The constructor appends the placeholder entries and starts the first ad request, and addDeals
 * appends each page and inserts empty Deal entries where ad rows go. getItemViewType turns a
 * position into view type 0 to 5 from the entry's type string and the ad and banner positions in
 * EvlaroUtils. onCreateViewHolder inflates the matching holder, and onBindViewHolder passes it to
 * one of the bind methods. loadAd fills the nativeAds slots from SDK callbacks and pushes a
 * finished ad into an ad row already on screen, while much of the behaviour reads and writes
 * static settings in EvlaroUtils, AppPreferences and AppConfig, including pageOffset, which
 * getItemViewType itself changes.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.LinearLayoutCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.flurry.FlurryAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.OnPublisherAdViewLoadedListener;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.BlackFridayActivity;
import net.evlaro.android.CyberWeekActivity;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Adscan;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.SDNativeAd;
import net.evlaro.android.model.StickyDeal;
import net.evlaro.android.model.TopDeals;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;
import net.evlaro.android.widgets.CustomViewPager;

/**
 * Adapter state lives in instance fields shared across binds: one-shot flags guard the ad entries
 * and banner views, and the inflater, views and holders from the last create or bind call are kept
 * so click handlers and ad callbacks can reach them later.
 */
@SuppressWarnings("ALL")
public class FrontpageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String LOG_TAG = FrontpageAdapter.class.getName();

    /**
     * Compared with adState only in pickAdUnit, which tests for STATE_ACTIVE alone, so this value
     * and NO_POSITION lead to the same unit and slot choices.
     */
    public static int STATE_DEFAULT = 0;

    /**
     * When adState equals this, pickAdUnit moves each ad row to a higher-numbered unit and to
     * slots 1 to 4.
     */
    public static int STATE_ACTIVE = 1;

    /**
     * Initial adState; pickAdUnit treats it like STATE_DEFAULT because it only tests for
     * STATE_ACTIVE.
     */
    public static int NO_POSITION = -1;

    /**
     * Five ad slots, 0 to 4, written by the loadAd callbacks and read by onBindViewHolder through
     * getAdIndex; a slot stays null until a request for it succeeds.
     */
    private SDNativeAd[] nativeAds = new SDNativeAd[5];

    /**
     * Written by pickAdUnit and then passed to loadAd by onBindViewHolder, so pickAdUnit must run
     * first on each ad bind.
     */
    private int adUnitId = R.string.google_native_ad_unit_id_frontpage_1_backfill;

    private DealsFragment dealsFragment;

    /**
     * Starts at NO_POSITION and changes only through setAdState.
     */
    private int adState = NO_POSITION;

    /**
     * Slot index returned by the last pickAdUnit call and handed to loadAd.
     */
    private int adSlot = 0;

    /**
     * Position of the last ad row that started a load; rebinding that same position does not
     * request again.
     */
    private int lastBindPosition = 0;

    /**
     * When true, no ad is loaded, addDeals inserts no ad entries and getItemViewType never returns
     * type 1.
     */
    private boolean adsSuppressed = true;

    /**
     * Chooses the banner variant of each ad unit resource instead of the backfill variant.
     */
    private boolean useBannerAds = false;

    /**
     * One flag per ad threshold in addDeals; each is set when its entry is inserted so later pages
     * do not insert it again, and resetAdFlags clears all five.
     */
    private boolean firstAdInserted = false;

    private boolean secondAdInserted = false;

    private boolean thirdAdInserted = false;

    private boolean fourthAdInserted = false;

    private boolean fifthAdInserted = false;

    /**
     * Set in the constructor when the announcement or hero banner variant applies at position 0;
     * addDeals then inserts ad entries at the fixed indices 6, 15, 24, 33 and 42, the same
     * positions loadAd's callbacks look up.
     */
    private boolean hasTopBanner = false;

    /**
     * While true, bindDealHolder shows the progress bar on the last row.
     */
    private boolean showFooter = false;

    /**
     * Together with heroBannerAdded, keeps the banner row from adding its announcement bar or hero
     * banner view twice; resetAnnouncementFlags clears both.
     */
    private boolean announcementAdded = false;

    private boolean heroBannerAdded = false;

    /**
     * True when a top-deals or tooltip entry was added; it makes the adscan carousel bind
     * collapsed, and dismissing the tooltip clears it.
     */
    private boolean hasTopPromo = false;

    /**
     * Set together with the top-deals entry so the constructor then skips the tooltip entry.
     */
    private boolean hasTopDeals = false;

    /**
     * Taken from the parent in onCreateViewHolder; createTopDealView and createAdscanView use it,
     * so they need at least one holder created first.
     */
    private LayoutInflater inflater;

    /**
     * Holder built by the most recent onCreateViewHolder call, which that call returns.
     */
    private RecyclerView.ViewHolder currentHolder;

    private View googleAdView;

    private View tooltipView;

    private View adscanContainerView;

    private View topDealsView;

    private ViewGroup parentView;

    /**
     * Rebuilt by each loadAd call.
     */
    private AdLoader adLoader;

    /**
     * Replaced by each loadAd call; each listener captures the slot index it was made for.
     */
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener unifiedAdListener;

    /**
     * Replaced by each loadAd call, like unifiedAdListener, and bound to the same slot index.
     */
    private OnPublisherAdViewLoadedListener publisherAdListener;

    /**
     * Last bound adscan holder, which the tooltip dismiss handler uses to expand the carousel
     * again.
     */
    private AdscanHolder adscanHolder;

    /**
     * Used for resources, Picasso and preferences, and cast to NavigationPage by the click
     * handlers, so those clicks need a NavigationPage here.
     */
    private Context context;

    /**
     * Backing list for all rows, placeholders and ad entries included; getItem indexes it by
     * adapter position.
     */
    private List<Deal> deals;

    private DealClickListener clickListener;

    private RecyclerView recyclerView;

    private int currentYear;

    private FrontpageTabFragment tabFragment;

    /**
     * Read map from EvlaroUtils; bindDealHolder checks its values, not its keys, against each
     * deal's thread id.
     */
    private Map<Integer, Integer> readThreads;

	/**
	 * Built only when ads are not suppressed, before the first loadAd call, and passed to every
	 * AdLoader.
	 */
	private NativeAdOptions adOptions;

    /**
     * Remote boolean with default false that decides whether deal rows show a read or unread dot.
     */
    private TaplyticsVar<Boolean> readIndicatorVar;

    /**
     * Pager whose paging is turned off by touches on the top-deals carousel and turned back on by
     * touches on deal rows and by opening a sales screen.
     */
    private CustomViewPager viewPager;

    /**
     * Adscan carousel data set from outside; bindAdscanHolder leaves the grid alone while this is
     * null.
     */
    private List<Adscan> adscans;

    /**
     * Top-deals carousel data set from outside; bindTopDealsHolder leaves the grid alone while
     * this is null.
     */
    private TopDeals topDeals;


    /**
     * The deals argument is read at once, so it must not be null. Placeholder entries are appended
     * to the list from deals.getDeals() in a fixed order, banner, adscans, top deals, tooltip;
     * each is a new Deal whose type string getItemViewType later matches.
     */
    public FrontpageAdapter(boolean adsSuppressed, boolean useBannerAds, Context context, Deals deals, DealClickListener clickListener, RecyclerView recyclerView, FrontpageTabFragment tabFragment) {

        this.context = context;
        this.deals = deals.getDeals();
        this.clickListener = clickListener;
        this.adsSuppressed = adsSuppressed;
        this.useBannerAds = useBannerAds;
        this.recyclerView = recyclerView;
        this.tabFragment = tabFragment;
        this.currentYear = Calendar.getInstance().get(Calendar.YEAR);
        // A null stored read list is replaced by an empty map so later lookups need no null check.
        this.readThreads = EvlaroUtils.loadReadUnreadList(context);

		if (null == readThreads) {
            this.readThreads = new HashMap<Integer, Integer>();
        }

        // Both variant checks use position 0, so this entry depends only on the stored settings,
        // not on where the entry lands in the list.
        if (EvlaroUtils.checkAnnouncementVariant(0, "FrontpageAnnouncementBar", context) || EvlaroUtils.checkHeroBannerVariant(0, "FrontpageHeroBanner", context)) {
            Deal emptyDeal = new Deal();
            emptyDeal.setType("banner");
            this.deals.add(emptyDeal);
        }

        if (EvlaroUtils.adscanAndroid) {
            Deal emptyDeal = new Deal();
            emptyDeal.setType("adscans");
            this.deals.add(emptyDeal);
        }

        // Top deals take precedence over the tooltip: hasTopDeals is set here and the tooltip
        // check below reads it, so this block must run first.
        if (AppConfig.topDealsEnabled && EvlaroUtils.showTopDealsBar) {
            Deal emptyDeal = new Deal();
            emptyDeal.setType("topdeals");
            this.deals.add(emptyDeal);
            this.hasTopPromo = true;
            this.hasTopDeals = true;
        }

        // The tooltip entry needs all three: not dismissed, tooltip enabled, and no top-deals row.
        if (!AppPreferences.toolTipBannerDismissed && AppPreferences.frontpageToolTip && !hasTopDeals) {
            Deal emptyDeal = new Deal();
            emptyDeal.setType("tooltip");
            this.deals.add(emptyDeal);
            this.hasTopPromo = true;
        }

		if (!adsSuppressed)

        {

            // AdChoices icon at the top right for every native ad this adapter loads.
            adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();

            if (nativeAds[0] == null) {
                // choose ad
                int adUnitId;
                // The local adUnitId shadows the field, so the field keeps its initial value here.
                if (useBannerAds) {
                    adUnitId = R.string.google_native_ad_unit_id_frontpage_1_banner;
                } else {
                    adUnitId = R.string.google_native_ad_unit_id_frontpage_1_backfill;
                }

                // Starts the slot 0 request before any row is bound, so the first ad row may
                // already have content when it appears.
                loadAd(adUnitId, 0);
            }

        }

        // The listener does nothing; the current value is read with get() on each deal bind
        // instead.
        readIndicatorVar = new TaplyticsVar<Boolean>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object value) {
            }
        });

        // Same checks as the banner entry above; hasTopBanner changes where addDeals puts ad
        // entries.
        if (EvlaroUtils.checkAnnouncementVariant(0, "FrontpageAnnouncementBar", context) || EvlaroUtils.checkHeroBannerVariant(0, "FrontpageHeroBanner", context)) {
            hasTopBanner = true;
        }
    }

    /**
     * Call before adding deals to a cleared list if ad entries should be inserted again;
     * clearDeals does not reset these flags.
     */
    public void resetAdFlags() {
        firstAdInserted = false;
        secondAdInserted = false;
        thirdAdInserted = false;
        fourthAdInserted = false;
        fifthAdInserted = false;
    }

    public CustomViewPager getViewPager ()
    {
        return viewPager;
    }

    public void setViewPager ( CustomViewPager viewPager )
    {
        this.viewPager = viewPager;
    }

    public List<Adscan> getAdscans() {
        return adscans;
    }

    public void setAdscans(List<Adscan> adscans) {
        this.adscans = adscans;
    }

    public TopDeals getTopDeals() {
        return topDeals;
    }

    public void setTopDeals(TopDeals topDeals) {
        this.topDeals = topDeals;
    }

    /**
     * Builds a new AdLoader for the given unit resource and requests one ad, which arrives as
     * either a unified native ad or a publisher banner. Either callback stores it in
     * nativeAds[adIndex], replacing the previous ad, and binds it at once if a row is laid out at
     * the matching position. adIndex must be 0 to 4 or the store throws.
     */
    public void loadAd(int adUnitId, final int adIndex) {

        unifiedAdListener = (new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {

                nativeAds[adIndex] = new SDNativeAd();
                nativeAds[adIndex].setUnifiedNativeAd(unifiedNativeAd);

                // The fixed positions 6, 15, 24, 33 and 42 for slots 0 to 4 match the indices
                // addDeals uses when hasTopBanner is set. findViewHolderForAdapterPosition gives
                // null when that position is not laid out, and then the ad waits in its slot for
                // the next bind.
                if (recyclerView != null) {
                    switch (adIndex)

                    {
                        case 0:

                            if (recyclerView.findViewHolderForAdapterPosition(6) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(6).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 1:

                            // For example, a slot 1 ad reaches the screen here only if a row is
                            // laid out at position 15; otherwise onBindViewHolder picks it up
                            // later.
                            if (recyclerView.findViewHolderForAdapterPosition(15) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(15).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 2:

                            if (recyclerView.findViewHolderForAdapterPosition(24) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(24).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 3:

                            if (recyclerView.findViewHolderForAdapterPosition(33) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(33).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 4:

                            if (recyclerView.findViewHolderForAdapterPosition(42) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(42).itemView, nativeAds[adIndex]);
                            }

                            break;

                    }
                }
            }

        });

        // Same routing as the native listener, but the result is a publisher ad view of banner
        // size.
        publisherAdListener = (new OnPublisherAdViewLoadedListener() {
            @Override
            public void onPublisherAdViewLoaded(PublisherAdView publisherAdView) {

                nativeAds[adIndex] = new SDNativeAd();
                nativeAds[adIndex].setPublisherAdView(publisherAdView);

                if (recyclerView != null) {
                    switch (adIndex)

                    {
                        case 0:

                            if (recyclerView.findViewHolderForAdapterPosition(6) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(6).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 1:

                            if (recyclerView.findViewHolderForAdapterPosition(15) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(15).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 2:

                            if (recyclerView.findViewHolderForAdapterPosition(24) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(24).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 3:

                            if (recyclerView.findViewHolderForAdapterPosition(33) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(33).itemView, nativeAds[adIndex]);
                            }

                            break;

                        case 4:

                            if (recyclerView.findViewHolderForAdapterPosition(42) != null) {
                                bindNativeAdView(recyclerView.findViewHolderForAdapterPosition(42).itemView, nativeAds[adIndex]);
                            }

                            break;

                    }
                }

            }

        });

        // A failed request is only logged; the slot keeps whatever ad it held before.
        adLoader = new AdLoader.Builder(context, context.getString(adUnitId)).forUnifiedNativeAd(unifiedAdListener).withNativeAdOptions(adOptions).forPublisherAdView(
                publisherAdListener, AdSize.BANNER).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.e(LOG_TAG, "Content Ad Failed to load: " + errorCode);
            }

        }).build();

        // Custom targeting always carries a fixed value under the key from
        // R.string.dfp_app_version, a source and the campaign id; the source is
        // AppConfig.campaignSource when set and "organic" otherwise.
        if (AppConfig.campaignSource != null) {
            Log.d(LOG_TAG, "QA-TESTING Source=Inorganic");
			adLoader.loadAd((new PublisherAdRequest.Builder()).addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
					.addCustomTargeting("source", AppConfig.campaignSource).addCustomTargeting("campaignid", AppConfig.campaignId)
						.build());
		} else {
            Log.d(LOG_TAG, "QA-TESTING Source=Organic");
			adLoader.loadAd((new PublisherAdRequest.Builder()).addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
					.addCustomTargeting("source", "organic").addCustomTargeting("campaignid", AppConfig.campaignId)
						.build());
        }

        Log.d(LOG_TAG, "QA-TESTING campaign=" + AppConfig.campaignId);

    }

    /**
     * Lets the banner row add its announcement bar and hero banner again on its next bind.
     */
    public void resetAnnouncementFlags() {
        announcementAdded = false;
        heroBannerAdded = false;
    }

    /**
     * Removes entries one at a time from the front and then sends one range-removed notification
     * covering all of them. Nothing happens on an empty list, and the ad and banner flags are left
     * as they are.
     */
    public void clearDeals() {

        // Taken before the loop because the size shrinks as entries are removed.
        int count = deals.size();

        if (count > 0) {

            for (int i = 0; i < count; i++) {

                deals.remove(0);

            }

            notifyItemRangeRemoved(0, count);

        }

    }

    /**
     * Affects only later pickAdUnit calls; rows already bound keep their ads.
     */
    public void setAdState(int adState) {
        this.adState = adState;
    }

    /**
     * Does nothing for a null page, a null list or an empty list. New deals go after everything
     * already in the list, placeholders included; ad entries are inserted next, and the new deals'
     * images are prefetched last.
     */
    public void addDeals(Deals deals) {

        if (deals != null && deals.getDeals() != null && deals.getDeals().size() > 0) {

            this.deals.addAll(deals.getDeals());

            if (!adsSuppressed) {

                // Each insertion shifts later entries right by one. Later thresholds (15, 24, ...)
                // are checked against the already grown list. Without a top banner, the index
                // comes from the ad positions minus (pageOffset + 1). For example, with
                // adPositionOne 7 and pageOffset 0, the index is 6.
                if (this.deals.size() >= 6 && !firstAdInserted) {
                    firstAdInserted = true;
                    if (hasTopBanner) {
                        this.deals.add(6, new Deal());
                    } else {
                        this.deals.add(EvlaroUtils.adPositionOne - (EvlaroUtils.pageOffset + 1), new Deal());
                    }
                }

                // With hasTopBanner set, the index is the threshold itself: at 15 or more entries
                // the second empty Deal goes to index 15, the position loadAd uses for slot 1.
                if (this.deals.size() >= 15 && !secondAdInserted) {
                    secondAdInserted = true;
                    if (hasTopBanner) {
                        this.deals.add(15, new Deal());
                    } else {
                        this.deals.add(EvlaroUtils.adPositionTwo - (EvlaroUtils.pageOffset + 1), new Deal());
                    }
                }

                if (this.deals.size() >= 24 && !thirdAdInserted) {
                    thirdAdInserted = true;
                    if (hasTopBanner) {
                        this.deals.add(24, new Deal());
                    } else {
                        this.deals.add(EvlaroUtils.adPositionThree - (EvlaroUtils.pageOffset + 1), new Deal());
                    }
                }

                if (this.deals.size() >= 33 && !fourthAdInserted) {
                    fourthAdInserted = true;
                    if (hasTopBanner) {
                        this.deals.add(33, new Deal());
                    } else {
                        this.deals.add(EvlaroUtils.adPositionFour - (EvlaroUtils.pageOffset + 1), new Deal());
                    }
                }

                // Once all five flags are set, no later page inserts ad entries until resetAdFlags
                // is called.
                if (this.deals.size() >= 42 && !fifthAdInserted) {
                    fifthAdInserted = true;
                    if (hasTopBanner) {
                        this.deals.add(42, new Deal());
                    } else {
                        this.deals.add(EvlaroUtils.adPositionFive - (EvlaroUtils.pageOffset + 1), new Deal());
                    }
                }

            }

            // Prefetches only this page's deals, with the same transformation bindDealHolder uses
            // for the current theme.
            for (final Deal deal : deals.getDeals()) {

                // Any exception while starting a fetch is swallowed and that deal is skipped.
                try {

					Picasso.with(context).load(deal.getImage())
							.transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                         .fetch(new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // This retry over http fetches the image into the cache.
                                Picasso.with(context).load(deal.getImage().replace("https", "http")).transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).fetch();
                            }
                        });

                } catch (Exception e) {
                }

            }

        }

    }

    /**
     * Returns the backing list itself, placeholders and ad entries included.
     */
    public List<Deal> getDeals() {
        return deals;
    }

    @Override
    public int getItemCount() {

        // Zero for a null or empty list.
        if (deals != null && deals.size() > 0) {
            return deals.size();
        } else {
            return 0;
        }
    }

    /**
     * No change is notified here, so the spinner appears on the next bind of the last row.
     */
    public void showFooter() {

        showFooter = true;

    }

    public void hideFooter() {

        showFooter = false;

    }

    /**
     * The order of checks matters: the tooltip entry wins, then ad positions, then the banner
     * variants for this position, then a "banner" entry at position 0, then the two carousels;
     * anything else is a deal row. For example, with ads on and EvlaroUtils.isAdPosition(6) true,
     * position 6 is type 1 whatever entry it holds.
     */
    @Override
    public int getItemViewType(int position) {

        int type = 0;

        // The dismissed flag is tested first, so after dismissal the entry's type is not read by
        // this check.
        if (!AppPreferences.toolTipBannerDismissed && ((Deal) getItem(position)).getType().equals("tooltip") && AppPreferences.frontpageToolTip) {
            type = 3; // Tooltip
        } else if (EvlaroUtils.isAdPosition(position) && !adsSuppressed) {
            type = 1; // Content Ad
        } else if (EvlaroUtils.checkAnnouncementVariant(position, "FrontpageAnnouncementBar", context) || EvlaroUtils.checkHeroBannerVariant(position, "FrontpageHeroBanner", context)) {
            type = 2; // Banner
            // Side effect: hitting a banner row shifts the global page offset and resets the ad
            // positions. This changes milestone math for every later position.
            EvlaroUtils.pageOffset = 1;
            EvlaroUtils.resetAdPositions();
        } else if (position == 0 && ((Deal) getItem(0)).getType().equals("banner")) {
            // A "banner" entry at position 0 is still a banner row when neither variant check
            // above matched.
            type = 2; // Banner
        } else if (((Deal) getItem(position)).getType().equals("adscans")) {
            // These type strings match the ones set on the placeholder entries in the constructor.
            type = 4; // Adscan Carousel
        } else if (((Deal) getItem(position)).getType().equals("topdeals")) {
            type = 5; // Top Deals Carousel
        } else {
            type = 0; // Deal
        }

        return type;
    }

    /**
     * Chooses the ad unit for an ad row (stored in this.adUnitId) and returns the nativeAds slot
     * it fills. For example, with adPositionOne 7 and pageOffset 0, position 6 gives (6+1)/7 = 1,
     * which selects case 1. Selector values not listed fall to slot 0.
     */
    private int pickAdUnit(int position) {

        int adUnitId;

        int adIndex = 0;

        // The divisor shrinks by pageOffset; for example, adPositionOne 7 and pageOffset 1 give a
        // divisor of 6, so position 17 gives 18/6 = 3 and selects case 3.
        int adUnitSelector = (position + 1) / (EvlaroUtils.adPositionOne - EvlaroUtils.pageOffset);

        Log.i(LOG_TAG, "adUnitSelector = " + adUnitSelector);

        switch (adUnitSelector) {

            case 1:

                // In the default state the selector gives slots 1:0, 3:0, 5:1, 7:2, 9:3; under
                // STATE_ACTIVE it gives 1:1, 3:2, 5:3, 7:4, 9:4, with the unit numbers moving up
                // to match.
                if (adState == STATE_ACTIVE) {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_2_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_2_backfill;
                    }

                } else {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_1_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_1_backfill;
                    }

                }

                if (adState == STATE_ACTIVE) {
                    adIndex = 1;
                } else {
                    adIndex = 0;
                }

                // Kept in the field because onBindViewHolder passes it to loadAd right after this
                // call.
                this.adUnitId = adUnitId;

                break;

            case 3:

                if (adState == STATE_ACTIVE) {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_3_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_3_backfill;
                    }

                } else {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_1_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_1_backfill;
                    }

                }

                if (adState == STATE_ACTIVE) {
                    adIndex = 2;
                } else {
                    adIndex = 0;
                }

                this.adUnitId = adUnitId;

                break;

            case 5:

                if (adState == STATE_ACTIVE) {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_4_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_4_backfill;
                    }

                } else {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_2_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_2_backfill;
                    }

                }

                if (adState == STATE_ACTIVE) {
                    adIndex = 3;
                } else {
                    adIndex = 1;
                }

                this.adUnitId = adUnitId;

                break;

            case 7:

                if (adState == STATE_ACTIVE) {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_5_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_5_backfill;
                    }

                } else {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_3_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_3_backfill;
                    }

                }

                if (adState == STATE_ACTIVE) {
                    adIndex = 4;
                } else {
                    adIndex = 2;
                }

                this.adUnitId = adUnitId;

                break;

            // Under STATE_ACTIVE, selector 9 shares unit 5 and slot 4 with selector 7.
            case 9:

                if (adState == STATE_ACTIVE) {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_5_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_5_backfill;
                    }

                } else {

                    if (useBannerAds) {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_4_banner;
                    } else {
                        adUnitId = R.string.google_native_ad_unit_id_frontpage_4_backfill;
                    }

                }

                if (adState == STATE_ACTIVE) {
                    adIndex = 4;
                } else {
                    adIndex = 3;
                }

                this.adUnitId = adUnitId;

                break;

            // Covers quotient 0, such as position 0 with adPositionOne 7, and even quotients such
            // as 2.
            default:

                if (useBannerAds) {
                    adUnitId = R.string.google_native_ad_unit_id_frontpage_1_banner;
                } else {
                    adUnitId = R.string.google_native_ad_unit_id_frontpage_1_backfill;
                }

                adIndex = 0;

                this.adUnitId = adUnitId;

                break;

        }

        return adIndex;

    }

    /**
     * Maps a position to the nativeAds slot to show. For example, with adPositionOne 7, position 20
     * gives 21/7 = 3, which is slot 1. Any other quotient gives slot 0.
     */
    private int getAdIndex(int position) {

        // Unlike pickAdUnit, this divides by adPositionOne alone and ignores adState, so the slot
        // shown can differ from the slot just loaded. For example, with adPositionOne 7,
        // pageOffset 0 and the default state, position 34 gives 35/7 = 5: pickAdUnit loads into
        // slot 1 while this returns slot 2.
        int adIndex = 0;
        
        switch ((position + 1) / EvlaroUtils.adPositionOne) {
        	case 3:
        		adIndex = 1;
        		break;
        	case 5:
        		adIndex = 2;
        		break;
        	case 7:
        		adIndex = 3;
        		break;
        	case 9:
        		adIndex = 4;
        		break;
		}

        return adIndex;

    }
    
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // An ad row picks a unit, starts a load when needed and binds whatever ad is already
        // stored, so it shows an earlier ad or a collapsed container until a callback pushes the
        // new one.
        if (holder.getItemViewType() == 1 && !adsSuppressed) {

            // Must run before loadAd, since it sets the adUnitId field that loadAd receives.
            adSlot = pickAdUnit(position);

            // Rebinding the same ad row does not request again, except at adPositionFive - 1; for
            // example, with adPositionFive 43 every bind of position 42 starts a new load.
            if (lastBindPosition != position || position == EvlaroUtils.adPositionFive - 1) {

                loadAd(adUnitId, adSlot);

                lastBindPosition = position;

            }

            NativeAdHolder nativeAdHolder = (NativeAdHolder) holder;

            // If the chosen slot is empty, the previous slot is tried; for slot 0 the index -1
            // throws, the exception is swallowed and currentAd stays null, so bindNativeAdHolder
            // collapses the row to zero height.
            SDNativeAd currentAd = nativeAds[getAdIndex(position)];
			if ( currentAd == null ) 
			{
				try {
					currentAd = nativeAds[getAdIndex(position) - 1];
				} catch (Exception e) {
				}
			}
			
            bindNativeAdHolder(nativeAdHolder, currentAd);

            // Runs after bindNativeAdHolder, so the midnight colours are set on every ad row,
            // publisher and empty ones included.
            if (AppPreferences.midnightTheme) {
                nativeAdHolder.parentLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                nativeAdHolder.adContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_26));
                nativeAdHolder.headline.setTextColor(Color.WHITE);
                nativeAdHolder.mainImage.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                nativeAdHolder.caption.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
                nativeAdHolder.advertiserTitle.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
            }

        } else if (holder.getItemViewType() == 3 && !AppPreferences.toolTipBannerDismissed) {

            TooltipHolder tooltipHolder = (TooltipHolder) holder;

            // The dismiss handler removes the entry at this stored position, so it is refreshed on
            // every bind.
            tooltipHolder.setStoredPosition(position);

            bindTooltipHolder(tooltipHolder);

        } else if (holder.getItemViewType() == 4) {

            bindAdscanHolder((AdscanHolder) holder);

        } else if (holder.getItemViewType() == 5) {

            bindTopDealsHolder((TopDealsHolder) holder);

        } else if (holder.getItemViewType() == 2) {

            // Banner rows use the deal row layout and fill its inner linear layout with the
            // announcement bar and hero banner views.
            DealRowHolder hldr = (DealRowHolder) holder;

            // Children are cleared only while neither view has been added; once a flag is set a
            // rebind neither clears nor adds that view, so the holder keeps the children it
            // already has.
            if (!announcementAdded && !heroBannerAdded) {
                hldr.linearLayout.removeAllViews();
            }

            LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

            hldr.linearLayout.setLayoutParams(layoutParams);

            // Both variant checks use position 0, not the bound position.
            if (EvlaroUtils.checkAnnouncementVariant(0, "FrontpageAnnouncementBar", context) && !announcementAdded) {

                hldr.linearLayout.addView(EvlaroUtils.createAnnouncementBar(context, getFragment(), "Deals:Frontpage:"));

                announcementAdded = true;

            }

            if (EvlaroUtils.checkHeroBannerVariant(0, "FrontpageHeroBanner", context) && !heroBannerAdded) {

                hldr.linearLayout.addView(EvlaroUtils.createHeroBanner(context, getFragment(), "Deals:Frontpage:"));

                heroBannerAdded = true;

            }

            hldr.linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        } else {

            // Type 0 rows are bound as deals.
            bindDealHolder((DealRowHolder) holder, position);

        }

    }

    /**
     * Passed to the announcement bar and hero banner when the banner row creates them.
     */
    public void setFragment(DealsFragment dealsFragment) {
        this.dealsFragment = dealsFragment;
    }

    public DealsFragment getFragment() {
        return dealsFragment;
    }

    /**
     * Each call clears the grid and adds the adscan cells again. Also keeps this holder
     * so that dismissing the tooltip can re-expand the carousel.
     */
    public void bindAdscanHolder(final AdscanHolder holder) {

        // Kept so the tooltip dismiss handler can reopen this carousel.
        adscanHolder = holder;

        holder.title.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // For any other adscanType the title keeps its text from the layout or an earlier bind.
        if (EvlaroUtils.adscanType.equals("blackfriday")) {
            holder.title.setText("Black Friday " + currentYear);
        }

        if (EvlaroUtils.adscanType.equals("cybermonday") || EvlaroUtils.adscanType.equals("cyberweek")) {
            holder.title.setText("Cyber Week " + currentYear);
        }

        holder.seeMoreText.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // Lets the parent intercept touch events again.
        holder.scrollView.getParent().requestDisallowInterceptTouchEvent(false);

        if (AppPreferences.midnightTheme) {
            holder.title.setTextColor(context.getResources().getColor(R.color.White));
            holder.seeMoreText.setTextColor(context.getResources().getColor(R.color.Midnight_Blue));
            ImageViewCompat.setImageTintList(holder.seeMoreArrow, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Midnight_Blue)));
        }

        // Collapsing stores hide_adscan_carousel through AppConfig.setBoolean, hides the scroll
        // view and this control, shows the icon, and only then makes the title bar open the sales
        // screen.
        holder.collapseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HeapInternal.captureClick(view);

                AppConfig.setBoolean("hide_adscan_carousel", true);

                holder.scrollView.setVisibility(View.GONE);

                view.setVisibility(View.GONE);

                holder.icon.setVisibility(View.VISIBLE);

                AnalyticsTracker.logAction("Adscan:Collapse:tap");

                holder.titleBar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        HeapInternal.captureClick(view);

                        openSalesActivity();

                    }
                });

            }
        });

        // The carousel starts collapsed when AppConfig.adscanCarouselHidden is set or a top-deals
        // or tooltip row exists; in that state the title bar opens the sales screen.
        if (AppConfig.adscanCarouselHidden || hasTopPromo) {

            holder.scrollView.setVisibility(View.GONE);

            holder.collapseLayout.setVisibility(View.GONE);

            holder.icon.setVisibility(View.VISIBLE);

            holder.titleBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HeapInternal.captureClick(view);

                    openSalesActivity();

                }
            });

        }

        holder.seeMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HeapInternal.captureClick(view);

                openSalesActivity();

            }
        });

        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HeapInternal.captureClick(view);

                openSalesActivity();

            }
        });

        if (getAdscans() != null) {

            // Cleared on each bind so the cells are not added twice; createAdscanView needs the
            // inflater from onCreateViewHolder.
            holder.grid.removeAllViews();

            int i = 0;
            for (net.evlaro.android.model.Adscan adscan : getAdscans()) {

                i++;

                // Marks the final cell for end padding; for example, with four adscans only the
                // fourth call gets last as true.
                boolean last = i == getAdscans().size();

                holder.grid.addView(createAdscanView(adscan, last));

            }

        }

    }

    /**
     * The screen depends on EvlaroUtils.adscanType: "blackfriday" opens BlackFridayActivity on tab
     * 0, any other value opens CyberWeekActivity. A page state is tracked, then the screen is
     * started for result with request code 2 from the NavigationPage context.
     */
    private void openSalesActivity() {

        if (EvlaroUtils.adscanType.equals("blackfriday")) {
            Intent intent = new Intent(context, BlackFridayActivity.class);
            intent.putExtra("HighlightTab", 0);

            Map<String, Object> contextData= new HashMap<String, Object>();
            contextData.put("omn.pageName", "App:BlackFriday:Home");
            AnalyticsTracker.trackState("App:BlackFriday:Home", contextData);

            ((NavigationPage) context).startActivityForResult(intent, 2);
        } else {
            Intent intent = new Intent(context, CyberWeekActivity.class);

            Map<String, Object> contextData= new HashMap<String, Object>();
            contextData.put("omn.pageName", "App:CyberWeek:Home");
            AnalyticsTracker.trackState("App:CyberWeek:Home", contextData);

            ((NavigationPage) context).startActivityForResult(intent, 2);
        }

        // Re-enables paging, which the top-deals touch listeners may have turned off.
        if (getViewPager() != null) {
            getViewPager().setPagingEnabled(true);
        }

    }

    /**
     * Styles the top-deals carousel and rebuilds its cells from getTopDeals() when that is not
     * null.
     */
    public void bindTopDealsHolder(final TopDealsHolder holder) {

        holder.carouselTitle.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // Lets the parent intercept touch events again.
        holder.carouselScrollView.getParent().requestDisallowInterceptTouchEvent(false);

        if (AppPreferences.midnightTheme) {
            holder.carouselTitle.setTextColor(context.getResources().getColor(R.color.White));
        }

        // Like the adscan carousel, the grid is cleared and cells are added on each bind.
        if (getTopDeals() != null) {

            holder.carouselGrid.removeAllViews();

            int i = 0;
            for (net.evlaro.android.model.Thread thread : getTopDeals().getDeals()) {

                i++;

                // Marks the final cell for end padding, as in bindAdscanHolder.
                boolean last = i == getTopDeals().getDeals().size();

                holder.carouselGrid.addView(createTopDealView(thread, last));

            }


        }

    }

    /**
     * Builds one top-deal cell from a thread: price, title, score, reply count, fire icon,
     * optional badge and a thumbnail. Touching the cell turns pager paging off, and a click
     * records the view and opens the deal detail through the NavigationPage context's deals
     * fragment. Needs the inflater from onCreateViewHolder.
     */
    public View createTopDealView(final net.evlaro.android.model.Thread thread, boolean last) {

        View view = inflater.inflate(R.layout.top_deal, null);

        // The last cell gets 15dp, converted to pixels, on both its left and right side.
        if (last) {
            view.setPadding(EvlaroUtils.dpToPx(context, 15), 0, EvlaroUtils.dpToPx(context, 15), 0);
        }

        final ImageView thumbnail = (ImageView) view.findViewById(R.id.top_deal_thumbnail);

        ImageView fireIcon = (ImageView) view.findViewById(R.id.fire_icon);

        TextView price = (TextView) view.findViewById(R.id.price);

        TextView title = (TextView) view.findViewById(R.id.title);

        TextView votesCount = (TextView) view.findViewById(R.id.votes_count);

        TextView commentsCount = (TextView) view.findViewById(R.id.comments_count);

        TextView badge = (TextView) view.findViewById(R.id.deal_badge);

        LinearLayout cell = (LinearLayout) view.findViewById(R.id.top_deal_cell);

        // Returning false leaves the touch unconsumed, so the click listener still fires.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (getViewPager() != null) {
                    getViewPager().setPagingEnabled(false);
                }

                return false;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HeapInternal.captureClick(view);

                // Records the thread view before the detail opens.
                EvlaroUtils.recordThreadView(thread, context);

                ((NavigationPage) context).getDealsFragment().instantiateDealDetailFragment(thread, false, true);

            }
        });

        price.setTypeface(EvlaroApplication.Fonts.openSansBold);

        title.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        votesCount.setTypeface(EvlaroApplication.Fonts.openSansBold);

        commentsCount.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // The fire icon is only made visible; the cell is freshly inflated, so otherwise it keeps
        // its layout visibility.
        if (thread.isFireDeal()) {
            fireIcon.setVisibility(View.VISIBLE);
        }

        price.setText(thread.getPrice());

        title.setText(thread.getTitle());

        votesCount.setText(String.valueOf(thread.getScore()));

        commentsCount.setText(String.valueOf(thread.getNumReplies()));

        // Flag colours arrive as hex without the leading '#', which is added before parsing.
        if (thread.isShowFlag()) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(thread.getFlagText());
            badge.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
            ((GradientDrawable) badge.getBackground().mutate()).setColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
        } else {
            // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
            badge.setVisibility(View.INVISIBLE);
        }

        try {

            // A failed load is retried once with "https" replaced by "http" and ic_sd as the error
            // image; an exception while starting the load sets ic_sd directly.
            Picasso.with(context).load(thread.getImage()).transform(AppPreferences.midnightTheme ? EvlaroUtils.whiteRoundTransformation : EvlaroUtils.noOpTransformation).into(thumbnail,
                    new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                            Picasso.with(context).load(thread.getImage().replace("https", "http")).error(R.drawable.ic_sd).transform(AppPreferences.midnightTheme ? EvlaroUtils.whiteRoundTransformation : EvlaroUtils.noOpTransformation).into(thumbnail);

                        }
                    });

        } catch (Exception e) {

            if (context != null) {

                thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sd));

            }

        }

        // Midnight colours are only applied, never reset, since each cell is new.
        if (AppPreferences.midnightTheme) {
            cell.setBackground(context.getResources().getDrawable(R.drawable.top_deal_cell_bg_midnight));
            title.setTextColor(context.getResources().getColor(R.color.grey_ee));
            votesCount.setTextColor(context.getResources().getColor(R.color.grey_99));
            commentsCount.setTextColor(context.getResources().getColor(R.color.grey_99));
        }

        return view;

    }

    /**
     * Builds one adscan cell: store name, time since publishing, page count and a thumbnail from
     * the first thumbnail image. A click opens the matching sales screen with the adscan URL and
     * store name, tracks a page state and re-enables pager paging. Needs the inflater from
     * onCreateViewHolder.
     */
    public View createAdscanView(final Adscan adscan, boolean last) {

        View view = inflater.inflate(R.layout.adscan, null);

        LinearLayout cell = (LinearLayout) view.findViewById(R.id.adscan_cell);

        if (last) {
            view.setPadding(EvlaroUtils.dpToPx(context, 15), 0, EvlaroUtils.dpToPx(context, 15), 0);
        }

        final ImageView thumbnail = (ImageView) view.findViewById(R.id.adscan_thumbnail);

        TextView storeName = (TextView) view.findViewById(R.id.store_name);

        TextView pagesText = (TextView) view.findViewById(R.id.num_of_pages);

        TextView timeAgoText = (TextView) view.findViewById(R.id.time_ago);

        pagesText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        timeAgoText.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

        storeName.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        if (AppPreferences.midnightTheme) {
            cell.setBackground(context.getResources().getDrawable(R.drawable.top_deal_cell_bg_midnight));
            storeName.setTextColor(context.getResources().getColor(R.color.White));
            pagesText.setTextColor(context.getResources().getColor(R.color.White));
        }

        try {

            // Sets the app context in EvlaroUtils before the images load.
            EvlaroUtils.setAppContext(context);

            // The image is fetched first; only on success is it loaded into the thumbnail with fit
            // and the theme's gradient transformation, and on failure the default adscan drawable
            // is shown instead.
            Picasso.with(context).load(adscan.getAdscanThumbnailImages().get(0).getUrl())
            .fetch(new Callback() {
                @Override
                public void onSuccess() {

                    Picasso.with(context).load(adscan.getAdscanThumbnailImages().get(0).getUrl())
                    .error(AppPreferences.midnightTheme ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default).fit()
                    .transform(AppPreferences.midnightTheme ? EvlaroUtils.gradientRoundTransformation : EvlaroUtils.gradientTransformation).into(thumbnail);

                }

                @Override
                public void onError() {

                    Picasso.with(context).load(AppPreferences.midnightTheme ? R.drawable.icn_adscans_default_midnight : R.drawable.icn_adscans_default).fit()
                    .transform(AppPreferences.midnightTheme ? EvlaroUtils.gradientRoundTransformation : EvlaroUtils.gradientTransformation).into(thumbnail);

                }
            });

        } catch (Exception e) {

                // An exception while starting, such as an empty thumbnail list at get(0), falls
                // back to ic_sd.
                if (context != null) {

                    Picasso.with(context).load(R.drawable.ic_sd).fit().transform(AppPreferences.midnightTheme ? EvlaroUtils.gradientRoundTransformation : EvlaroUtils.gradientTransformation)
                            .into(thumbnail);

                }

        }

        thumbnail.setBackground(context.getDrawable(R.drawable.top_deal_cell_bg));

        storeName.setText(adscan.getStoreName());

        timeAgoText.setText(EvlaroUtils.timeAgo(adscan.getPublishDate()));

        // Exactly one page gives "1 Page"; any other count, zero included, gives for example "3
        // Pages".
        if (adscan.getNumberOfAdscanPages() == 1) {
            pagesText.setText(String.valueOf(adscan.getNumberOfAdscanPages()) + " Page");
        } else {
            pagesText.setText(String.valueOf(adscan.getNumberOfAdscanPages()) + " Pages");
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                HeapInternal.captureClick(view);

                // "blackfriday" opens BlackFridayActivity on tab 1 with the BlackFridayLink extra;
                // any other type opens CyberWeekActivity with CyberWeekLink. Both carry the store
                // name as ReferenceString.
                if (EvlaroUtils.adscanType.equals("blackfriday")) {
                    Intent blackFridayIntent = new Intent(context, BlackFridayActivity.class);
                    blackFridayIntent.putExtra("BlackFridayLink", adscan.getAdscanUrl());
                    blackFridayIntent.putExtra("ReferenceString", adscan.getStoreName());
                    blackFridayIntent.putExtra("HighlightTab", 1);

                    ((NavigationPage) context).startActivityForResult(blackFridayIntent, 2);

                    Map<String, Object> contextData= new HashMap<String, Object>();
                    contextData.put("omn.pageName", "App:Adscan:BlackFriday:" + adscan.getStoreName());
                    AnalyticsTracker.trackState("App:Adscan:BlackFriday:" + adscan.getStoreName(), contextData);

                } else {
                    Intent cyberWeekIntent = new Intent(context, CyberWeekActivity.class);
                    cyberWeekIntent.putExtra("ReferenceString", adscan.getStoreName());
                    cyberWeekIntent.putExtra("CyberWeekLink", adscan.getAdscanUrl());

                    ((NavigationPage) context).startActivityForResult(cyberWeekIntent, 2);

                    Map<String, Object> contextData= new HashMap<String, Object>();
                    contextData.put("omn.pageName", "App:Adscan:CyberWeek:" + adscan.getStoreName());
                    AnalyticsTracker.trackState("App:Adscan:CyberWeek:" + adscan.getStoreName(), contextData);
                }

                if (getViewPager() != null) {
                    getViewPager().setPagingEnabled(true);
                }

            }
        });

        return view;

    }

    /**
     * Sets the tooltip text and button label by whether the front page is personalized, then wires
     * the dismiss and action buttons.
     */
    public void bindTooltipHolder(final TooltipHolder tooltipHolder) {

        tooltipHolder.message.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        tooltipHolder.actionButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        if (AppPreferences.personalizedFrontpage == true) {
            tooltipHolder.actionButton.setText(context.getString(R.string.edit_preferences_label));
            tooltipHolder.message.setText(context.getString(R.string.personalized_frontpage_synced));
        } else {
            tooltipHolder.actionButton.setText(context.getString(R.string.personalize_now_label));
            tooltipHolder.message.setText(context.getString(R.string.personalized_frontpage_not_synced));
        }

        if (AppPreferences.midnightTheme) {

            tooltipHolder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_24));
            tooltipHolder.message.setTextColor(Color.WHITE);

        }

        // Dismissal order: collapse the container, remove the entry at the stored position,
        // notify, clear hasTopPromo so the adscan carousel binds expanded, reopen the last adscan
        // holder, store the dismissed flag and refresh the tab with cached deals enabled.
        tooltipHolder.dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HeapInternal.captureClick(v);

                AnalyticsTracker.logAction("FrontpagePreferenceTooltip:Close");

                Toast myToast = Toast.makeText(context, context.getString(R.string.personalized_frontpage_dismissed), Toast.LENGTH_LONG);

                myToast.show();

				tooltipHolder.container.setVisibility(View.GONE);
				tooltipHolder.container.getLayoutParams().height = 0;

                // Relies on the position stored at the last bind still being the tooltip's index
                // in deals.
                deals.remove(tooltipHolder.getStoredPosition());

                notifyItemRemoved(tooltipHolder.getStoredPosition());

                notifyItemRangeChanged(tooltipHolder.getStoredPosition(), deals.size());

                hasTopPromo = false;

                // A full refresh follows the item notifications, so every row rebinds and its view
                // type is worked out again.
                notifyDataSetChanged();

                if (adscanHolder != null) {
                    adscanHolder.scrollView.setVisibility(View.VISIBLE);
                    adscanHolder.collapseLayout.setVisibility(View.VISIBLE);
                    adscanHolder.icon.setVisibility(View.GONE);
                }

				// Persists the dismissal under tool_tip_banner_dismissed.
				AppPreferences.setBoolean("tool_tip_banner_dismissed", true);

                tabFragment.setUseCachedDeals(true);
                tabFragment.refreshDeals();

            }
        });

        // Logs which label was tapped, then opens the preference center on the NavigationPage
        // context.
        tooltipHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (AppPreferences.personalizedFrontpage == true) {
                    AnalyticsTracker.logAction("FrontpagePreferenceTooltip:Edit:Tap");
                } else {
                    AnalyticsTracker.logAction("FrontpagePreferenceTooltip:Now:Tap");
                }

                ((NavigationPage) context).openPreferenceCenter();
            }
        });

    }

    /**
     * Binds a deal entry: counts sticky impressions, then sets the date divider, thumbnail, texts,
     * flag, expired dimming and read dot. Each visual property is set on both branches because
     * holders are recycled, and the holder receives the deal and position for its click listener.
     */
    public void bindDealHolder(final DealRowHolder dealHolder, int position) {

		final Deal deal = (Deal) getItem(position);

        // A sticky deal with a positive frequency cap interval is counted once per Deal object:
        // the current time is added to its stored StickyDeal, or a new StickyDeal is put in the
        // map, then the map is saved and the deal is marked counted.
        if (deal.isSticky() && !deal.isCountedSticky() && 0 < deal.getFrequencyCapInterval()) {

            if (EvlaroUtils.getStickyDeals(context).containsKey(deal.getId())) {

                ((StickyDeal) EvlaroUtils.getStickyDeals(context).get(deal.getId())).addTimestamp(new Date().getTime());

            } else {

                StickyDeal stickyDeal = new StickyDeal(deal.getFrequencyCapInterval(), new Date().getTime());

                EvlaroUtils.getStickyDeals(context).put(deal.getId(), stickyDeal);

            }

			EvlaroUtils.saveStickyDeals(context, EvlaroUtils.getStickyDeals(context));
            deal.setCountedSticky(true);

        }

        deal.setFrontPage(true);

        // Hidden first because a recycled row may still show the spinner.
        dealHolder.progressBar.setVisibility(View.GONE);

        // The last row shows the loading spinner while showFooter is set.
        if (showFooter && position == getItemCount() - 1) {
            dealHolder.progressBar.setVisibility(View.VISIBLE);
        }

        dealHolder.setDeal(deal);

        dealHolder.setPosition(position);

        dealHolder.dateDivider.setVisibility(View.GONE);

        // Position 0 and sticky deals never get a divider. Otherwise it shows when the first ten
        // characters of this and the previous entry's date header differ, with text from
        // formatDealDate; a previous header under ten characters shows none, and any exception,
        // such as a short header on this deal, is swallowed.
        if (0 < position && !deal.isSticky()) {

            try {
                final int previousPosition = position - 1;
                Object previousObject = getItem(previousPosition);
                if (previousObject instanceof Deal) {
                    final Deal previousDeal = (Deal) previousObject;
                    if (previousDeal.getDateHeader().length() >= 10
                            && !previousDeal.getDateHeader().substring(0, 10).equals(deal.getDateHeader().substring(0, 10))) {
                        dealHolder.dateDivider.setText(EvlaroUtils.formatDealDate(deal.getDateHeader(), EvlaroUtils.dayMonthLongFormat));
                        dealHolder.dateDivider.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }

        // With images on, the thumbnail shows and the padding views are GONE; with images off, the
        // thumbnail is GONE and the padding views are INVISIBLE, keeping their space.
        if (AppPreferences.listImages) {
            dealHolder.thumbnailLayout.setVisibility(View.VISIBLE);

            try {

                // Same https-then-http retry as the top-deal cells, with fit added on the retry.
                Picasso.with(context).load(deal.getImage()).transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).into(
                        dealHolder.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                        Picasso.with(context).load(deal.getImage().replace("https", "http")).error(R.drawable.ic_sd).fit()
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).into(dealHolder.thumbnail);
                    }
                });

            } catch (Exception e) {

                if (context != null) {

                    dealHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sd));

                }

            }

            dealHolder.topPadding.setVisibility(View.GONE);
            dealHolder.bottomPadding.setVisibility(View.GONE);

        } else {

            dealHolder.thumbnailLayout.setVisibility(View.GONE);
            dealHolder.topPadding.setVisibility(View.INVISIBLE);
            dealHolder.bottomPadding.setVisibility(View.INVISIBLE);

        }

        dealHolder.title.setText(deal.getTitle());
        dealHolder.title.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        dealHolder.listPrice.setText(deal.getListprice());
        dealHolder.listPrice.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        // Adds the strike-through flag to the existing paint flags.
        dealHolder.listPrice.setPaintFlags(dealHolder.listPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        dealHolder.price.setText(deal.getPrice());
        dealHolder.price.setTypeface(EvlaroApplication.Fonts.openSansBold);

		// Built from whichever parts are non-empty: both give "X at Y", only a store gives "at Y",
		// only an extra gives "X " with a trailing space, and neither gives "", which hides the
		// view below.
		String storeDealExtra = "";

        if (deal.getExtra() != null && !deal.getExtra().equals("")) {
            storeDealExtra = deal.getExtra() + " ";
        }

        if (deal.getStoreName() != null && !deal.getStoreName().equals("")) {
            storeDealExtra = storeDealExtra + "at " + deal.getStoreName();
        }

        dealHolder.extra.setText(storeDealExtra);
        dealHolder.extra.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

        dealHolder.scoreLevel.setText(String.valueOf(deal.getScore()));
        dealHolder.scoreLevel.setTypeface(EvlaroApplication.Fonts.openSansBold);

        dealHolder.replies.setText(String.valueOf(deal.getNumReplies()));
        dealHolder.replies.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // Reset to visible first because a recycled row may have hidden it.
        dealHolder.fireIcon.setVisibility(View.VISIBLE);

        if (deal.isFireDeal()) {

            dealHolder.fireIcon.setImageResource(R.drawable.ic_fire);

        } else {
            dealHolder.fireIcon.setVisibility(View.GONE);
        }

        // Each optional view is reset to visible and then hidden when its text is null or empty.
        dealHolder.listPrice.setVisibility(View.VISIBLE);

        if (deal.getListprice() == null || deal.getListprice().equals("")) {
            dealHolder.listPrice.setVisibility(View.GONE);
        }

        dealHolder.price.setVisibility(View.VISIBLE);

        if (deal.getPrice() == null || deal.getPrice().equals("")) {
            dealHolder.price.setVisibility(View.GONE);
        }

        dealHolder.extra.setVisibility(View.VISIBLE);

        if (storeDealExtra.equals("")) {
			dealHolder.extra.setVisibility( View.GONE );
        }

        // Flag colours are hex strings without '#', which is added before parsing.
        if (deal.isShowFlag()) {
            dealHolder.stickyLabel.setVisibility(View.VISIBLE);
			dealHolder.stickyLabel.setText( deal.getFlagText() );
			dealHolder.stickyLabel.setTextColor( Color.parseColor( "#" + deal.getFlagTextColor() ) );
			((GradientDrawable) dealHolder.stickyLabel.getBackground().mutate()).setColor( Color.parseColor( "#" + deal.getFlagBackgroundColor() ) );
        } else {
            // INVISIBLE, unlike GONE, keeps the label's space.
            dealHolder.stickyLabel.setVisibility(View.INVISIBLE);
        }

        // Expired deals are drawn at 0.5 alpha with grey prices; others at full alpha with a red
        // list price and green price. The thumbnail alpha is only set while images are on.
        if (deal.isExpired()) {
            if (AppPreferences.listImages) {
				dealHolder.thumbnail.setAlpha( 0.5f );
            }
			dealHolder.title.setAlpha( 0.5f );
			dealHolder.listPrice.setTextColor( ContextCompat.getColor( context, R.color.grey_99 ) );
			dealHolder.listPrice.setAlpha( 0.5f );
			dealHolder.price.setTextColor( ContextCompat.getColor( context, R.color.grey_99 ) );
			dealHolder.price.setAlpha( 0.5f );
			dealHolder.fireIcon.setAlpha( 0.5f );
        } else {
            if (AppPreferences.listImages) {
				dealHolder.thumbnail.setAlpha( 1f );
            }
			dealHolder.listPrice.setTextColor( ContextCompat.getColor( context, R.color.Red ) );
			dealHolder.listPrice.setAlpha( 1f );
			dealHolder.title.setAlpha( 1f );
			dealHolder.price.setTextColor( ContextCompat.getColor( context, R.color.green_sd ) );
			dealHolder.price.setAlpha( 1f );
			dealHolder.fireIcon.setAlpha( 1f );
        }

        // Personalized Icon
        if (deal.isPopularDeal()) {
            dealHolder.personalizedIcon.setVisibility(View.VISIBLE);
        } else {
            dealHolder.personalizedIcon.setVisibility(View.GONE);
        }

        // The read list is loaded from storage again on every deal bind.
        readThreads = EvlaroUtils.loadReadUnreadList(context);

        if (null == readThreads) {
            readThreads = new HashMap<Integer, Integer>();
        }

        // get() returns the current remote value, false by default, so the dot stays hidden unless
        // it is turned on.
        if ((readIndicatorVar).get()) {
            dealHolder.readDot.setVisibility(View.VISIBLE);

            // containsValue matches the thread id against the map's values.
            if (readThreads.containsValue(deal.getThreadId())) {
                dealHolder.readDot.setImageResource(R.drawable.read_dot);
            } else {
                dealHolder.readDot.setImageResource(R.drawable.unread_dot);
            }
        } else {
            dealHolder.readDot.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a unified native ad in the holder's views, a publisher banner in its container, or
     * collapses the container to zero height when no ad is given.
     */
    public void bindNativeAdHolder(NativeAdHolder holder, SDNativeAd nativeAd) {

        // The empty-ad branch sets the height to 0, so it is put back to wrap content here first.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        holder.adContainer.setLayoutParams(params);

        holder.parentLayout.setVisibility(View.VISIBLE);

        // Removes any banner left from an earlier bind of this holder.
        holder.publisherContainer.removeAllViews();

        if ((nativeAd != null && nativeAd.getUnifiedNativeAd() != null) && holder != null) {

            try {

                holder.headline.setText(nativeAd.getUnifiedNativeAd().getHeadline());

                holder.caption.setText(nativeAd.getUnifiedNativeAd().getBody());

                holder.clickButton.setText(nativeAd.getUnifiedNativeAd().getCallToAction());

                // The asset views are registered on the UnifiedNativeAdView and setNativeAd is
                // called last, after they are filled.
                holder.wrapper.setMediaView(holder.mainImage);

                holder.wrapper.setCallToActionView(holder.clickButton);

                holder.wrapper.setBodyView(holder.caption);

                holder.wrapper.setHeadlineView(holder.headline);

				// Only ads mediated through FlurryAdapter with a non-empty advertiser show the
				// advertiser line; the caption then gets one line instead of two.
				if ( (nativeAd.getUnifiedNativeAd().getMediationAdapterClassName() != null)
							 && nativeAd.getUnifiedNativeAd().getMediationAdapterClassName().equals(
								FlurryAdapter.class.getName().toString())
							 && (nativeAd.getUnifiedNativeAd().getAdvertiser() != null)
							 && ( nativeAd.getUnifiedNativeAd().getAdvertiser().length() > 0 ) ) 
				{

					holder.caption.setMaxLines(1);

                    holder.advertiserTitle.setText(nativeAd.getUnifiedNativeAd().getAdvertiser());

                    holder.wrapper.setAdvertiserView(holder.advertiserTitle);

                    holder.advertiserTitle.setVisibility(View.VISIBLE);

                } else {

					holder.caption.setMaxLines(2);

                    holder.advertiserTitle.setVisibility(View.GONE);

                }

                holder.headline.setTypeface(EvlaroApplication.Fonts.robotoBold);

                holder.caption.setTypeface(EvlaroApplication.Fonts.robotoRegular);

                holder.advertiserTitle.setTypeface(EvlaroApplication.Fonts.openSansItalic);

                holder.clickButton.setTypeface(EvlaroApplication.Fonts.robotoBold);

                holder.adLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                if (AppPreferences.midnightTheme) {

                    holder.parentLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                    holder.adContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_26));
                    holder.headline.setTextColor(Color.WHITE);
                    holder.mainImage.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                    holder.caption.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
					holder.advertiserTitle.setTextColor( ContextCompat.getColor( context, R.color.grey_fa ) );

                }

                holder.wrapper.setNativeAd(nativeAd.getUnifiedNativeAd());

                holder.adContainer.setVisibility(View.VISIBLE);

                holder.wrapper.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                // An exception while filling is logged and the row stays as far as it got.
                Log.e(LOG_TAG, "Content Ad Exception: ", e);
            }
        } else if ((nativeAd != null && nativeAd.getPublisherAdView() != null) && holder != null) {

            try {

				// The native layout is hidden so only the banner shows.
				holder.parentLayout.setVisibility( View.GONE );

                // A view can have only one parent, so the banner is detached from any earlier row
                // before being added here.
                if ( nativeAd.getPublisherAdView().getParent() != null )
				{
					((ViewGroup) nativeAd.getPublisherAdView().getParent() ).removeView(nativeAd.getPublisherAdView());
				}
				
                holder.publisherContainer.addView(nativeAd.getPublisherAdView());

            } catch (Exception e) {
                Log.e(LOG_TAG, "Enhanced Banner Ad Exception: ", e);
            }
        } else {

			// With no ad, the container's height drops to 0 so the row takes no space until a
			// callback binds an ad.
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, 0 );

			holder.adContainer.setLayoutParams( params1 );


        }
    }

    /**
     * Binds an ad into an item view already on screen, looking views up by id; loadAd's callbacks
     * call it. It covers the same three cases as bindNativeAdHolder.
     */
    public void bindNativeAdView(View nativeAdView, SDNativeAd nativeAd) {

        final RelativeLayout nativeAdHolder = (RelativeLayout) nativeAdView.findViewById(R.id.native_ad);

        nativeAdHolder.setVisibility(View.VISIBLE);

		// Reset because the banner branch hides the native layout.
		nativeAdView.findViewById( R.id.parentLayout ).setVisibility( View.VISIBLE );

        ((FrameLayout) nativeAdView.findViewById(R.id.publisherAd)).removeAllViews();

        if ((nativeAd != null && nativeAd.getUnifiedNativeAd() != null) && nativeAdView != null) {

            try {

                UnifiedNativeAdView wrapper = (UnifiedNativeAdView) nativeAdView.findViewById(R.id.native_ad_wrapper);

                LinearLayout parent = (LinearLayout) nativeAdView.findViewById(R.id.parentLayout);

                MediaView mainImage = (MediaView) nativeAdView.findViewById(R.id.mainImage);

                TextView headline = (TextView) nativeAdView.findViewById(R.id.headline);

                TextView caption = (TextView) nativeAdView.findViewById(R.id.caption);

                TextView advertiserTitle = (TextView) nativeAdView.findViewById(R.id.advertiser_title);

                Button clickButton = (Button) nativeAdView.findViewById(R.id.click_here);

                TextView adLabel = (TextView) nativeAdView.findViewById(R.id.ad);

                // A unified ad is filled in only while the headline is empty, so a row already
                // showing an ad keeps it.
                if (headline.getText().equals("")) {

                    headline.setText(nativeAd.getUnifiedNativeAd().getHeadline());

                    caption.setText(nativeAd.getUnifiedNativeAd().getBody());

                    clickButton.setText(nativeAd.getUnifiedNativeAd().getCallToAction());

                    wrapper.setMediaView(mainImage);

                    wrapper.setCallToActionView(clickButton);

                    wrapper.setBodyView(caption);

                    wrapper.setHeadlineView(headline);

					if ( (nativeAd.getUnifiedNativeAd().getMediationAdapterClassName() != null)
								 && nativeAd.getUnifiedNativeAd().getMediationAdapterClassName().equals(
									FlurryAdapter.class.getName().toString())
								 && (nativeAd.getUnifiedNativeAd().getAdvertiser() != null)
								 && ( nativeAd.getUnifiedNativeAd().getAdvertiser().length() > 0 ) ) 
					{

						caption.setMaxLines(1);

                        advertiserTitle.setText(nativeAd.getUnifiedNativeAd().getAdvertiser());

                        wrapper.setAdvertiserView(advertiserTitle);

                        advertiserTitle.setVisibility(View.VISIBLE);

                    } else {

						caption.setMaxLines(2);

                        advertiserTitle.setVisibility(View.GONE);

                    }

                    headline.setTypeface(EvlaroApplication.Fonts.robotoBold);

                    caption.setTypeface(EvlaroApplication.Fonts.robotoRegular);

                    advertiserTitle.setTypeface(EvlaroApplication.Fonts.openSansItalic);

                    clickButton.setTypeface(EvlaroApplication.Fonts.robotoBold);

                    adLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                    if (AppPreferences.midnightTheme) {

                        parent.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                        nativeAdHolder.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_26));
                        headline.setTextColor(Color.WHITE);
                        mainImage.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                        caption.setTextColor(context.getResources().getColor(R.color.grey_fa));
						advertiserTitle.setTextColor( context.getResources().getColor( R.color.grey_fa ) );

                    }

                    wrapper.setNativeAd(nativeAd.getUnifiedNativeAd());

					nativeAdHolder.setVisibility( View.VISIBLE );

                    wrapper.setVisibility(View.VISIBLE);

                }

            } catch (Exception e) {
            	
                Log.e(LOG_TAG, "Content Ad Exception: ", e);

            }
        } else if ((nativeAd != null && nativeAd.getPublisherAdView() != null) && nativeAdView != null) {

            try {

				// Hides the native layout so only the banner shows.
				nativeAdView.findViewById( R.id.parentLayout ).setVisibility( View.GONE );

                ((FrameLayout) nativeAdView.findViewById(R.id.publisherAd)).addView(nativeAd.getPublisherAdView());

            } catch (Exception e) {

                Log.e(LOG_TAG, "Enhanced Banner Ad Exception: ", e);

            }

        } else {

            // With no ad, the container collapses to zero height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0);

            nativeAdHolder.setLayoutParams(params);


        }
    }

    /**
     * Inflates the layout for the view type and keeps it and its holder in fields. Type 1 is built
     * only when ads are allowed; every other type besides 3, 4 and 5 gets the deal row layout,
     * banner rows (type 2) included.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // Kept for the cell builders used by the carousel binds.
        inflater = LayoutInflater.from(viewGroup.getContext());

        parentView = viewGroup;

        if (viewType == 1 && !adsSuppressed) { // Content ad

            // Inflated against the parent without attaching, as RecyclerView expects.
            googleAdView = inflater.inflate(R.layout.google_native_ad, viewGroup, false);

            currentHolder = new NativeAdHolder(googleAdView);

        } else if (viewType == 3) { // Tooltip

            tooltipView = inflater.inflate(R.layout.tool_tip_banner, viewGroup, false);

            currentHolder = new TooltipHolder(tooltipView);

        } else if (viewType == 4) { // Adscan carousel

            adscanContainerView = inflater.inflate(R.layout.adscan_container, viewGroup, false);

            if (AppPreferences.midnightTheme) {
                adscanContainerView.setBackgroundColor(context.getResources().getColor(R.color.grey_39));
            }

            currentHolder = new AdscanHolder(adscanContainerView);

        } else if (viewType == 5) { // Top Deals carousel

            topDealsView = inflater.inflate(R.layout.top_deals_container, viewGroup, false);

            if (AppPreferences.midnightTheme) {
                topDealsView.setBackgroundColor(context.getResources().getColor(R.color.grey_24));
            }

            currentHolder = new TopDealsHolder(topDealsView);

            // Touching the top-deals carousel turns pager paging off; returning false lets the
            // touch reach the carousel.
            topDealsView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (getViewPager() != null) {
                        getViewPager().setPagingEnabled(false);
                    }

                    return false;
                }
            });

        } else {

            View listRow = inflater.inflate(R.layout.deal_list_row, viewGroup, false);

            // Touching a deal row turns pager paging back on.
            listRow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    if (getViewPager() != null) {
                        getViewPager().setPagingEnabled(true);
                    }

                    return false;
                }
            });

            final DealRowHolder holder = new DealRowHolder(listRow);

            listRow.setTag(holder);

            // The click reads the deal and position that bindDealHolder stored on the holder.
            listRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    HeapInternal.captureClick(view);

                    clickListener.onDealClick(holder.deal, false, holder.position);

                }
            });

            currentHolder = holder;

            // For a banner row, the inner layout gets zero height when checkNetworkAndWarn returns
            // false and wraps its content otherwise.
            if (viewType == 2) {

                if (!EvlaroUtils.checkNetworkAndWarn(context)) {

                    LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, 0);

                    holder.linearLayout.setLayoutParams(layoutParams);

                } else {

                    LinearLayoutCompat.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT);

                    holder.linearLayout.setLayoutParams(layoutParams);

                }

            }

        }

        return currentHolder;
    }

    /**
     * Returns null for a null or empty list. An ad position returns the entry one before it; any
     * other position returns its own entry, or the one before when the index is out of range; for
     * example, with 10 entries, position 10 returns entry 9.
     */
    public Object getItem(int position) {

        Object deal = null;

        if (deals != null && deals.size() > 0) {

            if (EvlaroUtils.isAdPosition(position) && !adsSuppressed) {
                deal = deals.get(position - 1);
            } else {
                try {
                    deal = deals.get(position);
                } catch (Exception e) {
                    deal = deals.get(position - 1);
                }
            }

        }

        return deal;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id.
        return position;
    }

	/**
	 * Holds a deal row's views; deal and position are set by bindDealHolder and read by the click
	 * listener from onCreateViewHolder.
	 */
	public static class DealRowHolder extends RecyclerView.ViewHolder {

		private LinearLayout linearLayout;
		private FrameLayout thumbnailLayout;
		public ImageView readDot;
		protected List<ImageView> thumbRatingViews;
		private ProgressBar progressBar;
		private ImageView personalizedIcon;
		private ImageView thumbnail;
		private ImageView fireIcon;
		private TextView title;
		private TextView listPrice;
		private TextView price;
		private TextView extra;
		private TextView scoreLevel;
		private TextView replies;
		private TextView stickyLabel;
		private TextView dateDivider;
		private View topPadding;
		private View bottomPadding;
		private Deal deal;
		private int position;

		public DealRowHolder( View view )
		{
			super( view );
			thumbnailLayout = (FrameLayout) view.findViewById( R.id.deal_row_thumbnail_layout );
			linearLayout = (LinearLayout) view.findViewById( R.id.deal_row_linear_layout );
			thumbnail = (ImageView) view.findViewById( R.id.deal_row_thumbnail );
			fireIcon = (ImageView) view.findViewById( R.id.deal_row_fire );
			title = (TextView) view.findViewById( R.id.deal_row_title );
			listPrice = (TextView) view.findViewById( R.id.deal_row_list_price );
			price = (TextView) view.findViewById( R.id.deal_row_price );
			extra = (TextView) view.findViewById( R.id.deal_row_extra );
			stickyLabel = (TextView) view.findViewById( R.id.deal_row_sticky );
			scoreLevel = (TextView) view.findViewById( R.id.deal_row_score_level );
			replies = (TextView) view.findViewById( R.id.deal_row_replies );
			dateDivider = (TextView) view.findViewById( R.id.deal_row_date_divider );
			topPadding = view.findViewById( R.id.no_image_padding_top );
			bottomPadding = view.findViewById( R.id.no_image_padding_bottom );
			progressBar = (ProgressBar) view.findViewById( R.id.lazy_load_progress_bar );
			this.readDot = (ImageView) view.findViewById( R.id.read_unread_dot );
			personalizedIcon = (ImageView) view.findViewById( R.id.deal_personalized );

			// Thumb Ratings
			thumbRatingViews = new ArrayList<ImageView>(); 
			thumbRatingViews.add( (ImageView) view.findViewById(
				R.id.deal_thumb_rating_thumbnail_1 ) ); 
			thumbRatingViews.add( (ImageView) view.findViewById(
				R.id.deal_thumb_rating_thumbnail_2 ) ); 
			thumbRatingViews.add( (ImageView) view.findViewById(
				R.id.deal_thumb_rating_thumbnail_3 ) );
			thumbRatingViews.add( (ImageView) view.findViewById(
				R.id.deal_thumb_rating_thumbnail_4 ) );
			thumbRatingViews.add( (ImageView) view.findViewById(
				R.id.deal_thumb_rating_thumbnail_5 ) );
			// Only the first thumb view shows, with the thumbs-up icon; the other four are hidden.
			thumbRatingViews.get( 0 ).setImageResource( R.drawable.ic_thumb_up_deal_cell );
			for ( int i = 1; i < 5; i++ ) {
				thumbRatingViews.get( i ).setVisibility( View.GONE );
			}
		}

		public void setDeal( Deal deal )
		{
			this.deal = deal;
		}

		public void setPosition( int position )
		{
			this.position = position;
		}
	}

	/**
	 * Holds an ad row's views: parentLayout carries the native ad, publisherContainer a publisher
	 * banner.
	 */
	public class NativeAdHolder extends RecyclerView.ViewHolder {

        private final UnifiedNativeAdView wrapper;

        private final RelativeLayout adContainer;

        private final LinearLayout parentLayout;

        private final MediaView mainImage;

        private final TextView headline;

        private final TextView caption;

        private final Button clickButton;

        private final TextView adLabel;

        private final TextView advertiserTitle;

        private final FrameLayout publisherContainer;

        public NativeAdHolder(View view) {
            super(view);

            wrapper = (UnifiedNativeAdView) view.findViewById(R.id.native_ad_wrapper);

            adContainer = (RelativeLayout) view.findViewById(R.id.native_ad);

            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);

            mainImage = (MediaView) view.findViewById(R.id.mainImage);

            headline = (TextView) view.findViewById(R.id.headline);

            caption = (TextView) view.findViewById(R.id.caption);

            advertiserTitle = (TextView) view.findViewById(R.id.advertiser_title);

            clickButton = (Button) view.findViewById(R.id.click_here);

            adLabel = (TextView) view.findViewById(R.id.ad);

            publisherContainer = (FrameLayout) view.findViewById(R.id.publisherAd);

        }
    }

    public class TooltipHolder extends RecyclerView.ViewHolder {

        private final TextView message;

        private final Button actionButton;

        private final ImageView dismissButton;

        private final ViewGroup container;

        /**
         * Set by onBindViewHolder before each bind and read by the dismiss handler.
         */
        private int storedPosition;

        public TooltipHolder(View view) {
            super(view);

            dismissButton = (ImageView) view.findViewById(R.id.tool_tip_banner_dismiss_button);

            message = (TextView) view.findViewById(R.id.tool_tip_banner_message);

            actionButton = (Button) view.findViewById(R.id.tool_tip_banner_button);

            container = (ViewGroup) view.findViewById(R.id.tool_tip_banner_container);

        }

        public int getStoredPosition() {
            return storedPosition;
        }

        public void setStoredPosition(int storedPosition) {
            this.storedPosition = storedPosition;
        }
    }

    /**
     * Holds the adscan carousel's views, including the collapse control and the icon shown while
     * it is collapsed.
     */
    public class AdscanHolder extends RecyclerView.ViewHolder {

        private final RelativeLayout titleBar;

        private final TextView title;

        private final GridLayout grid;

        private final HorizontalScrollView scrollView;

        private final LinearLayout seeMoreLayout;

        private final TextView seeMoreText;

        private final LinearLayout collapseLayout;

        private final ImageView icon;

        private final ImageView seeMoreArrow;

        public AdscanHolder(View view) {
            super(view);

            titleBar = (RelativeLayout) view.findViewById(R.id.adscan_carousel_title_bar);

            title = (TextView) view.findViewById(R.id.adscan_carousel_title);

            grid = (GridLayout) view.findViewById(R.id.adscan_carousel);

            scrollView = (HorizontalScrollView) view.findViewById(R.id.adscan_carousel_scrollview);

            seeMoreLayout = (LinearLayout) view.findViewById(R.id.see_more);

            seeMoreText = (TextView) view.findViewById(R.id.see_more_text);

            collapseLayout = (LinearLayout) view.findViewById(R.id.collapse);

            icon = (ImageView) view.findViewById(R.id.adscan_icon);

            seeMoreArrow = (ImageView) view.findViewById(R.id.see_more_arrow);

        }
    }

    /**
     * Holds the top-deals carousel's title, scroll view and cell grid.
     */
    public class TopDealsHolder extends RecyclerView.ViewHolder {

        private final TextView carouselTitle;

        private final HorizontalScrollView carouselScrollView;

        private final GridLayout carouselGrid;

        public TopDealsHolder(View view) {
            super(view);

            carouselTitle = (TextView) view.findViewById(R.id.top_deal_carousel_title);

            carouselScrollView = (HorizontalScrollView) view.findViewById(R.id.top_deal_carousel_scrollview);

            carouselGrid = (GridLayout) view.findViewById(R.id.top_deal_carousel);

        }
    }

}
