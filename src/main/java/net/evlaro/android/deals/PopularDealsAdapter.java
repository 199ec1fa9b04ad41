/*
 * Feeds a list of popular deals to an Android list view, binding each Deal to a recycled row and,
 * outside the main feed, mixing native ads in among the deals. addDeals appends deals and, once
 * the list is long enough, inserts an empty Deal as a placeholder at each EvlaroUtils ad position,
 * each one at most once until resetAdSlots clears the flags. getView sends placeholder positions
 * to getNativeAdView and all others to getDealView. On reaching an ad row, getView calls
 * selectAdUnit, which sets adUnitId and adIndex, and then loadAds, whose callback later writes the
 * loaded ad into nativeAds, so an ad row is drawn from whatever that slot holds at that moment.
 * adMode, set through setAdMode, decides both which unit is requested and which slot a loaded ad
 * lands in.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.flurry.FlurryAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.SDNativeAd;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

/**
 * Holds the list returned by deals.getDeals() and changes it in place through addDeals and
 * clearDeals, so getDeals and getCount always reflect those edits.
 */
public class PopularDealsAdapter extends BaseAdapter {
    private static final String TAG = PopularDealsAdapter.class.getName();
    /**
     * Only adMode equal to this value takes the popular branches in selectAdUnit and in the load
     * callback; any other value, MODE_UNSET included, takes the other branches.
     */
    public static int MODE_POPULAR = 1;
    public static int MODE_UNSET = -1;

    private Context context;
    private List<Deal> deals;
    private DealClickListener actionListener;
    private boolean isMainFeed;
    /**
     * Checked by value against each deal's thread id to choose the read or unread dot, and
     * reloaded from storage on every getDealView call.
     */
    private Map<Integer, Integer> readThreadIds;
    /**
     * Remote boolean with a default of false; getDealView reads it on every bind to show or hide
     * the read dot.
     */
    private TaplyticsVar<Boolean> showReadIndicatorVar;

    private boolean adLoaded = true;
    /**
     * Five ad slots filled by the load callback and read by getView at adIndex; an entry stays
     * until a later load overwrites it, and it is never cleared.
     */
    private SDNativeAd[] nativeAds = new SDNativeAd[5];
    private AdLoader adLoader;
    /**
     * String resource id of the unit the next loadAds call requests; it starts at unit one for the
     * constructor's load and selectAdUnit reassigns it afterwards.
     */
    private int adUnitId = R.string.google_native_ad_unit_id_popular_1;
    private int adMode = MODE_UNSET;
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    /**
     * One flag per placeholder, so that repeated addDeals calls never insert a second placeholder
     * for the same slot.
     */
    private boolean insertedAdSlot1 = false;
    private boolean insertedAdSlot2 = false;
    private boolean insertedAdSlot3 = false;
    private boolean insertedAdSlot4 = false;
    private boolean insertedAdSlot5 = false;
    /**
     * Slot picked by selectAdUnit for the current ad row; loadAds copies it at request time and
     * getView reads nativeAds at this index.
     */
    private int adIndex = 0;
    /**
     * Last ad position that triggered a request, so that redrawing the same ad row does not
     * request a new ad each time.
     */
    private int lastPosition = 0;
    private NativeAdOptions adOptions;

