/*
 * Builds the rows of a single list that mixes favorited forum threads, local deals and coupons,
 * each drawn with its own layout and controls. add() flattens a Favorites object into one list,
 * with threads first, then local deals, then coupons, and getView() checks each item's type to
 * pick how to bind it. Activated coupons get a reveal button that copies the code, shows a short
 * dialog, then opens the coupon link. Removal is confirmed in a dialog and then passed to one of
 * the supplied listeners. The adapter never removes items from its own list.
 */
package net.evlaro.android.more.favorites;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication.Fonts;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.model.Thread;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

import static net.evlaro.android.utility.SlickUtils.NO_TRANSFORMATION;
import static net.evlaro.android.utility.SlickUtils.ROUNDED_TRANSFORMATION;
import static net.evlaro.android.utility.SlickUtils.sDateFormatOut;

public class FavoritesListAdapter extends BaseAdapter {

	private static final String TAG = FavoritesListAdapter.class.getName();
	/**
	 * Callback for a confirmed coupon removal; it may be null, and the click handler checks for
	 * null before calling it.
	 */
	private RemoveCouponClickListener removeCouponClickListener;
	/**
	 * Called with the coupon whose share button was tapped on an activated row; a null listener
	 * makes the tap do nothing.
	 */
	private ShareCouponClickListener shareCouponClickListener;
	private RemoveLocalDealClickListener removeLocalDealClickListener;
	private RemoveThreadClickListener removeThreadClickListener;
	/**
	 * Used to inflate rows, load resources and images, build dialogs, reach the clipboard and
	 * start the browser; the delayed browser launch also checks it for a live Activity window.
	 */
	private Context context;
	/**
	 * Created at declaration and only ever appended to by add(), so positions follow insertion
	 * order across every add() call.
	 */
	private List<BaseModel> favorites = new ArrayList<BaseModel>();
	/**
	 * Starts empty; checkCouponDetailCache() searches it so an activated row can be bound from a
	 * cached detail Coupon instead of the list item.
	 */
	private List<Coupon> couponDetailCache;

	public FavoritesListAdapter(Context context, Favorites favorites, ShareCouponClickListener shareCouponClickListener, RemoveCouponClickListener removeCouponClickListener, RemoveLocalDealClickListener removeLocalDealClickListener, RemoveThreadClickListener removeThreadClickListener) {
		this.context = context;
		this.removeCouponClickListener = removeCouponClickListener;
		this.shareCouponClickListener = shareCouponClickListener;
		this.removeLocalDealClickListener = removeLocalDealClickListener;
		this.removeThreadClickListener = removeThreadClickListener;
		couponDetailCache = new ArrayList<Coupon>();
		// A null Favorites leaves the adapter empty but usable, since the list field is already
		// allocated.
		if(favorites != null) {
			this.add(favorites);
		}
	}

	/**
	 * Appends rather than replaces, and does not check for duplicates, so adding the same
	 * Favorites twice shows every item twice; callers must notify the list view themselves,
	 * because no data-set-changed call is made here.
	 */
	public void add(Favorites additionalFavorites) {
		if(additionalFavorites != null) {
			if(additionalFavorites.getThreads() != null && additionalFavorites.getThreads().size() > 0) {
				this.favorites.addAll(additionalFavorites.getThreads());
			}
			// Local deals are flagged before they are stored, because getView() relies on
			// isLocalDeal() to tell them from threads in the non-coupon branch.
			if(additionalFavorites.getLocalDeals() != null && additionalFavorites.getLocalDeals().size() > 0) {
				for(Deal deal : additionalFavorites.getLocalDeals()) {
					deal.setLocalDeal(true);
					this.favorites.add(deal);
				}
			}
			if(additionalFavorites.getCoupons() != null && additionalFavorites.getCoupons().size() > 0) {
				this.favorites.addAll(additionalFavorites.getCoupons());
			}
		}
	}

