/*
 * Binds the fragment's view fields to the views of an inflated layout with Butter Knife. Each id
 * is looked up in source, checked for its type and assigned to the matching field, and a missing
 * view or wrong type throws at once, naming the field. The title, price layout, store thumbnail
 * and see-deal button also get click listeners that all call outclickByView, and the binder keeps
 * those four views so unbind can remove the listeners. unbind sets every bound field back to null
 * and may run only once.
 */
package net.evlaro.android.deals.details;

import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.viewpagerindicator.CirclePageIndicator;

import net.evlaro.android.R;

public class NewDealDetailFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which marks the bindings as cleared.
   */
  private NewDealDetailFragment target;

  /**
   * Kept only so unbind can detach this view's click listener; the same holds for the three view
   * fields below.
   */
  private View titleView;

  private View priceLayoutView;

  private View storeThumbnailView;

  private View seeDealButtonView;

  public NewDealDetailFragment_ViewBinding(final NewDealDetailFragment target, View source) {
    this.target = target;

    // Reused for each clickable view: looked up as a plain View, cast into the field, then given
    // its listener.
    View view;
    // findRequiredViewAsType throws IllegalStateException when the id is absent or the view is not
    // of the class given, with the quoted description in the message.
    target.dealDetailTopContainer = Utils.findRequiredViewAsType(source, R.id.deal_detail_top_container, "field 'dealDetailTopContainer'", ViewGroup.class);
    target.dealBadge = Utils.findRequiredViewAsType(source, R.id.deal_badge, "field 'dealBadge'", TextView.class);
    target.dealPostedTime = Utils.findRequiredViewAsType(source, R.id.deal_posted_time, "field 'dealPostedTime'", TextView.class);
    target.carouselLayout = Utils.findRequiredViewAsType(source, R.id.carousel_layout, "field 'carouselLayout'", RelativeLayout.class);
    target.carouselViewPager = Utils.findRequiredViewAsType(source, R.id.carousel_view_pager, "field 'carouselViewPager'", ViewPager.class);
    target.carouselIndicator = Utils.findRequiredViewAsType(source, R.id.indicator, "field 'carouselIndicator'", CirclePageIndicator.class);
    // Plain View fields such as dividers and spacers are looked up without a type cast.
    target.dealScoreDivider = Utils.findRequiredView(source, R.id.deal_score_divider, "field 'dealScoreDivider'");
    target.dealScoreContainer = Utils.findRequiredViewAsType(source, R.id.deal_score_container, "field 'dealScoreContainer'", ViewGroup.class);
    target.dealScore = Utils.findRequiredViewAsType(source, R.id.deal_score, "field 'dealScore'", TextView.class);
    target.dealScoreLabel = Utils.findRequiredViewAsType(source, R.id.deal_score_label, "field 'dealScoreLabel'", TextView.class);
    target.commentsCount = Utils.findRequiredViewAsType(source, R.id.comments_count, "field 'commentsCount'", TextView.class);
    target.dealTitleContainer = Utils.findRequiredViewAsType(source, R.id.deal_title_layout, "field 'dealTitleContainer'", ViewGroup.class);
    // The description names both the field and the method because this view is bound to both.
    view = Utils.findRequiredView(source, R.id.title, "field 'title' and method 'outclickByView'");
    target.title = Utils.castView(view, R.id.title, "field 'title'", TextView.class);
    titleView = view;
    // The debouncing listener ignores further clicks on debounced views until the main thread runs
    // its posted re-enable, so a quick double tap calls outclickByView once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.outclickByView(v);
      }
    });
    target.fireIcon = Utils.findRequiredViewAsType(source, R.id.fire_icon, "field 'fireIcon'", ImageView.class);
    target.price = Utils.findRequiredViewAsType(source, R.id.price, "field 'price'", TextView.class);
    view = Utils.findRequiredView(source, R.id.price_layout, "field 'priceLayout' and method 'outclickByView'");
    target.priceLayout = Utils.castView(view, R.id.price_layout, "field 'priceLayout'", LinearLayout.class);
    priceLayoutView = view;
    // The same handler serves all four views, so outclickByView must tell them apart by the view
    // passed, for example by its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.outclickByView(v);
      }
    });
    target.listPrice = Utils.findRequiredViewAsType(source, R.id.list_price, "field 'listPrice'", TextView.class);
    target.extraText = Utils.findRequiredViewAsType(source, R.id.extra_text, "field 'extraText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.store_thumbnail, "field 'storeThumbnail' and method 'outclickByView'");
    target.storeThumbnail = Utils.castView(view, R.id.store_thumbnail, "field 'storeThumbnail'", ImageView.class);
    storeThumbnailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.outclickByView(v);
      }
    });
    target.dealDescriptionWebView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'dealDescriptionWebView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.see_deal_button, "field 'seeDealButton' and method 'outclickByView'");
    target.seeDealButton = Utils.castView(view, R.id.see_deal_button, "field 'seeDealButton'", Button.class);
    seeDealButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.outclickByView(v);
      }
    });
    target.addDealAlertButton = Utils.findRequiredViewAsType(source, R.id.add_deal_alert_button, "field 'addDealAlertButton'", Button.class);
    target.addDealAlertLayout = Utils.findRequiredViewAsType(source, R.id.add_deal_alert_layout, "field 'addDealAlertLayout'", RelativeLayout.class);
    // The field seeDealLayout comes from the id buy_now_layout.
    target.seeDealLayout = Utils.findRequiredViewAsType(source, R.id.buy_now_layout, "field 'seeDealLayout'", RelativeLayout.class);
    target.spacer = Utils.findRequiredView(source, R.id.spacer, "field 'spacer'");
    target.dealDetailsActionContainer = Utils.findRequiredViewAsType(source, R.id.deal_details_action_container, "field 'dealDetailsActionContainer'", ViewGroup.class);
    target.buttonsContainer = Utils.findRequiredViewAsType(source, R.id.buttons_container, "field 'buttonsContainer'", LinearLayout.class);
    target.dotContainer = Utils.findRequiredViewAsType(source, R.id.dot_container, "field 'dotContainer'", RelativeLayout.class);
    target.goodDealText = Utils.findRequiredViewAsType(source, R.id.good_deal_text, "field 'goodDealText'", TextView.class);
    target.voteUp = Utils.findRequiredViewAsType(source, R.id.vote_up, "field 'voteUp'", ImageView.class);
    target.voteDown = Utils.findRequiredViewAsType(source, R.id.vote_down, "field 'voteDown'", ImageView.class);
    target.save = Utils.findRequiredViewAsType(source, R.id.save, "field 'save'", ImageView.class);
    target.share = Utils.findRequiredViewAsType(source, R.id.share, "field 'share'", ImageView.class);
    target.dot = Utils.findRequiredViewAsType(source, R.id.dot, "field 'dot'", ImageView.class);
    target.voteSpacer = Utils.findRequiredView(source, R.id.vote_spacer, "field 'voteSpacer'");
    target.saveShareSpacer = Utils.findRequiredView(source, R.id.save_share_spacer, "field 'saveShareSpacer'");
    target.actionContainerDivider = Utils.findRequiredView(source, R.id.action_container_divider, "field 'actionContainerDivider'");
    target.originalPosterContainer = Utils.findRequiredViewAsType(source, R.id.original_poster_container, "field 'originalPosterContainer'", ViewGroup.class);
    target.profileEmoji = Utils.findRequiredViewAsType(source, R.id.profile_emoji, "field 'profileEmoji'", ImageView.class);
    target.originalPoster = Utils.findRequiredViewAsType(source, R.id.original_poster, "field 'originalPoster'", TextView.class);
    target.originalPosterName = Utils.findRequiredViewAsType(source, R.id.original_poster_name, "field 'originalPosterName'", TextView.class);
    target.originalPosterRepPoints = Utils.findRequiredViewAsType(source, R.id.original_poster_rep_points, "field 'originalPosterRepPoints'", TextView.class);
    target.originalPosterGiveRep = Utils.findRequiredViewAsType(source, R.id.original_poster_give_rep, "field 'originalPosterGiveRep'", TextView.class);
    // originalPostContainer is bound from the id original_post_layout.
    target.originalPostContainer = Utils.findRequiredViewAsType(source, R.id.original_post_layout, "field 'originalPostContainer'", ViewGroup.class);
    target.originalPostTitle = Utils.findRequiredViewAsType(source, R.id.original_post_title, "field 'originalPostTitle'", TextView.class);
    target.originalPosterWebDivider = Utils.findRequiredView(source, R.id.original_poster_webview_divider, "field 'originalPosterWebDivider'");
    target.originalPostWebView = Utils.findRequiredViewAsType(source, R.id.original_post_webview, "field 'originalPostWebView'", WebView.class);
    target.originalPosterContainerDivider = Utils.findRequiredView(source, R.id.original_poster_container_divider, "field 'originalPosterContainerDivider'");
    target.originalPost = Utils.findRequiredViewAsType(source, R.id.original_post, "field 'originalPost'", TextView.class);
    target.disclaimerContainer = Utils.findRequiredViewAsType(source, R.id.disclaimer_layout_container, "field 'disclaimerContainer'", ViewGroup.class);
    target.disclaimer = Utils.findRequiredViewAsType(source, R.id.disclaimer, "field 'disclaimer'", TextView.class);
    target.disclaimerTopView = Utils.findRequiredView(source, R.id.disclaimer_top_view, "field 'disclaimerTopView'");
    target.disclaimerBottomView = Utils.findRequiredView(source, R.id.disclaimer_bottom_view, "field 'disclaimerBottomView'");
    target.promoContainer = Utils.findRequiredViewAsType(source, R.id.promo_container, "field 'promoContainer'", LinearLayout.class);
    target.promoText = Utils.findRequiredViewAsType(source, R.id.promo_text, "field 'promoText'", TextView.class);
  }

  @Override
  public void unbind() {
    NewDealDetailFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the binder stops pointing at the fragment.
    this.target = null;

    // Nulling every field lets the fragment's old views be collected while the fragment object
    // itself lives on.
    target.dealDetailTopContainer = null;
    target.dealBadge = null;
    target.dealPostedTime = null;
    target.carouselLayout = null;
    target.carouselViewPager = null;
    target.carouselIndicator = null;
    target.dealScoreDivider = null;
    target.dealScoreContainer = null;
    target.dealScore = null;
    target.dealScoreLabel = null;
    target.commentsCount = null;
    target.dealTitleContainer = null;
    target.title = null;
    target.fireIcon = null;
    target.price = null;
    target.priceLayout = null;
    target.listPrice = null;
    target.extraText = null;
    target.storeThumbnail = null;
    target.dealDescriptionWebView = null;
    target.seeDealButton = null;
    target.addDealAlertButton = null;
    target.addDealAlertLayout = null;
    target.seeDealLayout = null;
    target.spacer = null;
    target.dealDetailsActionContainer = null;
    target.buttonsContainer = null;
    target.dotContainer = null;
    target.goodDealText = null;
    target.voteUp = null;
    target.voteDown = null;
    target.save = null;
    target.share = null;
    target.dot = null;
    target.voteSpacer = null;
    target.saveShareSpacer = null;
    target.actionContainerDivider = null;
    target.originalPosterContainer = null;
    target.profileEmoji = null;
    target.originalPoster = null;
    target.originalPosterName = null;
    target.originalPosterRepPoints = null;
    target.originalPosterGiveRep = null;
    target.originalPostContainer = null;
    target.originalPostTitle = null;
    target.originalPosterWebDivider = null;
    target.originalPostWebView = null;
    target.originalPosterContainerDivider = null;
    target.originalPost = null;
    target.disclaimerContainer = null;
    target.disclaimer = null;
    target.disclaimerTopView = null;
    target.disclaimerBottomView = null;
    target.promoContainer = null;
    target.promoText = null;

    // Removing each listener ends the link from the view back to the fragment through its closure;
    // then the binder drops its own reference to the view.
    titleView.setOnClickListener(null);
    titleView = null;
    priceLayoutView.setOnClickListener(null);
    priceLayoutView = null;
    storeThumbnailView.setOnClickListener(null);
    storeThumbnailView = null;
    seeDealButtonView.setOnClickListener(null);
    seeDealButtonView = null;
  }
}
