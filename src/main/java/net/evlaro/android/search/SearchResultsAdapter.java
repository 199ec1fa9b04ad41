/*
 * Shows search-result threads in a list with one native ad row placed among them. The constructor
 * loads the read-thread map and, unless ads are disabled, starts an ad request whose listener
 * stores the ad and refreshes the list. getCount, getItem, getItemViewType and getView all share
 * the ad slot that getAdPosition computes, and thread indexes after that slot are shifted back by
 * one. getDealView fills a recycled or newly inflated row through DealRowHolder, while
 * getNativeAdView builds the ad row through NativeAdHolder. replaceThreads, appendThreads and
 * updateDeal change the thread list that every one of these reads.
 */
package net.evlaro.android.search;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import net.evlaro.android.model.SDNativeAd;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.Thread;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class SearchResultsAdapter extends BaseAdapter {
    private static final String TAG = SearchResultsAdapter.class.getName();
    /**
     * The rows to show; every position lookup indexes into this list, with the ad row skipped.
     */
    private List<Thread> threads;
    private Context context;
    private boolean adLoaded = false;
    /**
     * Starts as an empty wrapper and is replaced whenever an ad loads; getView passes it to
     * getNativeAdView for the ad row.
     */
    private SDNativeAd nativeAd = new SDNativeAd();
    /**
     * Copied once in the constructor, so a later change to AppConfig.adsDisabled does not affect
     * an adapter that already exists.
     */
    private boolean adsDisabled = false;
    private SearchFragment.LastPostOpenListener listener;
    private AdLoader adLoader;
    private NativeAdOptions nativeAdOptions;
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener contentAdListener;
    /**
     * Read-state map reloaded on every row bind; a thread counts as read when its id is among the
     * map's values.
     */
    private Map<Integer, Integer> readThreadIds;
    /**
     * Remote boolean flag, false by default, that decides whether the read or unread dot is shown.
     */
    private TaplyticsVar<Boolean> readIndicatorVar;



    /*  ================================================================================================================ */
    /*  ========== CONSTRUCTOR                                          ========== */

    /**
     * Constructor
     *
     * @param context
     */
    public SearchResultsAdapter(Context context, Search search, SearchFragment.LastPostOpenListener listener) {
        super();
        this.context = context;
        this.threads = search.getThreads();
        this.listener = listener;

        readThreadIds = EvlaroUtils.loadReadUnreadList(context);
        // A null result is replaced by an empty map, so the containsValue checks later never run
        // on null.
        if(readThreadIds == null) readThreadIds = new HashMap<>();
        nativeAdOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .build();

        // Load ads only if they are not disabled.
        this.adsDisabled = AppConfig.adsDisabled;
        // With ads disabled no request is made, and getCount, getItem and getView all act as if
        // there were no ad row.
        if(!adsDisabled){
            loadAds();
        }

        // The listener does nothing, so a changed flag value only shows up when rows are next
        // bound and call get().
        readIndicatorVar = new TaplyticsVar<>("shouldShowReadIndicatorForAndroid", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {
            }
        });

    }

    /**
     * Builds the ad loader and fires one request; the result arrives later through
     * contentAdListener.
     */
    private void loadAds(){
        contentAdListener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                // A fresh wrapper is made for each loaded ad rather than changing the one already
                // passed out for display.
                nativeAd = new SDNativeAd();
                nativeAd.setUnifiedNativeAd(unifiedNativeAd);
                adLoaded = true;
                // Refreshing makes the list rebind the ad row, which then switches from the empty
                // layout to the loaded ad.
                SearchResultsAdapter.this.notifyDataSetChanged();
                Log.d(TAG, "Content Ad Loaded successfully Search Results " + unifiedNativeAd.getHeadline());

            }
        };

        adLoader = new AdLoader.Builder(context, context.getString(R.string.google_native_ad_unit_id_search_results_banner)).forUnifiedNativeAd(contentAdListener)
                .withNativeAdOptions(nativeAdOptions).withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A failure is only logged; the ad row keeps showing whatever nativeAd
                        // holds, which is the empty layout if no ad has loaded yet.
                        Log.e(TAG, "Ad Failed to load: " + errorCode);
                    }
                }).build();
        // The two requests differ only in the "source" value: the inorganic source when one is
        // set, otherwise "organic".
        if (AppConfig.inorganicSource != null) {
            Log.d(TAG, "QA-TESTING Source=Inorganic");
            adLoader.loadAd(new PublisherAdRequest.Builder()
                    .addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
                    .addCustomTargeting("source", AppConfig.inorganicSource)
                    .addCustomTargeting("campaignid", AppConfig.campaignId)
                    .build());
        } else {
            Log.d(TAG, "QA-TESTING Source=Organic");
            adLoader.loadAd(new PublisherAdRequest.Builder()
                    .addCustomTargeting(context.getString(R.string.dfp_app_version), "4.2.001")
                    .addCustomTargeting("source", "organic")
                    .addCustomTargeting("campaignid", AppConfig.campaignId)
                    .build());
        }
        Log.d(TAG, "QA-TESTING campaign=" + AppConfig.campaignId);
    }

    /**
     * Replacing existing threads in adapters with new threads
     * @param search
     */
    public void replaceThreads(Search search){
        // Clears the list and refills it in place rather than swapping in the new list object.
        this.threads.clear();
        this.threads.addAll(search.getThreads());
        //update the view
        notifyDataSetChanged();
    }

    /**
     * appending the new threads to existing threads in adapter
     * @param search
     */
    public void appendThreads(Search search){
        // A null search, a null list or an empty list is ignored, and no refresh happens in that
        // case.
        if(search!=null && search.getThreads()!=null && search.getThreads().size()>0){
            this.threads.addAll(search.getThreads());

            //update the view
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        if (this.threads != null) {
            // One extra row is counted for the ad only when ads are on and there is at least one
            // thread: 10 threads give 11 rows, and 0 threads give 0.
            if (!adsDisabled && this.threads.size() > 0) {
                return this.threads.size() + 1;
            } else {
                return this.threads.size();
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Stays null when the list is empty, and getDealView then returns the row unchanged.
        Object itemObject = null;
        if(threads != null && threads.size() > 0) {
            try {
                // Positions below EvlaroUtils.searchAdPosition map straight to threads. Later
                // positions are shifted back by one to skip the ad row when ads are enabled. For example, with
                // searchAdPosition 5, position 3 gives thread 3 and position 6 gives thread 5.
                itemObject = (adsDisabled || position < EvlaroUtils.searchAdPosition) ? this.threads.get(position) : this.threads.get(position - 1);
            } catch (Exception ex) {
                // Fail safe: fall back to the thread before the ad slot
                itemObject = this.threads.get(position - 1);
            }
        }
        return itemObject;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the list position, which includes the ad row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the ad row and type 0 marks a thread row, using the same test as getView.
        return (position == getAdPosition() && !adsDisabled) ? 1 : 0;
    }

    /**
     * Method to get correct ad position
     *
     * @return
     */
    private int getAdPosition(){
        // Normally the ad goes at index searchAdPosition - 1. With fewer threads it goes after the
        // last thread. For example, with searchAdPosition 5 and 10 threads the ad is at index 4;
        // with 3 threads it is at index 3, the last row.
        int adPosition;
        // No threads, no ad position
        if (threads.size() == 0) {
            // -1 never equals a real position, so with no threads no row is treated as the ad.
            adPosition = -1;
        } else {
            adPosition = EvlaroUtils.searchAdPosition - 1;
            // Threads have size less than the testing ad position, thus set it just after threads size
            if (threads.size() < EvlaroUtils.searchAdPosition) {
                adPosition = threads.size();
            }
        }
        return adPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Must match the test in getItemViewType so the row type and the view built for it agree.
        if (position == getAdPosition() && !adsDisabled) {
            Log.d(TAG, "show Ad on position: " + position);
            view = getNativeAdView(convertView, parent, nativeAd);
        } else {
            view = getDealView(position, convertView, parent);
        }
        return view;
    }


    /**
     * Binds one thread row. The layout is reused only when it already holds a DealRowHolder, and
     * every field is set on each call so that nothing from a recycled row stays behind.
     */
    public View getDealView(int position, View convertView, ViewGroup parent){
        // the item to return
        View searchListItemView = convertView;
        // get the specific deal information
        Thread thread = (Thread) getItem(position);
        // With no thread for this position, convertView is returned as it was given, possibly
        // null.
        if (thread != null) {
            DealRowHolder dealRowHolder;

            // check if we can reuse one of the old layouts
            if (convertView != null && convertView.getTag() != null && convertView.getTag().getClass().equals(DealRowHolder.class)) {
                searchListItemView = convertView;
                dealRowHolder = (DealRowHolder)convertView.getTag();
            } else {
                // inflate the search row layout to load the items into
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                searchListItemView = inflater.inflate(R.layout.search_list_row, parent, false);
                dealRowHolder = new DealRowHolder(searchListItemView);
                searchListItemView.setTag(dealRowHolder);
            }

            // update the holder with the thread and position
            dealRowHolder.setThread(thread);
            // The holder stores the thread and position but does not read them back itself.
            dealRowHolder.setPosition(position);

            // load the deal image
            try {
                // On a failed load Picasso shows ic_sd; the catch covers exceptions thrown while
                // the request is being built, such as an unusable URL.
                Picasso.with(context)
                        .load(thread.getImage())
                        .error(R.drawable.ic_sd)
                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                        .into(dealRowHolder.thumbnail);
            } catch (Exception ex) {
                dealRowHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_sd));
            }

            // set the title
            dealRowHolder.titleView.setText(thread.getTitle());
            dealRowHolder.titleView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

            // sets the deal price
            dealRowHolder.priceView.setText(thread.getPrice());
            dealRowHolder.priceView.setTypeface(EvlaroApplication.Fonts.openSansBold);
            dealRowHolder.priceView.setVisibility(View.VISIBLE);
            // The price is shown first and then hidden when null or empty, so a recycled row never
            // keeps the visibility of its previous thread.
            if (null == thread.getPrice() || thread.getPrice().isEmpty()) {
                dealRowHolder.priceView.setVisibility(View.GONE);
            }

            // sets the last post button listener
            dealRowHolder.lastPostButton.setVisibility(View.VISIBLE);
            // The listener captures this row's position, so a recycled row gets a new listener
            // with the new position on each bind.
            dealRowHolder.lastPostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the click to Heap analytics before the click is handled.
                    HeapInternal.captureClick(view);
                    if (!AppConfig.userLoggedIn) {
                        // start last post activity
                        String loadingText = context.getResources().getString(R.string.loading_last_post);
                        Toast.makeText(context, loadingText, Toast.LENGTH_LONG).show();
                        listener.onOpenLastPost(position);
                    } else {
                        // go to login or onboarding
                        if (context instanceof SearchActivity) {
                            ((SearchActivity)context).startOnboardingOrLogin(4, String.valueOf(position));
                        }
                    }
                }
            });

            // set the up/down thumb icons, hidden if there is no score level
            if (thread.getScoreLevel() == 0.0) {
                // A score level of exactly 0.0 hides the whole thumbs group.
                dealRowHolder.thumbsContainer.setVisibility(View.GONE); //hide view
            } else {
                dealRowHolder.thumbsContainer.setVisibility(View.VISIBLE); //show view

                // Front-page or popular threads show only the first thumb, with its own icon and
                // full opacity.
                if (thread.isFrontPage() || thread.isPopularDeal()) {
                    // change to thumb up icon for frontpage or popular deals
                    dealRowHolder.thumbRatings.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
                    dealRowHolder.thumbRatings.get(0).setImageAlpha(255);

                    // hide the rest
                    dealRowHolder.thumbRatings.get(1).setVisibility(View.GONE);
                    dealRowHolder.thumbRatings.get(2).setVisibility(View.GONE);
                    dealRowHolder.thumbRatings.get(3).setVisibility(View.GONE);
                    dealRowHolder.thumbRatings.get(4).setVisibility(View.GONE);
                } else {
                    // if not frontpage or popular deal
                    // Make sure all visible
                    for (int i=0; i<5; ++i) {
                        // Resets all five thumbs to visible, fully opaque up arrows, because a
                        // recycled row may have hidden or dimmed some of them.
                        if (dealRowHolder.thumbRatings.get(i) != null) {
                            dealRowHolder.thumbRatings.get(i).setVisibility(View.VISIBLE);
                            dealRowHolder.thumbRatings.get(i).setImageAlpha(255);
                            // Set back to arrow icon
                            dealRowHolder.thumbRatings.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_up);
                        }
                    }

                    // Now adjust the thumb value icons
                    double thumbRating = thread.getScoreLevel();
                    // Don't hide thumbs if it's a positive 5
                    if (thumbRating != 5.0) {
                        // Each thumb i is hidden when abs(score) - i <= 0 and dimmed when exactly
                        // 0.5 remains. For -2.5: thumbs 0 and 1 are full, thumb 2 is dimmed to
                        // alpha 100, and thumbs 3 and 4 are hidden, all with the down icon. For
                        // 3.0, thumbs 3 and 4 are hidden. A score of 5.0 skips this loop and keeps
                        // all five.
                        double absThumbValue = Math.abs(thumbRating);
                        for (int i=0; i<5; ++i) {
                            double diff = absThumbValue - i;
                            if (dealRowHolder.thumbRatings.get(i) != null) {
                                if (diff <= 0) {
                                    // First set visibility gone
                                    dealRowHolder.thumbRatings.get(i).setVisibility(View.GONE);
                                } else if (diff == 0.5){
                                    // Following only handles for 0.5
                                    dealRowHolder.thumbRatings.get(i).setImageAlpha(100);
                                }
                                // Following is needed for -ve to override the arrow up value from last set for positive.
                                if (thumbRating < 0) {
                                    // Applied to every thumb, hidden ones included, so the down
                                    // icon replaces the up arrow set above.
                                    dealRowHolder.thumbRatings.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                                }
                            }
                        }
                    }
                }
            }

            // sets the score level and replies number
            dealRowHolder.scoreView.setText(String.valueOf(thread.getScore()));
            dealRowHolder.scoreView.setTypeface(EvlaroApplication.Fonts.openSansBold);
            dealRowHolder.repliesView.setText(String.valueOf(thread.getNumReplies()));
            dealRowHolder.repliesView.setTypeface(EvlaroApplication.Fonts.openSansBold);

            // setup the sticky display if stickies are to be shown
            if (thread.isShowFlag()) {

                // update the view output
                dealRowHolder.stickyView.setText(thread.getFlagText());
                dealRowHolder.stickyWrapper.setVisibility(View.VISIBLE);

                // checks if the flag text color is good
                try {
                    // The API color is taken without "#", so "FF0000" becomes "#FF0000"; a null or
                    // badly formed value falls back to white text.
                    dealRowHolder.stickyView.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
                } catch (Exception ex) {
                    dealRowHolder.stickyView.setTextColor(ContextCompat.getColor(context, R.color.White));
                }

                // checks if the flag background color is good
                try{
                    ((GradientDrawable)dealRowHolder.stickyView.getBackground()).setColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
                } catch (Exception ex) {
                    // The background fallback is light gray, set on the drawable when it is a
                    // GradientDrawable and as a plain background color otherwise.
                    if (dealRowHolder.stickyView.getBackground() instanceof GradientDrawable) {
                        ((GradientDrawable)dealRowHolder.stickyView.getBackground()).setColor(ContextCompat.getColor(context, R.color.LtGray));
                    } else {
                        dealRowHolder.stickyView.setBackgroundColor(ContextCompat.getColor(context, R.color.LtGray));
                    }
                }
            } else {
                // no stickies so just hide the view
                dealRowHolder.stickyWrapper.setVisibility(View.GONE);
            }

            // set the date and time
            if ((thread.getTimePosted() != null) && (thread.getTimePosted().trim().length() > 0)) {
                // swap date and time for better reading
                if (thread.getPrice() != null && !thread.getPrice().isEmpty()) {
                    // With a price present, the date reads as a continuation of it, for example
                    // "on " plus the slash-formatted date.
                    dealRowHolder.dateView.setText("on " + EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
                } else {
                    dealRowHolder.dateView.setText(EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
                }
                if (dealRowHolder.timeView != null) {
                    // Some layouts have no time view, hence the null check before writing "at "
                    // plus the 12-hour time.
                    dealRowHolder.timeView.setText("at " + EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.hour12Format));
                }
            } else {
                // Both fields are cleared so a recycled row does not keep the previous thread's
                // date.
                dealRowHolder.dateView.setText("");
                if (dealRowHolder.timeView != null) {
                    dealRowHolder.timeView.setText("");
                }
            }

            // Display the deals as expired if that is the case
            if (thread.isExpired()) {
                // Set the alpha of the imageview on the deals list to half
                if (AppPreferences.listImages) dealRowHolder.thumbnail.setAlpha(0.5f);
                // set transparency for all texts
                dealRowHolder.titleView.setAlpha(0.5f);
                // Expired threads dim the title, price and thumbs to half opacity and gray the
                // price; the thumbnail is dimmed only when list images are on.
                dealRowHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.grey_99));
                dealRowHolder.priceView.setAlpha(0.5f);
                // set transparency for the thumb ratings
                for (int i=0; i<5; ++i) dealRowHolder.thumbRatings.get(i).setAlpha(0.5f);
            } else {
                // Display the deals as non-expired if that is the case
                // Set the alpha of the imageview on the deals list to 1 only if needed to show images
                if (AppPreferences.listImages) dealRowHolder.thumbnail.setAlpha(1.0f);
                // set transparency for all texts
                dealRowHolder.titleView.setAlpha(1.0f);
                // Every alpha and the price color are set back explicitly here, since a recycled
                // row may have been dimmed for an expired thread.
                dealRowHolder.priceView.setTextColor(ContextCompat.getColor(context, R.color.green_sd));
                dealRowHolder.priceView.setAlpha(1.0f);
                // set transparency for the thumb ratings
                for (int i=0; i<5; ++i) dealRowHolder.thumbRatings.get(i).setAlpha(1.0f);
            }

            //set the postusername
            dealRowHolder.postUserView.setText(thread.getPostUserName());

            // obtaining the list of read unread
            readThreadIds = EvlaroUtils.loadReadUnreadList(context);
            // creating a new object if read unread list is null
            if(readThreadIds == null) readThreadIds = new HashMap<>();

            // for read unread icon
            if(readIndicatorVar.get()){
                // The read map is reloaded from storage just before this check, so threads marked
                // read elsewhere show the read dot the next time they are bound.
                dealRowHolder.readDot.setVisibility(View.VISIBLE);
                if(readThreadIds.containsValue(thread.getThreadId())){
                    dealRowHolder.readDot.setImageResource(R.drawable.read_dot);
                }else{
                    dealRowHolder.readDot.setImageResource(R.drawable.unread_dot);
                }
            }else{
               // With the flag off the dot is hidden, whatever the thread's read state.
               dealRowHolder.readDot.setVisibility(View.GONE);
            }

        }
        // Either the reused convertView or the newly inflated row.
        return searchListItemView;
    }


    /**
     * Helper method to help switch a deal to and from favorite
     *
     * @param updatedDeal the deal that is updated
     */
    public void updateDeal(Deal updatedDeal) {
        // Only the first thread with a matching id is changed: its favorite and vote flags are
        // copied from the deal. No refresh is made here, so the caller must redraw the list to
        // show the change.
        for (Thread thread : this.threads) {
            if (thread.getId() == updatedDeal.getId()) {
                thread.setFavorite(updatedDeal.isFavorite());
                thread.setHasVotedDown(updatedDeal.isHasVotedDown());
                thread.setHasVotedUp(updatedDeal.isHasVotedUp());
                break;
            }
        }
    }

    public View getNativeAdView(View convertView, ViewGroup parent, SDNativeAd adItem){
        // convertView is not reused here; a new layout is inflated on every call.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View nativeAdView;
        // Without a loaded UnifiedNativeAd, the empty_ad layout is used instead.
        if(adItem!=null && adItem.getUnifiedNativeAd() != null){
            nativeAdView = inflater.inflate(R.layout.google_native_ad, parent, false);
            NativeAdHolder holder = new NativeAdHolder(nativeAdView);
            nativeAdView.setTag(holder);

            // The midnight theme swaps the borders, background and text colors before the ad
            // content is filled in.
            if(AppPreferences.midnightTheme){
                // change the border color
                holder.parentLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                holder.adWrapper.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_26));
                holder.headlineView.setTextColor(Color.WHITE);
                holder.mediaView.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangular_border_midnight));
                holder.captionView.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
                holder.advertiserView.setTextColor(ContextCompat.getColor(context, R.color.grey_fa));
            }

            if(adItem == null || adItem.getUnifiedNativeAd() == null || holder == null) return nativeAdView;

            // preventing crash
            try{

                holder.headlineView.setText(adItem.getUnifiedNativeAd().getHeadline());
                // set the caption
                holder.captionView.setText(adItem.getUnifiedNativeAd().getBody());
                // set the ads call to action
                holder.callToActionView.setText(adItem.getUnifiedNativeAd().getCallToAction());

                // Each view is registered with the ad view so the ad SDK knows which views show
                // the media, call to action, body and headline.
                holder.adView.setMediaView(holder.mediaView);
                holder.adView.setCallToActionView(holder.callToActionView);
                holder.adView.setBodyView(holder.captionView);
                holder.adView.setHeadlineView(holder.headlineView);

                // for flurry
                if(adItem.getUnifiedNativeAd().getMediationAdapterClassName() != null &&
                        adItem.getUnifiedNativeAd().getMediationAdapterClassName().equals(FlurryAdapter.class.getName().toString()) &&
                        adItem.getUnifiedNativeAd().getAdvertiser() != null
                        && adItem.getUnifiedNativeAd().getAdvertiser().length() > 0) {

                    // For Flurry-mediated ads with an advertiser name, the caption is cut to one
                    // line to make room for the advertiser line; other ads get two caption lines
                    // and no advertiser line.
                    holder.captionView.setMaxLines(1);
                    holder.advertiserView.setText(adItem.getUnifiedNativeAd().getAdvertiser());

                    holder.adView.setAdvertiserView(holder.advertiserView);
                    holder.advertiserView.setVisibility(View.VISIBLE);
                } else{
                    holder.captionView.setMaxLines(2);
                    holder.advertiserView.setVisibility(View.GONE);
                }

                // setting the font
                holder.headlineView.setTypeface(EvlaroApplication.Fonts.robotoBold);
                holder.captionView.setTypeface(EvlaroApplication.Fonts.robotoRegular);
                holder.advertiserView.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                holder.callToActionView.setTypeface(EvlaroApplication.Fonts.robotoBold);
                holder.adLabelView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                // setting the native ads view
                holder.adView.setNativeAd(adItem.getUnifiedNativeAd());

                // Both containers are made visible only after the ad is attached; if an exception
                // is thrown earlier, this step is skipped.
                holder.adWrapper.setVisibility(View.VISIBLE);
                holder.adView.setVisibility(View.VISIBLE);

            }catch(Exception ex){
                // Any failure while binding is logged and the partly filled view is still
                // returned.
                Log.e(TAG, "Exception: ", ex);
            }

        } else {
            // Placeholder row used while no ad is available.
            nativeAdView = inflater.inflate(R.layout.empty_ad, parent, false);
        }
        return nativeAdView;
    }

    /**
     * DealRowHolder
     */
    static class DealRowHolder {

        /*  ================================================================================================================ */
        /*  ========== MEMBER VARIABLES                                    ========== */

        private final ImageView thumbnail;
        private final TextView titleView;
        private final TextView priceView;
        private final TextView stickyView;
        private final TextView scoreView;
        private final TextView repliesView;
        private final TextView dateView;
        private final TextView timeView;
        private final TextView postUserView;
        private final ImageButton lastPostButton;
        /**
         * Set on each bind, but not used inside the holder.
         */
        private Thread thread;
        private int position;
        /**
         * Index 0 to 4 follows thumbnails 1 to 5; the rating loops in getDealView rely on this
         * order and on there being exactly five entries.
         */
        protected List<ImageView> thumbRatings;
        private final LinearLayout thumbsContainer;
        private final LinearLayout stickyWrapper;
        /**
         * Public so it can be reached directly; getDealView toggles it for the read indicator.
         */
        public ImageView readDot;


        /*  ================================================================================================================ */
        /*  ========== CONSTRUCTOR                                      ========== */

        /**
         * Constructor for DealRowHolder
         */
        public DealRowHolder(View dealRowView) {
            // store the references to the various elements
            thumbnail = (ImageView)dealRowView.findViewById(R.id.deal_item_thumbnail);
            titleView = (TextView)dealRowView.findViewById(R.id.deal_item_title);
            priceView = (TextView)dealRowView.findViewById(R.id.deal_row_price);

            stickyView = (TextView)dealRowView.findViewById(R.id.deal_item_sticky);
            scoreView = (TextView)dealRowView.findViewById(R.id.deal_item_score_level);
            repliesView = (TextView)dealRowView.findViewById(R.id.deal_item_replies);
            dateView = (TextView)dealRowView.findViewById(R.id.deal_item_date_divider);
            timeView = (TextView)dealRowView.findViewById(R.id.deal_item_time);
            postUserView = (TextView)dealRowView.findViewById(R.id.deal_item_postname);

            lastPostButton = (ImageButton)dealRowView.findViewById(R.id.deal_last_post_button);

            // for read unread icon
            readDot = (ImageView) dealRowView.findViewById(R.id.read_unread_dot);
            // Thumb ratings list
            thumbRatings = new ArrayList<>();
            // Add each thumb imageviews in the list
            thumbRatings.add((ImageView)dealRowView.findViewById(R.id.deal_thumb_rating_thumbnail_1));
            // Added in display order so that index i is the (i+1)th thumb.
            thumbRatings.add((ImageView)dealRowView.findViewById(R.id.deal_thumb_rating_thumbnail_2));
            thumbRatings.add((ImageView)dealRowView.findViewById(R.id.deal_thumb_rating_thumbnail_3));
            thumbRatings.add((ImageView)dealRowView.findViewById(R.id.deal_thumb_rating_thumbnail_4));
            thumbRatings.add((ImageView)dealRowView.findViewById(R.id.deal_thumb_rating_thumbnail_5));
            // Thumbs ratings group
            thumbsContainer = (LinearLayout)dealRowView.findViewById(R.id.thumbs_container);
            // Stickies wrapper for extending borders with stickies sections
            stickyWrapper = (LinearLayout)dealRowView.findViewById(R.id.deal_item_sticky_wrapper);
        }


        /*  ================================================================================================================ */
        /*  ========== GETTERS/SETTERS                                    ========== */

        public void setThread(Thread thread) {
            this.thread = thread;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Caches the views of one native ad layout so getNativeAdView can fill and register them with
     * the ad view.
     */
    public class NativeAdHolder {
        private final UnifiedNativeAdView adView;
        private final MediaView mediaView;
        private final TextView captionView;
        private final TextView advertiserView;
        private final TextView headlineView;
        private final TextView callToActionView;
        private final RelativeLayout adWrapper;
        private final TextView adLabelView;
        private final LinearLayout parentLayout;

        public NativeAdHolder(View view) {
            adView = (UnifiedNativeAdView)view.findViewById(R.id.native_ad_wrapper);
            adWrapper = (RelativeLayout) view.findViewById(R.id.native_ad);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            mediaView = (MediaView)view.findViewById(R.id.mainImage);
            headlineView = (TextView)view.findViewById(R.id.headline);
            captionView = (TextView) view.findViewById(R.id.caption);
            advertiserView = (TextView)view.findViewById(R.id.advertiser_title);
            // The layout's call-to-action widget is a Button, but it is stored as a TextView
            // because only text and typeface are set on it.
            callToActionView = (Button)view.findViewById(R.id.click_here);
            adLabelView = (TextView)view.findViewById(R.id.ad);
        }
    }
}