    /**
     * The deals argument must be non-null, since its size is logged before anything else.
     * adOptions is built before loadAds because loadAds hands it to the AdLoader builder; in the
     * main feed no options are built and no ad is requested here.
     */
    public PopularDealsAdapter(boolean isMainFeed, Context context, Deals deals, DealClickListener actionListener ) {
        Log.d(TAG, "PopularResultsListAdapter - init() , deals size: " + deals.getDeals().size() );

        this.context = context;
        this.deals = deals.getDeals();
        this.actionListener = actionListener;
        this.isMainFeed = isMainFeed;
        readThreadIds = EvlaroUtils.loadReadUnreadList(context);
        if(readThreadIds == null)
            readThreadIds = new HashMap<>();

        if(!isMainFeed) {

            adOptions = new NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();

            loadAds();
        }

        // The listener does nothing; the current value is read through get() in getDealView
        // instead.
        showReadIndicatorVar = new TaplyticsVar<>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object variable) {
            }
        });

    }

    /**
     * Clears only the flags: placeholders already in the list stay, and after clearDeals empties
     * the list the next addDeals inserts placeholders again at the same positions.
     */
    public void resetAdSlots(){
        insertedAdSlot1 = false;
        insertedAdSlot2 = false;
        insertedAdSlot3 = false;
        insertedAdSlot4 = false;
        insertedAdSlot5 = false;
    }

    /**
     * requestIndex copies adIndex at call time, so a callback that arrives after adIndex has moved
     * on still stores relative to its own request. For example, a request made with adIndex 2
     * stores into nativeAds[3] in popular mode and into nativeAds[1] otherwise.
     */
    private void loadAds() {
        final int requestIndex = adIndex;
        nativeAdListener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            // implementation of Googe Native Ad
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd nativeAd) {
                // Loaded ads are stored one slot away from the adIndex of the request. In popular
                // mode the ad goes to adIndex + 1, except at index 4, where it stays in place so it
                // cannot pass the last of the five slots. In other modes it goes to adIndex - 1,
                // except at index 0, where it stays in place so it cannot go below the first slot.
                if(adMode == MODE_POPULAR) {
                    if(requestIndex == 4){
                        nativeAds[requestIndex] = new SDNativeAd();
                        nativeAds[requestIndex].setUnifiedNativeAd(nativeAd);
                    }else{
                        nativeAds[requestIndex+1] = new SDNativeAd();
                        nativeAds[requestIndex+1].setUnifiedNativeAd(nativeAd);
                    }
                }else{
                    if(requestIndex == 0){
                        nativeAds[requestIndex] = new SDNativeAd();
                        nativeAds[requestIndex].setUnifiedNativeAd(nativeAd);
                    }else{
                        nativeAds[requestIndex-1] = new SDNativeAd();
                        nativeAds[requestIndex-1].setUnifiedNativeAd(nativeAd);
                    }

                }
                adLoaded = true;
                Log.d(TAG, "Content Ad Loaded successfully POPULAR " + nativeAd.getHeadline());
            }
        };

        // adUnitId is read here, when the loader is built, which is why getView runs selectAdUnit
        // before loadAds. A failed load is only logged and leaves the slot as it was, null or
        // holding an older ad.
        adLoader = new AdLoader.Builder(context, context.getString(adUnitId))
                .forUnifiedNativeAd(nativeAdListener)
                .withNativeAdOptions(adOptions)
                .withAdListener(new AdListener() {
                   @Override
                   public void onAdFailedToLoad(int errorCode) {
                       Log.e(TAG, "Ad Failed to load: " + errorCode );
                   }
                })
                .build();

        //-------------------(QA Testing Fields)-------------------------
        if(AppConfig.source != null){
            // Both requests send the same three targeting keys; they differ only in the source
            // value, AppConfig.source when it is set and the literal "organic" otherwise.
            Log.d(TAG,"QA-TESTING Source=Inorganic");
            adLoader.loadAd(new PublisherAdRequest.Builder()
                                    .addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
                                    .addCustomTargeting("source", AppConfig.source)
                                    .addCustomTargeting("campaignid", AppConfig.campaignId)
                                    .build());
        }else{
            Log.d(TAG,"QA-TESTING Source=Organic");
            adLoader.loadAd(new PublisherAdRequest.Builder()
                                    .addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
                                    .addCustomTargeting("source", "organic")
                                    .addCustomTargeting("campaignid", AppConfig.campaignId)
                                    .build());
        }

        Log.d(TAG, "QA-TESTING campaign=" + AppConfig.campaignId);
    }


    /**
     * Removes index 0 once per original element, which empties the same list instance instead of
     * replacing it, so a list handed out by getDeals empties as well. The view is notified only if
     * something was removed, and the ad slot flags are left as they were.
     */
    public void clearDeals(){
        int dealSize = deals.size();
        if(dealSize > 0){
            for(int i=0; i < dealSize; i++){
                deals.remove(0);
            }
            notifyDataSetChanged();

        }
    }

    /**
     * The callback reads adMode when an ad arrives and not when it was requested, so a change here
     * also moves ads from requests still pending.
     */
    public void setAdMode(int mode){
        adMode = mode;
    }

    /**
     * Does nothing for a null batch, a null list or an empty list, and never calls
     * notifyDataSetChanged itself.
     */
    public void addDeals(Deals moreDeals){
        if(moreDeals != null && moreDeals.getDeals() != null && moreDeals.getDeals().size() > 0) {

            deals.addAll(moreDeals.getDeals());

            // insert a placeholder deal at each ad slot once the list is long enough
            if(!isMainFeed) {

                // The five checks run in order and each sees the size left by the inserts before
                // it. Inserting at position - 1 turns the 1-based ad position into a 0-based index
                // and shifts later deals down by one; were adPositionOne 5 with 6 deals, the
                // placeholder would go to index 4 and the size would become 7.
                if ((deals.size() >= EvlaroUtils.adPositionOne) && !insertedAdSlot1) {
                    insertedAdSlot1 = true;
                    deals.add(EvlaroUtils.adPositionOne - 1, new Deal());
                }

                if ((deals.size() >= EvlaroUtils.adPositionTwo) && !insertedAdSlot2) {
                    insertedAdSlot2 = true;
                    deals.add(EvlaroUtils.adPositionTwo - 1, new Deal());
                }

                if ((deals.size() >= EvlaroUtils.adPositionThree) && !insertedAdSlot3) {
                    insertedAdSlot3 = true;
                    deals.add(EvlaroUtils.adPositionThree - 1, new Deal());
                }

                if ((deals.size() >= EvlaroUtils.adPositionFour) && !insertedAdSlot4) {
                    insertedAdSlot4 = true;
                    deals.add(EvlaroUtils.adPositionFour - 1, new Deal());
                }

                if ((deals.size() >= EvlaroUtils.adPositionFive) && !insertedAdSlot5) {
                    insertedAdSlot5 = true;
                    deals.add(EvlaroUtils.adPositionFive - 1, new Deal());
                }

            }

            // Prefetches only the new batch. Each deal has its own try, so one failing image does
            // not stop the rest, and the transformation is chosen the same way as in getDealView.
            for(Deal deal: moreDeals.getDeals()){
                // prefetch the deal images
                try {
                    Picasso.with(context)
                            .load(deal.getImage())
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                            .fetch();
                } catch (Exception e){
                    // unable to fetch the deal image (deal.getImage() might be null)
                }
            }
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made by a caller show up in
     * the adapter.
     */
    public List<Deal> getDeals(){
        return deals;
    }

    @Override
    public int getCount() {
        // return the number of deals in the adapter
        return (deals != null) ? deals.size() : 0;
    }

    /**
     * Returns null when the list is empty. At an ad position outside the main feed it returns the
     * placeholder at that index. Any other position that throws falls back to the previous index:
     * with three items, position 3 fails and deals.get(2) is returned.
     */
    @Override
    public Object getItem(int position) {
        // get deal by position in adapter given position
        if (deals != null && (deals.size() > 0)) {
            if (EvlaroUtils.isAdPosition(position) && !isMainFeed) {
                    return deals.get(position);
            }
            try {
                return deals.get(position);
            } catch (Exception e) {
                return deals.get(position - 1);
            }
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids shift whenever placeholders are inserted ahead of a
        // row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks an ad row and 0 a deal row, using the same test getView uses to route
        // positions.
        return (!EvlaroUtils.isAdPosition(position) || isMainFeed) ? 0 : 1;
    }

    /**
     * Picks both the unit for the next request and the slot in nativeAds for the ad row at this
     * position. It returns the slot and sets adUnitId as a side effect.
     */
    private int selectAdUnit(final int position){
        int adSlot = 0;
        final int unitOne = (R.string.google_native_ad_unit_id_popular_1);
        final int unitTwo = (R.string.google_native_ad_unit_id_popular_2);
        final int unitThree = (R.string.google_native_ad_unit_id_popular_3);
        final int unitFour = (R.string.google_native_ad_unit_id_popular_4);
        final int unitFive = (R.string.google_native_ad_unit_id_popular_5);

        // (position + 1) divided by the spacing between ad slots
        final int adUnitSelector = ((position +1) / (EvlaroUtils.adPositionOne - EvlaroUtils.pageOffset));

        Log.i(TAG, "adUnitSelector = " + adUnitSelector);

        // adUnitId is a field, so this switch changes which unit the next loadAds() call requests.
        // The returned adSlot, from 0 to 4, becomes adIndex and indexes nativeAds, which holds
        // exactly five entries.
        switch(adUnitSelector){

            // Only the odd selectors 1, 3, 5, 7 and 9 match a case. In popular mode slot 0 uses
            // unit two, and each following slot uses the next unit up to unit five, which slots 3
            // and 4 share; in other modes slots 0 and 1 both use unit one.
            case 1:
                adUnitId = adMode == MODE_POPULAR ? unitTwo : unitOne;
                adSlot = 0;
                break;

            case 3:
                adUnitId = adMode == MODE_POPULAR ? unitThree : unitOne;
                adSlot = 1;
                break;

            case 5:
                adUnitId = adMode == MODE_POPULAR ? unitFour : unitTwo;
                adSlot = 2;
                break;

            case 7:
                adUnitId = adMode == MODE_POPULAR ? unitFive : unitThree;
                adSlot = 3;
                break;

            case 9:
                adUnitId = adMode == MODE_POPULAR ? unitFive : unitFour;
                adSlot = 4;
                break;

            // Any other selector, even or above 9, falls back to slot 0 and unit one whatever the
            // mode.
            default:
                adSlot = 0;
                adUnitId = unitOne;
                break;

        }

        return adSlot;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The same two conditions as getItemViewType, so a placeholder in the main feed is drawn
        // as a deal row.
        if (EvlaroUtils.isAdPosition(position) && !isMainFeed) {

            // reload ads only when the ad position changes, or for the last ad slot
            if(lastPosition != position || position == (EvlaroUtils.adPositionFive - 1)) {
                // adIndex must be set before loadAds, because loadAds copies it into the callback
                // and reads adUnitId, both set by this call.
                adIndex = selectAdUnit(position);
                loadAds();
                lastPosition = position;
            }

            if(nativeAds[adIndex] == null) {
                try{
                    SDNativeAd temp = nativeAds[adIndex-1];
                }catch(Exception e){
                }

            }

            // Draws from the slot as it is now; the request just made fills a slot later and
            // nothing here asks the list to redraw, so a first visit can show the empty layout or
            // an ad loaded earlier.
            return getNativeAdView(convertView, parent, nativeAds[adIndex]);
        } else {
            return getDealView(position, convertView, parent);
        }

    }

    /**
     * Binds one deal row. A recycled view may be an ad row, tagged with a NativeAdViewHolder or
     * with no tag at all, so the tag's class is checked before the view is reused and a new row is
     * inflated otherwise.
     */
    public View getDealView(final int position, View convertView, ViewGroup parent) {

        // Using the DealViewHolder to store and access relevant views
        View view;


        // get the deal for the position
        final Deal deal = (Deal) getItem(position);
        deal.setPopularDeal(true); // marks the deal as coming from the popular list

        // references of the view
        DealViewHolder dealViewHolder;

        // check if the view already exists. if so, no need to inflate and findViewById
        if (convertView == null) {
            LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.deal_list_row, parent, false);
            dealViewHolder = new DealViewHolder(view);
            view.setTag(dealViewHolder);
        } else {
            if(convertView.getTag() != null && convertView.getTag().getClass().equals(DealViewHolder.class)) {
                view = convertView;
                dealViewHolder = (DealViewHolder) view.getTag();
            } else {
                LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflator.inflate(R.layout.deal_list_row, parent, false);
                dealViewHolder = new DealViewHolder(view);
                view.setTag(dealViewHolder);
            }
        }

        dealViewHolder.setDeal(deal);
        // The holder keeps the position of its latest bind, and the click handlers read it when
        // clicked, so they report where the row is now and not where it was first drawn.
        dealViewHolder.setPosition(position);


        // set click handler for the deal row
        final DealViewHolder clickHolder = dealViewHolder;
        // Both handlers are replaced on every bind, so a recycled row never fires for the deal it
        // showed before; the boolean tells the row click (false) apart from the last post button
        // (true).
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                actionListener.onDealClick(deal, false, clickHolder.position);
            }
        });


        // Setup the last post button for returning the last post
        dealViewHolder.lastPostButton.setVisibility(View.VISIBLE);
        dealViewHolder.lastPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HeapInternal.captureClick(view);
                actionListener.onDealClick(deal, true, clickHolder.position); //click the deal and tells that it is from "last post" button.
            }
        });

        // Setup whether or not this cell should be a date divider or not
        dealViewHolder.dateDividerView.setVisibility(View.GONE);

        // The divider is hidden first and shown only when the first ten characters of this deal's
        // and the previous item's timePopular differ. Any exception, such as a null time or one
        // shorter than ten characters, leaves it hidden.
        if(position > 0) {
            try {

                Deal previousDeal = (Deal) getItem(position - 1);

                if(!previousDeal.getTimePopular().substring(0, 10).equals(deal.getTimePopular().substring(0, 10))) {
                    String dealDateFormatted = EvlaroUtils.formatDealDate(deal.getTimePopular(), EvlaroUtils.dayMonthLongFormat);
                    dealViewHolder.dateDividerView.setText(dealDateFormatted);
                    dealViewHolder.dateDividerView.setVisibility(View.VISIBLE);
                }


            } catch(Exception e) {
                // previous deal null
                // nothing to do here
            }
        }



        // handle Deal Image
        // load the thumbnail, with the bordered transformation for the midnight theme
        if(AppPreferences.listImages) {
            // A failed load shows ic_sd instead. With a thumbnail both paddings are GONE; without
            // one they become INVISIBLE, so they keep their space in the layout.
            dealViewHolder.thumbnailLayout.setVisibility(View.VISIBLE);
            try {
                Picasso.with(context)
                        .load(deal.getImage())
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .into(dealViewHolder.thumbnail);
            } catch (Exception e) {
                dealViewHolder.thumbnail.setImageResource(R.drawable.ic_sd);
            }
            dealViewHolder.topPadding.setVisibility(View.GONE);
            dealViewHolder.bottomPadding.setVisibility(View.GONE);

        } else {
            dealViewHolder.thumbnailLayout.setVisibility(View.GONE);

            dealViewHolder.topPadding.setVisibility(View.INVISIBLE);
            dealViewHolder.bottomPadding.setVisibility(View.INVISIBLE);
        }


        // handle Deal Title
        dealViewHolder.titleView.setText(deal.getTitle());
        dealViewHolder.titleView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        dealViewHolder.titleView.setMaxLines(3);
        dealViewHolder.cellContainer.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;


        // handle Deal Score
        // necessary to reset
        for(int j=0; j < 5; j++) {
            if (dealViewHolder.ratingThumbs.get(j) != null) {
                dealViewHolder.ratingThumbs.get(j).setVisibility(View.VISIBLE);           // show
                dealViewHolder.ratingThumbs.get(j).setImageAlpha(255);                    // opaque
                dealViewHolder.ratingThumbs.get(j).setImageResource(R.drawable.ic_deal_cell_tumb_up);  // thumbs up
            }
        }
        //  set the requisite opacities
        double level = deal.getScoreLevel();
        // A level of exactly 5.0 keeps five full thumbs up. Otherwise thumb j is hidden when
        // abs(level) - j <= 0 and dimmed when it is exactly 0.5; for -2.5 thumbs 0 and 1 stay
        // full, thumb 2 is dimmed, thumbs 3 and 4 are hidden, and every thumb shows thumbs down.
        if(level != 5.0) {
            double absLevel = Math.abs(level);
            for(int j=0; j < 5; j++) {
                double lineLevel = absLevel - j;
                if (dealViewHolder.ratingThumbs.get(j) != null) {
                    if (lineLevel <= 0.0) {
                        dealViewHolder.ratingThumbs.get(j).setVisibility(View.GONE);
                    } else if (lineLevel == 0.5) {
                        dealViewHolder.ratingThumbs.get(j).setImageAlpha(100);                // partially lighten
                    }
                    if (level < 0) {
                        dealViewHolder.ratingThumbs.get(j).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                    }
                }
            }
        }
        // handle Deal Price
        dealViewHolder.priceView.setText(deal.getPrice());
        dealViewHolder.priceView.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // handle Deal Score Level
        dealViewHolder.scoreLevelView.setText(String.valueOf(deal.getScore()));
        dealViewHolder.scoreLevelView.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // handle # of comments posted per deal
        dealViewHolder.repliesView.setText(String.valueOf(deal.getNumReplies()));
        dealViewHolder.repliesView.setTypeface(EvlaroApplication.Fonts.openSansBold);


        // handle Deal Fire (if its a fire deal or not)
        dealViewHolder.fireIcon.setVisibility(View.VISIBLE);
        if(deal.isFireDeal()) {
            dealViewHolder.fireIcon.setImageResource(R.drawable.ic_fire);
        } else {
            dealViewHolder.fireIcon.setVisibility(View.GONE);
        }

        // handle Deal Price
        dealViewHolder.priceView.setVisibility(View.VISIBLE);
        // An empty price stays INVISIBLE so the row keeps its space; the extra branch below
        // collapses it to GONE when there is no extra either.
        if(deal.getPrice() == null || deal.getPrice().equals("")) {
            dealViewHolder.priceView.setVisibility(View.INVISIBLE);
        }

        // handle Deal Extra
        if(deal.getExtra() != null) {
            dealViewHolder.extraView.setVisibility(View.VISIBLE);
            if(!deal.getExtra().equals("")) {
                dealViewHolder.extraView.setText(deal.getExtra());
            } else {
                dealViewHolder.extraView.setText("");
            }
            // When a store name exists it replaces the plain extra text, and the store is appended
            // after the extra string and a space, or alone when the extra is empty.
            if(deal.getStoreName() != null && !deal.getStoreName().equals("")) {
                // Extra "20% off" with store "Shop" gives "20% off at Shop"; an empty extra gives
                // "at Shop".
                dealViewHolder.extraView.setText((deal.getExtra().equals("") ? "" : deal.getExtra() + " ") + "at " + deal.getStoreName());
            }

            dealViewHolder.extraView.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);
        } else {
            dealViewHolder.extraView.setVisibility(View.GONE);
            if(dealViewHolder.priceView.getVisibility() == View.INVISIBLE) {
                dealViewHolder.priceView.setVisibility(View.GONE);
            }
        }

        // handle hot sticky
        if(deal.isShowFlag()) {
            dealViewHolder.stickyView.setVisibility(View.VISIBLE);
            dealViewHolder.stickyView.setText(deal.getFlagText());
            // The colours are prefixed with '#' before parsing, so the deal supplies bare hex
            // digits. The cast requires the sticky view's background to be a GradientDrawable.
            dealViewHolder.stickyView.setTextColor(Color.parseColor("#" + deal.getFlagTextColor()));
            ((GradientDrawable)dealViewHolder.stickyView.getBackground()).setColor(Color.parseColor("#" + deal.getFlagBackgroundColor()));
        } else {
            // invisible rather than gone, so the row keeps its space
            dealViewHolder.stickyView.setVisibility(View.INVISIBLE);
        }

        // handle expired deal
        if(deal.isExpired()) {
            // Each alpha and the price colour is set in both branches, so a recycled row never
            // keeps the look of an expired deal it showed before.
            if(AppPreferences.listImages)
                dealViewHolder.thumbnail.setAlpha(.5f);
            dealViewHolder.titleView.setAlpha(.5f);
            dealViewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.grey_99));
            dealViewHolder.priceView.setAlpha(.5f);
            dealViewHolder.fireIcon.setAlpha(.5f);
        } else {
            if(AppPreferences.listImages)
                dealViewHolder.thumbnail.setAlpha(1.0f);
            dealViewHolder.titleView.setAlpha(1.0f);
            dealViewHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.green_sd));
            dealViewHolder.priceView.setAlpha(1.0f);
            dealViewHolder.fireIcon.setAlpha(1.0f);
        }

        // Retrieve read/unread threads

        readThreadIds = EvlaroUtils.loadReadUnreadList(context);
        if(readThreadIds == null)
            readThreadIds = new HashMap<>();


        if(showReadIndicatorVar.get()){
            // Setup read/unread indicator
            dealViewHolder.readDot.setVisibility(View.VISIBLE);
            // The thread id is looked for among the map's values, not its keys.
            if(readThreadIds.containsValue(deal.getThreadId())){
                dealViewHolder.readDot.setImageResource(R.drawable.read_dot);
            }else {
                dealViewHolder.readDot.setImageResource(R.drawable.unread_dot);
            }
        }else{
            dealViewHolder.readDot.setVisibility(View.GONE);
        }

        return view;

    }

    /**
     * contentView is never reused: every call inflates a new view. With no loaded ad it inflates
     * empty_ad, a view with no tag, which getDealView then refuses to reuse.
     */
    public View getNativeAdView(View contentView, ViewGroup parent, SDNativeAd nativeAd){
        View view;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        NativeAdViewHolder nativeAdViewHolder = null;

        if (nativeAd != null && nativeAd.getUnifiedNativeAd() != null) {

            view = inflater.inflate(R.layout.google_native_ad, parent, false);
            nativeAdViewHolder = new NativeAdViewHolder(view);
            view.setTag(nativeAdViewHolder);

            // midnight theme colours for the ad
            if(AppPreferences.midnightTheme){
                nativeAdViewHolder.adParentLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                nativeAdViewHolder.adContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_26));
                nativeAdViewHolder.adHeadline.setTextColor(Color.WHITE);
                nativeAdViewHolder.adMedia.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                nativeAdViewHolder.adBody.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
                nativeAdViewHolder.adAdvertiser.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
            }

            if(nativeAd != null && nativeAd.getUnifiedNativeAd() != null && nativeAdViewHolder != null) {
                try {
                    nativeAdViewHolder.adHeadline.setText(nativeAd.getUnifiedNativeAd().getHeadline());
                    nativeAdViewHolder.adBody.setText(nativeAd.getUnifiedNativeAd().getBody());
                    nativeAdViewHolder.adCallToAction.setText(nativeAd.getUnifiedNativeAd().getCallToAction());

                    nativeAdViewHolder.adView.setMediaView(nativeAdViewHolder.adMedia);
                    nativeAdViewHolder.adView.setCallToActionView(nativeAdViewHolder.adCallToAction);
                    nativeAdViewHolder.adView.setBodyView(nativeAdViewHolder.adBody);
                    nativeAdViewHolder.adView.setHeadlineView(nativeAdViewHolder.adHeadline);

                    //Mediation Only
                    if(nativeAd.getUnifiedNativeAd().getMediationAdapterClassName() != null && nativeAd.getUnifiedNativeAd().getMediationAdapterClassName().equals(FlurryAdapter.class.getName().toString()) && nativeAd.getUnifiedNativeAd().getAdvertiser() != null && nativeAd.getUnifiedNativeAd().getAdvertiser().length() > 0){
                        nativeAdViewHolder.adBody.setMaxLines(1);
                        nativeAdViewHolder.adAdvertiser.setText(nativeAd.getUnifiedNativeAd().getAdvertiser());
                        nativeAdViewHolder.adView.setAdvertiserView(nativeAdViewHolder.adAdvertiser);
                        nativeAdViewHolder.adAdvertiser.setVisibility(View.VISIBLE);
                    }else{
                        nativeAdViewHolder.adBody.setMaxLines(2);
                        nativeAdViewHolder.adAdvertiser.setVisibility(View.GONE);
                    }

                    //Font Facelifts
                    nativeAdViewHolder.adHeadline.setTypeface(EvlaroApplication.Fonts.robotoBold);
                    nativeAdViewHolder.adBody.setTypeface(EvlaroApplication.Fonts.robotoRegular);
                    nativeAdViewHolder.adAdvertiser.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                    nativeAdViewHolder.adCallToAction.setTypeface(EvlaroApplication.Fonts.robotoBold);
                    nativeAdViewHolder.adLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                    // Called after the asset views are registered above, so the ad is bound with
                    // its headline, body, media and call to action views already in place.
                    nativeAdViewHolder.adView.setNativeAd(nativeAd.getUnifiedNativeAd());

                    nativeAdViewHolder.adContainer.setVisibility(View.VISIBLE);

                    nativeAdViewHolder.adView.setVisibility(View.VISIBLE);
                } catch(Exception e) {
                    // Any binding failure is only logged, and the view is still returned, possibly
                    // partly filled.
                    Log.e(TAG, "Exception: ", e);
                }
            }
        } else {
            view = inflater.inflate(R.layout.empty_ad, parent, false);
        }

        return view;
    }

    /**
     * Looks up a deal row's views once and is stored as that row's tag. ratingThumbs keeps thumbs
     * one to five in order, matching loop indexes 0 to 4 in getDealView, and an entry is null when
     * its id is missing from the layout, which getDealView checks.
     */
    public static class DealViewHolder {
        public final ImageView thumbnail;
        public final ImageView fireIcon;
        protected List<ImageView> ratingThumbs;
        public final TextView titleView;
        public final TextView priceView;
        public final TextView extraView;
        public final TextView stickyView;
        public final TextView scoreLevelView;
        public final TextView repliesView;
        public final TextView dateDividerView;

        public ImageView readDot;

        private Deal deal;
        /**
         * Updated on every bind and read by the click handlers when a click happens.
         */
        private int position;

        private final ImageButton lastPostButton;
        private final FrameLayout thumbnailLayout;
        private final View topPadding;
        private final View bottomPadding;
        private final RelativeLayout cellContainer;
        private final LinearLayout linearLayout;

        public DealViewHolder(View view) {
            linearLayout = (LinearLayout) view.findViewById(R.id.deal_row_linear_layout);
            cellContainer = (RelativeLayout) view.findViewById(R.id.deal_row_cell_container);
            thumbnailLayout = (FrameLayout) view.findViewById(R.id.deal_row_thumbnail_layout);
            thumbnail = (ImageView) view.findViewById(R.id.deal_row_thumbnail);
            fireIcon = (ImageView) view.findViewById(R.id.deal_row_fire);


            ratingThumbs = new ArrayList<>();
            ratingThumbs.add((ImageView) view.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            ratingThumbs.add((ImageView) view.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            ratingThumbs.add((ImageView) view.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            ratingThumbs.add((ImageView) view.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            ratingThumbs.add((ImageView) view.findViewById(R.id.deal_thumb_rating_thumbnail_5));

            readDot = (ImageView) view.findViewById(R.id.read_unread_dot);

            titleView = (TextView) view.findViewById(R.id.deal_row_title);
            priceView = (TextView) view.findViewById(R.id.deal_row_price);
            extraView = (TextView) view.findViewById(R.id.deal_row_extra);
            stickyView = (TextView) view.findViewById(R.id.deal_row_sticky);
            scoreLevelView = (TextView) view.findViewById(R.id.deal_row_score_level);
            repliesView = (TextView) view.findViewById(R.id.deal_row_replies);

            topPadding = view.findViewById(R.id.no_image_padding_top);
            bottomPadding = view.findViewById(R.id.no_image_padding_bottom);

            dateDividerView = (TextView) view.findViewById(R.id.deal_row_date_divider);
            lastPostButton = (ImageButton) view.findViewById(R.id.deal_last_post_button);

        }

        public void setDeal(Deal deal) {
            this.deal = deal;
        }
        public void setPosition(int position) {
            this.position = position;
        }
    }


    /**
     * Looks up the views of a google_native_ad row once and is stored as that row's tag;
     * getDealView checks the tag's class to tell these rows apart from deal rows.
     */
    public class NativeAdViewHolder{

        private final LinearLayout adParentLayout;
        private final UnifiedNativeAdView adView;
        private final RelativeLayout adContainer;
        private final MediaView adMedia;
        private final TextView adHeadline;
        private final TextView adBody;
        private final TextView adAdvertiser;
        private final TextView adCallToAction;
        private final TextView adLabel;


        public NativeAdViewHolder(View view) {

            adView = (UnifiedNativeAdView)view.findViewById(R.id.native_ad_wrapper);
            adContainer = (RelativeLayout) view.findViewById(R.id.native_ad);
            adParentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            adMedia = (MediaView) view.findViewById(R.id.mainImage);
            adHeadline = (TextView) view.findViewById(R.id.headline);
            adBody= (TextView) view.findViewById(R.id.caption);
            adAdvertiser = (TextView) view.findViewById(R.id.advertiser_title);
            // The view is cast to Button but kept as a TextView, since only text, typeface and its
            // registration as the call to action view are used.
            adCallToAction = (Button) view.findViewById(R.id.click_here);
            adLabel = (TextView) view.findViewById(R.id.ad);

        }
    }


}
