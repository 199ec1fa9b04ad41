/*
 * Renders one deal from the held deal (getmDeal) and swaps in the full thread when the view model
 * delivers one. onViewCreated binds whatever deal was set, attaches a child CommentsFragment and
 * asks it for page 1, then gets a DealDetailViewModel and observes its deal LiveData; a Thread
 * with the same thread id replaces the held deal through setThread. bindDeal is the one rendering
 * path and does nothing until the views are bound, so setDeal and setThread work before or after
 * the view exists. Vote, save and deal-alert taps call the service and change the held deal only
 * on a "success" status.
 */
package net.evlaro.android.deals.details;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import dagger.android.support.AndroidSupportInjection;
import dagger.android.support.HasSupportFragmentInjector;

import net.evlaro.android.R;
import net.evlaro.android.deals.CommentsFragment;
import net.evlaro.android.deals.DealDetailFragment;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.Post;
import net.evlaro.android.model.Thread;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The redesigned deal screen: header (badge, posting time, images), title, price and store, score
 * and votes, save and share, the deal's body and original post, disclaimer, and the comments
 * through a child CommentsFragment. Title, price, store image and the see-deal button go out to
 * the merchant (outclick). The deal comes from setDeal (a list item); the full thread is loaded
 * through the activity's DealDetailViewModel and replaces it when it arrives.
 */
public class NewDealDetailFragment extends DealDetailFragment implements CommentsFragment.CommentsCallbacks {

    private static final String TAG = NewDealDetailFragment.class.getName();

    // Dagger 2 injection (NewDealDetailFragment_MembersInjector):
    ViewModelProvider.Factory viewModelFactory;

    // Bound by NewDealDetailFragment_ViewBinding:
    ViewGroup dealDetailTopContainer;
    TextView dealBadge;
    TextView dealPostedTime;
    RelativeLayout carouselLayout;
    ViewPager carouselViewPager;
    CirclePageIndicator carouselIndicator;
    View dealScoreDivider;
    ViewGroup dealScoreContainer;
    TextView dealScore;
    TextView dealScoreLabel;
    TextView commentsCount;
    ViewGroup dealTitleContainer;
    TextView title;
    ImageView fireIcon;
    TextView price;
    LinearLayout priceLayout;
    TextView listPrice;
    TextView extraText;
    ImageView storeThumbnail;
    WebView dealDescriptionWebView;
    Button seeDealButton;
    Button addDealAlertButton;
    RelativeLayout addDealAlertLayout;
    RelativeLayout seeDealLayout;
    View spacer;
    ViewGroup dealDetailsActionContainer;
    LinearLayout buttonsContainer;
    RelativeLayout dotContainer;
    TextView goodDealText;
    ImageView voteUp;
    ImageView voteDown;
    ImageView save;
    ImageView share;
    ImageView dot;
    View voteSpacer;
    View saveShareSpacer;
    View actionContainerDivider;
    ViewGroup originalPosterContainer;
    ImageView profileEmoji;
    TextView originalPoster;
    TextView originalPosterName;
    TextView originalPosterRepPoints;
    TextView originalPosterGiveRep;
    ViewGroup originalPostContainer;
    TextView originalPostTitle;
    View originalPosterWebDivider;
    WebView originalPostWebView;
    View originalPosterContainerDivider;
    TextView originalPost;
    ViewGroup disclaimerContainer;
    TextView disclaimer;
    View disclaimerTopView;
    View disclaimerBottomView;
    LinearLayout promoContainer;
    TextView promoText;

    /** Where the deal was opened from (e.g. "StoreTopDeals"), for analytics. */
    public String clickOrigin;
    /** The list section the deal was shown in, for analytics. */
    public String section;

    private TextView storeName;
    private ScrollView scrollView;
    private CommentsFragment commentsFragment;
    /**
     * Null until onViewCreated; setDeal and reload check it before asking for a load.
     */
    private DealDetailViewModel viewModel;
    private ListPopupWindow menu;
    private Fragment callerFragment;
    /**
     * -1 until the opener calls setPosition.
     */
    private int position = -1;
    private boolean featured = false;
    private boolean specialEventMode = false;
    /**
     * Read by onBackPressed; true unless the opener calls setStandalone(false).
     */
    private boolean standalone = true;
    /**
     * True while a vote request is in flight, so further taps send nothing until it answers.
     */
    private boolean votePending = false;

