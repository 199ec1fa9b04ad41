/*
 * Feeds a list view with a user's saved favorites, turning forum threads, local deals and coupons
 * into rows. addFavorites flattens a Favorites object into one items list, threads first, then
 * local deals, then coupons. getView picks a layout for each item: coupons get the reveal row,
 * deals flagged local get the deal row, and every other item is drawn as a thread. Each row's
 * remove control asks for confirmation and then hands the item to the matching listener given to
 * the constructor; the adapter does not drop the item from items itself. Tapping a coupon row runs
 * revealCoupon, which copies the code, shows a short dialog and then opens the tracked outgoing
 * link.
 */
package net.evlaro.android.profile.savedfavorites;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.deals.DealClickListener;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.more.callbacks.CouponListener;
import net.evlaro.android.more.callbacks.DealListener;
import net.evlaro.android.more.callbacks.PlainCallback;
import net.evlaro.android.more.callbacks.ThreadListener;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

/**
 * All rows live in one flat list of BaseModel, and getView tells them apart with instanceof and
 * the local-deal flag. Any item that is neither a Coupon nor castable to Deal makes getView throw
 * ClassCastException, so a new model type must get its own branch there before it is added.
 */
public class FavoritesAdapter extends BaseAdapter {
    private static final String TAG = FavoritesAdapter.class.getName();
    /**
     * Used for inflating rows, reading resources, building dialogs, reaching the clipboard and
     * starting the outgoing-link activity. Dialogs are built on it, so it should be an Activity
     * context.
     */
    private Context context;
    /**
     * Rows in display order. Only addFavorites fills it and only clear empties it. A row's
     * position in this list is also its item id.
     */
    private List<BaseModel> items = new ArrayList<>();
    /**
     * Receives a coupon only after the user confirms deletion in the coupon row's dialog.
     */
    private CouponListener couponRemover;
    /**
     * Receives a local deal after its deletion is confirmed.
     */
    private DealListener dealRemover;
    /**
     * Receives a thread after its deletion is confirmed.
     */
    private ThreadListener threadRemover;
    /**
     * Searched by findCoupon for a stored copy with the same id as a tapped coupon. It starts
     * empty in the constructor.
     */
    private List<Coupon> coupons;
    /**
     * Prepended to every coupon title in the banner text; the five spaces are part of the shown
     * string.
     */
    private static String indent = "     ";

    /**
     * Stores the context and the three remove listeners, then loads the initial favorites when
     * given. A null Favorites leaves the list empty until addFavorites is called.
     */
    public FavoritesAdapter(Context context, Favorites favorites, PlainCallback noResultsCallback,
                            CouponListener couponListener,
                            DealListener dealListener,
                            ThreadListener threadListener,
                            DealClickListener dealClickListener) {

        this.context = context;
        this.couponRemover = couponListener;
        this.dealRemover = dealListener;
        this.threadRemover = threadListener;
        coupons = new ArrayList<>();

        if (favorites != null) {
            addFavorites(favorites);
        }
    }

    /**
     * Appends rather than replaces, so calling it twice without clear shows every item twice. Null
     * or empty groups are skipped, and a null Favorites adds nothing.
     */
    public void addFavorites(Favorites favorites) {
        if (favorites != null) {
            // Threads go in first, so they are drawn above local deals and coupons.
            if (favorites.getThreads() != null && favorites.getThreads().size() > 0) {

                items.addAll(favorites.getThreads());
            }

            if (favorites.getLocalDeals() != null && favorites.getLocalDeals().size() > 0) {
                // The flag is written onto the passed Deal objects themselves. getView uses it to
                // choose the deal layout over the thread layout, so a deal that skipped this loop
                // would be drawn as a thread.
                for (Deal deal : favorites.getLocalDeals()) {
                    deal.setLocalDeal(true);
                }
                items.addAll(favorites.getLocalDeals());
            }

            // Coupons are added last and take the reveal row in getView.
            if (favorites.getCoupons() != null && favorites.getCoupons().size() > 0) {
                items.addAll(favorites.getCoupons());
            }
        }
    }

