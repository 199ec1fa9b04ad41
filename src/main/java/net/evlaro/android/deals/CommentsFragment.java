/*
 * Shows a deal thread's comments as a paged list with matching top and bottom pagination bars, and
 * lets the user add a comment, reply or give reputation through a dialog, next to a banner ad.
 * Pages come from the API's getThread call through requestPage and fetchPage, or through
 * fetchPostPage and loadThreadForPost when one post is the target. Each successful response goes
 * to bindThread, which pushes thread details to the enclosing detail fragment and then calls
 * bindPosts to fill the adapter and redraw the pagination. Static flags such as loading,
 * scrollToPost, showLoader, needsRefresh and pendingRefresh are shared by every instance. They
 * carry intent from a request to the later maybeScrollToPost pass, which moves the host through
 * CommentsCallbacks. setDeal, setThread or bindThread, and onCreateView must all run before a page
 * is bound, because bindPosts and the request methods read deal, thread and the inflated views
 * directly.
 */
package net.evlaro.android.deals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.DTBAdUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.Analytics;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Post;
import net.evlaro.android.model.PostCommentResponse;
import net.evlaro.android.model.Posts;
import net.evlaro.android.model.Thread;
import net.evlaro.android.targeting.CustomTargeting;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives dialog results through onDialogButtonClick. That method maps the action code given to
 * PostCommentFragment (1, 2 or 3) back to the matching network call.
 */
public class CommentsFragment extends Fragment implements PostCommentFragment.DialogListener {
    /**
     * Set by setThread when the thread carries a comment post id. bindPosts consumes it once to
     * call reloadToTarget.
     */
    public static boolean pendingCommentScroll = false;
    /**
     * Set to true by requestPage and cleared by the response callbacks. While it is true,
     * requestPage drops every new request, and because the field is static this holds across all
     * instances.
     */
    public static boolean loading = false;
    /**
     * Has two uses. bindThread sets it so that bindPosts calls notifyDataSetChanged. A response
     * that arrives while paused sets it so that onResume requests currentPage again.
     */
    public static boolean needsRefresh = false;
    private static final String logTag = CommentsFragment.class.getName();
    /**
     * When it is true, requestPage shows a loading toast and bindPosts reports onCommentsShown
     * once. The navigation buttons set it before they request a page.
     */
    public static boolean scrollOnLoad = false;
    /**
     * Tells maybeScrollToPost to call onCommentsRefresh after a delay. It is set when a requested
     * post is not found on the fetched page, or when jumping to the last page.
     */
    public static boolean showLoader = false;
    /**
     * Tells maybeScrollToPost to find targetPostId among the bound posts and scroll to it. It
     * stays set until the post is found.
     */
    public static boolean scrollToPost = false;
    /**
     * Set on every requestPage. When no post scroll is pending, maybeScrollToPost uses it to
     * report onCommentsShown exactly once.
     */
    public static boolean pendingRefresh = false;
    /**
     * Holds the most recent toast so that onPause can cancel it. Each new toast replaces the one held.
     */
    private static Toast lastToast;
    /**
     * Obtained by casting in onAttachFragment. Response handlers and maybeScrollToPost call
     * through it.
     */
    private CommentsCallbacks callbacks;
    private Button addCommentLabel;
    private Button addCommentButton;
    private TextView commentsCountText;
    private Fragment parentFragment;
    /**
     * The top buttons and the bottom buttons are always styled and wired identically by
     * updatePaginationBar.
     */
    private ImageButton firstPageButton, prevPageButton, nextPageButton, lastPageButton;
    private ImageButton bottomFirstPageButton, bottomPrevPageButton, bottomNextPageButton, bottomLastPageButton;
    private RelativeLayout topPaginationBar, bottomPaginationBar;
    private LinearLayout topPageNumbers, bottomPageNumbers;
    /**
     * Each list holds five page-number buttons. Index i in the top list matches index i in the
     * bottom list.
     */
    private List<Button> topPageButtons, bottomPageButtons;
    private CommentsAdapter commentsAdapter;
    private Thread thread;
    private Deal deal;
    /**
     * A value of -1 means there is no target. reloadToTarget does nothing while either value is
     * negative.
     */
    private int targetPostId = -1, targetPage = -1;
    /**
     * paused is set by onPause and cleared by onResume. pendingLoad makes onResume bind the held
     * thread.
     */
    private boolean paused = false, pendingLoad;
    private RecyclerView commentsList;
    private View commentsContainer;
    private RelativeLayout commentsTopBar;
    private LinearLayout noCommentsLayout;
    private View dividerBelowTopBar, dividerBelowNoComments;
    /**
     * The page most recently passed to fetchPage. reloadPage, editPost and the deferred refresh in
     * onResume use it.
     */
    private int currentPage;
    /**
     * Makes reloadToTarget resolve the target by post id through loadThreadForPost instead of
     * loading targetPage.
     */
    boolean pendingPostLookup = false;
    private AdManagerAdView adView;
    /**
     * A weak reference to adView, handed to AppUtils.registerAdView so that holding it does not
     * keep the view reachable.
     */
    private WeakReference<AdManagerAdView> adViewRef;
    private boolean restoreOnResume = false;
    private AdListener adListener;
    /**
     * The time of the last accepted click, in SystemClock.elapsedRealtime milliseconds.
     */
    private long lastClickTime = 0;
    /**
     * The add button's bottom margin from the layout, read in onCreateView.
     */
    private int addCommentBottomMargin;

    /**
     * The lists start empty so they are never null before a view exists. onCreateView replaces
     * them with the five real buttons per bar.
     */
    public CommentsFragment() {
        topPageButtons = new ArrayList<>();
        bottomPageButtons = new ArrayList<>();
    }

    /**
     * Reset to 0 by requestPage and incremented on each maybeScrollToPost call. The loader and
     * scroll steps only run once it reaches commentsList's child count.
     */
    private int visibleCheckCount = 0;

    /**
     * Tracks the event with the current target post, which is null when no bound post matches. It
     * then opens the dialog with action 1, which onDialogButtonClick routes to postNewComment.
     */
    private void openAddComment() {
        trackEvent("AddComment", findTargetPost(), null, false);
        Bundle bundle = new Bundle();
        bundle.putString("text_hint", getResources().getString(R.string.add_comment));
        bundle.putString("button_label", getResources().getString(R.string.send));
        showPostCommentDialog(1, bundle);
    }

    /**
     * The dialog is built with this fragment as its listener and target, so its result comes back
     * to onDialogButtonClick with the same action code. The fragment is shown under the tag
     * "fragment_edit_name".
     */
    private void showPostCommentDialog(int action, Bundle bundle) {
        PostCommentFragment dialog = PostCommentFragment.newInstance(this, action, bundle);
        dialog.setTargetFragment(this, 0);
        dialog.setCancelable(false);
        dialog.show(getParentFragmentManager(), "fragment_edit_name");
    }

    /**
     * Builds a dialog with no title and a transparent background from verification_modal. It then
     * picks the image and message that match the action string given by the response handlers.
     */
    private void showVerificationModal(String action) {
        Dialog modal = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.verification_modal, null);
        modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modal.setContentView(view);
        modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        ((TextView) view.findViewById(R.id.resend_text)).setTypeface(EvlaroApplication.Typefaces.labelTypeface);
        ((TextView) view.findViewById(R.id.cancel_text)).setTypeface(EvlaroApplication.Typefaces.labelTypeface);