	/**
	 * Linear search by id that returns the first cached coupon whose getId() equals the given
	 * coupon's id under ==, or null when none matches or the cache is empty.
	 */
	private Coupon checkCouponDetailCache(Coupon coupon) {
		Coupon couponDetail = null;
		if(couponDetailCache.size() > 0) {
			for(Coupon cachedCouponDetail : couponDetailCache) {
				if(cachedCouponDetail.getId() == coupon.getId()) {
					couponDetail = cachedCouponDetail;
					break;
				}
			}
		}
		return couponDetail;
	}

	/**
	 * Binds the extra controls of an activated coupon row. The button background shows whether the
	 * coupon has a code to reveal, and the click handlers capture the coupon passed in, which may
	 * be a cached detail object rather than the list item.
	 */
	private void displayCouponDetail(final Coupon coupon, final View view) {
		TextView shareButton = (TextView) view.findViewById(R.id.share);
		final TextView revealAction = (TextView) view.findViewById(R.id.reveal_action);
		// if no code just show "activate deal" button
		if(TextUtils.isEmpty(coupon.getCouponCode())) {
			revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_activate_deal));
		} else {
			revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_get_code));
		}
		shareButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(shareCouponClickListener != null) {
					shareCouponClickListener.shareCoupon(coupon);
				}
			}
		});
		// Each tap builds a new dialog and Handler, so repeated taps within two seconds queue
		// repeated dialogs and browser launches.
		revealAction.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// copy code to clipboard
				final Dialog clipboardDialog = new Dialog(context);
				clipboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				clipboardDialog.setContentView(R.layout.coupon_copy_clipboard);
				final TextView copiedToClipboardText = (TextView) clipboardDialog.findViewById(R.id.copied_to_clipboard);
				copiedToClipboardText.setTypeface(Fonts.OpenSans_Semibold);
				// no coupon code required for checkout, just show the "applied at checkout" text and go to link
				if(TextUtils.isEmpty(coupon.getCouponCode())) {
					copiedToClipboardText.setText(context.getResources().getString(R.string.applied_checkout));
				} else {
					revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_code));
					revealAction.setText(coupon.getCouponCode());
					revealAction.setTypeface(Fonts.OpenSans_Bold);
					ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData clip = ClipData.newPlainText("coupon", coupon.getCouponCode());
					clipboard.setPrimaryClip(clip);
				}
				clipboardDialog.show();
				// The Handler is created on the thread handling the click, the UI thread, so the
				// delayed runnable can touch the dialog. The dialog stays up for 2000 ms before
				// the outgoing link opens in a browser, unless the activity's window is gone by then.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						// When the context is an Activity whose decor view no longer has a window
						// token, the runnable returns before touching the dialog or starting the
						// browser. A non-Activity context skips this check entirely.
						if(context instanceof Activity && ((Activity) context).getWindow().getDecorView().getWindowToken() == null) {
							return;
						}
						clipboardDialog.dismiss();
						// go to coupon site
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getOutgoingLink()));
						context.startActivity(browserIntent);
					}
				}, 2000);
			}
		});
	}

	@Override
	public int getCount() {
		// The count is the number of items added so far; the null guard returns 0 only if the list
		// field were ever null.
		return favorites != null ? favorites.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any position when the list is empty; otherwise an index outside the
		// list throws from List.get.
		return favorites != null && favorites.size() > 0 ? favorites.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items are added or removed.
		return position;
	}

	/**
	 * Every call inflates a new row, so state such as alpha or visibility never carries over from
	 * another item. The item type picks the layout: a coupon uses the reveal or list row, and any
	 * other item is cast to Deal and then split by the local-deal flag into local deals and
	 * threads.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView;
		final BaseModel baseModel = (BaseModel) getItem(position);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(baseModel instanceof Coupon) {
			final Coupon coupon = (Coupon) baseModel;
			// Activation decides both the layout and the binding at the end of this branch:
			// activated rows get the reveal controls, and other rows get the line-balancing
			// listener.
			if(coupon.isActivated()) {
				rowView = inflater.inflate(R.layout.favorite_coupon_reveal_row, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.favorite_coupon_list_row, parent, false);
			}
			LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.favorite_coupon_row_layout);
			RelativeLayout couponRemoveLayout = (RelativeLayout) rowView.findViewById(R.id.coupon_remove_layout);
			final TextView editorsPick = (TextView) rowView.findViewById(R.id.editors_pick);
			final ImageView storeImage = (ImageView) rowView.findViewById(R.id.store_image);
			final TextView dealBanner = (TextView) rowView.findViewById(R.id.deal_banner);
			final TextView additionalDiscount = (TextView) rowView.findViewById(R.id.additional_discount);
			final TextView couponExpired = (TextView) rowView.findViewById(R.id.coupon_expired);
			TextView spacer = (TextView) rowView.findViewById(R.id.spacer);
			final LinearLayout dividerLayout = (LinearLayout) rowView.findViewById(R.id.coupon_detail_divider_layout);
			// The last row hides its divider with GONE, which drops its space; the deal and thread
			// rows below use INVISIBLE, which keeps the space.
			if(position == getCount() - 1) {
				dividerLayout.setVisibility(View.GONE);
			} else {
				dividerLayout.setVisibility(View.VISIBLE);
			}
			if(coupon.isEditorsPick()) {
				editorsPick.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the badge's space, so rows with and without the
				// pick line up.
				editorsPick.setVisibility(View.INVISIBLE);
			}
			// Expired coupons show the expired label in place of the spacer and grey out both
			// texts; active ones use the blue title and the grey description.
			if(coupon.isExpired()) {
				couponExpired.setVisibility(View.VISIBLE);
				spacer.setVisibility(View.GONE);
				dealBanner.setTextColor(context.getResources().getColor(R.color.grey_a7));
				additionalDiscount.setTextColor(context.getResources().getColor(R.color.grey_e0));
			} else {
				couponExpired.setVisibility(View.GONE);
				spacer.setVisibility(View.VISIBLE);
				dealBanner.setTextColor(context.getResources().getColor(R.color.blue_sd));
				additionalDiscount.setTextColor(context.getResources().getColor(R.color.grey_a7));
			}
			dealBanner.setText(coupon.getTitle());
			dealBanner.setTypeface(Fonts.OpenSans_Semibold);
			// A null, empty or whitespace-only description hides the description view, so it takes
			// no space.
			if(coupon.getDescription() != null && coupon.getDescription().trim().length() > 0) {
				additionalDiscount.setVisibility(View.VISIBLE);
				additionalDiscount.setText(coupon.getDescription());
				additionalDiscount.setTypeface(Fonts.OpenSans_Italic);
			} else {
				additionalDiscount.setVisibility(View.GONE);
			}
			// Picasso reports failed downloads through the placeholder, while the catch handles
			// only exceptions thrown while the request is built, by setting the same category icon
			// directly.
			try {
				Picasso.with(context).load(coupon.getStoreLogoUrl()).
				fit().centerInside().transform(SlickPreferences.midnight_theme ? ROUNDED_TRANSFORMATION : NO_TRANSFORMATION).
				placeholder(R.drawable.ic_categories_sd).
				into(storeImage);
			} catch (Exception e) {
				storeImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_categories_sd));
			}
			if(coupon.isActivated()) {
				// A cached detail with the same id wins over the list item, so the share and
				// reveal actions use the cached code and link.
				Coupon couponDetail = checkCouponDetailCache(coupon);
				displayCouponDetail(couponDetail != null ? couponDetail : coupon, rowView);
			} else {
				// The title may use up to three lines, and the description gets the remaining
				// lines of a three-line budget.
				dealBanner.setMaxLines(3);
				dealBanner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// After the first layout the description gets three minus the title's line
						// count: a 1-line title leaves 2 lines, a 2-line title leaves 1, and a
						// 3-line title leaves 0. Any other count leaves the description's limit as
						// it was.
						if(dealBanner.getLineCount() == 1) {
							additionalDiscount.setMaxLines(2);
						} else if(dealBanner.getLineCount() == 2) {
							additionalDiscount.setMaxLines(1);
						} else if(dealBanner.getLineCount() == 3) {
							additionalDiscount.setMaxLines(0);
						}
						// The listener removes itself after the first global layout so the limit
						// is set once and does not fire again on later layouts.
						dealBanner.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
			couponRemoveLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Confirmation dialog whose positive button dismisses and hands the coupon to
					// the remove listener; the row stays in this adapter's list unless the
					// listener's side changes it.
					final MaterialDialog.Builder dialog = new MaterialDialog.Builder(context).
							title(R.string.delete_favorite).
							content(R.string.confirm_delete_favorite).
							positiveText(R.string.delete).
							positiveColor(context.getResources().getColor(R.color.material_design_green)).
							negativeText(R.string.cancel).
							negativeColor(context.getResources().getColor(R.color.material_design_green)).
							callback(new ButtonCallback() {
								public void onPositive(MaterialDialog dialog) {
									dialog.dismiss();
									if(removeCouponClickListener != null) {
										removeCouponClickListener.removeCoupon(coupon);
									}
								}
								public void onNegative(MaterialDialog dialog) {
									dialog.dismiss();
								}
							});
					dialog.show();
				}
			});
		} else {
			// Every non-coupon item is cast to Deal here, threads included. isLocalDeal() is true
			// only for items flagged in add(), which separates local deals from threads.
			final Deal deal = (Deal) baseModel;
			if(deal.isLocalDeal()) {
				rowView = inflater.inflate(R.layout.favorite_deal_list_row, parent, false);
				RelativeLayout dealRemoveLayout = (RelativeLayout) rowView.findViewById(R.id.deal_remove_layout);
				LinearLayout dealItemPriceLayout = (LinearLayout) rowView.findViewById(R.id.deal_item_price_layout);
				ImageView itemThumbnail = (ImageView) rowView.findViewById(R.id.deal_item_thumbnail);
				ImageView itemFireDeal = (ImageView) rowView.findViewById(R.id.deal_item_fire);
				TextView itemTitle = (TextView) rowView.findViewById(R.id.deal_item_title);
				TextView itemPrice = (TextView) rowView.findViewById(R.id.deal_item_price);
				TextView itemExtra = (TextView) rowView.findViewById(R.id.deal_item_extra);
				TextView itemSticky = (TextView) rowView.findViewById(R.id.deal_item_sticky);
				LinearLayout dividerLayout = (LinearLayout) rowView.findViewById(R.id.coupon_detail_divider_layout);
				if(position == getCount() - 1) {
					dividerLayout.setVisibility(View.INVISIBLE);
				} else {
					dividerLayout.setVisibility(View.VISIBLE);
				}
				try {
					// Here, unlike the coupon row, a failed load shows the app icon through
					// error() and there is no placeholder; the catch covers only exceptions thrown
					// while building the request.
					Picasso.with(context).load(deal.getImage()).error(R.drawable.ic_sd).transform(SlickPreferences.midnight_theme ? ROUNDED_TRANSFORMATION : NO_TRANSFORMATION).into(itemThumbnail);
				} catch (Exception e) {
					itemThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
				}
				itemTitle.setText(deal.getTitle());
				itemTitle.setTypeface(Fonts.OpenSans_Semibold);
				// With no price, the whole price block is hidden, including the store name and
				// fire icon that live inside it.
				if(TextUtils.isEmpty(deal.getPrice())) {
					dealItemPriceLayout.setVisibility(View.GONE);
				} else {
					dealItemPriceLayout.setVisibility(View.VISIBLE);
					// The price is shown with a literal dollar sign in front, e.g. "19.99" becomes
					// "$19.99".
					itemPrice.setText("$" + deal.getPrice());
					itemPrice.setTypeface(Fonts.OpenSans_Bold);
					// The store suffix is set only for a non-blank store name, e.g. " at " plus
					// the store; otherwise the view keeps its layout default text.
					if(deal.getStoreName() != null && deal.getStoreName().trim().length() > 0) {
						itemExtra.setText(" at " + deal.getStoreName());
						itemExtra.setTypeface(Fonts.OpenSans_SemiboldItalic);
					}
					if(deal.isFireDeal()) {
						itemFireDeal.setImageResource(R.drawable.ic_fire);
						itemFireDeal.setVisibility(View.VISIBLE);
					} else {
						itemFireDeal.setVisibility(View.GONE);
					}
				}
				if(deal.isShowFlag()) {
					itemSticky.setText(deal.getFlagText());
					// Flag colours are stored without the leading hash, so a value like "ff0000"
					// becomes "#ff0000". Color.parseColor throws IllegalArgumentException for a
					// string it cannot parse, which would break binding this row.
					itemSticky.setTextColor(Color.parseColor("#" + deal.getFlagTextColor()));
					itemSticky.setBackgroundColor(Color.parseColor("#" + deal.getFlagBackgroundColor()));
					itemSticky.setVisibility(View.VISIBLE);
				} else {
					itemSticky.setVisibility(View.INVISIBLE);
				}
				// Expired deals are dimmed to half opacity, and no reset is needed because each
				// row is newly inflated.
				if(deal.isExpired()) {
					itemThumbnail.setAlpha(0.5f);
					itemTitle.setAlpha(0.5f);
					itemPrice.setAlpha(0.5f);
					itemFireDeal.setAlpha(0.5f);
				}
				dealRemoveLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Same confirmation flow as for coupons, but a confirmed tap goes to the
						// local-deal remove listener with this deal.
						final MaterialDialog.Builder dialog = new MaterialDialog.Builder(context).
								title(R.string.delete_favorite).
								content(R.string.confirm_delete_favorite).
								positiveText(R.string.delete).
								positiveColor(context.getResources().getColor(R.color.material_design_green)).
								negativeText(R.string.cancel).
								negativeColor(context.getResources().getColor(R.color.material_design_green)).
								callback(new ButtonCallback() {
									public void onPositive(MaterialDialog dialog) {
										dialog.dismiss();
										if(removeLocalDealClickListener != null) {
											removeLocalDealClickListener.removeLocalDeal(deal);
										}
									}
									public void onNegative(MaterialDialog dialog) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				});
			} else {
				// Threads reuse the deal row layout and switch between a deal presentation and a
				// plain forum presentation using isDeal().
				final Thread thread = (Thread) baseModel;
				rowView = inflater.inflate(R.layout.favorite_deal_list_row, parent, false);
				LinearLayout favoriteDealDetailLayout = (LinearLayout) rowView.findViewById(R.id.favorite_deal_detail_layout);
				RelativeLayout dealRemoveLayout = (RelativeLayout) rowView.findViewById(R.id.deal_remove_layout);
				FrameLayout dealItemThumbnailLayout = (FrameLayout) rowView.findViewById(R.id.deal_item_thumbnail_layout);
				LinearLayout dealItemPriceLayout = (LinearLayout) rowView.findViewById(R.id.deal_item_price_layout);
				RelativeLayout forumNondealLayout = (RelativeLayout) rowView.findViewById(R.id.forum_nondeal_layout);
				ImageView itemThumbnail = (ImageView) rowView.findViewById(R.id.deal_item_thumbnail);
				ImageView itemFireDeal = (ImageView) rowView.findViewById(R.id.deal_item_fire);
				TextView itemTitle = (TextView) rowView.findViewById(R.id.deal_item_title);
				TextView itemPrice = (TextView) rowView.findViewById(R.id.deal_item_price);
				TextView itemExtra = (TextView) rowView.findViewById(R.id.deal_item_extra);
				TextView itemSticky = (TextView) rowView.findViewById(R.id.deal_item_sticky);
				TextView itemReplies = (TextView) rowView.findViewById(R.id.deal_item_replies);
				TextView itemDate = (TextView) rowView.findViewById(R.id.deal_item_date_divider);
				LinearLayout dividerLayout = (LinearLayout) rowView.findViewById(R.id.coupon_detail_divider_layout);
				if(position == getCount() - 1) {
					dividerLayout.setVisibility(View.INVISIBLE);
				} else {
					dividerLayout.setVisibility(View.VISIBLE);
				}
				itemTitle.setText(thread.getTitle());
				itemTitle.setTypeface(Fonts.OpenSans_Semibold);
				if(thread.isDeal()) {
					// The price block appears only when both price and extra text are present; if
					// either is empty, the whole block is hidden.
					if(TextUtils.isEmpty(thread.getPrice()) || TextUtils.isEmpty(thread.getExtra())) {
						dealItemPriceLayout.setVisibility(View.GONE);
					} else {
						dealItemPriceLayout.setVisibility(View.VISIBLE);
					}
					dealItemThumbnailLayout.setVisibility(View.VISIBLE);
					forumNondealLayout.setVisibility(View.GONE);
					try {
						Picasso.with(context).load(thread.getImage()).error(R.drawable.ic_sd).transform(SlickPreferences.midnight_theme ? ROUNDED_TRANSFORMATION : NO_TRANSFORMATION).into(itemThumbnail);
					} catch (Exception e) {
						itemThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
					}
					itemPrice.setText(thread.getPrice());
					itemPrice.setTypeface(Fonts.OpenSans_Bold);
					itemExtra.setText(thread.getExtra());
					itemExtra.setTypeface(Fonts.OpenSans_SemiboldItalic);
				} else {
					// Non-deal threads swap the thumbnail and price for the replies and date
					// block.
					dealItemPriceLayout.setVisibility(View.GONE);
					forumNondealLayout.setVisibility(View.VISIBLE);
					dealItemThumbnailLayout.setVisibility(View.GONE);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) favoriteDealDetailLayout.getLayoutParams();
					// setMargins takes raw pixels, so this 30 px top margin is not scaled for
					// screen density.
					layoutParams.setMargins(0, 30, 0, 0);
					favoriteDealDetailLayout.setLayoutParams(layoutParams);
					itemReplies.setText(String.valueOf(thread.getNumReplies()));
					itemReplies.setTypeface(Fonts.OpenSans_Bold);
					// The posted time is formatted with the shared output date format only when it
					// is non-blank; otherwise the date view keeps its layout default.
					if(thread.getTimePosted() != null && thread.getTimePosted().trim().length() > 0) {
						itemDate.setText(SlickUtils.formatTimePosted(thread.getTimePosted(), sDateFormatOut));
						itemDate.setTypeface(Fonts.OpenSans_Italic);
					}
				}
				// The fire icon and flag are applied to threads whether or not they are deals.
				if(thread.isFireDeal()) {
					itemFireDeal.setImageResource(R.drawable.ic_fire);
					itemFireDeal.setVisibility(View.VISIBLE);
				} else {
					itemFireDeal.setVisibility(View.GONE);
				}
				if(thread.isShowFlag()) {
					itemSticky.setText(thread.getFlagText());
					itemSticky.setTextColor(Color.parseColor("#" + thread.getFlagTextColor()));
					itemSticky.setBackgroundColor(Color.parseColor("#" + thread.getFlagBackgroundColor()));
					itemSticky.setVisibility(View.VISIBLE);
				} else {
					itemSticky.setVisibility(View.INVISIBLE);
				}
				// As with local deals, expired threads are shown at half opacity on a newly
				// inflated row.
				if(thread.isExpired()) {
					itemThumbnail.setAlpha(0.5f);
					itemTitle.setAlpha(0.5f);
					itemPrice.setAlpha(0.5f);
					itemFireDeal.setAlpha(0.5f);
				}
				dealRemoveLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Confirmation dialog for threads; a confirmed tap dismisses it and passes
						// the thread to the remove-thread listener when one was supplied.
						final MaterialDialog.Builder dialog = new MaterialDialog.Builder(context).
								title(R.string.delete_favorite).
								content(R.string.confirm_delete_favorite).
								positiveText(R.string.delete).
								positiveColor(context.getResources().getColor(R.color.material_design_green)).
								negativeText(R.string.cancel).
								negativeColor(context.getResources().getColor(R.color.material_design_green)).
								callback(new ButtonCallback() {
									public void onPositive(MaterialDialog dialog) {
										dialog.dismiss();
										if(removeThreadClickListener != null) {
											removeThreadClickListener.removeThread(thread);
										}
									}
									public void onNegative(MaterialDialog dialog) {
										dialog.dismiss();
									}
								});
						dialog.show();
					}
				});
			}
		}
		// Exactly one of the three branches assigns rowView, so every path returns a newly
		// inflated row.
		return rowView;
	}
}