    /**
     * Empties only the rows, not the coupons list. The caller must call notifyDataSetChanged for
     * the list view to redraw.
     */
    public void clear() {
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Linear search over coupons for the first entry whose getId matches the given coupon's. For
     * example, with stored ids 7 and 9, a coupon with id 9 returns the second entry. An empty list
     * returns null at once, and the caller then falls back to the tapped coupon.
     */
    private Coupon findCoupon(Coupon coupon) {
        Coupon sameCoupon = null;
        if (coupons.size() > 0) {
            for (Coupon storedCoupon : coupons) {
                if (storedCoupon.getId() == coupon.getId()) {
                    sameCoupon = storedCoupon;
                    break;
                }
            }
        }
        return sameCoupon;
    }

    /**
     * Shows a brief confirmation dialog and, after a fixed delay, sends the user to the coupon's
     * tracked link. A coupon with a code also gets the code written onto the row's reveal button
     * and copied to the clipboard.
     */
    private void revealCoupon(final Coupon coupon, View row) {
        // Found on the row passed in. Changes made to this view last only until getView rebuilds
        // the row, because getView inflates a fresh view each time.
        final TextView revealAction = (TextView) row.findViewById(R.id.reveal_action);

        // A plain dialog with no title bar, whose only content is the copied-to-clipboard layout.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.coupon_copy_clipboard);
        TextView copiedText = (TextView) dialog.findViewById(R.id.copied_to_clipboard);
        copiedText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

        // With no code, the message switches to the applied-at-checkout text. The row button and
        // the clipboard are left untouched.
        if(TextUtils.isEmpty(coupon.getCouponCode())) {
            copiedText.setText(context.getResources().getString(R.string.applied_checkout));
        } else {
            // Restyles the reveal button to show the code itself in place of the reveal prompt.
            revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_code));
            revealAction.setText(coupon.getCouponCode());
            revealAction.setTypeface(EvlaroApplication.Fonts.openSansBold);
            // The clip carries "coupon" as its label and the raw code as its text, replacing
            // whatever was on the clipboard.
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("coupon", coupon.getCouponCode());
            clipboardManager.setPrimaryClip(clip);
        }

        // The dialog is shown before the delayed task is posted, so it stays on screen for the
        // full delay.
        dialog.show();

        // A Handler built with no arguments uses the current thread's Looper. Row clicks run on
        // the main thread, so the runnable runs there 2000 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                dialog.dismiss();

                // These keys feed AnalyticsTracker.trackOutclick. The product value is "C"
                // followed by the coupon id, for example ";C123".
                HashMap map = new HashMap<>();
                map.put("originalURL", coupon.getOutgoingLink());
                map.put("origin", "favorites");
                map.put("omn.outclickType", "couponCTA");
                map.put("omn.threadType", "coupon");
                map.put("omn.couponId", coupon.getCouponId());
                map.put("omn.primaryStore", coupon.getStoreName());
                map.put("&&products", ";C" + coupon.getCouponId());