        // Any action string not listed here leaves the layout's default image and message.
        switch (action) {
            case "voting":
                ((ImageView) view.findViewById(R.id.verification_image)).setImageResource(R.drawable.ic_voting);
                ((TextView) view.findViewById(R.id.verification_message)).setText(R.string.verify_email_vote);
                break;
            case "helpful":
                ((ImageView) view.findViewById(R.id.verification_image)).setImageResource(R.drawable.ic_comment);
                ((TextView) view.findViewById(R.id.verification_message)).setText(R.string.verify_email_helpful);
                break;
            case "commenting":
                ((ImageView) view.findViewById(R.id.verification_image)).setImageResource(R.drawable.ic_comment);
                ((TextView) view.findViewById(R.id.verification_message)).setText(R.string.verify_email_comments);
                break;
            case "give_rep":
                ((ImageView) view.findViewById(R.id.verification_image)).setImageResource(R.drawable.ic_give_rep);
                ((TextView) view.findViewById(R.id.verification_message)).setText(R.string.verify_email_give_rep);
                break;
        }

        RelativeLayout resendButton = (RelativeLayout) view.findViewById(R.id.resend_button);
        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (modal != null) {
                    modal.dismiss();
                }

                // The first dialog is dismissed before resendActivation opens its confirmation
                // dialog, so the two never show together.
                resendActivation();
            }
        });

        RelativeLayout cancelButton = (RelativeLayout) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (modal != null) {
                    modal.dismiss();
                }

            }
        });

        ImageView closeButton = view.findViewById(R.id.close_modal);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (modal != null) {
                    modal.dismiss();
                }

            }
        });

        modal.show();
    }

    // Ignores clicks that come within a second of the last accepted one
    private boolean isClickAllowed() {
        // Example: with the last accepted click at 5000 ms, a click at 5600 gives 600 < 1000 and
        // is rejected without touching lastClickTime. A click at 6000 gives 1000, which is not
        // below 1000, so it is accepted.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000L) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    /**
     * Does a linear search of the bound page's posts. It returns null when targetPostId is -1 or
     * the post is on another page, and it needs thread to be set.
     */
    private Post findTargetPost() {
        for (Post post : thread.getPosts()) {
            if (post.getId() == targetPostId) {
                return post;
            }
        }

        return null;
    }

    /**
     * The deal's store name wins over the thread's. Runs of whitespace collapse to one space and
     * the result is lowercased, so "Corner\tShop  Co" becomes "corner shop co". The result is null
     * when neither name exists.
     */
    private String getNormalizedStoreName() {
        String storeName = null;
        if (deal != null && deal.getStoreName() != null) {
            storeName = deal.getStoreName();
        } else if (thread != null && thread.getStoreName() != null) {
            storeName = thread.getStoreName();
        }

        if (storeName != null) {
            storeName = storeName.replaceAll("\\s+", " ").toLowerCase();
        }

        return storeName;
    }

    /**
     * Adds every targeting pair to the builder and sets the ad unit id and sizes. It then calls
     * loadAd and afterwards installs a listener that calls registerAdView each time an ad loads.
     */
    private void applyAdTargeting(AdManagerAdRequest.Builder builder) {
        builder.
                addCustomTargeting("campaignid", AppUtils.toTargetingValue(AppConfig.campaignId)).
                addCustomTargeting(getActivity().getString(R.string.dfp_app_version), "5.53");

        // A null thread counts as a deal. Only a known thread whose isDeal is false gives
        // "thread".
        String poType = "deal";
        if (thread != null && !thread.isDeal()) {
            poType = "thread";
        }

        if (AppUtils.isLoggedIn()) {
            builder.addCustomTargeting("login", "yes");
        } else {
            builder.addCustomTargeting("login", "no");
        }

        builder.addCustomTargeting("ptype", AppUtils.toTargetingValue(poType));

        // The key and value come from the application-wide CustomTargeting, and the value is
        // passed through String.valueOf.
        CustomTargeting tag = EvlaroApplication.customTargeting;
        builder.addCustomTargeting(tag.getKey(), String.valueOf(tag.getValue()));


        if (thread != null && thread.getPrimaryAdTargetingCat() != null) {
            builder.addCustomTargeting("cat", AppUtils.toTargetingValue(thread.getPrimaryAdTargetingCat()));
        }

        if (thread != null && thread.getPrimaryAdTargetingSubCats() != null) {
            builder.addCustomTargeting("scat", AppUtils.toTargetingValues(thread.getPrimaryAdTargetingSubCats()));
        }

        if (thread != null && thread.getAdTargetingBrands() != null) {
            builder.addCustomTargeting("brand", AppUtils.toTargetingValues(thread.getAdTargetingBrands()));
        }

        // Without a traffic source in AppConfig, the source key falls back to "organic".
        String taTrace = AppConfig.trafficSource;
        if (taTrace != null) {
            builder.addCustomTargeting("source", AppUtils.toTargetingValue(taTrace));
        } else {
            builder.addCustomTargeting("source", "organic");
        }

        String normalizedStoreName = getNormalizedStoreName();
        if (normalizedStoreName != null) {
            builder.addCustomTargeting("store", AppUtils.toTargetingValue(normalizedStoreName));
        }

        // These two keys are always sent as "0" from this fragment.
        builder.addCustomTargeting("app-adload", "0");
        builder.addCustomTargeting("app-refresh", "0");

        // The extra pair is added only when its value is non-empty. The value is lowercased and
        // the key is sent as it is.
        if (!TextUtils.isEmpty(AppConfig.extraTargetingValue)) {
            builder.addCustomTargeting(AppConfig.extraTargetingKey, AppConfig.extraTargetingValue.toLowerCase());
        }

        // The id from resources is applied only when the view has none, so an id already on the
        // view is kept.
        if (TextUtils.isEmpty(adView.getAdUnitId())) {
            adView.setAdUnitId(getContext().getString(R.string.google_native_ad_unit_id_deal_detail_banner));
        }

        adView.setAdSizes(AdSize.BANNER, AdSize.MEDIUM_RECTANGLE);
        adView.loadAd(builder.build());

        adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                registerAdView();
            }
        };

        adView.setAdListener(adListener);
    }

    /**
     * Asks the DTB library for a 320x50 bid, using the slot uuid that R.xml.slot_uuids maps to the
     * banner ad unit id. Both outcomes end in buildAndLoadAd, and a failure passes null so the
     * banner still loads without bid data.
     */
    private void requestBidAd() {
        DTBAdRequest loader = new DTBAdRequest();
        Context ctx = getContext();
        String adUnitId = ctx.getString(R.string.google_native_ad_unit_id_deal_detail_banner);

        Map<?, ?> uuids = AppUtils.parseXmlMap(getContext(), R.xml.slot_uuids);
        // Map.get returns null when the ad unit id has no entry in the XML map.
        String uuid = (String) uuids.get(adUnitId);
        loader.setSizes(new DTBAdSize(320, 50, uuid));
        loader.loadAd(new DTBAdCallback() {
                          @Override
                          public void onFailure(AdError adError) {
                              buildAndLoadAd(null);
                          }

                          @Override
                          public void onSuccess(DTBAdResponse dtbAdResponse) {
                              buildAndLoadAd(dtbAdResponse);
                          }
                      }
        );
    }

    /**
     * Runs from the ad listener on each load. It builds a fresh weak reference and registers it
     * under the banner ad unit id.
     */
    private void registerAdView() {
        adViewRef = new WeakReference<AdManagerAdView>(adView);
        String adUnitId = getContext().getString(R.string.google_native_ad_unit_id_deal_detail_banner);
        AppUtils.registerAdView(adUnitId, adViewRef, null, 0);
    }

    /**
     * Skips the request when adView has been cleared by onDestroyView or when isAdded() is false.
     * This matters because the bid callback can arrive late. A bid response seeds the builder so
     * that its values travel with the request.
     */
    private void buildAndLoadAd(DTBAdResponse adResponse) {
        if (adView != null && isAdded()) {
            AdManagerAdRequest.Builder builder;
            if (adResponse != null) {
                builder = DTBAdUtil.INSTANCE.createAdManagerAdRequestBuilder(adResponse);
            } else {
                builder = new AdManagerAdRequest.Builder();
            }

            applyAdTargeting(builder);
        }
    }

    public static CommentsFragment newInstance(Deal deal) {
        CommentsFragment f = new CommentsFragment();
        f.setDeal(deal);
        return f;
    }

    /**
     * Used after a comment or reply is posted to load the page that holds the new post. It records
     * that post as the target and decides whether to scroll to it or show the loader. It only runs
     * when an auth token is present.
     */
    private void fetchPostPage(final int postId, final int page) {
        int tid = deal.getThreadId();
        if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
            final Fragment self = this;
            Map<String, Object> params = new HashMap<>();
            params.put("id", tid);
            params.put("page", page);
            params.put("clickCallbackUrl", AppUtils.getClickCallbackUrl(deal));

            Call<Thread> call = EvlaroApplication.apiClient.getService().getThread(params);
            call.enqueue(new Callback<Thread>() {

                @Override
                public void onResponse(Call<Thread> call, Response<Thread> response) {

                    // Every getThread handler follows this order: it stops when isAdded() is false,
                    // stops on an empty body, and hands an invalid-auth error to
                    // AppUtils.handleInvalidAuth.
                    Thread thread = response.body();
                    if (!CommentsFragment.this.isAdded()) {
                        return;
                    }
                    if (thread == null) {
                        return;
                    }
                    if ("error".equals(thread.getStatus()) && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                        AppUtils.handleInvalidAuth(CommentsFragment.this.getActivity());

                        return;
                    }

                    targetPostId = postId;
                    // targetPage becomes the response's page count, not the requested page. A
                    // later reloadToTarget therefore requests the last page.
                    targetPage = thread.getNumPages();

                    List<Post> posts = thread.getPosts();
                    // Scans from the end and can only set scrollToPost. A flag that an earlier
                    // action already set stays set.
                    for (int i = posts.size() - 1; i >= 0; i--) {
                        if (posts.get(i).getId() == targetPostId) {
                            scrollToPost = true;
                            break;
                        }
                    }

                    // Example: posting to a page whose returned posts lack the new id leaves
                    // scrollToPost false, so showLoader is set and maybeScrollToPost later calls
                    // onCommentsRefresh instead of scrolling.
                    if (!scrollToPost) {
                        showLoader = true;
                    }

                    // While paused, the fetched thread is not kept. Only needsRefresh is set, so
                    // onResume requests currentPage again.
                    if (self.isVisible()) {
                        CommentsFragment.this.callbacks.onCommentsReset();

                        if (CommentsFragment.this.isAdded() && !paused) {
                            CommentsFragment.this.bindThread(thread);
                        } else if (paused) {
                            needsRefresh = true;
                        }
                    }

                    // The early returns above leave loading as it was.
                    loading = false;
                }

                @Override
                public void onFailure(Call<Thread> call, Throwable t) {
                    loading = false;
                }
            });
        }
    }

    /**
     * Loads one page of the deal's thread and binds it. It is reached through requestPage, which
     * sets loading first.
     */
    private void fetchPage(int page) {
        // currentPage is recorded before the checks. A request skipped for a local deal or a
        // missing token still changes the page that reloadPage and onResume use.
        currentPage = page;

        // Local deals, no deal set, or no login token never fetch comments; loading is cleared.
        if (deal == null || deal.isLocalDeal() || !AppUtils.hasValue(AppConfig.authToken)) {
            loading = false;
            return;
        }

        int tid = deal.getThreadId();

        if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
            final Fragment self = this;
            Map<String, Object> params = new HashMap<>();
            params.put("id", tid);
            params.put("page", page);
            params.put("clickCallbackUrl", AppUtils.getClickCallbackUrl(deal));

            Call<Thread> call = EvlaroApplication.apiClient.getService().getThread(params);
            call.enqueue(new Callback<Thread>() {

                @Override
                public void onResponse(Call<Thread> call, Response<Thread> response) {

                    Thread thread = response.body();
                    if (!CommentsFragment.this.isAdded()) {
                        loading = false;
                        return;
                    }
                    if (thread == null) {
                        loading = false;
                        return;
                    }
                    if ("error".equals(thread.getStatus()) && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                        loading = false;
                        AppUtils.handleInvalidAuth(CommentsFragment.this.getActivity());

                        return;
                    }

                    if (self.isVisible()) {
                        CommentsFragment.this.callbacks.onCommentsReset();

                        if (CommentsFragment.this.isAdded() && !paused) {
                            CommentsFragment.this.bindThread(thread);
                        } else if (paused) {
                            needsRefresh = true;
                        }
                    }

                    loading = false;
                }

                @Override
                public void onFailure(Call<Thread> call, Throwable t) {
                    loading = false;
                }
            });
        }
    }

    /**
     * Example: setThread with commentPostId 123 and current page 3, then the first bind, comes
     * here with targets 123 and 3. Without a pending lookup it sets scrollToPost and requests page
     * 3.
     */
    private void reloadToTarget() {
        if (targetPostId < 0 || targetPage < 0) {
            return;
        }

        lastToast = Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.loading), Toast.LENGTH_SHORT);
        lastToast.show();

        // The lookup flag is consumed here, so only the first reload resolves by post id.
        if (pendingPostLookup) {
            pendingPostLookup = false;
            loadThreadForPost(targetPostId);
        } else {
            scrollToPost = true;
            requestPage(targetPage);
        }
    }

    /**
     * Posts a top-level comment, with postid 0, to the deal's thread. On success it loads the page
     * holding the new post. Response code 22 opens the verification modal, and any other failure
     * shows the server message in a toast.
     */
    private void postNewComment(Bundle bundle) {
        final Fragment self = this;
        String text = bundle.getString("comment_text");
        if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
            Map<String, Object> params = new HashMap<>();
            int threadId = deal.getThreadId();
            params.put("threadid", threadId);
            params.put("postid", 0);
            params.put("message", text);
            // Drops entries whose value is null, for example a missing comment_text, so that those
            // keys are not sent.
            params.values().removeAll(Collections.singleton(null));

            Call<PostCommentResponse> call = EvlaroApplication.apiClient.getService().postNew(params);
            call.enqueue(new Callback<PostCommentResponse>() {
                @Override
                public void onResponse(Call<PostCommentResponse> call, Response<PostCommentResponse> response) {
                    PostCommentResponse pcr = response.body();

                    if (!isAdded() || self == null || !self.isVisible() || pcr == null) {
                        return;
                    }
                    if ("error".equals(pcr.getStatus()) && "Invalid auth_token and apikey".equals(pcr.getMessage())) {
                        AppUtils.handleInvalidAuth(getActivity());

                        return;
                    }

                    if (getActivity() != null) {
                        if (pcr.getStatus().equals("success")) {
                            String commentSent = getResources().getString(R.string.comment_sent);

                            int pn = pcr.getPage();
                            // A page of 0 in the response falls back to the bound thread's page
                            // count. Example: 0 with a 7-page thread fetches page 7.
                            if (pn == 0) {
                                pn = thread.getNumPages();
                            }

                            // fetchPostPage answers asynchronously. findTargetPost below therefore
                            // still uses the previous targetPostId on the currently bound page.
                            fetchPostPage(pcr.getPostId(), pn);
                            lastToast = Toast.makeText(getActivity().getApplicationContext(), commentSent, Toast.LENGTH_SHORT);
                            lastToast.show();

                            Post post = findTargetPost();
                            trackEvent("PublishComment", post, null, true);
                        } else if (pcr.getCode() == 22) {
                            showVerificationModal("commenting");
                        } else {
                            String errorMessage = pcr.getMessage();
                            lastToast = Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                            lastToast.show();
                        }

                    }
                }

                @Override
                public void onFailure(Call<PostCommentResponse> call, Throwable t) {
                    if (isAdded()) {
                        AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), t.getLocalizedMessage()).show();
                    }
                }
            });
        } else {
            AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.user_login_required)).show();
        }
    }

    /**
     * Sends a reputation reason for the post id carried in the bundle. openGiveRepDialog has
     * already made that post the target, so the success path can track it. No page is reloaded
     * afterwards.
     */
    private void submitGiveRep(Bundle bundle) {
        int postId = bundle.getInt("POST_ID");
        String text = bundle.getString("comment_text");

        final Fragment self = this;

        if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
            Map<String, Object> params = new HashMap<>();
            params.put("postid", postId);
            params.put("reason", text);

            Call<ApiResponse> call = EvlaroApplication.apiClient.getService().reputation(params);
            call.enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    ApiResponse apiResponse = response.body();

                    if (!isAdded() || apiResponse == null || !self.isVisible()) {
                        return;
                    }
                    if ("error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                        AppUtils.handleInvalidAuth(getActivity());

                        return;
                    }

                    // Success shows give_rep_sent. Code 22 asks for email verification, and other
                    // statuses show the server message.
                    if (apiResponse.getStatus().equals("success")) {
                        String apiSuccessMessage = getResources().getString(R.string.give_rep_sent);

                        lastToast = Toast.makeText(getActivity().getApplicationContext(), apiSuccessMessage, Toast.LENGTH_SHORT);
                        lastToast.show();

                        trackEvent("PublishGiveRep", findTargetPost(), null, true);
                    } else if (apiResponse.getCode() == 22) {
                        showVerificationModal("give_rep");
                    } else {
                        String errorMessage = apiResponse.getMessage();
                        lastToast = Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                        lastToast.show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    if (isAdded()) {
                        AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), t.getLocalizedMessage()).show();
                    }
                }
            });
        } else {
            AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.user_login_required)).show();
        }
    }

    /**
     * Same flow as postNewComment, but postid is the post being replied to, taken from the bundle
     * built by openReplyDialog.
     */
    private void postReply(Bundle bundle) {
        final Fragment self = this;
        int postId = bundle.getInt("POST_ID");
        String text = bundle.getString("comment_text");
        if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
            Map<String, Object> params = new HashMap<>();
            int threadId = deal.getThreadId();
            params.put("threadid", threadId);
            params.put("postid", postId);
            params.put("message", text);
            params.values().removeAll(Collections.singleton(null));

            Call<PostCommentResponse> call = EvlaroApplication.apiClient.getService().postNew(params);
            call.enqueue(new Callback<PostCommentResponse>() {
                @Override
                public void onResponse(Call<PostCommentResponse> call, Response<PostCommentResponse> response) {
                    PostCommentResponse pcr = response.body();

                    if (!isAdded() || pcr == null || !self.isVisible()) {
                        return;
                    }
                    if ("error".equals(pcr.getStatus()) && "Invalid auth_token and apikey".equals(pcr.getMessage())) {
                        AppUtils.handleInvalidAuth(getActivity());
                        return;
                    }

                    if (pcr.getStatus().equals("success")) {
                        String commentSent = getResources().getString(R.string.reply_sent);

                        int pn = pcr.getPage();
                        if (pn == 0) {
                            pn = thread.getNumPages();
                        }

                        fetchPostPage(pcr.getPostId(), pn);

                        // The replied-to post is still the target at this point, because
                        // fetchPostPage has not responded yet.
                        trackEvent("PublishReply", findTargetPost(), null, true);

                        lastToast = Toast.makeText(getActivity().getApplicationContext(), commentSent, Toast.LENGTH_SHORT);
                        lastToast.show();
                    } else if (pcr.getCode() == 22) {
                        showVerificationModal("commenting");
                    } else {
                        String errorMessage = pcr.getMessage();
                        lastToast = Toast.makeText(getActivity().getApplicationContext(), errorMessage, Toast.LENGTH_SHORT);
                        lastToast.show();
                    }
                }

                @Override
                public void onFailure(Call<PostCommentResponse> call, Throwable t) {
                    if (isAdded()) {
                        AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), t.getLocalizedMessage()).show();
                    }
                }
            });
        } else {
            AppUtils.createAlertDialog(getActivity(), getActivity().getResources().getString(R.string.error), getActivity().getResources().getString(R.string.user_login_required)).show();
        }
    }

    /**
     * Sends the resend request without waiting and shows the confirmation dialog straight away.
     * Only an invalid-auth reply is acted on, and failures are ignored.
     */
    private void resendActivation() {
        EvlaroApplication.apiClient.getService().resendActivation().enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse apiResponse = response.body();

                if (apiResponse != null && "error".equals(apiResponse.getStatus()) && "Invalid auth_token and apikey".equals(apiResponse.getMessage())) {
                    AppUtils.handleInvalidAuth(getActivity());
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
            }
        });

        Dialog modal = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.verification_sent_modal, null);
        modal.requestWindowFeature(Window.FEATURE_NO_TITLE);
        modal.setContentView(view);
        modal.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) view.findViewById(R.id.ok_text)).setTypeface(EvlaroApplication.Typefaces.labelTypeface);

        RelativeLayout okButton = (RelativeLayout) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (modal != null) {
                    modal.dismiss();
                }
            }
        });

        ImageView closeButton = view.findViewById(R.id.close_modal);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (modal != null) {
                    modal.dismiss();
                }
            }
        });

        modal.show();
    }

    /**
     * Used by bindThread when getParentFragment() is null, and by trackEvent as the source of click origin and
     * section.
     */
    public void setParentFragment(Fragment parent) {
        this.parentFragment = parent;
    }

    /**
     * Runs the deferred work in order: first a pending bind, then a rebind of the held posts if
     * paused was set, then the flag resets, a re-request if a response was deferred, and finally a
     * new ad request and adView.resume().
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.pendingLoad) {
            this.pendingLoad = false;
            this.bindThread(this.thread);
        }

        // Both branches rebind the held posts, so in effect this runs whenever a thread is held
        // and paused was set.
        if (!needsRefresh && thread != null && paused && restoreOnResume) {
            bindPosts(new Posts(thread.getPosts()));
        } else if (thread != null && paused) {
            bindPosts(new Posts(thread.getPosts()));
        }

        restoreOnResume = false;
        paused = false;
        // needsRefresh is static, so a response deferred by any instance makes this one request
        // currentPage again.
        if (needsRefresh) {
            needsRefresh = false;
            requestPage(currentPage);
        }

        requestBidAd();
        // adView is used here directly, so this code assumes the view has been created.
        adView.resume();
    }

    public void setPendingPostLookup(boolean val) {
        this.pendingPostLookup = val;
    }

    public void setPendingLoad(boolean val) {
        this.pendingLoad = val;
    }

    /**
     * Example: commentPostId 123 with current page 3 sets the targets to 123 and 3 and arms
     * pendingCommentScroll. A value of 0 or less leaves the targets unchanged.
     */
    public void setThread(Thread thread) {
        this.thread = thread;

        int threadCommentPostId = this.thread.getCommentPostId();
        if (threadCommentPostId > 0) {
            targetPostId = this.thread.getCommentPostId();
            targetPage = this.thread.getCurrentPage();
            pendingCommentScroll = true;
        }
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    /**
     * The post id and the current page are passed to EditPostActivity as strings.
     */
    public void editPost(Post post) {
        Intent intent = new Intent(getActivity(), EditPostActivity.class);
        intent.putExtra("post", String.valueOf(post.getId()));
        intent.putExtra("page", String.valueOf(currentPage));

        startActivity(intent);
    }

    /**
     * The hint reads give_rep_to, then the poster's name, then the ellipsis. The post and current
     * page become the target before the dialog opens, and action 3 routes the result to
     * submitGiveRep.
     */
    public void openGiveRepDialog(Post post) {
        trackEvent("GiveRep", post, null, false);
        Bundle bundle = new Bundle();
        bundle.putString("text_hint", getResources().getString(R.string.give_rep_to) + post.getPostUserName() + getResources().getString(R.string.ellipsis));
        bundle.putString("button_label", getResources().getString(R.string.give_rep));
        bundle.putInt("POST_ID", post.getId());
        bundle.putSerializable("POST", post);

        targetPostId = post.getId();
        targetPage = currentPage;

        showPostCommentDialog(3, bundle);
    }

    /**
     * The replied-to post and the current page become the target. Action 2 routes the result to
     * postReply.
     */
    public void openReplyDialog(Post post) {
        trackEvent("Reply", post, null, false);
        Bundle bundle = new Bundle();
        bundle.putString("text_hint", getResources().getString(R.string.reply_to) + post.getPostUserName() + getResources().getString(R.string.ellipsis));
        bundle.putString("button_label", getResources().getString(R.string.send));
        bundle.putInt("POST_ID", post.getId());
        bundle.putSerializable("POST", post);

        targetPostId = post.getId();
        targetPage = currentPage;

        showPostCommentDialog(2, bundle);
    }

    /**
     * Stores the thread and copies its forum, fire, category, store and checkout details onto the
     * enclosing detail fragment. It then recomputes that fragment's deal type and binds the posts.
     * The host comes from getParentFragment(), or from parentFragment when getParentFragment() is null.
     */
    public void bindThread(Thread thread) {
        this.thread = thread;

        DealDetailFragment fragment = (DealDetailFragment) this.getParentFragment();
        if (this.getParentFragment() == null) {
            fragment = (DealDetailFragment) this.parentFragment;
        }

        // With useNewDealDetail set, the host also receives the thread through
        // NewDealDetailFragment.setThread.
        if (AppConfig.useNewDealDetail) {
            NewDealDetailFragment newDetailFragment = (NewDealDetailFragment) this.getParentFragment();
            if (this.getParentFragment() == null) {
                newDetailFragment = (NewDealDetailFragment) this.parentFragment;
            }
            newDetailFragment.setThread(thread);
            fragment = newDetailFragment;
        }

        fragment.setForumName(this.thread.getForumName());
        fragment.setFireDeal(this.thread.isFireDeal());
        fragment.setPrimaryCategory(this.thread.getPrimaryCategory());
        fragment.setStoreName(this.thread.getStoreName());
        fragment.getmDeal().setCheckout(this.thread.isCheckout());
        fragment.getmDeal().setCheckoutForced(this.thread.isCheckoutForced());

        // A "Featured" type is never replaced. Otherwise the priority is Local, then Frontpage,
        // then Popular, then thread, and isFeatured forces "Featured" afterwards.
        if (!fragment.getType().equals("Featured")) {
            if (this.thread.isLocalDeal()) {
                fragment.setType("Local");
            } else if (this.thread.isFrontPage()) {
                fragment.setType("Frontpage");
            } else if (this.thread.isPopularDeal()) {
                fragment.setType("Popular");
            } else {
                fragment.setType("thread");
            }
        }

        if (fragment.isFeatured()) {
            fragment.setType("Featured");
        }

        Posts posts = new Posts(thread.getPosts());

        // The adapter normally exists from onCreateView. This covers a bind that happens before
        // it.
        if (commentsAdapter == null) {
            commentsAdapter = new CommentsAdapter(this, new Posts());
        }

        commentsAdapter.setThreadId(this.thread.getThreadId());

        // Forces bindPosts to call notifyDataSetChanged for every bound thread.
        needsRefresh = true;
        bindPosts(posts);
    }

    @Override
    public void onAttach(Activity activity) {
        activity.getApplicationContext();

        // callbacks is resolved from getParentFragment() before the superclass call.
        onAttachFragment(getParentFragment());

        super.onAttach(activity);
    }

    /**
     * Redraws the whole comments block from the held thread. Pagination bars appear only for more
     * than one page. A thread with no replies swaps in the empty layout and lifts the add button
     * by 39 dp.
     */
    public void bindPosts(Posts posts) {
        if (thread.getNumPages() > 1) {
            topPaginationBar.setVisibility(View.VISIBLE);
            bottomPaginationBar.setVisibility(View.VISIBLE);
            updatePaginationBar();
        } else {
            topPaginationBar.setVisibility(View.GONE);
            bottomPaginationBar.setVisibility(View.GONE);
        }
        if (thread.getNumReplies() == 0) {
            commentsTopBar.setVisibility(View.GONE);
            dividerBelowTopBar.setVisibility(View.GONE);
            noCommentsLayout.setVisibility(View.VISIBLE);
            dividerBelowNoComments.setVisibility(View.GONE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addCommentButton.getLayoutParams();
            params.bottomMargin = AppUtils.dpToPx(getContext(), 39);
            addCommentButton.setLayoutParams(params);
        } else {
            // Example: 12 replies shows "12 " followed by the comments label. When isVisible() is false
            // the label is empty.
            commentsCountText.setText(thread.getNumReplies() + " " + (isVisible() ? getActivity().getResources().getString(R.string.comments) : ""));
            noCommentsLayout.setVisibility(View.GONE);
            commentsTopBar.setVisibility(View.VISIBLE);
            dividerBelowTopBar.setVisibility(View.VISIBLE);
            dividerBelowNoComments.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) addCommentButton.getLayoutParams();
            params.bottomMargin = addCommentBottomMargin;
            addCommentButton.setLayoutParams(params);
        }

        // The adapter only gets notifyDataSetChanged here when needsRefresh is set, and the flag
        // is cleared right after.
        commentsAdapter.setPosts(posts);

        if (needsRefresh) {
            commentsAdapter.notifyDataSetChanged();
            needsRefresh = false;
        }

        // Both add-comment controls are rewired on each bind. isClickAllowed keeps a double tap
        // from opening two dialogs.
        addCommentLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isClickAllowed()) {
                    openAddComment();
                }
            }
        });

        addCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isClickAllowed()) {
                    openAddComment();
                }
            }
        });

        // Consumed once, so only the first bind after setThread jumps to the comment post.
        if (targetPostId > 0 && pendingCommentScroll) {
            pendingCommentScroll = false;
            reloadToTarget();
        }

        if (scrollOnLoad && commentsContainer != null) {
            int y = (int) commentsContainer.getY();
            String logMessage = "mCommentsContainer getY : " + y;

            scrollOnLoad = false;

            // When the container reports a y of 0, onCommentsShown is delayed by 2000 ms. Any
            // other value reports it at once.
            if (y == 0) {
                Handler handler = new Handler(getContext().getMainLooper());

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int newY = (int) commentsContainer.getY();
                        String logMessage = "mCommentsContainer getY : " + newY;

                        callbacks.onCommentsShown();
                    }
                }, 2000);
            } else {
                callbacks.onCommentsShown();
            }
        }
    }

    /**
     * The fragment passed in must implement CommentsCallbacks. Any other type causes a
     * ClassCastException to be thrown.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        try {
            this.callbacks = (CommentsCallbacks) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnPlayerSelectionSetListener");
        }
    }

    /**
     * Merges thread and post properties into one analytics event. Origin, click section and
     * section are read only from a NewDealDetailFragment parent. Otherwise they stay "unknown", ""
     * and "". shipping and missing are passed through unchanged.
     */
    public void trackEvent(String eventName, Post postObj, Boolean shipping, Boolean missing) {
        String section = "";
        String clickOrigin = "unknown";
        String clickSS = "";

        if (this.parentFragment != null) {
            if (this.parentFragment instanceof NewDealDetailFragment) {

                NewDealDetailFragment detailFragment = (NewDealDetailFragment) this.parentFragment;

                if (detailFragment.clickOrigin != null) {
                    clickOrigin = detailFragment.clickOrigin;
                }

                if (detailFragment.getClickSection() != null) {
                    clickSS = detailFragment.getClickSection();
                }

                String cat = detailFragment.section;

                // A featured parent reports "Featured" as the section whatever its own section
                // value is.
                if (detailFragment.isFeatured()) {
                    cat = "Featured";
                }

                section = cat;

            }
        }

        Analytics.trackEvent(eventName, Analytics.mergeProperties(Analytics.threadProperties(this.thread, clickOrigin, clickSS, section, missing), Analytics.postProperties(this.thread, postObj, shipping)));
    }

    /**
     * Allows only one request at a time across all instances. It resets the visibility counter so
     * that maybeScrollToPost waits again, and it refreshes the ad when a context exists.
     */
    public void requestPage(int page) {
        if (loading) {
            return;
        }

        loading = true;
        pendingRefresh = true;
        visibleCheckCount = 0;

        if (scrollOnLoad) {
            String commentsLoading = getResources().getString(R.string.loading);
            lastToast = Toast.makeText(getActivity(), commentsLoading, Toast.LENGTH_SHORT);
            lastToast.show();
        }

        if (getContext() != null) {
            requestBidAd();
        }
        fetchPage(page);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The target and scrollToPost are set before requestPage. If a load is already running, the
     * request is dropped but the flags stay for the next bind.
     */
    public void jumpToPost(int postId, int thePage) {
        targetPostId = postId;
        scrollToPost = true;

        requestPage(thePage);
    }

    /**
     * Reloads at the thread's page count with the loader shown. Example: a 7-page thread reloads
     * page 7.
     */
    public void goToLastPage() {
        currentPage = thread.getNumPages();
        needsRefresh = true;
        showLoader = true;

        reloadPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Builds the views once per view creation. The adapter starts with empty Posts until
        // bindPosts supplies the real list.
        View view = inflater.inflate(R.layout.deal_details_comments, container, false);
        commentsContainer = view.findViewById(R.id.deal_details_comments_container);

        commentsList = (RecyclerView) view.findViewById(R.id.comments_list);
        commentsList.setLayoutManager(new LinearLayoutManager(this.getContext()));
        commentsAdapter = new CommentsAdapter(this, new Posts());
        commentsList.setAdapter(commentsAdapter);
        DefaultItemAnimator animator = new DefaultItemAnimator();
        commentsList.setItemAnimator(animator);

        addCommentLabel = (Button) view.findViewById(R.id.deal_details_add_comment_label);
        addCommentLabel.setTypeface(EvlaroApplication.Typefaces.bodyTypeface);
        addCommentButton = (Button) view.findViewById(R.id.deal_details_add_comment_button);
        addCommentBottomMargin = ((LinearLayout.LayoutParams) addCommentButton.getLayoutParams()).bottomMargin;
        commentsCountText = (TextView) view.findViewById(R.id.deal_details_comments_count);
        commentsCountText.setTypeface(EvlaroApplication.Typefaces.labelTypeface);

        commentsTopBar = (RelativeLayout) view.findViewById(R.id.deal_details_comments_top_bar);
        dividerBelowTopBar = view.findViewById(R.id.divider_below_top_bar);
        dividerBelowNoComments = view.findViewById(R.id.divider_below_no_comments);
        TextView startTheConversation = (TextView) view.findViewById(R.id.start_the_conversation_text);
        TextView noCommentsYet = (TextView) view.findViewById(R.id.no_comments_yet_text);
        noCommentsLayout = (LinearLayout) view.findViewById(R.id.new_no_comments_layout);
        startTheConversation.setTypeface(EvlaroApplication.Typefaces.bodyTypeface);
        noCommentsYet.setTypeface(EvlaroApplication.Typefaces.bodyTypeface);
        // In night mode only these two empty-state labels switch to white text.
        if (AppSettings.nightMode) {
            startTheConversation.setTextColor(Color.WHITE);
            noCommentsYet.setTextColor(Color.WHITE);
        }
        topPaginationBar = view.findViewById(R.id.pagination_bar_top);
        bottomPaginationBar = view.findViewById(R.id.pagination_bar_bottom);

        topPageNumbers = topPaginationBar.findViewById(R.id.pagination_bar_page_numbers_container);
        bottomPageNumbers = bottomPaginationBar.findViewById(R.id.pagination_bar_page_numbers_container);

        firstPageButton = topPaginationBar.findViewById(R.id.pagination_bar_first_page_button);
        prevPageButton = topPaginationBar.findViewById(R.id.pagination_bar_prev_page_button);
        nextPageButton = topPaginationBar.findViewById(R.id.pagination_bar_next_page_button);
        lastPageButton = topPaginationBar.findViewById(R.id.pagination_bar_last_page_button);

        bottomFirstPageButton = bottomPaginationBar.findViewById(R.id.pagination_bar_first_page_button);
        bottomPrevPageButton = bottomPaginationBar.findViewById(R.id.pagination_bar_prev_page_button);
        bottomNextPageButton = bottomPaginationBar.findViewById(R.id.pagination_bar_next_page_button);
        bottomLastPageButton = bottomPaginationBar.findViewById(R.id.pagination_bar_last_page_button);

        // The lists are rebuilt so that they always point at this view's buttons, ordered one to
        // five to match the index used in updatePaginationBar.
        topPageButtons = new ArrayList<>();
        topPageButtons.add((Button) topPageNumbers.findViewById(R.id.pagination_bar_button_one));
        topPageButtons.add((Button) topPageNumbers.findViewById(R.id.pagination_bar_button_two));
        topPageButtons.add((Button) topPageNumbers.findViewById(R.id.pagination_bar_button_three));
        topPageButtons.add((Button) topPageNumbers.findViewById(R.id.pagination_bar_button_four));
        topPageButtons.add((Button) topPageNumbers.findViewById(R.id.pagination_bar_button_five));

        bottomPageButtons = new ArrayList<>();
        bottomPageButtons.add((Button) bottomPageNumbers.findViewById(R.id.pagination_bar_button_one));
        bottomPageButtons.add((Button) bottomPageNumbers.findViewById(R.id.pagination_bar_button_two));
        bottomPageButtons.add((Button) bottomPageNumbers.findViewById(R.id.pagination_bar_button_three));
        bottomPageButtons.add((Button) bottomPageNumbers.findViewById(R.id.pagination_bar_button_four));
        bottomPageButtons.add((Button) bottomPageNumbers.findViewById(R.id.pagination_bar_button_five));

        adView = view.findViewById(R.id.publisherAdView);

        if (this.getActivity() instanceof NavigationPage) {
            ((NavigationPage) this.getActivity()).hideBottomNavigation();
        }

        return view;
    }

    /**
     * Detaches the listener and destroys and clears adView. A late bid callback then finds adView
     * null in buildAndLoadAd and loads nothing.
     */
    @Override
    public void onDestroyView() {
        adListener = null;
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }

        adViewRef = null;

        if (this.getActivity() instanceof NavigationPage) {
            ((NavigationPage) this.getActivity()).showBottomNavigation();
        }

        super.onDestroyView();
    }

    /**
     * Scrolls straight to the post when it is on the bound page. Otherwise it fetches the thread
     * by post id alone, which only happens when an auth token is present, and binds the result.
     */
    public void loadThreadForPost(int postId) {
        targetPostId = postId;
        scrollToPost = true;

        boolean threadContainsPostId = false;
        if (thread != null) {
            thread.getPosts();
            for (Post post : thread.getPosts()) {
                if (post.getId() == postId) {
                    threadContainsPostId = true;
                    break;
                }
            }
        }

        // No request is made in this case. maybeScrollToPost uses the flags set above against the
        // posts already bound.
        if (threadContainsPostId) {
            maybeScrollToPost();
        } else { // need to perform a look up
            if (AppUtils.hasValue(AppConfig.authToken)) { // check to see if the user is logged in
                final Fragment self = this;
                Map<String, Object> params = new HashMap<>();
                params.put("postid", postId);

                Call<Thread> call =
                        EvlaroApplication.apiClient.getService().getThread(params);
                call.enqueue(new Callback<Thread>() {

                    @Override
                    public void onResponse(Call<Thread> call, Response<Thread> response) {

                        Thread thread = response.body();
                        if (!CommentsFragment.this.isAdded()) {
                            return;
                        }
                        if (thread == null) {
                            return;
                        }
                        if ("error".equals(thread.getStatus()) && "Invalid auth_token and apikey".equals(thread.getMessage())) {
                            AppUtils.handleInvalidAuth(CommentsFragment.this.getActivity());

                            return;
                        }

                        if (self.isVisible()) {
                            CommentsFragment.this.callbacks.onCommentsReset();

                            if (CommentsFragment.this.isAdded() && !paused) {
                                CommentsFragment.this.bindThread(thread);
                            } else if (paused) {
                                needsRefresh = true;
                            }
                        }

                        // The early returns above leave loading as it was.
                        loading = false;
                    }

                    @Override
                    public void onFailure(Call<Thread> call, Throwable t) {
                        loading = false;
                    }
                });
            }
        }
    }

    /**
     * scrollOnLoad is set after requestPage. That call shows no toast unless the flag was already
     * set, but the later bindPosts sees it.
     */
    public void reloadPage() {
        requestPage(currentPage);
        scrollOnLoad = true;
    }

    /**
     * Shows a window of at most five page numbers. The start is min(npages-4, current-2) once the
     * current page is above 4, and 1 otherwise; the end is start+4, capped at npages. Example: 10
     * pages with current page 7 shows 5 to 9, current page 10 shows 6 to 10, and current page 3
     * shows 1 to 5.
     */
    public void updatePaginationBar() {
        int npages = thread.getNumPages();
        int firstPageNumber = 1;
        // This local shadows the field and takes the page the server reported for the bound
        // thread.
        int currentPage = thread.getCurrentPage();
        if (currentPage > 4) {
            firstPageNumber = npages - 4;
            int np = currentPage - 2;
            if (firstPageNumber >= np) {
                firstPageNumber = np;
            }
        }
        int lastPageNumber = firstPageNumber + 4;
        if (lastPageNumber > npages) {
            lastPageNumber = npages;
        }
        for (Button button : topPageButtons) {
            button.setVisibility(View.GONE);
        }
        for (Button button : bottomPageButtons) {
            button.setVisibility(View.GONE);
        }
        // The weight sum equals the count of visible buttons, so those buttons share the bar.
        // Example: a 3-page thread gives a sum of 3.
        int numberOfPages = lastPageNumber - firstPageNumber + 1;
        topPageNumbers.setWeightSum(numberOfPages);
        bottomPageNumbers.setWeightSum(numberOfPages);


        int i = 0;
        for (int p = firstPageNumber; p <= lastPageNumber; ++p) {
            Button pageNumberButton = topPageButtons.get(i);
            Button bottomPageNumberButton = bottomPageButtons.get(i);
            i++;
            int color = 0;
            pageNumberButton.setVisibility(View.VISIBLE);
            bottomPageNumberButton.setVisibility(View.VISIBLE);
            // The current page gets the neutral colour and no listener. Other pages get the
            // blueberry colour and a listener for their own number.
            if (p == thread.getCurrentPage()) {
                pageNumberButton.setOnClickListener(null);
                bottomPageNumberButton.setOnClickListener(null);
                if (isVisible()) {
                    color = getActivity().getResources().getColor(AppSettings.nightMode ? R.color.neutral_500 : R.color.neutral_900);
                }
            } else {
                if (isVisible()) {
                    color = getActivity().getResources().getColor(AppSettings.nightMode ? R.color.blueberry_200 : R.color.blueberry_500);
                }

                // A final copy is needed because p keeps changing after the listener is created.
                final int passToPageNumber = p;
                pageNumberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPage(passToPageNumber);
                    }
                });
                bottomPageNumberButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPage(passToPageNumber);
                    }
                });
            }
            pageNumberButton.setTextColor(color);
            pageNumberButton.setText(String.valueOf(p));
            bottomPageNumberButton.setTextColor(color);
            bottomPageNumberButton.setText(String.valueOf(p));
        }
        // The first, previous, next and last buttons all follow one pattern. When the thread's
        // flag is set, they get a tint and background that depend on night mode plus a listener
        // that sets scrollOnLoad. Otherwise they get the neutral tint and background and their
        // listener is removed.
        if (thread.isShowPageFirst()) {
            firstPageButton.setImageResource(R.drawable.vg_ic_first);
            firstPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            firstPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));

            bottomFirstPageButton.setImageResource(R.drawable.vg_ic_first);
            bottomFirstPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            bottomFirstPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));


            firstPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(1);
                }
            });
            bottomFirstPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(1);
                }
            });
        } else {
            firstPageButton.setImageResource(R.drawable.vg_ic_first);
            firstPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            firstPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            bottomFirstPageButton.setImageResource(R.drawable.vg_ic_first);
            bottomFirstPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            bottomFirstPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            firstPageButton.setOnClickListener(null);
            bottomFirstPageButton.setOnClickListener(null);
        }
        if (thread.isShowPagePrev()) {
            prevPageButton.setImageResource(R.drawable.vg_ic_previous);
            prevPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            prevPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));

            bottomPrevPageButton.setImageResource(R.drawable.vg_ic_previous);
            bottomPrevPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            bottomPrevPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));
            prevPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    // The target is computed from the held thread at click time, so it follows
                    // whichever page was bound most recently.
                    requestPage(thread.getCurrentPage() - 1);
                }
            });
            bottomPrevPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(thread.getCurrentPage() - 1);
                }
            });
        } else {

            prevPageButton.setImageResource(R.drawable.vg_ic_previous);
            prevPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            prevPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));


            bottomPrevPageButton.setImageResource(R.drawable.vg_ic_previous);
            bottomPrevPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            bottomPrevPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            prevPageButton.setOnClickListener(null);
            bottomPrevPageButton.setOnClickListener(null);
        }
        if (thread.isShowPageNext()) {
            nextPageButton.setImageResource(R.drawable.vg_ic_next);
            nextPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            nextPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));
            bottomNextPageButton.setImageResource(R.drawable.vg_ic_next);
            bottomNextPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            bottomNextPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));

            nextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(thread.getCurrentPage() + 1);
                }
            });
            bottomNextPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(thread.getCurrentPage() + 1);
                }
            });
        } else {
            nextPageButton.setImageResource(R.drawable.vg_ic_next);
            nextPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            nextPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            bottomNextPageButton.setImageResource(R.drawable.vg_ic_next);
            bottomNextPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            bottomNextPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            nextPageButton.setOnClickListener(null);
            bottomNextPageButton.setOnClickListener(null);
        }

        if (thread.isShowPageLast()) {
            lastPageButton.setImageResource(R.drawable.vg_ic_last);
            lastPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            lastPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));

            bottomLastPageButton.setImageResource(R.drawable.vg_ic_last);
            bottomLastPageButton.getDrawable().setColorFilter(getResources().getColor(AppSettings.nightMode ? R.color.charcoal_700 : R.color.White), PorterDuff.Mode.SRC_IN);
            bottomLastPageButton.setBackground(ContextCompat.getDrawable(getContext(), AppSettings.nightMode ? R.drawable.comments_arrow_blueberry_bg_midnight : R.drawable.comments_arrow_blueberry_bg));

            lastPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    // Goes to the bound thread's page count at click time.
                    requestPage(thread.getNumPages());
                }
            });
            bottomLastPageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommentsFragment.scrollOnLoad = true;
                    requestPage(thread.getNumPages());
                }
            });
        } else {
            lastPageButton.setImageResource(R.drawable.vg_ic_last);
            lastPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            lastPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            bottomLastPageButton.setImageResource(R.drawable.vg_ic_last);
            bottomLastPageButton.getDrawable().setColorFilter(getResources().getColor(R.color.neutral_900), PorterDuff.Mode.SRC_IN);
            bottomLastPageButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.comments_arrow_neutral_bg));

            lastPageButton.setOnClickListener(null);
            bottomLastPageButton.setOnClickListener(null);
        }

    }

    /**
     * Each call increments visibleCheckCount. Once the count reaches the list's child count, it
     * shows the loader, scrolls to the target or reports the comments shown, each after a delay
     * through CommentsCallbacks.
     */
    public void maybeScrollToPost() {
        if (commentsAdapter == null || commentsContainer == null) {
            return;
        }

        visibleCheckCount++;
        final Fragment self = this;

        // The loader path can run together with either branch below. showLoader is cleared only
        // when the delayed task runs.
        if (showLoader && visibleCheckCount >= commentsList.getChildCount()) {
            if (commentsContainer != null) {
                commentsContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onCommentsRefresh();
                        showLoader = false;
                    }
                }, 1500);
            }
        }
        if (scrollToPost && visibleCheckCount >= commentsList.getChildCount()) {

            int position = -1;
            for (int i = 0; i < thread.getPosts().size(); i++) {
                if (targetPostId == thread.getPosts().get(i).getId()) {
                    position = i;
                    break;
                }
            }

            // A target missing from the bound page leaves scrollToPost set, so a later call or
            // bind can still scroll to it.
            if (position < 0) {
                return;
            }

            // Cleared before the delayed task runs, so repeated calls do not queue more scrolls.
            scrollToPost = false;

            final int targetIndex = position;

            if (commentsContainer != null) {
                commentsContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed task does nothing when isVisible() has become false in the
                        // meantime.
                        if (!self.isVisible()) {
                            return;
                        }
                        int loc = (int) commentsList.getChildAt(targetIndex).getY(); // get loc in list

                        int scrollPointY = (int) commentsList.getY() + loc; // get loc in whole view port

                        callbacks.scrollToPosition(scrollPointY);
                    }
                }, 1500);
            }
        } else if (pendingRefresh) {
            pendingRefresh = false;
            if (callbacks != null && commentsContainer != null) {
                commentsContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!self.isVisible()) {
                            return;
                        }

                        if (commentsContainer != null) {
                            callbacks.onCommentsShown();
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Pauses the ad and marks the fragment paused, so responses that arrive now are deferred. It
     * also cancels the last toast.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
        paused = true;
        if (lastToast != null) {
            lastToast.cancel();
        }
    }

    /**
     * Action codes match those passed by openAddComment, openReplyDialog and openGiveRepDialog.
     * Any other code is ignored.
     */
    @Override
    public void onDialogButtonClick(int actionCode, Bundle interactionData) {
        String message = "onPostCommentInteraction - actionCode: " + actionCode + " text: " + interactionData.getString("comment_text");

        switch (actionCode) {
            case 1:
                postNewComment(interactionData);
                break;
            case 2:
                postReply(interactionData);
                break;
            case 3:
                submitGiveRep(interactionData);
                break;
        }
    }

    /**
     * Hooks the host implements. onCommentsReset runs before each rebind from a response.
     * onCommentsRefresh runs after the loader delay. scrollToPosition receives the list's y plus
     * the target row's y. onCommentsShown runs when the comments are ready.
     */
    public interface CommentsCallbacks {
        void onCommentsReset();

        void onCommentsRefresh();

        void scrollToPosition(int scrollY);

        void onCommentsShown();
    }

}