    @Override
    public void onAttach(Context context) {
        // Hosts that hand out fragment injectors (NavigationPage, SearchActivity) give this screen
        // its view-model factory; elsewhere (special events) it builds its own view model.
        if (context instanceof HasSupportFragmentInjector) {
            AndroidSupportInjection.inject(this);
        }
        // Injection runs before super.onAttach, so viewModelFactory is set before onViewCreated
        // reads it.
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_deal_detail_fragment, container, false);
        // ButterKnife fills the bound fields; storeName and scrollView are looked up by id here
        // instead.
        ButterKnife.bind(this, view);
        storeName = (TextView) view.findViewById(R.id.store_name);
        scrollView = (ScrollView) view.findViewById(R.id.deal_details_scrollview);

        voteUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // +1 and -1 are the two directions vote expects; it maps them to thumbup and
                // thumbdown.
                vote(1);
            }
        });
        voteDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vote(-1);
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSave();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDeal();
            }
        });
        addDealAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDealAlert();
            }
        });
        dotContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu();
            }
        });
        originalPosterGiveRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                giveRep();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The deal set before the view existed; when it is null no comments are attached and no
        // load is asked for.
        final Deal deal = getmDeal();
        bindDeal(deal);

        if (deal != null) {
            commentsFragment = CommentsFragment.newInstance(deal);
            commentsFragment.setDeal(deal);
            commentsFragment.setParentFragment(this);
            // commitNow adds the child synchronously, so it is attached when requestPage(1) runs
            // next.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.deal_details_comments_container, commentsFragment)
                    .commitNow();
            commentsFragment.requestPage(1);
        }

        // With an injected factory the view model is scoped to the activity and shared with its
        // other fragments; without one a private instance is built over a repository made from two
        // nulls.
        viewModel = viewModelFactory != null
                ? ViewModelProviders.of(requireActivity(), viewModelFactory).get(DealDetailViewModel.class)
                : new DealDetailViewModel(new DealDetailRepository(null, null));
        Deal shared = viewModel.getDealLiveData() != null ? viewModel.getDealLiveData().getValue() : null;
        // A load is asked for only when the view model holds no deal or a deal of another thread:
        // holding thread 42 while this deal is 42 skips it, while 43 asks again, so a recreated
        // view does not fetch again.
        if (deal != null && (shared == null || shared.getThreadId() != deal.getThreadId())) {
            viewModel.setDeal(deal);
        }
        // Tied to the view's lifecycle, so the observer stops when the view is destroyed and is
        // registered anew with the next view.
        viewModel.getDealLiveData().observe(getViewLifecycleOwner(), new Observer<Deal>() {
            @Override
            public void onChanged(Deal loaded) {
                Deal current = getmDeal();
                // Only a full Thread with this screen's thread id is taken; a plain list Deal or
                // another thread left in the shared view model is ignored.
                if (loaded instanceof Thread && current != null && loaded.getThreadId() == current.getThreadId()) {
                    setThread(loaded);
                }
            }
        });
    }

    /**
     * Keeps the deal for this screen; its view shows it when created (or at once if it exists).
     * The full thread is loaded by the view model.
     */
    @Override
    public void setDeal(Deal deal) {
        // Before the view exists the deal is only stored; onViewCreated later binds it and hands
        // it to the view model.
        setmDeal(deal);
        if (getView() != null) {
            bindDeal(deal);
            if (viewModel != null) {
                viewModel.setDeal(deal);
            }
        }
    }

    /** The loaded thread (from the view model or the comments) fills the screen. */
    @Override
    public void setThread(Deal deal) {
        // A null thread is ignored and the current deal kept.
        if (deal == null) {
            return;
        }
        Deal current = getmDeal();
        // A loaded thread can turn favorite on but never off: if the held deal is saved and the
        // thread says it is not, the saved state is kept.
        if (current != null && current.isFavorite() && !deal.isFavorite()) {
            deal.setFavorite(true);
        }
        setmDeal(deal);
        // Without a view, binding waits for onViewCreated, which reads the deal stored here.
        if (getView() != null) {
            bindDeal(deal);
        }
    }

    /** Loads the deal again (after an edit); the comments too when asked. */
    public void reload(boolean reloadComments) {
        Deal deal = getmDeal();
        if (deal == null || viewModel == null) {
            return;
        }
        // The new data comes back through the LiveData observer set in onViewCreated, not from
        // this call.
        viewModel.setDeal(deal);
        if (reloadComments && commentsFragment != null) {
            // The comments reload their current page.
            commentsFragment.reloadPage();
        }
    }

    private void bindDeal(Deal deal) {
        // title is null until ButterKnife has bound the view, so calls made earlier return here.
        if (deal == null || title == null) {
            return;
        }
        title.setText(deal.getTitle());
        fireIcon.setVisibility(deal.isFireDeal() ? View.VISIBLE : View.GONE);

        setText(price, deal.getPrice());
        setText(listPrice, deal.getListprice());
        // The strike-through flag is OR-ed in, so repeated binds leave it set just once.
        listPrice.setPaintFlags(listPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        setText(extraText, deal.getExtra());
        setText(storeName, deal.getStoreName());
        // An empty posting time passes null, which setText hides.
        setText(dealPostedTime, TextUtils.isEmpty(deal.getTimePosted()) ? null
                : getString(R.string.posted_time_ago, EvlaroUtils.timeAgoFromString(deal.getTimePosted())));
        // The price row hides only when both price and list price are empty.
        priceLayout.setVisibility(TextUtils.isEmpty(deal.getPrice()) && TextUtils.isEmpty(deal.getListprice()) ? View.GONE : View.VISIBLE);

        if (!TextUtils.isEmpty(deal.getFlagText())) {
            dealBadge.setText(deal.getFlagText());
            dealBadge.setVisibility(View.VISIBLE);
        } else {
            // The badge shows the flag text and hides when it is empty; the promo block below
            // follows the same rule.
            dealBadge.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(deal.getTextBadgeText())) {
            promoText.setText(deal.getTextBadgeText());
            promoContainer.setVisibility(View.VISIBLE);
        } else {
            promoContainer.setVisibility(View.GONE);
        }

        dealScore.setText(String.valueOf(deal.getScore()));
        // Shown when voting is enabled or the score is nonzero; a score of 0 with voting off hides
        // it.
        dealScoreContainer.setVisibility(deal.isShowVoting() || deal.getScore() != 0 ? View.VISIBLE : View.GONE);
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // so 1 and 5 each get their own wording.
        commentsCount.setText(getResources().getQuantityString(R.plurals.comments_count, deal.getNumReplies(), deal.getNumReplies()));
        updateVoteButtons(deal);
        updateSaveButton(deal);

        // Either the flag or a non-empty link string shows the see-deal button.
        boolean hasLink = deal.isHasOutgoingLink() || !TextUtils.isEmpty(deal.getOutgoingLink());
        seeDealLayout.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        // Without custom text the button keeps its current label.
        if (!TextUtils.isEmpty(deal.getCustomBuyNowText())) {
            seeDealButton.setText(deal.getCustomBuyNowText());
        }

        List<String> images = new ArrayList<>();
        String storeLogo = null;
        // Full-size images, the store logo, the original post and the disclaimer come only from a
        // full Thread; a plain Deal leaves those sections as they are.
        if (deal instanceof Thread) {
            Thread thread = (Thread) deal;
            if (thread.getFullSizeImageUrls() != null) {
                images.addAll(thread.getFullSizeImageUrls());
            }
            storeLogo = thread.getStoreLogo();
            bindThreadParts(thread);
        }
        // When the thread had no full-size images, or the deal is not a thread, the list image
        // alone fills the carousel.
        if (images.isEmpty() && !TextUtils.isEmpty(deal.getImage())) {
            images.add(deal.getImage());
        }
        bindImages(images);
        if (!TextUtils.isEmpty(storeLogo)) {
            // The thumbnail shows only a thread's store logo and hides without one.
            Picasso.with(getActivity()).load(storeLogo).into(storeThumbnail);
            storeThumbnail.setVisibility(View.VISIBLE);
        } else {
            storeThumbnail.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(deal.getBody())) {
            // The body is loaded as UTF-8 HTML with no base URL.
            dealDescriptionWebView.loadDataWithBaseURL(null, deal.getBody(), "text/html", "utf-8", null);
            dealDescriptionWebView.setVisibility(View.VISIBLE);
        } else {
            dealDescriptionWebView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(deal.getPostUserName())) {
            originalPosterName.setText(deal.getPostUserName());
            originalPosterRepPoints.setText(String.valueOf(deal.getPostUserReputation()));
            originalPosterContainer.setVisibility(View.VISIBLE);
            // As on the old detail: another member's deal offers give rep, your own doesn't.
            originalPosterGiveRep.setVisibility(deal.isCanEdit() ? View.GONE : View.VISIBLE);
        } else {
            originalPosterContainer.setVisibility(View.GONE);
        }
    }

    /** The parts only a full thread has: the original post and the disclaimer. */
    private void bindThreadParts(Thread thread) {
        List<Post> firstPost = thread.getFirstPost();
        // Shown only when the first-post list has an entry with a non-empty body; only the first
        // entry is used.
        if (firstPost != null && !firstPost.isEmpty() && !TextUtils.isEmpty(firstPost.get(0).getBody())) {
            Post post = firstPost.get(0);
            originalPostTitle.setText(thread.getPosterTitle());
            originalPost.setText(Html.fromHtml(post.getBody()));
            originalPostContainer.setVisibility(View.VISIBLE);
        } else {
            originalPostContainer.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(thread.getDisclaimer())) {
            // The disclaimer is rendered from HTML and hidden when empty.
            disclaimer.setText(Html.fromHtml(thread.getDisclaimer()));
            disclaimerContainer.setVisibility(View.VISIBLE);
        } else {
            disclaimerContainer.setVisibility(View.GONE);
        }
    }

    private void bindImages(final List<String> images) {
        // An empty list hides the carousel without building an adapter.
        if (images.isEmpty()) {
            carouselLayout.setVisibility(View.GONE);
            return;
        }
        carouselLayout.setVisibility(View.VISIBLE);
        // A new adapter over this call's list is set on each bind; pages are built when the pager
        // asks for them.
        carouselViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so the match is by
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Each page is a FIT_CENTER ImageView loaded by Picasso.
                Picasso.with(container.getContext()).load(images.get(position)).into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on any carousel image goes out with source "image", as the store
                        // thumbnail does.
                        outclick("image");
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager drops are removed from its container.
                container.removeView((View) object);
            }
        });
        carouselIndicator.setViewPager(carouselViewPager);
        // The dot indicator shows only with two or more images.
        carouselIndicator.setVisibility(images.size() > 1 ? View.VISIBLE : View.GONE);
    }

    private static void setText(TextView view, String text) {
        // A null view is skipped; otherwise the text is set and the view hidden when the text is
        // empty or null.
        if (view == null) {
            return;
        }
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    // -- Actions -------------------------------------------------------------

    /** Title, price, store image and the see-deal button go to the merchant's page. */
    public void outclickByView(View view) {
        int id = view.getId();
        // View ids map to the source sent with the outclick; any other id, the see-deal button
        // included, counts as "threadCTA".
        if (id == R.id.title) {
            outclick("threadTitle");
        } else if (id == R.id.price_layout) {
            outclick("threadPrice");
        } else if (id == R.id.store_thumbnail) {
            outclick("image");
        } else {
            outclick("threadCTA");
        }
    }

    private void outclick(String sourceRef) {
        Deal deal = getmDeal();
        // Nothing happens without a non-empty outgoing link; the inherited doGetOutClickInfo gets
        // the link, the source and the deal.
        if (deal != null && !TextUtils.isEmpty(deal.getOutgoingLink())) {
            doGetOutClickInfo(deal.getOutgoingLink(), sourceRef, deal);
        }
    }

    @Override
    public void updateVoteButtons(Deal deal) {
        // voteUp is null until the view is bound, so earlier calls do nothing.
        if (voteUp == null) {
            return;
        }
        // Either the voted flag or the sign of getVote highlights an arrow; the good-deal text
        // follows the up flag alone.
        voteUp.setColorFilter(deal.isHasVotedUp() || deal.getVote() > 0 ? getResources().getColor(R.color.blue_sd) : Color.GRAY);
        voteDown.setColorFilter(deal.isHasVotedDown() || deal.getVote() < 0 ? getResources().getColor(R.color.subnav_featured) : Color.GRAY);
        goodDealText.setVisibility(deal.isHasVotedUp() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void updateSaveButton(Deal deal) {
        if (save == null) {
            return;
        }
        // The content description follows the saved state, so screen readers read saved or save.
        save.setColorFilter(deal.isFavorite() ? getResources().getColor(R.color.blue_sd) : Color.GRAY);
        save.setContentDescription(getString(deal.isFavorite() ? R.string.saved : R.string.save));
    }

    /**
     * Sends the vote (1 up, -1 down) and shows the score the server counts. Signed-out users are
     * asked to sign in instead.
     */
    private void vote(final int direction) {
        final Deal deal = getmDeal();
        // Repeating the recorded vote sends nothing: with vote 1, another up tap returns here,
        // while a down tap sends -1.
        if (deal == null || votePending || deal.getVote() == direction) {
            return;
        }
        // A null auth key means the user is signed out.
        if (AppPreferences.authKey == null) {
            Toast.makeText(getActivity(), R.string.user_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the request so taps during it are dropped.
        votePending = true;
        ServiceHelper.getService().vote(ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(), AppPreferences.authKey,
                "android", deal.getPostId(), direction > 0 ? "thumbup" : "thumbdown", ServiceHelper.getVersionCode(),
                new Callback<ApiResponse>() {
                    @Override
                    public void success(ApiResponse apiResponse, Response response) {
                        // Cleared first so later votes still work when the response arrives after
                        // detaching.
                        votePending = false;
                        if (!isAdded() || apiResponse == null) {
                            return;
                        }
                        if ("success".equals(apiResponse.getStatus())) {
                            // Local state changes only on "success", and the score shown is the
                            // one the server returns.
                            deal.setVote(direction);
                            deal.setHasVotedUp(direction > 0);
                            deal.setHasVotedDown(direction < 0);
                            deal.setScore(apiResponse.getScore());
                            dealScore.setText(String.valueOf(deal.getScore()));
                            updateVoteButtons(deal);
                        } else {
                            // Any other status shows the server's message.
                            Toast.makeText(getActivity(), apiResponse.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        votePending = false;
                        // A failed request is only logged; the buttons keep their state.
                        Log.d(TAG, "vote: " + error.getMessage());
                    }
                });
    }

    /** Saves the deal to the user's favorites, or removes it when it is saved. */
    private void toggleSave() {
        final Deal deal = getmDeal();
        if (deal == null) {
            return;
        }
        if (AppPreferences.authKey == null) {
            Toast.makeText(getActivity(), R.string.user_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The new state is fixed at tap time and captured for the callback.
        final boolean saving = !deal.isFavorite();
        String kind = getResources().getString(deal.isLocalDeal() ? R.string.tab_local_deal : R.string.tab_thread);
        // Local deals are saved by deal id under the local-deal kind, others by thread id under
        // the thread kind.
        int id = deal.isLocalDeal() ? deal.getId() : deal.getThreadId();
        // 1 adds to favorites and 0 removes.
        ServiceHelper.getService().favorites(id, kind, saving ? 1 : 0, AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<BaseModel>() {
                    @Override
                    public void success(BaseModel model, Response response) {
                        if (!isAdded() || model == null) {
                            return;
                        }
                        if ("success".equals(model.getStatus())) {
                            // The held deal and the icon change only after the server confirms.
                            deal.setFavorite(saving);
                            updateSaveButton(deal);
                        } else {
                            Toast.makeText(getActivity(), model.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "save: " + error.getMessage());
                    }
                });
    }

    /** A deal alert for this deal's thread. */
    private void addDealAlert() {
        Deal deal = getmDeal();
        if (deal == null) {
            return;
        }
        if (AppPreferences.authKey == null) {
            Toast.makeText(getActivity(), R.string.user_login_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The alert is keyed by the deal's thread id.
        ServiceHelper.getService().dealAlertAdd(deal.getThreadId(), "tw", AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), new Callback<DealAlert>() {
                    @Override
                    public void success(DealAlert dealAlert, Response response) {
                        if (!isAdded() || dealAlert == null) {
                            return;
                        }
                        if ("success".equals(dealAlert.getStatus())) {
                            Toast.makeText(getActivity(), R.string.deal_alert_added, Toast.LENGTH_SHORT).show();
                            // After a successful add the button is disabled, so it cannot send the
                            // same alert again.
                            addDealAlertButton.setEnabled(false);
                        } else {
                            Toast.makeText(getActivity(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d(TAG, "deal alert: " + error.getMessage());
                    }
                });
    }

    /** Give rep to the original poster, through the old detail's dialog and request. */
    private void giveRep() {
        Deal deal = getmDeal();
        Bundle arguments = new Bundle();
        // The hint is the give-rep label followed by the poster's name and an ellipsis.
        arguments.putString("text_hint", getString(R.string.give_rep_to) + deal.getPostUserName() + getString(R.string.ellipsis));
        arguments.putString("button_label", getString(R.string.give_rep));
        arguments.putInt("POST_ID", deal.getPostId());
        // The inherited showPostDialog takes these arguments; POST_ID names the original post.
        showPostDialog(3, arguments);
    }

    /** The deal's menu (share, deal alert), anchored on its dot. */
    private void showMenu() {
        // Order matters: index 0 shares and any other index adds a deal alert.
        final String[] items = {getString(R.string.share), getString(R.string.add_deal_alert)};
        // A new popup each time; the field keeps it so dismissMenu and onBackPressed can close it.
        menu = new ListPopupWindow(getActivity());
        menu.setAnchorView(dot);
        menu.setWidth(EvlaroUtils.dpToPx(getActivity(), 200));
        menu.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, items));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                dismissMenu();
                if (which == 0) {
                    shareDeal();
                } else {
                    addDealAlert();
                }
            }
        });
        menu.show();
    }

    public void dismissMenu() {
        if (menu != null && menu.isShowing()) {
            menu.dismiss();
        }
    }

    // -- Set up by the opener ------------------------------------------------

    public void setCallerFragment(Fragment callerFragment) {
        this.callerFragment = callerFragment;
        // The opener is also registered as parent, which onBackPressed checks.
        setParent(callerFragment);
    }

    public Fragment getCallerFragment() {
        return callerFragment;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setSource(String source) {
        this.clickOrigin = source;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public boolean isFeatured() {
        // Featured when the opener said so or the held deal is flagged featured.
        return featured || (getmDeal() != null && getmDeal().isFeaturedDeal());
    }

    public String getClickSection() {
        return section;
    }

    /** Shown over a special event page (no bottom tabs, no host back stack of tabs). */
    public void setSpecialEventMode(boolean specialEventMode) {
        this.specialEventMode = specialEventMode;
    }

    public boolean isSpecialEventMode() {
        return specialEventMode;
    }

    /** A standalone screen leaves by finishing its host; otherwise Back pops it. */
    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    @Override
    public void onBackPressed() {
        // The popup is closed first so it does not outlive the screen.
        dismissMenu();
        // Finishing the activity needs all of standalone, no parent and an empty back stack; any
        // other case uses the inherited back handling.
        if (standalone && getParent() == null && getActivity() != null
                && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            super.onBackPressed();
        }
    }

    // -- CommentsFragment.CommentsCallbacks ------------------------------------

    @Override
    public void onCommentsReset() {
        if (scrollView != null) {
            // A reset of the comments returns the screen to the top.
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public void onCommentsRefresh() {
        if (commentsFragment != null) {
            // A refresh reloads the comments' current page.
            commentsFragment.reloadPage();
        }
    }

    @Override
    public void scrollToPosition(int scrollY) {
        if (scrollView != null) {
            // Scroll requests from the comments move this screen's ScrollView smoothly to the
            // given y.
            scrollView.smoothScrollTo(0, scrollY);
        }
    }

    @Override
    public void onCommentsShown() {
        Deal deal = getmDeal();
        if (deal != null && commentsCount != null) {
            // Recomputed from the held deal's reply count, which setThread may have updated.
            commentsCount.setText(getResources().getQuantityString(R.plurals.comments_count, deal.getNumReplies(), deal.getNumReplies()));
        }
    }
}