                // trackOutclick builds the tracked URL string from the map, and that string is
                // parsed into the URI for an ACTION_VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AnalyticsTracker.trackOutclick(map, context, null, null)));
                // If the first launch throws, it is retried with the BROWSABLE category. An
                // exception from the retry is caught and ignored.
                try {
                    context.startActivity(intent);
                } catch(Exception e) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    try {
                        context.startActivity(intent);
                    } catch (Exception e2) {
                        // No installed app can open the link.
                    }
                }

            }
        }, 2000);
    }

    /**
     * A null list counts as zero rows.
     */
    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An empty list yields null. A position past the end of a non-empty list still throws
        // IndexOutOfBoundsException from List.get.
        return items != null && items.size() > 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows before it are removed.
        return position;
    }

    /**
     * Ignores convertView and inflates a new row on every call, so no view state carries over
     * between calls. Each of the three branches wires its own remove dialog and returns the row it
     * built.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

            View row;
            // The cast succeeds for every item addFavorites adds, since all of them are BaseModel.
            final BaseModel model = (BaseModel)getItem(position);
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Coupons are checked first. Every other item goes through the Deal cast below,
            // threads included.
            if (model instanceof Coupon) {
                //COUPONS ROW
                final Coupon coupon = (Coupon) model;

                row = layoutInflater.inflate(R.layout.favorite_coupon_reveal_row, parent, false);
                // Kept in a final local so the click listener can pass this exact row to
                // revealCoupon.
                final View couponRow = row;

                LinearLayout myCouponsRow = (LinearLayout) row.findViewById(R.id.favorite_coupon_row_layout);
                RelativeLayout couponRemoveLayout = (RelativeLayout) row.findViewById(R.id.coupon_remove_layout);
                TextView editorsPickTextView = (TextView) row.findViewById(R.id.editors_pick);
                ImageView storeImageView = (ImageView) row.findViewById(R.id.store_image);
                TextView bannerTextView = (TextView) row.findViewById(R.id.deal_banner);
                TextView additionalDiscountTextView = (TextView) row.findViewById(R.id.additional_discount);
                TextView couponExpiredTextView = (TextView) row.findViewById(R.id.coupon_expired);
                TextView spacerTextView = (TextView) row.findViewById(R.id.spacer);

                // The expired badge's background must be a GradientDrawable, or this cast throws
                // ClassCastException. Its color is set to grey whether or not the coupon is
                // expired.
                GradientDrawable couponExpiredBackground = (GradientDrawable) couponExpiredTextView.getBackground();
                couponExpiredBackground.setColor(context.getResources().getColor(R.color.grey_77));

                // Expired coupons show the badge in place of the spacer and dim the banner, pick
                // label, logo and description to half opacity. Live coupons restore full opacity.
                if (coupon.isExpired()) {
                    couponExpiredTextView.setVisibility(View.VISIBLE);
                    couponExpiredTextView.setText(context.getString(R.string.expired));
                    spacerTextView.setVisibility(View.GONE);
                    bannerTextView.setAlpha(0.5f);
                    editorsPickTextView.setAlpha(0.5f);
                    storeImageView.setAlpha(0.5f);
                    additionalDiscountTextView.setAlpha(0.5f);
                } else {
                    couponExpiredTextView.setVisibility(View.GONE);
                    spacerTextView.setVisibility(View.VISIBLE);
                    bannerTextView.setAlpha(1.0f);
                    editorsPickTextView.setAlpha(1.0f);
                    storeImageView.setAlpha(1.0f);
                    additionalDiscountTextView.setAlpha(1.0f);
                }

                // The title is parsed as HTML and then joined to indent as a string, so the banner
                // shows the parsed text after five spaces.
                bannerTextView.setText(indent + Html.fromHtml(coupon.getTitle()));
                bannerTextView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                // A description that is null or only whitespace hides the line entirely instead of
                // leaving it blank.
                if (coupon.getDescription() != null && coupon.getDescription().trim().length() > 0) {
                    additionalDiscountTextView.setVisibility(View.VISIBLE);
                    additionalDiscountTextView.setText(coupon.getDescription());
                    additionalDiscountTextView.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                } else {
                    additionalDiscountTextView.setVisibility(View.GONE);
                }

                // The logo is scaled to fill the view and cropped. It is rounded only in the
                // midnight theme, and the placeholder shows while it loads.
                try {
                    Picasso.with(context).load(coupon.getStoreLogoUrl())
                            .fit()
                            .centerCrop()
                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.roundTransformation : EvlaroUtils.noOpTransformation)
                            .placeholder(R.drawable.ic_categories_sd)
                            .into(storeImageView);

                } catch (Exception e) {
                    // If building the request throws, the same placeholder is set directly so the
                    // row never keeps a stale image.
                    storeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_categories_sd));
                }

                // Tapping anywhere on the coupon body reveals it.
                myCouponsRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        // Prefers a stored coupon with the same id over the row's own object and
                        // falls back to the row's coupon when none is found.
                        Coupon savedCoupon = findCoupon(coupon);
                        if (savedCoupon == null) {
                            revealCoupon(coupon, couponRow);
                        } else {
                            revealCoupon(savedCoupon, couponRow);
                        }
                    }
                });

                // The remove control asks first. Cancel only closes the dialog, and Delete closes
                // it and passes this coupon to couponRemover.
                couponRemoveLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HeapInternal.captureClick(v);
                        new MaterialDialog.Builder(context)
                                .title(R.string.delete_favorite)
                                .content(R.string.confirm_delete_favorite)
                                .positiveText(R.string.delete)
                                .positiveColor(context.getResources().getColor(R.color.material_design_green))
                                .negativeText(R.string.cancel)
                                .negativeColor(context.getResources().getColor(R.color.material_design_green))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onNegative(MaterialDialog materialDialog) {
                                        materialDialog.dismiss();
                                    }

                                    @Override
                                    public void onPositive(MaterialDialog materialDialog) {
                                        materialDialog.dismiss();
                                        couponRemover.onCouponSelected(coupon);
                                    }

                                })
                                .show();
                    }
                });
            } else {
                // Threads also reach this cast. Only items flagged as local in addFavorites take
                // the deal layout below.
                final Deal deal = (Deal) model;
                if (deal.isLocalDeal()) {
                    //LOCAL DEALS ROW

                        row = layoutInflater.inflate(R.layout.favorite_deal_list_row, parent, false);

                        RelativeLayout dealRemoveLayout = (RelativeLayout) row.findViewById(R.id.deal_remove_layout);
                        LinearLayout clippedPriceLayout = (LinearLayout) row.findViewById(R.id.deal_item_price_layout);
                        RelativeLayout forumNondealLayout = (RelativeLayout) row.findViewById(R.id.forum_nondeal_layout);
                        ImageView dealThumb = (ImageView) row.findViewById(R.id.deal_item_thumbnail);
                        ImageView dealFire = (ImageView) row.findViewById(R.id.deal_item_fire);
                        TextView dealTitle = (TextView) row.findViewById(R.id.deal_item_title);
                        TextView dealPrice = (TextView) row.findViewById(R.id.deal_item_price);
                        TextView dealExtra = (TextView) row.findViewById(R.id.deal_item_extra);
                        TextView stickyTitle = (TextView) row.findViewById(R.id.deal_item_sticky);
                        LinearLayout stickyWrapper = (LinearLayout) row.findViewById(R.id.deal_item_sticky_wrapper);

                        // When list images are turned off, only the thumbnail is hidden here,
                        // whereas the thread branch hides the whole thumbnail frame.
                        if (AppPreferences.listImages) {
                            try {
                                // A failed load shows the ic_sd drawable, and the midnight theme
                                // adds a bordered rounded frame.
                                Picasso.with(context).load(deal.getImage())
                                        .error(R.drawable.ic_sd)
                                        .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                                        .into(dealThumb);
                            } catch (Exception e) {
                                dealThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
                            }
                        } else {
                            dealThumb.setVisibility(View.GONE);
                        }

                        dealTitle.setText(Html.fromHtml(deal.getTitle()));
                        dealTitle.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                        // Local deals never show the forum-only section of the shared row layout.
                        forumNondealLayout.setVisibility(View.GONE);

                        dealPrice.setText(deal.getPrice());
                        // An empty price hides the whole price block. The flag then stays at the
                        // layout's default visibility, because the flag is only handled when a
                        // price exists.
                        if (TextUtils.isEmpty(deal.getPrice())) {
                            clippedPriceLayout.setVisibility(View.GONE);
                        } else if (deal.isShowFlag()) {
                            // Flag colors are stored without the leading hash, so "FF0000" becomes
                            // "#FF0000". A value that is not valid hex makes Color.parseColor
                            // throw IllegalArgumentException, and nothing here catches it.
                            stickyTitle.setText(deal.getFlagText());
                            stickyTitle.setTextColor(Color.parseColor("#" + deal.getFlagTextColor()));
                            // mutate gives this view its own copy of the background, so recoloring
                            // it does not change the flag color of other rows that share the
                            // drawable.
                            GradientDrawable stickyUnion = (GradientDrawable) stickyTitle.getBackground().mutate();
                            stickyUnion.setColor(Color.parseColor("#" + deal.getFlagBackgroundColor()));
                            stickyWrapper.setVisibility(View.VISIBLE);
                        } else {
                            stickyWrapper.setVisibility(View.GONE);
                        }

                        // Expired deals dim the thumbnail, title, price and fire icon to half
                        // opacity and turn the price grey. Live deals restore full opacity and the
                        // green price color.
                        if (deal.isExpired()) {
                            dealThumb.setAlpha(.5f);
                            dealTitle.setAlpha(.5f);
                            dealPrice.setTextColor(context.getResources().getColor(R.color.grey_99));
                            dealPrice.setAlpha(.5f);
                            dealFire.setAlpha(.5f);
                        } else {
                            dealThumb.setAlpha(1.0f);
                            dealTitle.setAlpha(1.0f);
                            dealPrice.setTextColor(context.getResources().getColor(R.color.green_sd));
                            dealPrice.setAlpha(1.0f);
                            dealFire.setAlpha(1.0f);
                        }

                        // Same confirm flow as for coupons. Delete passes this deal to
                        // dealRemover.
                        dealRemoveLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HeapInternal.captureClick(v);
                                new MaterialDialog.Builder(context)
                                        .title(R.string.delete_favorite)
                                        .content(R.string.confirm_delete_favorite)
                                        .positiveText(R.string.delete)
                                        .positiveColor(context.getResources().getColor(R.color.material_design_green))
                                        .negativeText(R.string.cancel)
                                        .negativeColor(context.getResources().getColor(R.color.material_design_green))
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNegative(MaterialDialog materialDialog) {
                                                materialDialog.dismiss();
                                            }

                                            @Override
                                            public void onPositive(MaterialDialog materialDialog) {
                                                materialDialog.dismiss();
                                                dealRemover.onDealSelected(deal);
                                            }

                                        })
                                        .show();
                            }
                        });
                    } else {
                        // THREAD ROW
                        final net.evlaro.android.model.Thread thread = (net.evlaro.android.model.Thread)model;

                        // Threads reuse the local deal's row layout and fill in the parts that
                        // layout has for forum posts.
                        row = layoutInflater.inflate(R.layout.favorite_deal_list_row, parent, false);
                        LinearLayout dealLayout = (LinearLayout) row.findViewById(R.id.favorite_deal_detail_layout);
                        RelativeLayout dealRemoveLayout = (RelativeLayout) row.findViewById(R.id.deal_remove_layout);
                        FrameLayout dealLayoutTopLeft = (FrameLayout) row.findViewById(R.id.deal_item_thumbnail_layout);
                        LinearLayout clippedPriceLayout = (LinearLayout) row.findViewById(R.id.deal_item_price_layout);
                        RelativeLayout forumNondealLayout = (RelativeLayout) row.findViewById(R.id.forum_nondeal_layout);
                        ImageView dealThumb = (ImageView) row.findViewById(R.id.deal_item_thumbnail);
                        ImageView dealFire = (ImageView) row.findViewById(R.id.deal_item_fire);
                        TextView dealTitle = (TextView) row.findViewById(R.id.deal_item_title);
                        TextView dealPrice = (TextView) row.findViewById(R.id.deal_item_price);
                        TextView dealExtra = (TextView) row.findViewById(R.id.deal_item_extra);
                        // dealDate and forumReplyDate are looked up by the same id, so both names
                        // refer to one view.
                        TextView dealDate = (TextView) row.findViewById(R.id.deal_item_date_divider);
                        TextView dealTime = (TextView) row.findViewById(R.id.deal_item_time);
                        TextView dealBullet = (TextView) row.findViewById(R.id.bullet_point);
                        TextView dealPostName = (TextView) row.findViewById(R.id.deal_item_postname);
                        TextView stickyTitle = (TextView) row.findViewById(R.id.deal_item_sticky);
                        TextView scoreLevel = (TextView) row.findViewById(R.id.deal_item_score_level);
                        TextView scoreReplyDivider = (TextView) row.findViewById(R.id.score_replies_divider);
                        TextView forumReplies = (TextView) row.findViewById(R.id.deal_item_replies);
                        TextView forumReplyDate = (TextView) row.findViewById(R.id.deal_item_date_divider);
                        LinearLayout stickyWrapper = (LinearLayout) row.findViewById(R.id.deal_item_sticky_wrapper);
                        LinearLayout thumbsLayout = (LinearLayout) row.findViewById(R.id.thumbs_container);

                        dealTitle.setText(Html.fromHtml(thread.getTitle()));
                        dealTitle.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

                        // Deal threads show an image, a price line and score thumbs. Other forum
                        // threads switch to the non-deal section further down.
                        if (thread.isDeal()) {
                            if (AppPreferences.listImages) {
                                try {
                                    Picasso.with(context).load(thread.getImage())
                                            .error(R.drawable.ic_sd)
                                            .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                                            .into(dealThumb);
                                } catch (Exception e) {
                                    dealThumb.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
                                }
                            } else {
                                // Hides the whole thumbnail frame, not just the image, so the
                                // title moves into the freed space.
                                dealLayoutTopLeft.setVisibility(View.GONE);
                            }

                            dealPrice.setText(thread.getPrice());
                            dealPrice.setTypeface(EvlaroApplication.Fonts.openSansBold);

                            // Builds the line under the price. Extra "Free shipping" and store
                            // "Shop" give "Free shipping at Shop". An extra alone gives "Free
                            // shipping " with a trailing space, a store alone gives "at Shop", and
                            // neither leaves it empty.
                            String priceText = "";
                            if (thread.getExtra() != null && !thread.getExtra().isEmpty()) {
                                priceText = thread.getExtra() + " ";
                            }
                            if (thread.getStoreName() != null && !thread.getStoreName().isEmpty()) {
                                priceText += "at " + thread.getStoreName();
                            }
                            dealExtra.setText(priceText);
                            dealExtra.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

                            // Front-page and popular deals keep the price line. When the price is
                            // empty, a popular deal keeps its slot as INVISIBLE and a
                            // front-page-only deal drops it as GONE.
                            if (thread.isFrontPage() || thread.isPopularDeal()) {
                                if (thread.getPrice() == null || thread.getPrice().isEmpty()) {
                                    if (thread.isPopularDeal()) {
                                        dealPrice.setVisibility(View.INVISIBLE);
                                    } else {
                                        dealPrice.setVisibility(View.GONE);
                                    }
                                }

                                // The identity test holds exactly when neither append ran, because
                                // priceText then still refers to the literal it started as. In
                                // that case the extra line is hidden, and an invisible price slot
                                // is also collapsed, so a popular deal keeps a blank price slot
                                // only when it has extra text.
                                if (priceText == "") {
                                    dealExtra.setVisibility(View.GONE);
                                    if (dealPrice.getVisibility() == View.INVISIBLE) {
                                        dealPrice.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // Deals that are neither front-page nor popular show posting date,
                                // time and author in place of price details.
                                dealPrice.setVisibility(View.GONE);
                                dealExtra.setVisibility(View.GONE);
                                // A missing or blank posting time leaves the date and time at
                                // their layout defaults. The null check on dealTime lets layouts
                                // without a time view still work.
                                if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
                                    dealDate.setText(EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
                                    dealDate.setVisibility(View.VISIBLE);
                                    if (dealTime != null) {
                                        dealTime.setText("at " + EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.hour12Format));
                                        dealTime.setVisibility(View.VISIBLE);
                                    }
                                }

                                // The bullet separator appears only together with a poster name.
                                if (thread.getPostUserName() != null && !thread.getPostUserName().isEmpty()) {
                                    dealPostName.setText(thread.getPostUserName());
                                    dealPostName.setVisibility(View.VISIBLE);
                                    dealBullet.setVisibility(View.VISIBLE);
                                }
                            }

                            // ******* REPLIES ****************
                            forumReplies.setText(String.valueOf(thread.getNumReplies()));
                            forumReplies.setTypeface(EvlaroApplication.Fonts.openSansBold);

                            // ******** SCORE ************
                            scoreLevel.setText(String.valueOf(thread.getScore()));
                            scoreLevel.setTypeface(EvlaroApplication.Fonts.openSansBold);

                            // The five thumb views are found in one fixed order, so an index here
                            // always means the same thumb position in the row.
                            List<ImageView> thumbViews = new ArrayList<ImageView>();
                            thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_1));
                            thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_2));
                            thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_3));
                            thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_4));
                            thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_5));

                            // A score level of zero hides the thumbs container.
                            if (thread.getScoreLevel() == 0) {
                                thumbsLayout.setVisibility(View.GONE);
                            } else {
                                thumbsLayout.setVisibility(View.VISIBLE);
                                // Front-page and popular deals show a single thumbs-up icon in
                                // place of the graded row.
                                if (thread.isFrontPage() || thread.isPopularDeal()) {
                                    thumbViews.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
                                    thumbViews.get(1).setVisibility(View.GONE);
                                    thumbViews.get(2).setVisibility(View.GONE);
                                    thumbViews.get(3).setVisibility(View.GONE);
                                    thumbViews.get(4).setVisibility(View.GONE);
                                } else {
                                    // The sign picks up or down thumbs and the magnitude gives the
                                    // count, with a half step meaning one faded thumb.
                                    double scoreLevelWithDown = thread.getScoreLevel();

                                    // At exactly 5.0 the loop is skipped and all five thumbs keep
                                    // their layout defaults.
                                    if (scoreLevelWithDown != 5.0) {
                                        double thumbCount = Math.abs(scoreLevelWithDown);

                                        for (int thumbIndex = 0; thumbIndex < 5; thumbIndex++) {
                                            // Score 2.5 gives 2.5, 1.5, 0.5, -0.5 and -1.5 for the
                                            // five indexes, so two full thumbs show, the third is
                                            // faded, and the last two are hidden. A fractional
                                            // part other than .5, such as 2.7, shows the third
                                            // thumb at full strength.
                                            double stillNeedsThumb = thumbCount - thumbIndex;
                                            if (thumbViews.get(thumbIndex) == null) {
                                                continue;
                                            }

                                            if (stillNeedsThumb <= 0) {
                                                // hide these
                                                thumbViews.get(thumbIndex).setVisibility(View.GONE);
                                            } else if (stillNeedsThumb == 0.5) {
                                                // setImageAlpha takes a value from 0 to 255, so 100
                                                // fades only the image, on top of any view alpha set
                                                // later.
                                                thumbViews.get(thumbIndex).setImageAlpha(100); // 40%
                                            }

                                            // For negative scores every index gets the down image,
                                            // including hidden ones. A score of -3 shows three
                                            // down thumbs and hides two.
                                            if (scoreLevelWithDown < 0) {
                                                // down thumbs
                                                thumbViews.get(thumbIndex).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // forum non deal
                            forumNondealLayout.setVisibility(View.VISIBLE);
                            // Non-deal forum threads never show a thumbnail, whatever the list
                            // image setting.
                            dealLayoutTopLeft.setVisibility(View.GONE);

                            // setMargins takes pixels, so the 30 px top gap is the same on every
                            // screen density.
                            LinearLayout.LayoutParams dealLayoutParams = (LinearLayout.LayoutParams)dealLayout.getLayoutParams();
                            dealLayoutParams.setMargins(0, 30, 0,0);
                            dealLayout.setLayoutParams(dealLayoutParams);

                            forumReplies.setText(String.valueOf(thread.getNumReplies()));
                            forumReplies.setTypeface(EvlaroApplication.Fonts.openSansBold);
                            // The last-post button inside the forum section is hidden for
                            // favorites.
                            ImageView forumLastPost = (ImageView) forumNondealLayout.findViewById(R.id.deal_last_post_button);

                            forumLastPost.setVisibility(View.GONE);


                            // Because the reply date and the deal date are one view, the
                            // slash-format text set below replaces this text, while the italic
                            // typeface set here remains.
                            if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
                                forumReplyDate.setText(EvlaroUtils.formatDealDate(thread.getTimePosted(), EvlaroUtils.dayMonthLongFormat));
                                forumReplyDate.setTypeface(EvlaroApplication.Fonts.openSansItalic);
                            }

                            List<ImageView> allLevels = new ArrayList<ImageView>();
                            allLevels.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_1));
                            allLevels.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_2));
                            allLevels.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_3));
                            allLevels.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_4));
                            allLevels.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_5));

                            // Forum threads show no score thumbs, so all five are hidden.
                            for (int index = 0; index < 5; index++) {
                                allLevels.get(index).setVisibility(View.GONE);
                            }

                            // With no score shown, the divider between score and replies is
                            // hidden, along with the price and extra lines.
                            scoreReplyDivider.setVisibility(View.GONE);
                            dealPrice.setVisibility(View.GONE);
                            dealExtra.setVisibility(View.GONE);
                            if (thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
                                dealDate.setText(EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.slashDateFormat));
                                dealDate.setVisibility(View.VISIBLE);
                                if (dealTime != null) {
                                    dealTime.setText("at " + EvlaroUtils.formatApiDate(thread.getTimePosted(), EvlaroUtils.hour12Format));
                                    dealTime.setVisibility(View.VISIBLE);
                                }
                            }

                            if (thread.getPostUserName() != null && !thread.getPostUserName().isEmpty()) {
                                dealPostName.setText(thread.getPostUserName());
                                dealPostName.setVisibility(View.VISIBLE);
                                dealBullet.setVisibility(View.VISIBLE);
                            }
                        }

                        // Applies to both deal and forum threads. A fire thread gets the fire
                        // icon, and any other thread hides it.
                        if (thread.isFireDeal()) {
                            dealFire.setImageResource(R.drawable.ic_fire);
                            dealFire.setVisibility(View.VISIBLE);
                        } else {
                            dealFire.setVisibility(View.GONE);
                        }

                        // Unlike the local deal row, the flag here does not depend on a price.
                        // Color strings are prefixed with "#" and parsed the same way, and mutate
                        // keeps the recolor local to this row.
                        if (thread.isShowFlag()) {
                            stickyTitle.setText(thread.getFlagText());
                            stickyTitle.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
                            GradientDrawable stickyUnion = (GradientDrawable) stickyTitle.getBackground().mutate();
                            stickyUnion.setColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
                            stickyWrapper.setVisibility(View.VISIBLE);
                        } else {
                            stickyWrapper.setVisibility(View.GONE);
                        }

                        // The same five thumb views are looked up again so that the expired
                        // dimming below covers them too.
                        List<ImageView> thumbViews = new ArrayList<ImageView>();
                        thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_1));
                        thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_2));
                        thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_3));
                        thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_4));
                        thumbViews.add((ImageView) forumNondealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_5));

                        // Expired threads dim the thumbnail, title, price, fire icon and all five
                        // thumbs to half opacity and turn the price grey. The view alpha
                        // multiplies with any image alpha already set, so a faded half thumb ends
                        // up fainter still.
                        if (thread.isExpired()) {
                            dealThumb.setAlpha(.5f);
                            dealTitle.setAlpha(.5f);
                            dealPrice.setTextColor(context.getResources().getColor(R.color.grey_99));
                            dealPrice.setAlpha(.5f);
                            dealFire.setAlpha(.5f);
                            for (int index = 0; index < 5; index++) {
                                thumbViews.get(index).setAlpha(.5f);
                            }
                        } else {
                            dealThumb.setAlpha(1.0f);
                            dealTitle.setAlpha(1.0f);
                            dealPrice.setTextColor(context.getResources().getColor(R.color.green_sd));
                            dealPrice.setAlpha(1.0f);
                            dealFire.setAlpha(1.0f);
                            for (int index = 0; index < 5; index++) {
                                thumbViews.get(index).setAlpha(1.0f);
                            }
                        }

                        // Same confirm flow as the other rows. Delete passes this thread to
                        // threadRemover.
                        dealRemoveLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HeapInternal.captureClick(v);
                                new MaterialDialog.Builder(context)
                                        .title(R.string.delete_favorite)
                                        .content(R.string.confirm_delete_favorite)
                                        .positiveText(R.string.delete)
                                        .positiveColor(context.getResources().getColor(R.color.material_design_green))
                                        .negativeText(R.string.cancel)
                                        .negativeColor(context.getResources().getColor(R.color.material_design_green))
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onNegative(MaterialDialog materialDialog) {
                                                materialDialog.dismiss();
                                            }

                                            @Override
                                            public void onPositive(MaterialDialog materialDialog) {
                                                materialDialog.dismiss();
                                                threadRemover.onThreadSelected(thread);
                                            }

                                        })
                                        .show();
                            }
                        });
                    }
                }
                // Every branch assigns row before reaching here, and the new view is returned
                // without being kept by the adapter.
                return row;
    }
}
