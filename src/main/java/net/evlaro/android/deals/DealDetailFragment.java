/*
 * Shows one deal or forum thread in a scrolling detail screen and keeps it in step with the
 * server. onCreateView fills the header, buttons, description web view and ad slot from mDeal,
 * then onViewCreated attaches the comments and editor-notes child fragments. setDeal and setThread
 * start retrieveDealDetailsThread, whose response runs updateUIafterThreadResponse to refresh
 * mThread, the description, wiki, disclaimer, badges and counts, and then hands the thread to the
 * comments controller. Save and vote taps change mDeal at once, broadcast the changed deal locally
 * and send their requests in the background, with saves batched by a timed worker under favObj and
 * votes serialized through voteQueued and userVote. The paused flag, set in onPause and cleared in
 * onResume, makes a late thread response skip the UI and raise refreshComments instead.
 */
package net.evlaro.android.deals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.crashlytics.android.Crashlytics;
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
import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.Heap;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.categories.CategoryDealFragment;
import net.evlaro.android.forums.AddPostFragment;
import net.evlaro.android.forums.ForumThreadFragment;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.Avatar;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.Post;
import net.evlaro.android.search.SearchActivity;
import net.evlaro.android.search.SearchFragment;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Every outbound tap here goes through the inherited doGetOutClickInfo, which is given a link, a
 * source label such as "threadCTA" or "image", and the deal. As a CommentsListener this fragment
 * lets the comments controller scroll the page and stop the refresh spinner. As a
 * DialogButtonListener it receives the result of the give-reputation dialog that showPostDialog
 * opens.
 */
public class DealDetailFragment extends DealOutclickFragment implements CommentsController.CommentsListener, EditPostDialogFragment.DialogButtonListener {

    /**
     * Milliseconds the favorites worker waits on favObj before it sends the save request. Taps
     * inside this window only overwrite the favorite fields, so one request carries the
     * last state.
     */
    private static final int QUEUE_WAIT_TIME = 3500;
    /**
     * Besides tagging log lines, TAG prefixes the saved-state keys, so the deal is stored under
     * the class name followed by "_mDeal" and the thread under the class name followed by
     * "_mThread".
     */
    private static final String TAG = DealDetailFragment.class.getName();

    /**
     * Keys passed to showVerificationModal, whose switch compares against them to choose the image
     * and message of the verification dialog.
     */
    private static final String GIVE_REP = "give_rep";
    private static final String VOTING = "voting";

    /**
     * Prefixes for the failure logs written by every Retrofit callback in this class.
     */
    private static final String ERROR_MESSAGE = "Error message: ";
    private static final String ERROR_BODY = "Error body: ";

    /**
     * These three flags are static, so they are shared by every instance rather than held per
     * screen. loadingComments is cleared when a thread request returns or fails. refreshComments
     * is raised when a thread response arrives while the screen is paused. jumpToLastPost makes
     * setDeal and setThread request the last page, and a successful response clears it after
     * scrolling to the last post.
     */
    public static boolean loadingComments = false;
    public static boolean refreshComments = false;
    public static boolean jumpToLastPost = false;

