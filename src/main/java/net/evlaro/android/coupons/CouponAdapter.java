/*
 * Backs a coupon list with rows built from two layouts: a compact one, and an expanded one chosen
 * by each coupon's activated flag. getView fills the shared fields (dividers, title, description,
 * amount off or scissors icon, expired state). For activated coupons, bindRowActions also wires
 * the save, share and reveal buttons. Saving posts a favorite change through the service and
 * redraws the save button through updateFavoriteView. Revealing copies the code and, two seconds
 * later, passes tracking parameters to the hosting fragment's outclick method. The coupon list
 * belongs to the caller and is changed in place by addCoupons and clear.
 */
package net.evlaro.android.coupons;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponAdapter extends BaseAdapter {

	private static final String TAG = CouponAdapter.class.getName();

	/**
	 * The caller's list, kept by reference; addCoupons and clear change it in place, so the owner
	 * sees the same contents.
	 */
	private List<Coupon> coupons;
	/**
	 * An activated row binds its actions to a coupon from this list with the same id, when one
	 * exists, instead of to the list entry.
	 */
	private List<Coupon> savedCoupons;
	private Context context;
	private DealOutclickFragment fragment;
	private CouponShareListener shareListener;
	
	/**
	 * Action codes sent as the action type of the favorites request: 0 removes the favorite, 1
	 * adds it.
	 */
	private int removeFavoriteAction = 0;
	private int addFavoriteAction = 1;
	
	public CouponAdapter(Context context, List<Coupon> coupons, CouponShareListener shareListener, DealOutclickFragment fragment) {
		this.context = context;
		this.shareListener = shareListener;
		this.coupons = coupons;
		this.savedCoupons = new ArrayList<Coupon>();
		this.fragment = fragment;
	}
	
	/**
	 * Appends to the end and ignores a null or empty page; the caller must call
	 * notifyDataSetChanged for the list to redraw.
	 */
	public void addCoupons(List<Coupon> coupons) {
		if (coupons != null && coupons.size() > 0) {
			this.coupons.addAll(coupons);
		}
	}
	
	/**
	 * Linear search comparing ids with ==; returns the first match, or null when nothing matches
	 * or the list is empty.
	 */
	private Coupon findSavedCoupon(Coupon coupon) {
		if (savedCoupons.size() > 0) {
			for(Coupon oldCoupon:savedCoupons) {
				if (oldCoupon.getId() == coupon.getId()) {
					return oldCoupon;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The saved coupons are cleared only when the coupon list exists.
	 */
	public void clear() {
		if (coupons != null) {
			coupons.clear();
			savedCoupons.clear();
		}
	}

	@Override
	public int getCount() {
		return coupons != null ? coupons.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for an absent or empty list; otherwise the position must be in range, or
		// List.get throws.
		return coupons != null && coupons.size() > 0 ? coupons.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, not coupon ids, so an id names a slot in the list rather than a
		// particular coupon.
		return position;
	}	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Coupon coupon = (Coupon) getItem(position);

		View view;
		// A new row is inflated on every call from one of two layouts, so nothing from an earlier
		// row carries over; activated coupons get the reveal layout with the action buttons.
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (coupon.isActivated()) {
			view = vi.inflate(R.layout.coupon_detail_reveal_row, parent, false);
		}
		else {
			view = vi.inflate(R.layout.coupon_detail_list_row, parent, false);
		}
		
		View firstRowDivider = view.findViewById(R.id.top_row_divider);
		TextView editors = (TextView) view.findViewById(R.id.editors_pick);
		TextView amountOff = (TextView) view.findViewById(R.id.amount_off);
		ImageView scissors = (ImageView) view.findViewById(R.id.scissors_image);
		final TextView deal = (TextView) view.findViewById(R.id.deal_banner);
		final TextView discount = (TextView) view.findViewById(R.id.additional_discount);
		TextView expired = (TextView) view.findViewById(R.id.coupon_expired);
		TextView spacer = (TextView) view.findViewById(R.id.spacer);
		LinearLayout divider = (LinearLayout) view.findViewById(R.id.coupon_detail_divider_layout);
		
		// The top divider is hidden only on the first row, so no line appears above the list's
		// first coupon.
		if (position == 0) {
			firstRowDivider.setVisibility(View.INVISIBLE);
		}
		else {
			firstRowDivider.setVisibility(View.VISIBLE);
		}
		
		// The bottom divider is hidden on the last row; with five coupons, position 4 equals
		// getCount() - 1 and hides it.
		if (position == getCount() - 1) {
			divider.setVisibility(View.INVISIBLE);
		}
		else {
			divider.setVisibility(View.VISIBLE);
		}
		
		if (coupon.isEditorsPick()) {
			editors.setVisibility(View.VISIBLE);
		}
		else {
			editors.setVisibility(View.INVISIBLE);
		}
		
		deal.setText(coupon.getTitle());
		deal.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
		
		// A null or whitespace-only description is removed with GONE, so it takes no space in the
		// row.
		if (coupon.getDescription() != null &&
				coupon.getDescription().trim().length() > 0) {
			discount.setVisibility(View.VISIBLE);
			discount.setText(coupon.getDescription());
			discount.setTypeface(EvlaroApplication.Fonts.openSansItalic);
		}
		else {
			discount.setVisibility(View.GONE);
		}
		
		// Expired coupons show the expired label in place of the spacer and grey out the title and
		// description. The active branch sets no colors because a freshly inflated row already has
		// the layout's colors.
		if (coupon.isExpired()) {
			expired.setVisibility(View.VISIBLE);
			spacer.setVisibility(View.GONE);
			deal.setTextColor(ContextCompat.getColor(context,R.color.grey_a7));
			discount.setTextColor(ContextCompat.getColor(context,R.color.grey_e0));
		}
		else {
			expired.setVisibility(View.GONE);
			spacer.setVisibility(View.VISIBLE);
		}
		
		// Dollars off take precedence over percent off. dollarsOff 10 gives "$10", a line break,
		// then "OFF". With dollarsOff 0 and percentOff 25, the next branch gives "25%" over "OFF".
		// When both are zero or less, the scissors icon replaces the amount.
		if (coupon.getDollarsOff() > 0) {
			amountOff.setText("$" + Integer.toString(coupon.getDollarsOff()) + "\nOFF");
			amountOff.setTypeface(EvlaroApplication.Fonts.openSansBold);
			amountOff.setVisibility(View.VISIBLE);
			scissors.setVisibility(View.INVISIBLE);
			if (coupon.isExpired()) {
				amountOff.setTextColor(ContextCompat.getColor(context,R.color.grey_e0));
			}
			else {
				amountOff.setTextColor(ContextCompat.getColor(context,R.color.coupon_pink));
			}
		}
		else if (coupon.getPercentOff() > 0) {
			amountOff.setText(Integer.toString(coupon.getPercentOff()) + "%\nOFF");
			amountOff.setTypeface(EvlaroApplication.Fonts.openSansBold);
			amountOff.setVisibility(View.VISIBLE);
			scissors.setVisibility(View.INVISIBLE);
			if (coupon.isExpired()) {
				amountOff.setTextColor(ContextCompat.getColor(context,R.color.grey_e0));
			}
			else {
				amountOff.setTextColor(ContextCompat.getColor(context,R.color.coupon_pink));
			}
		}
		else  {
			amountOff.setVisibility(View.INVISIBLE);
			scissors.setVisibility(View.VISIBLE);
			// The scissors drawable has an expired variant to match the greyed text of expired
			// rows.
			if (coupon.isExpired()) {
				scissors.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_coupons_scissors_expired));
			}
			else {
				scissors.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_coupons_scissors));
			}
		}
		
		// Only activated rows carry the action buttons, so only they are bound; a saved coupon
		// with the same id is preferred so that its state is shown.
		if (coupon.isActivated()) {
			Coupon savedCoupon = findSavedCoupon(coupon);
			if (savedCoupon != null) {
			    bindRowActions(savedCoupon, view);
			} else {
			    bindRowActions(coupon, view);
            }
		} else {
	        // fit the description into the lines the headline leaves free
			deal.setMaxLines(3);
			// The headline's line count is known only after layout, so a global layout listener
			// reads it once the row has been measured.
			deal.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Headline and description together stay within three lines: one headline line
					// leaves 2 for the description, two leave 1, three leave 0; any other count
					// keeps the layout's own limit.
					if (deal.getLineCount() == 1) {
						discount.setMaxLines(2);
					}
					else if (deal.getLineCount() == 2) {
						discount.setMaxLines(1);
					}
					else if (deal.getLineCount() == 3) {
						discount.setMaxLines(0);
					}
					// The listener removes itself, so the line split is worked out once per row
					// instead of on every later layout pass.
					deal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});
		}
		
		return view;
	}
	
	/**
	 * Wires the expanded row's save, share and reveal controls to the given coupon; the click
	 * handlers keep that coupon object and change its favorite and revealed flags directly.
	 */
	private void bindRowActions(final Coupon coupon, View view) {
		final TextView save = (TextView) view.findViewById(R.id.save);
		TextView share = (TextView) view.findViewById(R.id.share);
		final TextView revealAction = (TextView) view.findViewById(R.id.reveal_action);
		
		// reveal button background depends on whether the coupon has a code
		if (TextUtils.isEmpty(coupon.getCouponCode())) {
			revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_activate_deal));
		}
		else {
			revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_get_code));
		}
		
		updateFavoriteView(coupon, save);
		
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HeapInternal.captureClick(v);

				// The request carries the opposite of the current state, then the local flag flips
				// and the button redraws at once, without waiting for the service's reply.
				if (coupon.isFavorite()) {
					postFavorite(coupon, removeFavoriteAction);
					coupon.setFavorite(false);
				}
				else {
					postFavorite(coupon, addFavoriteAction);
					coupon.setFavorite(true);
				}
				updateFavoriteView(coupon, save);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HeapInternal.captureClick(v);
				// Sharing is left entirely to the listener given at construction.
				shareListener.onShare(coupon);
			}
			
		});
		
		// A code revealed earlier stays visible when the row is rebuilt, because the flag lives on
		// the coupon rather than on the view.
		if (coupon.isCodeRevealed()) {
			revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_code));
			revealAction.setText(coupon.getCouponCode());
			revealAction.setTypeface(EvlaroApplication.Fonts.openSansBold);
		}
		
		revealAction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				HeapInternal.captureClick(v);

				// Each tap builds a new untitled dialog that confirms the copy, or says the deal
				// is applied at checkout when the coupon has no code.
				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.coupon_copy_clipboard);
				
				TextView clipboardText = (TextView) dialog.findViewById(R.id.copied_to_clipboard);
				clipboardText.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
				
				// no code: the deal is applied at checkout
				if (TextUtils.isEmpty(coupon.getCouponCode())) {
					clipboardText.setText(context.getString(R.string.applied_checkout));
				}
				// show revealed coupon code
				else {
					revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_code));
					revealAction.setText(coupon.getCouponCode());
					revealAction.setTypeface(EvlaroApplication.Fonts.openSansBold);
					// Marking the coupon revealed lets the row show the code again after getView
					// recreates it.
					coupon.setCodeRevealed(true);
		
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					// The clip carries the code as plain text under the label coupon.
					ClipData clip = ClipData.newPlainText("coupon", coupon.getCouponCode());
					clipboard.setPrimaryClip(clip);
				}
				dialog.show();
				
				// After 2000 ms the dialog closes and the fragment receives the outclick; the
				// Handler posts to the looper of the thread that created it, which is the UI
				// thread for a click.
				final Handler handler = new Handler();
		        handler.postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	if (context != null) {
		            		dialog.dismiss();

		        			// outclick tracking parameters for the coupon
		        			HashMap<String, Object> paramMap = new HashMap<String, Object>();
		        			paramMap.put("originalURL", coupon.getOutgoingLink());
		        			paramMap.put("origin", "Coupons");
		        			paramMap.put("omn.outclickType", "couponCTA");
		        			paramMap.put("omn.threadType", "coupon");
	        				paramMap.put("omn.couponId", coupon.getCouponId());
	        				paramMap.put("omn.primaryStore", coupon.getStoreName());
	        				// The products entry is ";C" followed by the coupon id, so an id of 42
	        				// gives ";C42".
	        				paramMap.put("&&products", ";C" + coupon.getCouponId());

		        			fragment.doGetOutClickInfoForCoupon(paramMap, "couponCTA", coupon);
		            	}
		            }
		        }, 2000);	
			}
		});
	}
	
	/**
	 * Picks the icon, label and text color from the favorite flag alone, so it can be called after
	 * any flip. A favorite shows the saved icon and label in blue; otherwise the save icon and
	 * label appear in grey, with the icon on the left.
	 */
	public void updateFavoriteView(Coupon coupon, TextView save) {
		int icon = coupon.isFavorite() ? R.drawable.ic_saved : R.drawable.ic_save;
		String label = coupon.isFavorite() ? context.getString(R.string.label_saved) : context.getString(R.string.label_save);
		int color = coupon.isFavorite() ? R.color.blue_sd : R.color.grey_99;

		save.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		save.setText(label);
		save.setTextColor(ContextCompat.getColor(context,color));
  	}

	/**
	 * Sends the favorite change asynchronously through the Retrofit service with the coupon id,
	 * the type coupon, the action code and the auth and client fields. The callback only reports
	 * problems.
	 */
	private void postFavorite(final Coupon coupon, int actionType) {
		
        ServiceHelper.getService().favorites(coupon.getCouponId(),
                "coupon",
                actionType,
                AppPreferences.authKey,
                ServiceHelper.getServiceUrl(),
                EvlaroUtils.getTimestampToken(),
                "android",
                ServiceHelper.getVersionCode(),
                new Callback<BaseModel>() {

                    @Override
                    public void success(BaseModel model, Response response) {
                        handleResponse(model, response);
                    }

                    public void handleResponse(BaseModel model, Response response) {
                        // A null body or a success status shows nothing. The exact
                        // invalid-credentials message goes to the shared auth error handler, and
                        // any other status shows the server's message in an OK dialog.
                        if (model != null && !"success".equals(model.getStatus())) {
                            if ("error".equals(model.getStatus()) && "Invalid auth_token and apikey".equals(model.getMessage())) {
                                EvlaroUtils.showAuthError(context);
                            } else {
                                EvlaroUtils.createOkDialog(context, context.getResources().getString(R.string.favorites), model.getMessage()).show();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A transport or conversion failure shows a generic could-not-save message
                        // in an OK dialog.
                        EvlaroUtils.createOkDialog(context, context.getResources().getString(R.string.favorites), context.getResources().getString(R.string.unable_save_favorite)).show();
                    }
                });
	}
}