    /**
     * Used for the description and disclaimer web views. Each link tapped inside that HTML is
     * routed through doGetOutClickInfo with the source "originalPost" and the current deal from
     * getmDeal.
     */
    public WebViewClient OverLoadedWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "OverLoadedWebViewClient - parse url: " + url);
            view.getSettings().setDomStorageEnabled(true);
            doGetOutClickInfo(url, "originalPost", getmDeal());
            // Returning true stops the WebView from loading the URL itself, so the tapped link
            // opens only through the outclick flow.
            return true;
        }
    };
    /**
     * Thread classification sent as omn.threadType. It stays "unknown" until onCreateView or
     * updateUIafterThreadResponse classifies the deal, and setType can overwrite it from outside.
     */
    protected String type = "unknown";
    /**
     * The page the user arrived from, copied from AnalyticsTracker.currentPage by onResume.
     * Comparing it with the current page on a later resume is how onResume tells a first view
     * apart from a return to the same screen.
     */
    protected String threadViewOrigin = "unknown";

    private View rootView;
    /**
     * Created lazily in onCreateView only for non-local deals and kept across view rebuilds, so
     * onViewCreated re-attaches the same controller and thread responses feed it either a post
     * page or a whole thread.
     */
    private CommentsController commentsFragment;
    /**
     * Created in onCreateView when the deal has editor notes and attached by onViewCreated, which
     * the fragment lifecycle calls after onCreateView returns.
     */
    private EditorNotesFragment editorNotesFragment;
    private EditPostFragment editPostFragment;
    private ImageView mDealImageView;
    private TextView mDealTitleView;
    private TextView mDealPriceView;
    private TextView mDealExtraView;
    private TextView mStoreNameView;
    private ImageView mDealScoreImageView;
    private TextView mDealScoreView;
    private TextView mDealRepliesView;
    private LinearLayout mScoresContainer;
    private Button mSaveButton;
    private Button mShareButton;
    private Button mVoteUpButton;
    private Button mVoteDownButton;
    private LinearLayout mButtonsContainer;
    private CompoundButton button;
    private Button mDealAlertButton;
    private RelativeLayout mDealAlertLayout;
    private RelativeLayout mBuyNowLayout;
    private Button mBuyNowButton;
    private RelativeLayout mDealDescriptionContainer;
    private WebView mDealDescriptionView;
    private TextView mDealDescriptionHeader;
    private TextView mDealDescriptionPostedDate;
    private RelativeLayout mEditorContainer;
    private ImageView mFirstPostAvatarView;
    private TextView mFirstPostUserNameView;
    private TextView mFirstPostUserReputationView;
    private TextView mFirstPostBadgeView;
    private Button mFirstPostGiveRep;
    private View mWikiContainer;
    private ScrollView mScrollView;
    private View mCommentsContainer;
    private WebView mDisclaimerView;
    private View mDisclaimerContainer;
    private LinearLayout dealDetailsEditorNotesDivider;
    private LinearLayout mDealDetailsHeader;
    private TextView mDealBadge;
    private LinearLayout mDealDescriptionContainerDivider;
    private LinearLayout mWikiContainerDivider;
    private TextView mDisclosureText;
    private LinearLayout mDisclosureContainer;
    /**
     * Built from the first wiki post's body in updateUIafterThreadResponse and placed into the
     * community wiki container with a child fragment transaction.
     */
    private WikiPostFragment communityWikiFragment;

    /**
     * Analytics dimensions read by generateThreadViewMap. They are seeded from mDeal in
     * onCreateView, overwritten from each thread response, and can be preset through their
     * setters.
     */
    private String forumName;
    private boolean fireDeal;
    private String primaryCategory;
    private String storeName;
    /**
     * mDeal is the object the screen shows and edits. mThread is the full server thread, set by
     * setThread or by each successful response, and it also receives the vote and score that
     * vote() applies.
     */
    private net.evlaro.android.model.Thread mThread;
    private Deal mDeal;

    /**
     * Holder for the views inside googleAdView, which is the native ad layout inflated once in
     * onCreateView and reused on each ad load.
     */
    private NativeAdHolder mGoogleAdview;
    private View googleAdView;
    private LinearLayout mGoogleAdContainer;
    private AdLoader mAdLoader;
    /**
     * Listeners kept as fields so the AdLoader built in loadAd can call back into this fragment
     * for native and banner results.
     */
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener mUnifiedNativeAdListener;
    private NativeAdOptions mAdOptions;
    private OnPublisherAdViewLoadedListener mPublisherAdViewListener;

    /**
     * True between onPause and onResume. A thread response that arrives while it is true leaves
     * the UI alone and only sets refreshComments.
     */
    private boolean paused = false;
    /**
     * Set only by setThread when neither the thread nor the deal is a fire deal. When true, an
     * empty image hides the whole image frame, and the action bar title is chosen from the thread
     * branch.
     */
    private boolean isThread = false;
    private boolean isHomeAsUpIndicator = true;
    /**
     * Kept in the fragment rather than the view, so a rebuilt view in onCreateView shows "Manage
     * Alerts" again after an alert was added.
     */
    private boolean createdDealAlert = false;
    /**
     * Tab index given by setTab. onCreateView compares it with 3 next to the local-deal check.
     */
    private int currentTab;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The pending vote and pending favorite belong to one screen. The favorite fields are read and
     * written under the static favObj lock.
     */
    private String userVote = null;
    private static final Object voteObj = new Object();
    private String favoriteKind = null;
    private int favoriteDealId = 0;
    private int favoriteSaveAction = -1;
    private static final Object favObj = new Object();
    /**
     * A value of -1 means there is no target post. A positive id, taken from setThread or from an
     * edit event, makes the next successful thread load call loadPostPage with commentPostPage
     * instead of handing the whole thread to the comments controller.
     */
    private int commentPostId = -1;
    private int commentPostPage = -1;

    /**
     * True while a vote request is in flight. sendApiVoteRequest does nothing while it is set, and
     * the response or failure clears it and resends if userVote changed in the meantime.
     */
    private boolean voteQueued = false;
    private boolean isBannerAdsEnabled = false;
    /**
     * True from the moment a favorites worker starts until that worker has sent its request. While
     * it is set, queueSaveApiRequest only overwrites the pending fields.
     */
    private boolean favoriteQueued = false;
    /**
     * Recorded from the configuration each time the view is created.
     */
    private int previousOrientation = Configuration.ORIENTATION_PORTRAIT;

    private TextView promoText;
    private View promoHitBox;
    private LinearLayout promoContainer;
    private LinearLayout mMainContainer;

    /**
     * OVERRIDES
     */

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Deal and Thread are stored as Serializable, so both model classes must stay serializable
        // for this state to survive.
        outState.putSerializable(TAG +"_mDeal", mDeal);
        outState.putSerializable(TAG+"_mThread", mThread);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // The fragment lifecycle runs this after onCreateView and onViewCreated, so the restored
        // deal and thread serve later calls such as onResume, the refresh listener and the vote
        // handlers rather than the view just built.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            mDeal = (Deal) savedInstanceState.getSerializable(TAG + "_mDeal");
            mThread = (net.evlaro.android.model.Thread) savedInstanceState.getSerializable(TAG+"_mThread");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // Child fragments go into this fragment's own containers. replace, rather than add, lets a
        // rebuilt view take the same controller instances without stacking copies.
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (commentsFragment != null) {
            ft.replace(R.id.deal_details_comments_container, commentsFragment);
        }
        if (editorNotesFragment != null) {
            ft.replace(R.id.deal_details_editor_notes_container, editorNotesFragment);
            // A freshly inflated view starts from the layout's own divider visibility, so the
            // divider is shown again whenever notes are attached.
            if (dealDetailsEditorNotesDivider != null) {
                dealDetailsEditorNotesDivider.setVisibility(View.VISIBLE);
            }
        }
        ft.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView");

        // Without a host activity nothing can be inflated or styled, so no view is returned.
        if (getActivity() == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.deal_detail_fragment, container, false);

        // Binding runs here for the base layout and again after the disclaimer stub is inflated,
        // so the later bind can also reach views inside the stub.
        ButterKnife.bind(this, rootView);

        // remember the current orientation
        previousOrientation = getResources().getConfiguration().orientation;

        mScrollView = (ScrollView) rootView.findViewById(R.id.deal_details_scrollview);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.deal_details_swipe_refresh_layout);
        mMainContainer = (LinearLayout) rootView.findViewById(R.id.deal_details_main_container);
        mDealDetailsHeader = (LinearLayout) rootView.findViewById(R.id.deal_details_header);
        mDealImageView = (ImageView) rootView.findViewById(R.id.detail_deal_image);
        mDealTitleView = (TextView) rootView.findViewById(R.id.detail_deal_title);
        mDealPriceView = (TextView) rootView.findViewById(R.id.detail_deal_price);
        mDealExtraView = (TextView) rootView.findViewById(R.id.detail_deal_extra);
        mScoresContainer = (LinearLayout) rootView.findViewById(R.id.deal_details_scores_container);
        mDealScoreImageView = (ImageView) rootView.findViewById(R.id.detail_deal_up_image);
        mDealScoreView = (TextView) rootView.findViewById(R.id.detail_deal_up_votes);
        mDealRepliesView = (TextView) rootView.findViewById(R.id.detail_deal_comments);
        mSaveButton = (Button) rootView.findViewById(R.id.detail_deal_save_button);
        mSaveButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        mShareButton = (Button) rootView.findViewById(R.id.detail_deal_share_button);
        mShareButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        mVoteUpButton = (Button) rootView.findViewById(R.id.detail_deal_vote_up_button);
        mVoteUpButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        mVoteDownButton = (Button) rootView.findViewById(R.id.detail_deal_vote_down_button);
        mVoteDownButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        mButtonsContainer = (LinearLayout) rootView.findViewById(R.id.deal_details_buttons_container);
        promoContainer = (LinearLayout) rootView.findViewById(R.id.promo_container);
        promoText = (TextView) rootView.findViewById(R.id.promo_text);
        promoHitBox = rootView.findViewById(R.id.promo_hit_box);
        mDealBadge = (TextView) rootView.findViewById(R.id.deal_badge);
        mBuyNowButton = (Button) rootView.findViewById(R.id.buy_now_button);
        mBuyNowButton.setTypeface(EvlaroApplication.Fonts.openSansBold);
        mBuyNowLayout = (RelativeLayout) rootView.findViewById(R.id.buy_now_layout);
        mDealAlertLayout = (RelativeLayout) rootView.findViewById(R.id.add_deal_alert_layout);
        mDealAlertButton = (Button) rootView.findViewById(R.id.add_deal_alert_button);
        mDealAlertButton.setTypeface(EvlaroApplication.Fonts.openSansBold);
        mDealDescriptionContainer = (RelativeLayout) rootView.findViewById(R.id.deal_details_section_container);
        mDealDescriptionContainerDivider = (LinearLayout) rootView.findViewById(R.id.deal_details_section_container_divider);
        mDealDescriptionView = (WebView) rootView.findViewById(R.id.deal_details_description);
        mDealDescriptionHeader = (TextView) rootView.findViewById(R.id.deal_details_description_header);
        mDealDescriptionHeader.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        mDealDescriptionPostedDate = (TextView) rootView.findViewById(R.id.deal_details_posted_date);
        mEditorContainer = (RelativeLayout) rootView.findViewById(R.id.deal_detail_editor_container);
        mFirstPostAvatarView = (ImageView) rootView.findViewById(R.id.detail_deal_editor_thumbnail);
        mFirstPostUserNameView = (TextView) rootView.findViewById(R.id.detail_deal_editor_username);
        mFirstPostUserReputationView = (TextView) rootView.findViewById(R.id.detail_deal_editor_reputation);
        mFirstPostBadgeView = (TextView) rootView.findViewById(R.id.detail_deal_editor_badge);
        mFirstPostGiveRep = (Button) rootView.findViewById(R.id.detail_deal_give_rep);
        mDisclosureContainer = (LinearLayout) rootView.findViewById(R.id.deal_detail_disclosure_container);
        mDisclosureText = (TextView) rootView.findViewById(R.id.disclosure_text);
        mDisclosureText.setTypeface(EvlaroApplication.Fonts.openSansItalic);

        mAdOptions = new NativeAdOptions.Builder()
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT)
                .build();

        mGoogleAdContainer = (LinearLayout) rootView.findViewById(R.id.deal_details_ad_100_container);
        // Inflated with no parent so loadAd's native listener can later add it to
        // mGoogleAdContainer. The holder looks up its child views once.
        googleAdView = inflater.inflate(R.layout.google_native_ad_100, null);
        mGoogleAdview = new NativeAdHolder(googleAdView);

        // Reads the Taplytics variable "shouldShowDFPNativeBannerAds" with a default of false. The
        // listener does nothing, so only the value returned by get at this moment decides which ad
        // unit loadAd requests.
        isBannerAdsEnabled = new TaplyticsVar<Boolean>("shouldShowDFPNativeBannerAds", false, new TaplyticsVarListener() {
            @Override
            public void variableUpdated(Object o) {
                //EMPTY - no behaviour for this listener is required
            }
        }).get();

        // The ad is requested before any deal checks, so local deals and a null deal still get an
        // ad slot.
        loadAd(isBannerAdsEnabled ? R.string.google_native_ad_unit_id_100_banner : R.string.google_native_ad_unit_id_100_backfill);

        // Local deals have no comments, wiki, disclaimer, scores or editor section. Their comments
        // controller is never created, so onViewCreated attaches nothing for comments, and
        // pull-to-refresh is disabled.
        if(mDeal != null && mDeal.isLocalDeal()) {
            if (rootView.findViewById(R.id.deal_details_comments_container) != null) {
                rootView.findViewById(R.id.deal_details_comments_container).setVisibility(View.GONE);
            }
            if (rootView.findViewById(R.id.deal_details_community_wiki_container) != null) {
                rootView.findViewById(R.id.deal_details_community_wiki_container).setVisibility(View.GONE);
            }
            if (rootView.findViewById(R.id.deal_details_disclaimer_container) != null) {
                rootView.findViewById(R.id.deal_details_disclaimer_container).setVisibility(View.GONE);
            }
            mScoresContainer.setVisibility(View.GONE);
            mEditorContainer.setVisibility(View.GONE);
            mSwipeRefreshLayout.setEnabled(false);
        } else {
            if (commentsFragment == null) {
                // Created once per fragment. The current mDeal, which may still be null here, is
                // what the controller starts with.
                commentsFragment = CommentsController.newInstance(mDeal);
            }
            ((ViewStub) rootView.findViewById(R.id.deal_details_disclaimer_stub)).setVisibility(View.VISIBLE);
            // Making the ViewStub visible inflates its layout in place, so this second bind and
            // the lookups below can find the disclaimer views it contains.
            ButterKnife.bind(this, rootView);
            mWikiContainer = rootView.findViewById(R.id.deal_details_community_wiki_container);
            mWikiContainerDivider = (LinearLayout) rootView.findViewById(R.id.deal_details_community_wiki_container_divider);
            // The divider is shown early when the deal already says it has a wiki. The wiki
            // container itself becomes visible only when a response brings a non-empty wiki body.
            if (mDeal != null && mDeal.isHasWiki()) {
                mWikiContainerDivider.setVisibility(View.VISIBLE);
            }
            dealDetailsEditorNotesDivider = (LinearLayout) rootView.findViewById(R.id.deal_details_editor_notes_divider);

            mDisclaimerView = (WebView) rootView.findViewById(R.id.deal_details_disclaimer_text);
            mDisclaimerContainer = rootView.findViewById(R.id.deal_details_disclaimer_container);
            // Kept hidden until a thread response carries a disclaimer string.
            mDisclaimerContainer.setVisibility(View.GONE);

            mCommentsContainer = rootView.findViewById(R.id.deal_details_comments_container);
        }

        // Everything below needs a deal. With a null mDeal the header stays as inflated and only
        // the action bar, refresh listener and tracking further down run.
        if (mDeal != null) {

            forumName = mDeal.getForumName();
            fireDeal = mDeal.isFireDeal();
            primaryCategory = mDeal.getPrimaryCategory();
            storeName = mDeal.getStoreName();
            // The checks run in a fixed order, so a deal that is both local and featured is typed
            // "Local", and a featured front-page deal is typed "Featured".
            if(mDeal.isLocalDeal()){
                type = "Local";
            } else if (mDeal.isFeaturedDeal()) {
                type = "Featured";
            } else if (mDeal.isFrontPage()) {
                type = "Frontpage";
            } else if (mDeal.isPopularDeal()) {
                type = "Popular";
            } else{
                type = "thread";
            }

            mDealTitleView.setText(mDeal.getTitle());
            mDealTitleView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
            // The title becomes a link only when the deal has a non-empty outgoing link. Like
            // every listener here, the tap is first reported to Heap.
            if (mDeal.getOutgoingLink() != null && !mDeal.getOutgoingLink().equals("")) {
                mDealTitleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        doGetOutClickInfo(mDeal.getOutgoingLink(), "threadTitle", mDeal);
                    }
                });
            }

            // sets correct button img asset based on saved state
            updateSaveButton(mDeal);

            // sets correct button img asset based on vote state
            updateVoteButtons(mDeal);

            // Colors arrive as hex digits without the leading '#', so "ff0000" is parsed as
            // "#ff0000". A promo without text hides the container and removes the tap handler.
            if (mDeal.getTextBadgeText() != null && !mDeal.getTextBadgeText().isEmpty()) {
                promoText.setText(mDeal.getTextBadgeText());
                if (mDeal.getTextBadgeColor() != null && !mDeal.getTextBadgeColor().isEmpty()) {
                    promoText.setTextColor(Color.parseColor("#" + mDeal.getTextBadgeColor()));
                }
                promoContainer.setVisibility(View.VISIBLE);
                promoHitBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HeapInternal.captureClick(view);
                        // A new dialog is built on each tap. The transparent window background
                        // lets the promo layout's own shape show instead of the default dialog
                        // frame.
                        final Dialog promoDialog = new Dialog(getActivity());
                        View promoModalContent = getActivity().getLayoutInflater()
                                .inflate(R.layout.promo_modal, null);

                        promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        promoDialog.setContentView(promoModalContent);
                        promoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        TextView promoModalText = (TextView) promoModalContent.findViewById(R.id.promo_modal_text);
                        promoModalText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
                        // Modal text and color change only when the deal supplies them, and
                        // otherwise the layout's defaults stay.
                        if (mDeal.getModalText() != null && !mDeal.getModalText().isEmpty()) {
                            promoModalText.setText(mDeal.getModalText());
                        }
                        if (mDeal.getModalTextColor() != null && !mDeal.getModalTextColor().isEmpty()) {
                            promoModalText.setTextColor(Color.parseColor("#" + mDeal.getModalTextColor()));
                        }
                        ImageView closeIcon = (ImageView) promoModalContent.findViewById(R.id.close_promo_modal);
                        closeIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HeapInternal.captureClick(view);
                                if(promoDialog != null) {
                                    promoDialog.dismiss();
                                }
                            }
                        });
                        promoDialog.show();
                    }
                });
            } else {
                promoContainer.setVisibility(View.GONE);
                promoHitBox.setOnClickListener(null);
            }

            // An expired deal shows its flag badge only when the flag text is non-empty, and the
            // alert button appears only if the buy-now button is also enabled.
            if (mDeal.isExpired()) {
                if (!mDeal.getFlagText().isEmpty()) {
                    mDealBadge.setVisibility(View.VISIBLE);
                    mDealBadge.setText(mDeal.getFlagText());
                    mDealBadge.setTextColor(Color.parseColor("#" + mDeal.getFlagTextColor()));
                    ((GradientDrawable) mDealBadge.getBackground()).setColor(Color.parseColor("#" + mDeal.getFlagBackgroundColor()));
                    if (mDeal.isShowBuyNowButton()) {
                        mDealAlertLayout.setVisibility(View.VISIBLE);
                        mDealAlertButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                HeapInternal.captureClick(view);
                                // The button's label decides the mode. "Add Deal Alert" creates an
                                // alert, and any other label, such as "Manage Alerts" after
                                // addDealAlert ran, opens the alerts list.
                                if (mDealAlertButton.getText().equals("Add Deal Alert")) {
                                    Log.d(TAG, "add deal alert success");
                                    Toast.makeText(getActivity().getApplicationContext(), "Adding Deal Alert", Toast.LENGTH_SHORT).show();
                                    addDealAlert();
                                } else {
                                    try {
                                        // The alerts screen is loaded by class name. A missing
                                        // class, a failed instantiation or a failed cast is logged
                                        // to Crashlytics and nothing opens.
                                        Class fragmentClass = Class.forName("net.evlaro.android.more.dealalerts.DealAlertsFragment");
                                        Fragment fragment = (Fragment) fragmentClass.newInstance();
                                        ((DealOutclickFragment) fragment).setParent(DealDetailFragment.this);
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        // The container depends on the host, so search keeps its
                                        // own fragment area. The entry is added to the back stack
                                        // as "DealAlertsFragment".
                                        if (getActivity() instanceof SearchActivity) {
                                            ft.replace(R.id.search_fragment, fragment).addToBackStack("DealAlertsFragment");
                                        } else {
                                            ft.replace(R.id.tab_fragment, fragment).addToBackStack("DealAlertsFragment");
                                        }
                                        ft.commit();
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                }
                            }
                        });
                    }
                }
            }else{
                // A live deal has its buy-now area's padding removed.
                mBuyNowLayout.setPadding(0, 0, 0, 0);
            }

            // Restores the label set by addDealAlert when the view is rebuilt after an alert was
            // already created.
            if (createdDealAlert) {
                mDealAlertButton.setBackgroundResource(R.drawable.btn_manage);
                mDealAlertButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.grey_33));
                mDealAlertButton.setText("Manage Alerts");
            }

            if (mDeal.isShowBuyNowButton()) {
                // A custom label replaces the default only when non-empty. A deal whose buy-now
                // button is enabled but has no link keeps the button without a tap handler.
                if (mDeal.getCustomBuyNowText() != null && !mDeal.getCustomBuyNowText().equals("")) {
                    mBuyNowButton.setText(mDeal.getCustomBuyNowText());
                }
                if (mDeal.getOutgoingLink() != null && !mDeal.getOutgoingLink().equals("")) {
                    mBuyNowButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            HeapInternal.captureClick(v);
                            doGetOutClickInfo(mDeal.getOutgoingLink(), "threadCTA", mDeal);
                            Log.d(TAG, "out going link: " + mDeal.getOutgoingLink());
                        }
                    });
                }
            }else{
                mBuyNowButton.setVisibility(View.GONE);
            }

            // With voting off, both vote buttons and the score are removed and the row's weight
            // sum drops to 2 for the buttons still visible.
            if (!mDeal.isShowVoting()) {
                mVoteUpButton.setVisibility(View.GONE);
                mVoteDownButton.setVisibility(View.GONE);
                mButtonsContainer.setWeightSum(2);
                mDealScoreImageView.setVisibility(View.GONE);
                mDealScoreView.setVisibility(View.GONE);
            } else {
                mVoteUpButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        vote("thumbup");
                    }
                });
                mVoteDownButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        vote("thumbdown");
                    }
                });
            }
            // A thread without an image hides the whole frame. A deal that is not a thread always
            // attempts the load, even with an empty image.
            if (isThread && (mDeal.getImage() == null || mDeal.getImage().equals(""))) {
                ((FrameLayout) rootView.findViewById(R.id.detail_deal_image_frame)).setVisibility(View.GONE);
                mDealImageView.setVisibility(View.GONE);
            } else {
                try {
                    Picasso.with(getActivity().getApplicationContext())
                            .load(mDeal.getImage())
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                            .into(mDealImageView, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    // If the https image load fails, the same image is retried
                                    // over http with the app icon as placeholder. This second
                                    // request loads into the same image view.
                                    if (mDealImageView == null) return;
                                    // The check above stops here when onDestroyView has already
                                    // nulled the image view, so a failure that arrives after the
                                    // view is gone does not start the retry.
                                    Picasso.with(getActivity().getApplicationContext())
                                            .load(mDeal.getImage().replace("https", "http"))
                                            .error(R.drawable.ic_sd)
                                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                                            .into(mDealImageView);
                                }
                            });

                } catch (Exception ex) {
                }
            }
            // The image is tappable only when both an image and an outgoing link exist, and the
            // tap is reported with the source "image".
            if (mDeal.getImage() != null && !mDeal.getImage().equals("") && mDeal.getOutgoingLink() != null && !mDeal.getOutgoingLink().equals("")) {
                mDealImageView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        doGetOutClickInfo(mDeal.getOutgoingLink(), "image", mDeal);
                    }
                });
            }
            // The price is shown through prefixDollar and also opens the outgoing link with the
            // source "threadPrice".
            mDealPriceView.setText(EvlaroUtils.prefixDollar(mDeal.getPrice()));
            mDealPriceView.setTypeface(EvlaroApplication.Fonts.openSansBold);
            if (mDeal.getOutgoingLink() != null && !mDeal.getOutgoingLink().equals("")) {
                mDealPriceView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        doGetOutClickInfo(mDeal.getOutgoingLink(), "threadPrice", mDeal);
                    }
                });
            }
            mDealExtraView.setText(mDeal.getExtra());
            mDealExtraView.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);
            // A store name replaces the extra text entirely, so store "Shop" shows " at Shop" and
            // the extra is not shown.
            if (mDeal.getStoreName() != null && !mDeal.getStoreName().equals("")) {
                mDealExtraView.setText(" at " + mDeal.getStoreName());
            }
            mDealScoreView.setText(String.valueOf(mDeal.getScore()));
            mDealRepliesView.setText(String.valueOf(mDeal.getNumReplies()));
            if (currentTab == 3 || mDeal.isLocalDeal()) {
                mSwipeRefreshLayout.setOnRefreshListener(null);
            }
            Log.d(TAG, "mDeal.isFavorite() " + mDeal.isFavorite());

            // The save button is always wired, and each tap toggles the favorite through
            // saveToFavorites.
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HeapInternal.captureClick(v);
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    saveToFavorites();
                }
            });

            // INVISIBLE rather than GONE keeps the share button's space, so the button row keeps
            // its layout.
            if (!mDeal.isShowSharing()) {
                mShareButton.setVisibility(View.INVISIBLE);
            } else {
                mShareButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        shareDeal();
                    }
                });
            }

            try {
                String dealDescription = mDeal.getBody();
                // The body is wrapped in a full HTML page with the article script, stylesheet and
                // an image rule that keeps images within the view width. It is then Base64-encoded
                // and loaded with the "base64" encoding.
                if (dealDescription != null && !dealDescription.equals("")) {
                    mDealDescriptionView.setWebViewClient(OverLoadedWebViewClient);
                    SDWebView.clearAppViewCookie(getActivity(), mDealDescriptionView);
                    // The midnight theme wraps the body in grey text with blue links and paints
                    // the web view with the dark grey_30 color.
                    if (AppPreferences.midnightTheme) {
                        String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + dealDescription + "</div></body></html>";
                        String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                        mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                        mDealDescriptionView.getSettings();
                        mDealDescriptionView.setBackgroundColor(getResources().getColor(R.color.grey_30));
                    } else {
                        String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + dealDescription + "</body></html>";
                        String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                        mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                    }
                } else {
                    // An empty or missing body removes the description block and its divider.
                    mDealDescriptionContainer.setVisibility(View.GONE);
                    mDealDescriptionContainerDivider.setVisibility(View.GONE);
                }
                mDealDescriptionHeader.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                mDealDescriptionPostedDate.setTypeface(EvlaroApplication.Fonts.openSansRegular);
                // The posted time is shown as a relative "Posted ..." string built from the deal's
                // posted time.
                mDealDescriptionPostedDate.setText("Posted " + EvlaroUtils.timeAgoFromString(mDeal.getTimePosted()));
            } catch (Exception ex) {
                Log.e(TAG, "Trying to catch errors on Nexus devices - ex: " + ex, ex);
            }

            // Only deals in forum 9 or forum 30 show the disclosure block, and
            // updateUIafterThreadResponse later chooses which disclosure text it holds.
            if (mDeal.getForumId() == 9 || mDeal.getForumId() == 30) {
                mDisclosureContainer.setVisibility(View.VISIBLE);
            }

            mFirstPostBadgeView.setText(getResources().getString(R.string.original_poster));
            mFirstPostBadgeView.setTextColor(getResources().getColor(R.color.White));
            mFirstPostUserNameView.setText(mDeal.getPostUserName());
            // Reputation is shortened by formatCountK before the "reputation points" label is
            // appended.
            mFirstPostUserReputationView.setText(EvlaroUtils.formatCountK(mDeal.getPostUserReputation()) + " " + getResources().getString(R.string.reputation_points));
            Avatar avatar = mDeal.getAvatar();
            if (avatar != null) {
                String avatarUrl = avatar.getUrl();
                Log.d(TAG, "first post - avatarUrl: " + avatarUrl);
                try {
                    Picasso.with(getActivity().getApplicationContext())
                            .load(avatarUrl)
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                            .into(mFirstPostAvatarView);
                } catch (Exception ex) {
                    // If avatar is missing ignore it
                }

            }
            // Editors get an "Edit" button that opens the first post of mThread in the comments
            // controller, so this tap needs a loaded thread with at least one first post.
            if (mDeal.isCanEdit()) {
                mFirstPostGiveRep.setText("Edit");
                mFirstPostGiveRep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        commentsFragment.editPost(mThread.getFirstPost().get(0));
                    }
                });
            } else {
                // Other users get a give-reputation dialog with action code 3. The hint names the
                // poster, and POST_ID carries the post that onDialogButtonClick later sends to
                // sendGiveReputation.
                mFirstPostGiveRep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        Bundle arguments = new Bundle();
                        arguments.putString("text_hint", getResources().getString(R.string.give_rep_to) + mDeal.getPostUserName() + getResources().getString(R.string.ellipsis));
                        arguments.putString("button_label", getResources().getString(R.string.give_rep));
                        arguments.putInt("POST_ID", mDeal.getPostId());
                        showPostDialog(3, arguments);
                    }
                });
            }

            try {
                String editorNotes = mDeal.getEditorNotes();
                if (editorNotes != null && !editorNotes.equals("")) {
                    // The notes fragment is only created here. onViewCreated, which runs after
                    // this method returns, is what places it in its container.
                    editorNotesFragment = EditorNotesFragment.newInstance(mDeal);
                    if (dealDetailsEditorNotesDivider != null) {
                        dealDetailsEditorNotesDivider.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Trying to catch errors on Nexus devices - ex: " + ex, ex);
            }
        }

        if (isThread) {
            // isThread is set only in setThread, which also stored this object in mDeal, and the
            // thread flags choose the title in the order front page, popular, featured, then plain
            // thread.
            net.evlaro.android.model.Thread thread = (net.evlaro.android.model.Thread) mDeal;
            if (getActivity().getActionBar() != null) {
                if (thread.isFrontPage()) {
                    getActivity().getActionBar().setTitle(getResources().getString(R.string.frontpage_deal));
                } else if (thread.isPopularDeal()) {
                    getActivity().getActionBar().setTitle(getResources().getString(R.string.popular_deal));
                } else if (thread.isFeaturedDeal()) {
                    getActivity().getActionBar().setTitle(getResources().getString(R.string.featured_deal));
                } else {
                    getActivity().getActionBar().setTitle(getResources().getString(R.string.thread));
                }
            }
        } else {
            if (mDeal != null) {
                if (getActivity().getActionBar() != null) {
                    // For a deal, the first matching flag wins, and a deal with none of these
                    // flags keeps the current title.
                    if (mDeal.isFeaturedDeal()) {
                        getActivity().getActionBar().setTitle(getResources().getString(R.string.featured_deal));
                    } else if (mDeal.isFrontPage()) {
                        getActivity().getActionBar().setTitle(getResources().getString(R.string.frontpage_deal));
                    } else if (mDeal.isLocalDeal()) {
                        getActivity().getActionBar().setTitle(getResources().getString(R.string.local_deal));
                    } else if (mDeal.isPopularDeal()) {
                        getActivity().getActionBar().setTitle(getResources().getString(R.string.popular_deal));
                    }
                }
            }
        }
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setHomeButtonEnabled(true);
        }
        // Pull-to-refresh reloads the thread page mThread is on. Before a thread has loaded it
        // does nothing, and the spinner is stopped by the response, the failure or
        // onCommentsLoaded.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (mThread != null) {
                    retrieveDealDetailsThread(mThread.getCurrentPage());
                }
            }
        });
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
        }
        // Under the main navigation host, the search panel is closed when the detail opens.
        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).dismissSearchPanel();
        }
        // The screen view goes to Google Analytics and to Firebase Analytics under the name
        // "Thread Details".
        EvlaroApplication.tracker.setScreenName("Thread Details");

        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Thread Details", getClass().getName());

        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // software layer on Nexus devices
        if (android.os.Build.MODEL.toUpperCase().indexOf("NEXUS") != -1) {
            rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The deal is marked read once the view is built.
        EvlaroUtils.markDealRead(getContext(), mDeal);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        int id = item.getItemId();

        if (id == android.R.id.home) {
            Log.d(TAG, "Up Caret Pressed");
            // When opened from AddPostFragment, Up returns past the thread screen. The back stack
            // is searched from the top for "ForumThreadFragment" and popped inclusively, so
            // entries [A, ForumThreadFragment, X, Y] leave only [A]. Without a match, one entry is
            // popped.
            if (getParent() != null && getParent() instanceof AddPostFragment) {
                int popBackStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
                boolean isPoppedBack = false;

                for (int i = popBackStackCount; i >= 0; --i) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("ForumThreadFragment")) {
                        getActivity().getSupportFragmentManager().popBackStack(i, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        isPoppedBack = true;
                        break;
                    }
                }

                if (!isPoppedBack) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                return true;
            } else {
                // pageChangeTrigger is set to 3 when going Up would land on the deals list. That
                // happens either when this is the only back stack entry, or when the entry below
                // it is named "DealsFragment".
                int popBackStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                if (popBackStackCount > 0) {
                    if (popBackStackCount == 1) {
                        AnalyticsTracker.pageChangeTrigger = 3;
                    } else {
                        // With three entries, the entry at index 1 is the one below this screen,
                        // and if it is named "DealsFragment" the trigger is set.
                        if (getActivity().getSupportFragmentManager().getBackStackEntryAt(popBackStackCount - 2).getName().equals("DealsFragment")) {
                            AnalyticsTracker.pageChangeTrigger = 3;
                        }
                    }
                }
                // With more than one entry the top is popped directly. With one or none,
                // onBackPressed picks the route from the parent fragment.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    onBackPressed();
                }
            }
        }

        return true;
    }


    /**
     * METHODS
     */
    public void setActionBarTitle(String title) {

    }

    public void setHomeAsUpIndicator(boolean show) {
        isHomeAsUpIndicator = show;
    }

    /**
     * Stores the deal and starts a thread load at once. With jumpToLastPost and a known thread,
     * the last page number is requested, and otherwise page 0 is passed.
     */
    public void setDeal(final Deal deal) {
        Log.d(TAG, "setDeal");

        mDeal = deal;

        // jump to the last page when requested
        if (jumpToLastPost && mThread != null) {
            Log.d(TAG, "mThread.getNumPages(): " + mThread.getNumPages());
            retrieveDealDetailsThread(mThread.getNumPages());
        } else {
            retrieveDealDetailsThread(0);
        }
    }

    public void setJumpToLastPost(boolean flag) {
        jumpToLastPost = flag;
    }

    /**
     * Needs either a Thread argument or an mThread set earlier, because the comment target and
     * page are read from mThread right away. The comment post id and page recorded here steer the
     * comments controller once the load returns.
     */
    public void setThread(final Deal deal) {
        mDeal = deal;
        if (deal instanceof net.evlaro.android.model.Thread) {
            mThread = (net.evlaro.android.model.Thread) deal;
        }
        commentPostId = mThread.getCommentPostId();
        commentPostPage = mThread.getCurrentPage();

        // not a fire deal: show it as a thread
        if (!mThread.isFireDeal() && !mDeal.isFireDeal()) {
            isThread = true;
        }

        // jump to the last page when requested
        if (jumpToLastPost) {
            retrieveDealDetailsThread(mThread.getNumPages());
        } else {
            retrieveDealDetailsThread(0);
        }

    }

    public void setTab(int currentTab) {
        this.currentTab = currentTab;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Read by OverLoadedWebViewClient so links in the description carry the deal as it is at the
     * moment of the tap.
     */
    public Deal getmDeal(){
        return mDeal;
    }

    public void setmDeal(Deal mDeal) {
        this.mDeal = mDeal;
    }

    /**
     * Returns false when no deal is set.
     */
    public boolean isFeatured() {
        return mDeal != null && mDeal.isFeaturedDeal();
    }

    public void setForumName(String forumName) {
        this.forumName = forumName;
    }

    public void setFireDeal(boolean fireDeal) {
        this.fireDeal = fireDeal;
    }

    public void setPrimaryCategory(String primaryCategory) {
        this.primaryCategory = primaryCategory;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    // build the outclick analytics data for the deal
    public Map prepOutclickData(String link, String type, String extra) {
        String pageNamePrefix = "App:" + ((AppConfig.liteMode) ? "" : "" ) + "ThreadDetails" + ":";
        String pageName = pageNamePrefix;
        if (AnalyticsTracker.currentPage.equals("Top Deals")) {
            pageName = "App:Top Deals:" + ((AppConfig.liteMode) ? "" : "" ) + "ThreadDetails" + ":";
        }
        if (extra != null) {
            pageName = pageName + extra;
        }
        // The origin in the map is the page the user is on now, not threadViewOrigin.
        Map<String, Object> data = generateThreadViewMap(AnalyticsTracker.currentPage);
        data.put("originalURL", link);
        data.put("omn.outclickType", type);
        data.put("omn.pageName", pageName);

        return data;
    }

    /**
     * Needs a non-null mDeal. For thread 123 the map holds omn.threadId 123 and "&&products"
     * ";123", alongside forum, type, fire-deal "Yes"/"No", category and store.
     */
    protected Map<String, Object> generateThreadViewMap(String origin) {
        Map<String, Object> threadView = new HashMap<>();
        threadView.put("origin", origin);
        threadView.put("omn.forumName", forumName);
        threadView.put("omn.threadType", type);
        threadView.put("omn.isFireDeal", fireDeal ? "Yes" : "No");
        threadView.put("omn.threadId", mDeal.getThreadId());
        threadView.put("omn.primaryCategory", primaryCategory);
        threadView.put("omn.primaryStore", storeName);
        threadView.put("&&products", ";" + mDeal.getThreadId());

        // Checkout is reported as displayed only when it is available and either forced for this
        // deal or one of the new-user or returning-user checks in EvlaroUtils passes.
        if (!mDeal.isCheckout()) {
            threadView.put("omn.checkout.isAvailable", "No");
            threadView.put("omn.checkout.isDisplayed", "No");
        } else {
            threadView.put("omn.checkout.isAvailable", "Yes");
            if (mDeal.isCheckoutForced() || EvlaroUtils.isCheckoutNewUser() || EvlaroUtils.isCheckoutReturningUser()) {
                threadView.put("omn.checkout.isDisplayed", "Yes");
            } else {
                threadView.put("omn.checkout.isDisplayed", "No");
            }
        }

        return threadView;
    }

    /**
     * LIFECYCLE methods
     */

    @Override
    public void onDestroyView() {
        // Outside lite mode the view references are dropped, so callbacks that arrive after the
        // view is gone and check for null, such as the image retry and the score update, skip
        // their view work.
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");

        if (!AppConfig.liteMode) {
            mSwipeRefreshLayout = null;
            mScrollView = null;
            mDealImageView = null;
            mDealTitleView = null;
            mDealPriceView = null;
            mDealExtraView = null;
            mDealScoreImageView = null;
            mDealScoreView = null;
            mDealRepliesView = null;
            mStoreNameView = null;
            mMainContainer = null;
            mScoresContainer = null;
            mDealDescriptionContainer = null;
            mDealDescriptionView = null;
            mDealDescriptionHeader = null;
            mDealDescriptionPostedDate = null;
            mEditorContainer = null;
            mFirstPostAvatarView = null;
            mFirstPostUserNameView = null;
            mFirstPostUserReputationView = null;
            mFirstPostBadgeView = null;
            mFirstPostGiveRep = null;
            mWikiContainer = null;
            mSaveButton = null;
            mShareButton = null;
            mVoteUpButton = null;
            mVoteDownButton = null;
            mButtonsContainer = null;
            mBuyNowButton = null;
            mCommentsContainer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Otto delivers events such as EditPostEvent only between onStart and onStop, because the
        // fragment is registered and unregistered in this pair.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        // In lite mode neither the Heap property nor the paused flag changes.
        if (AppConfig.liteMode) return;

        // Removes the Heap event property that onResume adds, so events from other screens do not
        // carry it.
        Heap.removeEventProperty("Redesigned Deal Details");

        paused = true;

        // Leaving the screen stops a running refresh spinner. A response that arrives later sees
        // paused and skips the UI.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (AppConfig.liteMode) return;

        Map<String, String> properties = new HashMap<>();
        // Every Heap event while this screen is resumed carries "Redesigned Deal Details" =
        // "false" until onPause removes it.
        properties.put("Redesigned Deal Details", "false");

        Heap.addEventProperties(properties);

        final Fragment parent = getParent();

        if (getActivity() instanceof NavigationPage) {
            NavigationPage navigationPage = (NavigationPage) getActivity();
            // The bottom tab follows the parent: deals or no parent select Deals, a thread parent
            // selects Forums, and a FavoritesListFragment entry just below the top, with more than
            // two entries on the back stack, selects Profile.
            if ((parent instanceof DealsFragment) || parent == null) {
                navigationPage.selectDealsTab();
            } else if (parent instanceof ForumThreadFragment) {
                navigationPage.selectForumsTab();
            } else {
                FragmentManager fm = navigationPage.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 2 && fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName().equals("FavoritesListFragment")) {
                    navigationPage.selectProfileTab();
                }
            }
        } else if (getActivity() instanceof SearchActivity) {
            SearchActivity searchActivity = (SearchActivity) getActivity();
            // The search toolbar is hidden in either case, and its current shown state is passed
            // along as the argument.
            if (searchActivity.getToolbarShown()) {
                searchActivity.hideSearchToolbar(true);
            } else {
                searchActivity.hideSearchToolbar(false);
            }
        }

        paused = false;

        // Needs mDeal, because the page name is the deal title.
        String pageName = mDeal.getTitle();

        // On the first resume the origin still holds "unknown", so the else branch records the
        // current page as origin. Arriving from "Top Deals" tracks "App:Top
        // Deals:ThreadDetails:<title>". A later resume while the current page is still "Top Deals"
        // matches and tracks "App:ThreadDetails:<title>" with origin "appDefault".
        if (threadViewOrigin.equals(AnalyticsTracker.currentPage)) {
            if (!threadViewOrigin.equals("unknown")) {
                Map<String, Object> data = generateThreadViewMap("appDefault");
                data.put("omn.pageName", "App:ThreadDetails:" + pageName);
                data.put("omn.siteSection", "ThreadDetails");
                AnalyticsTracker.trackState("App:ThreadDetails:" + pageName, data);
            } else {
                // Reached only when both the recorded origin and the current page are "unknown".
                Map<String, Object> data = generateThreadViewMap(threadViewOrigin);
                if (threadViewOrigin.equals("Top Deals")) {
                    data.put("omn.pageName", "App:Top Deals:ThreadDetails:" + pageName);
                } else {
                    data.put("omn.pageName", "App:ThreadDetails:" + pageName);
                }
                data.put("omn.siteSection", "ThreadDetails");
                if (threadViewOrigin.equals("Top Deals")) {
                    AnalyticsTracker.trackState("App:Top Deals:ThreadDetails:" + pageName, data);
                } else {
                    AnalyticsTracker.trackState("App:ThreadDetails:" + pageName, data);
                }
            }
        } else {
            threadViewOrigin = AnalyticsTracker.currentPage;
            Map<String, Object> data = generateThreadViewMap(threadViewOrigin);
            if (threadViewOrigin.equals("Top Deals")) {
                data.put("omn.pageName", "App:" + "Top Deals:" + "ThreadDetails:" + pageName);
            } else {
                data.put("omn.pageName", "App:ThreadDetails:" + pageName);
            }
            data.put("omn.siteSection", "ThreadDetails");

            if (threadViewOrigin == "search") {
                data.put("omn.search.method", AnalyticsTracker.searchMethod);
            }

            if (threadViewOrigin.equals("Top Deals")) {
                AnalyticsTracker.trackState("App:Top Deals:ThreadDetails:" + pageName, data);
            } else {
                AnalyticsTracker.trackState("App:ThreadDetails:" + pageName, data);
            }
        }
    }

    /**
     * RESPONSE
     */
    private void retrieveDealDetailsThread(int page) {
        // Does nothing for local deals or when no user is logged in, because both the request and
        // every UI refresh that follows it depend on it.
        Log.d(TAG, "retrieveDealDetailsThread2");
        // Only call API if is not a local deal
        if (!mDeal.isLocalDeal()) {
            int threadId = mDeal.getThreadId();
            if (AppPreferences.authKey != null) {
                ServiceHelper.getService().getThread(threadId, page, "android", ServiceHelper.getServiceUrl(), AppPreferences.authKey,
                        EvlaroUtils.getTimestampToken(), ServiceHelper.getVersionCode(), new Callback<net.evlaro.android.model.Thread>() {
                            @Override
                            public void success(net.evlaro.android.model.Thread thread, Response response) {
                                // The auth error check comes before the null check. A null thread
                                // body skips it and reaches the null check below.
                                if (thread != null && "error".equals(thread.getStatus()) && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                } else {
                                    // A response for a fragment that has been removed is dropped
                                    // without touching the UI.
                                    if (isAdded()) {
                                        if (thread != null) {
                                            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                                mSwipeRefreshLayout.setRefreshing(false);
                                            }
                                            if (!paused) {
                                                updateUIafterThreadResponse(thread);
                                                // A stored target post takes precedence over the
                                                // whole thread, so after an edit the controller
                                                // loads the edited post's page.
                                                if (commentsFragment != null) {
                                                    if (commentPostId > 0) {
                                                        commentsFragment.loadPostPage(commentPostId, commentPostPage);
                                                    } else {
                                                        commentsFragment.setThread(thread);
                                                    }
                                                    // The jump happens once. The flag is cleared so
                                                    // later refreshes keep the user's position.
                                                    if (jumpToLastPost && mThread != null) {
                                                        jumpToLastPost = false;
                                                        commentsFragment.scrollToLastPost();
                                                    }
                                                }
                                            } else {
                                                // The UI is not updated while paused. The static
                                                // flag records that fresher comments exist.
                                                refreshComments = true;
                                            }
                                        }
                                    }
                                    loadingComments = false;
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Log.d(TAG, "failure");
                                // On failure the loading flag and spinner are cleared and the
                                // error is logged. Nothing shown on screen changes.
                                loadingComments = false;
                                if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                                Log.d(TAG, ERROR_MESSAGE + error.getMessage());
                            }
                        });
            }
        }
    }

    /**
     * Needs the save button to exist. Icon, label and text color all follow isFavorite, so a saved
     * deal shows the saved icon, the saved label and blue_sd text.
     */
    public void updateSaveButton(Deal deal) {
        int iconSave = deal.isFavorite() ? R.drawable.ic_saved : R.drawable.ic_save;
        String buttonLabel = deal.isFavorite() ? getString(R.string.label_saved) : getString(R.string.label_save);
        int buttonTextColor = deal.isFavorite() ? R.color.blue_sd : R.color.grey_99;
        mSaveButton.setCompoundDrawablesWithIntrinsicBounds(0, iconSave, 0, 0);
        mSaveButton.setText(buttonLabel);
        mSaveButton.setTextColor(getResources().getColor(buttonTextColor));
    }

    /**
     * Reads the vote from the given deal but writes the flags onto mDeal, and both callers here
     * pass mDeal. A vote of 1 selects up, -1 selects down, and 0 or any other value leaves both
     * unselected.
     */
    public void updateVoteButtons(Deal deal) {
        int vote = deal.getVote();
        mDeal.setHasVotedUp(vote == 1);
        mDeal.setHasVotedDown(vote == -1);

        int drawableResId = (mDeal.isHasVotedUp()) ? R.drawable.ic_deal_details_vote_up_selected : R.drawable.ic_deal_details_vote_up_unselected;
        if (mVoteUpButton != null) {
            mVoteUpButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
        }
        drawableResId = (mDeal.isHasVotedDown()) ? R.drawable.ic_deal_details_vote_down_selected : R.drawable.ic_deal_details_vote_down_unselected;
        if (mVoteDownButton != null) {
            mVoteDownButton.setCompoundDrawablesWithIntrinsicBounds(0, drawableResId, 0, 0);
        }
    }

    private void updateUIafterThreadResponse(net.evlaro.android.model.Thread thread) {
        // Each response replaces mThread, and its forum, fire, category and store values become
        // the analytics fields.
        mThread = thread;

        forumName = mThread.getForumName();
        fireDeal = mThread.isFireDeal();
        primaryCategory = mThread.getPrimaryCategory();
        storeName = mThread.getStoreName();
        // Checkout flags are copied onto mDeal because generateThreadViewMap reads them from
        // mDeal.
        mDeal.setCheckout(mThread.isCheckout());
        mDeal.setCheckoutForced(mThread.isCheckoutForced());
        // A deal already typed "Featured" keeps that type. Otherwise the thread's flags decide in
        // the order local, front page, popular, then thread.
        if (!type.equals("Featured")) {
            if(mThread.isLocalDeal()){
                type = "Local";
            } else if (mThread.isFrontPage()) {
                type = "Frontpage";
            } else if (mThread.isPopularDeal()) {
                type = "Popular";
            } else {
                type = "thread";
            }
        }

        // The buy-now tap is rewired to the thread's link, while the analytics still receive
        // mDeal.
        if (mThread.getOutgoingLink() != null && !mThread.getOutgoingLink().equals("")) {
            mBuyNowButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HeapInternal.captureClick(v);
                    Log.d(TAG, "thread out going link: " + mThread.getOutgoingLink());
                    doGetOutClickInfo(mThread.getOutgoingLink(), "threadCTA", mDeal);
                }
            });
        }

        String storeName = thread.getStoreName();
        // A non-empty store from the thread replaces the extra line with " at <store>" and is also
        // written onto mDeal.
        if (storeName != null && !storeName.equals("")) {
            mDealExtraView.setText(" at " + storeName);
            mDeal.setStoreName(storeName);
        }

        if (mThread.getForumId() == 9 || mThread.getForumId() == 30) {
            boolean isCreditCard = false;
            // Each category is a map, and its "id" is read as a double. Categories [{id: 9609.0}]
            // select the credit-card disclosure text, and any other list selects the general text.
            if (mThread.getCategories() != null && mThread.getCategories().size() > 0) {
                int categoryCount = mThread.getCategories().size();
                for (int i = 0; i < categoryCount; i++) {
                    if (mThread.getCategories().get(i) != null && ((Map) mThread.getCategories().get(i)).containsKey("id") && (double) ((Map) mThread.getCategories().get(i)).get("id") == 9609) {
                        isCreditCard = true;
                        break;
                    }
                }
            }
            if (isCreditCard) {
                mDisclosureText.setText(R.string.credit_card_disclosure_text);
            } else {
                mDisclosureText.setText(R.string.disclosure_text);
            }
            mDisclosureContainer.setVisibility(View.VISIBLE);
        }

        List<Post> firstPosts = thread.getFirstPost();
        // This block is skipped only when the deal is both front page and featured. It also needs
        // at least one first post.
        if (!mDeal.isFrontPage() || !mDeal.isFeaturedDeal()) {
            if (firstPosts != null && firstPosts.size() > 0) {
                Post firstPost = firstPosts.get(0);
                mFirstPostUserReputationView.setText(EvlaroUtils.formatCountK(mThread.getPostUserReputation()) + " " + getResources().getString(R.string.reputation_points));

                // Cookies for the description view are cleared before new content is loaded into
                // it.
                SDWebView.clearAppViewCookie(getActivity(), mDealDescriptionView);

                if (firstPost != null) {
                    try {
                        // The thread body is preferred. When it is empty, the first post's body is
                        // used and stored on mDeal instead. Both theme branches here render the
                        // thread body when it is set.
                        String dealDescription = mThread.getBody();
                        Log.d(TAG, "mThread dealDescription: " + dealDescription);
                        mDeal.setBody(dealDescription);
                        // A non-empty body reopens the description block even if onCreateView hid
                        // it for an empty deal body.
                        if (dealDescription != null && !dealDescription.equals("")) {
                            mDealDescriptionContainer.setVisibility(View.VISIBLE);
                            mDealDescriptionContainerDivider.setVisibility(View.VISIBLE);
                            mDealDescriptionView.setWebViewClient(OverLoadedWebViewClient);
                            if (AppPreferences.midnightTheme) {
                                String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + dealDescription + "</div></body></html>";
                                String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                                mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                                mDealDescriptionView.getSettings();
                                mDealDescriptionView.getSettings().setDomStorageEnabled(true);
                                mDealDescriptionView.setBackgroundColor(getResources().getColor(R.color.grey_30));
                            } else {
                                String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + dealDescription + "</body></html>";
                                String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                                mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                            }
                        } else {
                            // When the thread body is empty, the first post's body is used. If
                            // that is empty too, the description block stays as it was.
                            String dealDescriptionPost = firstPost.getBody();
                            mDeal.setBody(dealDescriptionPost);
                            Log.d(TAG, "post dealDescription: " + dealDescriptionPost);
                            if (dealDescriptionPost != null && !dealDescriptionPost.equals("")) {
                                mDealDescriptionContainer.setVisibility(View.VISIBLE);
                                mDealDescriptionContainerDivider.setVisibility(View.VISIBLE);
                                mDealDescriptionView.setWebViewClient(OverLoadedWebViewClient);
                                if (AppPreferences.midnightTheme) {
                                    String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + firstPost.getBody() + "</div></body></html>";
                                    String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                                    mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                                    mDealDescriptionView.getSettings();
                                    mDealDescriptionView.getSettings().setDomStorageEnabled(true);
                                    mDealDescriptionView.setBackgroundColor(getResources().getColor(R.color.grey_30));
                                } else {
                                    String summaryPostHtml = "<html><head><script src=\"https://content.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://content.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + firstPost.getBody() + "</body></html>";
                                    String encodedData = Base64.encodeToString(summaryPostHtml.getBytes(), Base64.DEFAULT);
                                    mDealDescriptionView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Trying to catch errors on Nexus devices - ex: " + ex, ex);
                    }
                }
            }
        }

        // Only a non-empty body in the first wiki post creates the wiki fragment and marks the
        // deal as having a wiki.
        List<Post> wikiPost = thread.getWiki();
        if (wikiPost != null && wikiPost.size() > 0) {
            Post wikiFirstPost = wikiPost.get(0);
            if (wikiFirstPost != null) {
                String wikiBody = wikiFirstPost.getBody();
                if (wikiBody != null && !wikiBody.equals("")) {
                    mDeal.setHasWiki(true);
                    communityWikiFragment = WikiPostFragment.newInstance(wikiBody);
                    if (mWikiContainer != null) {
                        mWikiContainer.setVisibility(View.VISIBLE);
                        mWikiContainerDivider.setVisibility(View.VISIBLE);
                        FragmentManager fm = getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.deal_details_community_wiki_container, communityWikiFragment);
                        // The response can arrive after the activity saved its state, when a plain
                        // commit would throw, so the state-loss variant is used.
                        ft.commitAllowingStateLoss();
                    }
                } else {
                    if (mWikiContainer != null) {
                    }
                }
            }
        } else {
            if (mWikiContainer != null) {
            }
        }

        String disclaimerString = thread.getDisclaimer();
        // The disclaimer view's cookies are cleared before anything is loaded, whether or not a
        // disclaimer arrives.
        SDWebView.clearAppViewCookie(getActivity(), mDisclaimerView);
        // A non-empty disclaimer shows the stub's divider and container. The midnight theme wraps
        // the text in grey with blue links, and otherwise the raw HTML string is encoded and
        // loaded as it came.
        if (disclaimerString != null && !disclaimerString.equals("")) {

            rootView.findViewById(R.id.deal_details_disclaimer_stub_divider).setVisibility(View.VISIBLE);

            mDisclaimerContainer.setVisibility(View.VISIBLE);

            mDisclaimerView.setWebViewClient(OverLoadedWebViewClient);
            if (AppPreferences.midnightTheme) {
                String dealDetailDisclaimer = "<div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + disclaimerString + "</div>";
                String encodedData = Base64.encodeToString(dealDetailDisclaimer.getBytes(), Base64.DEFAULT);
                mDisclaimerView.loadData(encodedData, "text/html; charset=utf-8", "base64");
                mDisclaimerView.getSettings();
                mDisclaimerView.setBackgroundColor(getResources().getColor(R.color.grey_30));
            } else {
                String encodedData = Base64.encodeToString(disclaimerString.getBytes(), Base64.DEFAULT);
                mDisclaimerView.loadData(encodedData, "text/html; charset=utf-8", "base64");
            }
        }

        // A response can grant editing, turning the button into "Edit". It is never switched back
        // to give-reputation here.
        if (mThread.isCanEdit()) {
            mFirstPostGiveRep.setText("Edit");
            mFirstPostGiveRep.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeapInternal.captureClick(v);
                    commentsFragment.editPost(mThread.getFirstPost().get(0));
                }
            });
        }

        mDealRepliesView.setText(String.valueOf(mThread.getNumReplies()));
        // The score updates only while the score view is visible, so a deal with voting off keeps
        // it hidden.
        if (mDealScoreView.getVisibility() == View.VISIBLE) {
            mDealScoreView.setText(String.valueOf(mThread.getScore()));
        }

        // The thread's promo text and modal override those set from the deal in onCreateView. A
        // thread without promo text hides the promo block.
        if (mThread.getTextBadgeText() != null && !mThread.getTextBadgeText().isEmpty()) {
            promoText.setText(mThread.getTextBadgeText());
            if (mThread.getTextBadgeColor() != null && !mThread.getTextBadgeColor().isEmpty()) {
                promoText.setTextColor(Color.parseColor("#" + mThread.getTextBadgeColor()));
            }
            promoContainer.setVisibility(View.VISIBLE);
            promoHitBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HeapInternal.captureClick(view);
                    final Dialog promoDialog = new Dialog(getActivity());

                    View promoModalContent = getActivity().getLayoutInflater()
                            .inflate(R.layout.promo_modal, null);

                    promoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    promoDialog.setContentView(promoModalContent);
                    promoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    TextView promoModalText = (TextView) promoModalContent.findViewById(R.id.promo_modal_text);
                    promoModalText.setTypeface(EvlaroApplication.Fonts.openSansRegular);
                    if (mThread.getModalText() != null && !mThread.getModalText().isEmpty()) {
                        promoModalText.setText(mThread.getModalText());
                    }
                    if (mThread.getModalTextColor() != null && !mThread.getModalTextColor().isEmpty()) {
                        promoModalText.setTextColor(Color.parseColor("#" + mThread.getModalTextColor()));
                    }
                    ImageView closeIcon = (ImageView) promoModalContent.findViewById(R.id.close_promo_modal);
                    closeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HeapInternal.captureClick(view);
                            if(promoDialog != null) {
                                promoDialog.dismiss();
                            }
                        }
                    });
                    promoDialog.show();
                }
            });
        } else {
            promoContainer.setVisibility(View.GONE);
            promoHitBox.setOnClickListener(null);
        }

        // Unlike onCreateView, the badge here is shown for any non-empty flag text, whether or not
        // the thread has expired.
        if (mThread.getFlagText() != null && !mThread.getFlagText().isEmpty()) {
            mDealBadge.setVisibility(View.VISIBLE);
            mDealBadge.setText(mThread.getFlagText());
            mDealBadge.setTextColor(Color.parseColor("#" + mThread.getFlagTextColor()));
            ((GradientDrawable) mDealBadge.getBackground()).setColor(Color.parseColor("#" + mThread.getFlagBackgroundColor()));
        }
        // The alert button is wired when the thread is expired and shows a buy-now button, using
        // the same label-driven add-or-manage behavior as onCreateView.
        if (mThread.isExpired() && mThread.isShowBuyNowButton()) {
            mDealAlertLayout.setVisibility(View.VISIBLE);
            mDealAlertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HeapInternal.captureClick(view);
                    if (mDealAlertButton.getText().equals("Add Deal Alert")) {
                        Log.d(TAG, "add deal alert success");
                        Toast.makeText(getActivity().getApplicationContext(), "Adding Deal Alert", Toast.LENGTH_SHORT).show();
                        addDealAlert();
                    } else {
                        try {
                            Class fragmentClass = Class.forName("net.evlaro.android.more.dealalerts.DealAlertsFragment");
                            Fragment fragment = (Fragment) fragmentClass.newInstance();
                            ((DealOutclickFragment) fragment).setParent(DealDetailFragment.this);
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();

                            if (getActivity() instanceof SearchActivity) {
                                ft.replace(R.id.search_fragment, fragment).addToBackStack("DealAlertsFragment");
                            } else {
                                ft.replace(R.id.tab_fragment, fragment).addToBackStack("DealAlertsFragment");
                            }
                            ft.commit();
                        } catch (Exception ex) {
                            Crashlytics.logException(ex);
                        }
                    }
                }
            });
        }
    }

    private void saveToFavorites() {
        Log.d(TAG, "saveToFavorites");
        int saveAction;
        // Local deals are saved by their own id under the local-deal kind, and other deals by
        // thread id under the thread kind.
        String favoriteKind = mDeal.isLocalDeal() ? getResources().getString(R.string.tab_local_deal) : getResources().getString(R.string.tab_thread);
        int dealId = mDeal.isLocalDeal() ? mDeal.getId() : mDeal.getThreadId();
        // The action toggles the current state: a deal not yet saved sends 1 and is marked
        // favorite, and a saved deal sends 0 and is unmarked. The button changes before any
        // request is sent.
        saveAction = mDeal.isFavorite() ? 0 : 1;
        if (saveAction == 1) {
            mDeal.setFavorite(true);
        } else {
            mDeal.setFavorite(false);
        }
        updateSaveButton(mDeal);

        // A logged-out user sees a login-required dialog. The local favorite state has already
        // changed and is broadcast anyway.
        if (AppPreferences.authKey != null) {
            queueSaveApiRequest(favoriteKind, dealId, saveAction);
        } else {
            EvlaroUtils.createOkDialog(getActivity(), getActivity().getResources().getString(R.string.error),
                    getActivity().getResources().getString(R.string.user_login_required)).show();
        }

        // broadcast the updated deal
        Intent dealIntent = new Intent("net.evlaro.android");
        if (mDeal != null) {
            dealIntent.putExtra("DealUpdated", mDeal);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dealIntent);
    }

    protected void queueSaveApiRequest(String _favoriteKind, int _favoriteDealId, int _favoriteSaveAction) {
        // Called on the UI thread. The fields are overwritten under favObj, so the worker reads
        // one consistent kind, id and action.
        synchronized (favObj) {
            favoriteKind = _favoriteKind;
            favoriteDealId = _favoriteDealId;
            favoriteSaveAction = _favoriteSaveAction;

            // Only one worker is started per window. Taps during the wait replace the kind, id
            // and action, and the final values are sent. Interrupting the worker leaves favoriteQueued
            // true, which blocks later saves from this fragment.
            if (!favoriteQueued) {
                favoriteQueued = true;
                // favObj.wait releases the lock while waiting, so later taps can enter
                // queueSaveApiRequest and overwrite the fields. No notify on favObj appears in
                // this class, so the worker waits out the full window. Saving at 0 s and unsaving
                // at 1 s sends one request at 3.5 s with action 0.
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (favObj) {
                            try {
                                favObj.wait(QUEUE_WAIT_TIME);
                                sendApiSaveRequest();
                                // Cleared after the send, so the next tap starts a new window and
                                // a new worker.
                                favoriteQueued = false;
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }.start();
            }
        }
    }

    protected void queueVoteApiRequest(String _vote) {
        // The vote is not debounced here. While an earlier vote is still in flight,
        // sendApiVoteRequest sends the newer userVote once that earlier vote returns.
        userVote = _vote;
        sendApiVoteRequest();
    }

    /**
     * Sends whatever kind, id and action were written last. The response is only logged, apart
     * from the auth-error dialog, so a failure leaves the button in the state saveToFavorites
     * already showed.
     */
    private void sendApiSaveRequest() {
        // Save in Favorites
        ServiceHelper.getService().favorites(favoriteDealId, favoriteKind, favoriteSaveAction, AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel model, Response response) {
                        onSaveResponse(model, response);
                    }

                    public void onSaveResponse(BaseModel model, Response response) {
                        if (isAdded()) {
                            if (model != null) {
                                if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                } else {
                                    if (model.getStatus().equals("success")) {
                                        Log.d(TAG, "save to favorites success");
                                    } else {
                                        Log.d(TAG, "save to favorites error message: " + model.getMessage());
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, ERROR_MESSAGE + error.getMessage());
                        Log.d(TAG, ERROR_BODY + error.getBody());
                    }
                });
    }

    private void vote(String vote) {
        Log.d(TAG, "vote up/down");

        // Tapping the vote the user already holds does nothing, so no request is sent and the
        // score is not changed twice.
        if ((mDeal.isHasVotedUp() && vote.equals("thumbup")) || (mDeal.isHasVotedDown() && vote.equals("thumbdown"))) {
            return;
        }

        if (vote.equals("thumbup")) {
            mVoteUpButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_deal_details_vote_up_selected, 0, 0);

            // The score is updated before the server answers. At score 10, an up-vote after a
            // down-vote gives 12 and a fresh up-vote gives 11, and staff users add 1 more, giving
            // 13 or 12.
            int newScore = (mDeal.isHasVotedDown()) ? mDeal.getScore() + 2 : mDeal.getScore() + 1;
            if (AppPreferences.user != null) {
                if (AppPreferences.user.isStaff()) {
                    newScore++;
                }
            }
            mDeal.setHasVotedUp(true);
            mDeal.setVote(1);
            mDeal.setHasVotedDown(false);
            mDeal.setScore(newScore);
            // The thread copy receives the same vote and score, so later responses and saved state
            // agree with the screen.
            if (mThread != null) {
                mThread.setVote(1);
                mThread.setScore(newScore);
            }
            mDealScoreView.setText(String.valueOf(mDeal.getScore()));
            mVoteDownButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_deal_details_vote_down_unselected, 0, 0);
        } else {
            mVoteDownButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_deal_details_vote_down_selected, 0, 0);

            // At score 10, a down-vote after an up-vote gives 8 and a fresh down-vote gives 9. The
            // staff adjustment reads isHasVotedUp before the flag is cleared below, so a staff
            // user reversing an up-vote reaches 7.
            int newScore = (mDeal.isHasVotedUp()) ? (mDeal.getScore() - 2) : mDeal.getScore() - 1;
            if (AppPreferences.user != null) {
                if (AppPreferences.user.isStaff() && mDeal.isHasVotedUp() == true) {
                    newScore = newScore - 1;
                }
            }
            mDeal.setHasVotedUp(false);
            mDeal.setVote(-1);
            mDeal.setHasVotedDown(true);
            mDeal.setScore(newScore);
            if (mThread != null) {
                mThread.setVote(-1);
                mThread.setScore(newScore);
            }
            mDealScoreView.setText(String.valueOf(mDeal.getScore()));
            mVoteUpButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_deal_details_vote_up_unselected, 0, 0);
        }

        // A logged-out user sees a login-required dialog, but the buttons and score have already
        // changed locally and the updated deal is still broadcast.
        if (AppPreferences.authKey != null) {
            queueVoteApiRequest(vote);
        } else {
            EvlaroUtils.createOkDialog(getActivity(), getActivity().getResources().getString(R.string.error),
                    getActivity().getResources().getString(R.string.user_login_required)).show();
        }

        // broadcast the updated deal
        Intent dealIntent = new Intent("net.evlaro.android");
        if (mDeal != null) {
            dealIntent.putExtra("DealUpdated", mDeal);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(dealIntent);
    }

    private void addDealAlert() {
        // Adds an alert for the deal's thread id. Any response that is not the auth error turns
        // the button into "Manage Alerts", even when the server reports a failure, whose message
        // is shown as a toast.
        ServiceHelper.getService().dealAlertAdd(mDeal.getThreadId(), "tw", AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(), new Callback<DealAlert>() {
                    @Override
                    public void success(DealAlert dealAlert, Response response) {
                        onDealAlertResponse(dealAlert, response);
                    }

                    public void onDealAlertResponse(DealAlert dealAlert, Response response) {
                        if (isAdded()) {
                            if (dealAlert != null) {
                                if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                    EvlaroUtils.showAuthError(getActivity());
                                } else {
                                    if (dealAlert.getStatus().equals("success")) {
                                        Log.d(TAG, "add deal alert success");
                                        Toast.makeText(getActivity().getApplicationContext(), "Deal Alert Added", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.d(TAG, "add deal alert error message: " + dealAlert.getMessage());
                                        String errorReason = dealAlert.getMessage();
                                        Toast.makeText(getActivity().getApplicationContext(), errorReason, Toast.LENGTH_SHORT).show();
                                    }
                                    mDealAlertButton.setBackgroundResource(R.drawable.btn_manage);
                                    mDealAlertButton.setTextColor(Color.parseColor("#333333"));
                                    mDealAlertButton.setText("Manage Alerts");
                                    // Kept so that onCreateView restores the "Manage Alerts" label
                                    // when the view is built again.
                                    createdDealAlert = true;
                                }
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, ERROR_MESSAGE + error.getMessage());
                        Log.d(TAG, ERROR_BODY + error.getBody());
                    }
                });
    }

    private void sendApiVoteRequest() {
        Log.d(TAG, "will send API call for vote...");

        // prevent multiple taps to sendApiVoteRequest
        if (!voteQueued) {
            voteQueued = true;
            // The vote actually sent is captured so the response can tell whether userVote changed
            // while the request was in flight.
            final String sentVote = userVote;
            ServiceHelper.getService().vote(ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), AppPreferences.authKey, "android", mDeal.getPostId(), userVote, ServiceHelper.getVersionCode(), new Callback<ApiResponse>() {
                @Override
                public void success(ApiResponse apiResponse, Response response) {
                    onVoteResponse(apiResponse, response);
                }

                public void onVoteResponse(ApiResponse apiResponse, Response response) {
                    if (isAdded()) {
                        if (apiResponse != null) {
                            voteQueued = false;
                            if ("error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                                EvlaroUtils.showAuthError(getActivity());
                            } else {
                                if (apiResponse.getStatus().equals("success")) {
                                    // The newer vote is sent before the score below is applied, so
                                    // the screen first shows the server score for the earlier
                                    // vote.
                                    if (userVote != null && !userVote.equals(sentVote)) {
                                        sendApiVoteRequest();
                                    }
                                    if (getActivity() != null) {
                                        Log.d(TAG, "vote success");
                                        // The server's score replaces the locally computed one on
                                        // both the deal and the thread.
                                        int score = apiResponse.getScore();
                                        if (mDeal != null) {
                                            mDeal.setScore(score);
                                        }
                                        if (mThread != null) {
                                            mThread.setScore(score);
                                        }
                                        if (mDealScoreView != null) {
                                            mDealScoreView.setText(String.valueOf(mDeal.getScore()));
                                        }
                                    }
                                } else {
                                    if (apiResponse.getCode() == 22) {
                                        //user can not vote codes
                                        mDeal.setVote(0);
                                        if (getActivity() != null) {
                                            updateVoteButtons(mDeal);
                                            showVerificationModal(VOTING);
                                        }
                                    } else {
                                        Log.d(TAG, "vote error message: " + apiResponse.getMessage());
                                        if (getActivity() != null) {
                                            String errorReason = apiResponse.getMessage();
                                            Toast.makeText(getActivity().getApplicationContext(), errorReason, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failure frees the queue and, as on success, sends the newest vote if it
                    // differs from the one that failed.
                    voteQueued = false;
                    if (userVote != null && !userVote.equals(sentVote)) {
                        sendApiVoteRequest();
                    }
                    Log.d(TAG, ERROR_MESSAGE + error.getMessage());
                    Log.d(TAG, ERROR_BODY + error.getBody());
                }
            });
        }
    }

    private void scrollDownForPostDialog() {
        Log.d(TAG, "scrollToPosition");
        // The new detail (NewDealDetailFragment) has its own layout and no mScrollView.
        if (mScrollView == null) return;
        // The horizontal offset is only logged.
        int posX = mScrollView.getScrollX();

        Log.d(TAG, "posX: " + posX);
        WindowManager windowManager = (android.view.WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int height = display.getHeight();
        // Scrolls down by a third of the display height, so a 1920-pixel screen moves 640 pixels.
        mScrollView.smoothScrollBy(0, height / 3);
    }

    @Override
    public void smoothScrollTo(int y) {
        if (mScrollView != null) {
            // The offset from the comments controller is relative to the top of the comments
            // container. A container at 1200 with an offset of 300 scrolls to 1500.
            y = (int) mCommentsContainer.getY() + y;
            mScrollView.smoothScrollTo(0, y);
        }
    }

    @Override
    public void smoothScrollToTopOfComments() {
        if (mScrollView != null) {
            int y = (int) mCommentsContainer.getY();
            mScrollView.smoothScrollTo(0, y);
        }
    }

    @Override
    public void fullScrollDown() {
        if (mScrollView != null) {
            mScrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    @Override
    public void onCommentsLoaded() {
        // The comments controller calls this when it has loaded, and the refresh spinner stops if
        // it is running.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    protected void showPostDialog(int actionCode, Bundle arguments) {
        // The page scrolls down before the dialog appears. The dialog gets this fragment as target
        // and as its button listener, so its result returns through onDialogButtonClick.
        scrollDownForPostDialog();
        EditPostDialogFragment dialog = EditPostDialogFragment.newInstance(this, actionCode, arguments);
        dialog.setTargetFragment(this, 0);
        dialog.setReportMode(false);
        dialog.show(getFragmentManager(), "fragment_edit_name");
    }

    public void shareDeal() {
        // Sends the title as subject and the permalink as text through the system chooser. Nothing
        // happens without a deal.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        if (mDeal != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, mDeal.getTitle());
            sendIntent.putExtra(Intent.EXTRA_TEXT, mDeal.getPermaLink());
            getActivity().startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    private void refreshComments() {
        Log.d(TAG, "refreshComments()");
        if (commentsFragment != null) {
            commentsFragment.refresh();
        }
    }

    @Subscribe
    public void onEditPostEvent(EditPostFragment.EditPostEvent editPostEvent) {
        Log.d(TAG, "onEditPostEvent()");
        commentPostPage = editPostEvent.page;
        commentPostId = editPostEvent.postId;

        retrieveDealDetailsThread(commentPostPage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For request code 10, a successful result whose extra "continue" is true leaves this
        // screen through onBackPressed.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK && intent != null && intent.getBooleanExtra("continue", false)) {
                onBackPressed();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * LISTENERS
     */

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Back hides the framework action bar, then the parent fragment decides the route. A
        // missing parent plays the slide-right animation and pops one entry.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().hide();
        }
        if (getParent() != null) {
            Log.d(TAG, "pick one option...");
            if (getParent() instanceof DealsFragment) {
                Log.d(TAG, "onBackPressed DealsFragment");
                ((DealsFragment) getParent()).onBackPressed();
            } else if (getParent() instanceof ForumThreadFragment) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (getParent() instanceof CategoryDealFragment) {
                getActivity().getSupportFragmentManager().popBackStack();
            } else if (getParent() instanceof SearchFragment) {
                Log.d(TAG, "searchFragment.onBackPressed()...");
                ((SearchFragment) getParent()).onBackPressed();
            } else if (getParent() instanceof AddPostFragment) {
                int popBackStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount() - 1;
                boolean isPoppedBack = false;

                for (int i = popBackStackCount; i >= 0; --i) {
                    if (getActivity().getSupportFragmentManager().getBackStackEntryAt(i).getName().equals("AddPostFragment")) {
                        getActivity().getSupportFragmentManager().popBackStack(i, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        isPoppedBack = true;
                        break;
                    }
                }
                if (!isPoppedBack) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        } else {
            Log.d(TAG, "getActivity().getSupportFragmentManager().popBackStack()...");
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDialogButtonClick(int actionCode, Bundle arguments) {
        // The dialog is expected to return a non-null "comment_text". An empty text is rejected
        // only for action code 3, the give-reputation action, with a length toast.
        String postText = arguments.getString("comment_text");
        Log.d(TAG, "onPostCommentInteraction - actionCode: " + actionCode + " text: " + postText);

        if (postText.isEmpty() && actionCode == 3) {
            Toast.makeText(getContext(), getContext().getString(R.string.message_length_invalid), Toast.LENGTH_LONG).show();
            return;
        }
        switch (actionCode) {
            case 3:
                sendGiveReputation(arguments);
                break;
            default:
                break;
        }
    }

    /**
     * ACTIONS
     */

    private void sendGiveReputation(Bundle arguments) {
        Log.d(TAG, "giveReputation");
        // The post id comes from the arguments showPostDialog was given, and the dialog text is
        // sent as the reputation message.
        int postId = arguments.getInt("POST_ID");
        String reputation = arguments.getString("comment_text");
        if (AppPreferences.authKey != null) {

            ServiceHelper.getService().reputation(ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), AppPreferences.authKey, "android", postId,
                    reputation, ServiceHelper.getVersionCode(), new Callback<ApiResponse>() {
                        @Override
                        public void success(ApiResponse apiResponse, Response response) {
                            onReputationResponse(apiResponse, response);
                        }

                        public void onReputationResponse(ApiResponse apiResponse, Response response) {
                            if (isAdded()) {
                                if (apiResponse != null) {
                                    if ("error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                                        EvlaroUtils.showAuthError(getActivity());
                                    } else {
                                        // On success a toast confirms. Code 22 opens the email
                                        // verification dialog for giving reputation, and any other
                                        // error shows the server message.
                                        if (apiResponse.getStatus().equals("success")) {
                                            Log.d(TAG, "reputation posted");
                                            Log.d(TAG, "post comment success");
                                            String successMessage = getResources().getString(R.string.give_rep_sent);

                                            Toast.makeText(getActivity().getApplicationContext(), successMessage, Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (apiResponse.getCode() == 22) {
                                                showVerificationModal(GIVE_REP);
                                            } else {
                                                if (getActivity() != null) {
                                                    String errorReason = apiResponse.getMessage();
                                                    Toast.makeText(getActivity().getApplicationContext(), errorReason, Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Log.d(TAG, ERROR_MESSAGE + error.getMessage());
                            Log.d(TAG, ERROR_BODY + error.getBody());
                            // Network failures show the error message in a dialog, unlike the vote
                            // and save failures, which only log.
                            EvlaroUtils.createOkDialog(getActivity(), getActivity().getResources().getString(R.string.error),
                                    error.getMessage()).show();
                        }
                    });
        } else {
            //User is not logged in
            EvlaroUtils.createOkDialog(getActivity(), getActivity().getResources().getString(R.string.error),
                    getActivity().getResources().getString(R.string.user_login_required)).show();
        }
    }

    private void showVerificationModal(String useCase) {
        final Dialog verificationModalDialog = new Dialog(getActivity());
        View verificationModalContent = getActivity().getLayoutInflater()
                .inflate(R.layout.verification_modal, null);

        verificationModalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        verificationModalDialog.setContentView(verificationModalContent);
        verificationModalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView resendTextView = (TextView) verificationModalContent.findViewById(R.id.resend_text);
        resendTextView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        TextView cancelTextView = (TextView) verificationModalContent.findViewById(R.id.cancel_text);
        cancelTextView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        // Handle use case
        switch (useCase) {
            case VOTING:
                ImageView votingImage = (ImageView) verificationModalContent.findViewById(R.id.verification_image);
                votingImage.setImageResource(R.drawable.ic_voting);
                TextView votingText = (TextView) verificationModalContent.findViewById(R.id.verification_message);
                votingText.setText(R.string.verify_email_vote);
                break;
            case GIVE_REP:
                ImageView repImage = (ImageView) verificationModalContent.findViewById(R.id.verification_image);
                repImage.setImageResource(R.drawable.ic_give_rep);
                TextView repText = (TextView) verificationModalContent.findViewById(R.id.verification_message);
                repText.setText(R.string.verify_email_give_rep);
                break;
        }

        RelativeLayout resendButton = (RelativeLayout) verificationModalContent.findViewById(R.id.resend_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (verificationModalDialog != null) {
                    verificationModalDialog.dismiss();
                }
                // The dialog closes before the resend request starts, and sendVerification then
                // shows its own confirmation dialog.
                sendVerification();
            }
        });

        RelativeLayout cancelButton = (RelativeLayout) verificationModalContent.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (verificationModalDialog != null) {
                    verificationModalDialog.dismiss();
                }
            }
        });

        ImageView closeModal = (ImageView) verificationModalContent.findViewById(R.id.close_modal);
        closeModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (verificationModalDialog != null) {
                    verificationModalDialog.dismiss();
                }
            }
        });

        verificationModalDialog.show();
    }

    private void sendVerification() {
        // Requests a new activation email. Apart from the auth-error dialog the outcome is not
        // checked, and a failure is ignored.
        ServiceHelper.getService().resendActivation(AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(), new Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        onVerificationResponse(apiResponse, response);
                    }

                    public void onVerificationResponse(ApiResponse apiResponse, Response response) {
                        if ("error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                            EvlaroUtils.showAuthError(getActivity());
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

        // Verification sent modal
        final Dialog sentModalDialog = new Dialog(getActivity());
        View sentModalContent = getActivity().getLayoutInflater()
                .inflate(R.layout.verification_sent_modal, null);

        sentModalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sentModalDialog.setContentView(sentModalContent);
        sentModalDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        TextView okTextView = (TextView) sentModalContent.findViewById(R.id.ok_text);
        okTextView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        RelativeLayout okButton = (RelativeLayout) sentModalContent.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (sentModalDialog != null) {
                    sentModalDialog.dismiss();
                }
            }
        });

        ImageView closeModal = (ImageView) sentModalContent.findViewById(R.id.close_modal);
        closeModal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (sentModalDialog != null) {
                    sentModalDialog.dismiss();
                }
            }
        });

        sentModalDialog.show();
    }

    /**
     * Looks up the native ad layout's child views once, so each loaded ad can be bound without
     * searching the view tree again.
     */
    public class NativeAdHolder {

        private final UnifiedNativeAdView nativeAdView;
        private final RelativeLayout nativeAdContainer;
        private final LinearLayout parentLayout;
        private final MediaView mediaView;
        private final TextView headlineView;
        private final TextView bodyView;
        private final TextView advertiserView;
        private final Button callToActionView;
        private final TextView adLabelView;

        public NativeAdHolder(View view) {
            nativeAdView = (UnifiedNativeAdView) view.findViewById(R.id.native_ad_wrapper);
            nativeAdContainer = (RelativeLayout) view.findViewById(R.id.native_ad);
            parentLayout = (LinearLayout) view.findViewById(R.id.parentLayout);
            mediaView = (MediaView) view.findViewById(R.id.mainImage);
            headlineView = (TextView) view.findViewById(R.id.headline);
            bodyView = (TextView) view.findViewById(R.id.caption);
            advertiserView = (TextView) view.findViewById(R.id.advertiser_title);
            callToActionView = (Button) view.findViewById(R.id.click_here);
            adLabelView = (TextView) view.findViewById(R.id.ad);
        }
    }

    /**
     * A null ad or holder hides the whole ad container, which is how load failures end up. Any
     * exception while binding is logged and the container is left as it was.
     */
    public void configureGoogleAdView(NativeAdHolder holder, UnifiedNativeAd unifiedNativeAd) {
        if (unifiedNativeAd != null && holder != null) {
            try {
                holder.headlineView.setText(unifiedNativeAd.getHeadline());
                holder.bodyView.setText(unifiedNativeAd.getBody());
                holder.callToActionView.setText(unifiedNativeAd.getCallToAction());
                holder.nativeAdView.setMediaView(holder.mediaView);
                holder.nativeAdView.setCallToActionView(holder.callToActionView);
                holder.nativeAdView.setBodyView(holder.bodyView);
                holder.nativeAdView.setHeadlineView(holder.headlineView);

                //Check if ad is from Flurry and has an advertiser
                if (unifiedNativeAd.getMediationAdapterClassName() != null && unifiedNativeAd.getMediationAdapterClassName().equals(FlurryAdapter.class.getName().toString()) && unifiedNativeAd.getAdvertiser() != null && unifiedNativeAd.getAdvertiser().length() > 0) {
                    holder.bodyView.setMaxLines(1);
                    holder.advertiserView.setText(unifiedNativeAd.getAdvertiser());
                    holder.nativeAdView.setAdvertiserView(holder.advertiserView);
                    holder.advertiserView.setVisibility(android.view.View.VISIBLE);
                } else {
                    holder.bodyView.setMaxLines(2);
                    holder.advertiserView.setVisibility(android.view.View.GONE);
                }

                //Set fonts
                holder.headlineView.setTypeface(EvlaroApplication.Fonts.robotoBold);
                holder.bodyView.setTypeface(EvlaroApplication.Fonts.robotoRegular);
                holder.advertiserView.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                holder.callToActionView.setTypeface(EvlaroApplication.Fonts.robotoBold);
                holder.adLabelView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                // In the midnight theme the ad gets dark borders, white headline text and light
                // grey body and advertiser text.
                if (AppPreferences.midnightTheme) {
                    holder.nativeAdContainer.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangular_border_midnight));
                    holder.headlineView.setTextColor(Color.WHITE);
                    holder.mediaView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangular_border_midnight));
                    holder.bodyView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_fa));
                    holder.advertiserView.setTextColor(ContextCompat.getColor(getContext(), R.color.grey_fa));
                }

                // The ad is attached only after the asset views are registered, so the SDK binds
                // it to those views, and then the containers become visible.
                holder.nativeAdView.setNativeAd(unifiedNativeAd);
                mGoogleAdContainer.setVisibility(View.VISIBLE);
                holder.nativeAdContainer.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Log.e(TAG, "Content Ad Exception: ", e);
            }
        } else {
            mGoogleAdContainer.setVisibility(View.GONE);
        }
    }

    public void loadAd(int unitId) {
        FragmentActivity activity = getActivity();

        // Set the ad listeners and build the ad loader instance with the activity and ad unit ID.

        mUnifiedNativeAdListener = new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                configureGoogleAdView(mGoogleAdview, unifiedNativeAd);
                mGoogleAdContainer.removeAllViews();
                mGoogleAdContainer.addView(googleAdView);
            }
        };

        // A banner result replaces whatever the container holds with the banner view and shows the
        // container.
        mPublisherAdViewListener = new OnPublisherAdViewLoadedListener() {
            @Override
            public void onPublisherAdViewLoaded(PublisherAdView publisherAdView) {
                mGoogleAdContainer.removeAllViews();
                mGoogleAdContainer.setVisibility(View.VISIBLE);
                mGoogleAdContainer.addView(publisherAdView);
            }
        };

        // Without an activity, no loader is built and no request is made. The listeners are still
        // replaced.
        if (activity != null) {
            // One loader accepts either a unified native ad or a publisher banner of banner size,
            // and whichever the server returns fills the container. A failure passes a null ad,
            // which hides the container.
            mAdLoader = new AdLoader.Builder(activity, activity.getString(unitId))
                    .forUnifiedNativeAd(mUnifiedNativeAdListener)
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            Log.e(TAG, "Content Ad Failed to load: " + errorCode);
                            configureGoogleAdView(mGoogleAdview, null);
                        }
                    })
                    .forPublisherAdView(mPublisherAdViewListener, AdSize.BANNER)
                    .build();

            // Each request carries a fixed value under the key from dfp_app_version and the
            // campaign id. The source is the recorded install source when one exists and "organic"
            // otherwise.
            if(AppConfig.installSource != null) {
                Log.d(TAG, "QA-TESTING Source=Inorganic");
                mAdLoader.loadAd(new PublisherAdRequest.Builder()
                        .addCustomTargeting(activity.getString(R.string.dfp_app_version), "4.2.001")
                        .addCustomTargeting("source", AppConfig.installSource)
                        .addCustomTargeting("campaignid", AppConfig.campaignId)
                        .build());
            }else{
                Log.d(TAG, "QA-TESTING Source=Organic");
                mAdLoader.loadAd(new PublisherAdRequest.Builder()
                        .addCustomTargeting(activity.getString(R.string.dfp_app_version), "4.2.001")
                        .addCustomTargeting("source", "organic")
                        .addCustomTargeting("campaignid", AppConfig.campaignId)
                        .build());
            }

            Log.d(TAG, "QA-TESTING campaign=" + AppConfig.campaignId);
        }
    }
}
