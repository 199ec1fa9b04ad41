/*
 * Builds the rows of a coupon list and handles the buttons on each activated coupon. getView
 * inflates a fresh row on every call, using the reveal layout for activated coupons and the plain
 * layout for the others. It then fills in the title, the description, the expiry state and the
 * discount badge. Activated rows are wired by displayCouponDetail: save toggles the favorite
 * locally and sends the change through updateFavorites, share goes to the CouponClickListener, and
 * reveal copies the code and later opens the coupon's outgoing link. The coupons list is shared
 * with the caller, and couponDetailCache is looked up by coupon id.
 */
package net.evlaro.android.coupons;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CouponDetailListAdapter extends BaseAdapter {
    private static final String TAG = CouponDetailListAdapter.class.getName();
    /**
     * Action codes passed to the favorites service call: 0 removes the coupon from favorites and 1
     * adds it.
     */
    private int REMOVE_FAVORITE = 0;
    private int ADD_FAVORITE = 1;
    /**
     * The caller's list itself, not a copy, so add and clearCoupons change the list the caller
     * passed in.
     */
    private List<Coupon> coupons;
    /**
     * Coupons looked up by id when an activated row is drawn; it starts empty and is cleared
     * together with the coupon list.
     */
    private List<Coupon> couponDetailCache;
    private Context context;
    private CouponClickListener couponClickListener;

    public CouponDetailListAdapter(Context context, ArrayList<Coupon> coupons, CouponClickListener couponClickListener) {
        this.context = context;
        this.couponClickListener = couponClickListener;
        this.coupons = coupons;
        this.couponDetailCache = new ArrayList<>();
    }

    /**
     * A null or empty batch is ignored; otherwise the coupons are appended in order after the
     * current rows.
     */
    public void add(ArrayList<Coupon> additionalCoupons) {
        if (additionalCoupons != null && additionalCoupons.size() > 0) {
            coupons.addAll(additionalCoupons);
        }
    }

    /**
     * Linear scan that returns the first cached coupon whose id equals the given coupon's id, or
     * null when the cache is empty or holds no match.
     */
    private Coupon checkCouponDetailCache(Coupon coupon) {
        Coupon couponDetail = null;

        if (couponDetailCache.size() > 0) {
            for (Coupon couponDetailFromCache : couponDetailCache) {
                if (couponDetailFromCache.getId() == coupon.getId()) {
                    couponDetail = couponDetailFromCache;
                    break;
                }
            }
        }

        return couponDetail;
    }

    /**
     * Both lists are cleared only when coupons is non-null, so the cache is never emptied while
     * the coupon list stays filled.
     */
    public void clearCoupons() {
        if (coupons != null) {
            coupons.clear();
            couponDetailCache.clear();
        }
    }

    /**
     * Sets up the three buttons of an activated row; the coupon passed in may be the cached detail
     * instead of the list item, and the click handlers capture that object.
     */
    private void displayCouponDetail(final Coupon coupon, View rowView) {
        final TextView saveButton = (TextView)rowView.findViewById(R.id.save);
        final TextView shareButton = (TextView)rowView.findViewById(R.id.share);
        final TextView revealAction = (TextView)rowView.findViewById(R.id.reveal_action);

        // A coupon with no code gets the activate-deal button, and a coupon with a code gets the
        // get-code button.
        if (TextUtils.isEmpty(coupon.getCouponCode())) {
            revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_activate_deal));
        } else {
            revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_get_code));
        }

        if (coupon.isFavorite()) {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_coupons_save_saved), null, null, null);
        } else {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_coupons_save), null, null, null);
        }

        // Add onclick handlers
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon and the local favorite flag change at once, without waiting for the
                // server's answer; the flag is read before the request, so the action sent matches
                // the state being left.
                if (coupon.isFavorite()) {
                    saveButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_coupons_save), null, null, null);
                    updateFavorites(coupon, REMOVE_FAVORITE);
                    coupon.setFavorite(false);
                } else {
                    saveButton.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_coupons_save_saved), null, null, null);
                    updateFavorites(coupon, ADD_FAVORITE);
                    coupon.setFavorite(true);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                couponClickListener.onItemClick(coupon);
            }
        });

        revealAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on every tap, using the adapter's context as its owner.
                final Dialog clipboardDialog = new Dialog(context);
                clipboardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                clipboardDialog.setContentView(R.layout.coupon_copy_clipboard);

                TextView copiedToClipboardText = (TextView)clipboardDialog.findViewById(R.id.copied_to_clipboard);
                copiedToClipboardText.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

                // Without a code there is nothing to copy, so the dialog only shows the
                // applied-at-checkout message; with a code, the button is turned into a label
                // showing the code and the code is placed on the clipboard under the label
                // "coupon".
                if (TextUtils.isEmpty(coupon.getCouponCode())) {
                    copiedToClipboardText.setText(context.getString(R.string.applied_checkout));
                } else {
                    revealAction.setBackground(context.getResources().getDrawable(R.drawable.btn_coupons_code));
                    revealAction.setText(coupon.getCouponCode());
                    revealAction.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);

                    ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("coupon", coupon.getCouponCode());
                    clipboard.setPrimaryClip(clip);
                }

                clipboardDialog.show();
                final Handler handler = new Handler();
                // The dialog stays up for 2000 ms, then closes and the outgoing link opens in a
                // browser, unless the activity's window is gone by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A null window token means the activity's decor view is no longer
                        // attached to a window, so neither the dismiss nor the browser launch is
                        // attempted.
                        if (context instanceof Activity && ((Activity) context).getWindow().getDecorView().getWindowToken() == null) {
                            return;
                        }
                        if (context != null) {
                            clipboardDialog.dismiss();
                            // The outgoing link is parsed as given and handed to any activity that
                            // can view it.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.getOutgoingLink()));
                            context.startActivity(browserIntent);
                        }
                    }
                }, 2000);
            }
        });
    }

    @Override
    public int getCount() {
        return coupons != null ? coupons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return coupons != null && coupons.size() > 0 ? coupons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row and ignores convertView, because the layout depends on the
        // coupon's activated state; any attribute set in only one branch below therefore starts
        // from the layout's default.
        final Coupon coupon = (Coupon)getItem(position);

        final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View rowView;
        if (coupon.isActivated()) {
            rowView = layoutInflater.inflate(R.layout.coupon_detail_reveal_row, parent, false);
        } else {
            rowView = layoutInflater.inflate(R.layout.coupon_detail_list_row, parent, false);
        }

        final View topRowDivider = rowView.findViewById(R.id.top_row_divider);
        final RelativeLayout couponDataLayout = (RelativeLayout)rowView.findViewById(R.id.coupon_data_layout);
        final TextView editorsPickText = (TextView)rowView.findViewById(R.id.editors_pick);
        final TextView amountOffText = (TextView)rowView.findViewById(R.id.amount_off);
        final ImageView scissorsImage = (ImageView)rowView.findViewById(R.id.scissors_image);
        final TextView dealBannerText = (TextView)rowView.findViewById(R.id.deal_banner);
        final TextView additionalDiscountText = (TextView)rowView.findViewById(R.id.additional_discount);
        final TextView couponExpiredText = (TextView)rowView.findViewById(R.id.coupon_expired);
        final TextView spacerText = (TextView)rowView.findViewById(R.id.spacer);
        final LinearLayout couponDetailDividerLayout = (LinearLayout)rowView.findViewById(R.id.coupon_detail_divider_layout);

        // Handle top row
        if (position == 0) {
            topRowDivider.setVisibility(View.INVISIBLE);
        } else {
            topRowDivider.setVisibility(View.VISIBLE);
        }

        // Handle bottom row
        if (position == getCount() - 1) {
            couponDetailDividerLayout.setVisibility(View.INVISIBLE);
        } else {
            couponDetailDividerLayout.setVisibility(View.VISIBLE);
        }

        // Determine if it's an editor's pick
        if (coupon.isEditorsPick()) {
            editorsPickText.setVisibility(View.VISIBLE);
        } else {
            editorsPickText.setVisibility(View.INVISIBLE);
        }

        dealBannerText.setText(coupon.getTitle());
        dealBannerText.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);

        // Show the description only if the coupon has one
        if (coupon.getDescription() != null && coupon.getDescription().trim().length() > 0) {
            additionalDiscountText.setVisibility(View.VISIBLE);
            additionalDiscountText.setText(coupon.getDescription());
            additionalDiscountText.setTypeface(EvlaroApplication.Fonts.OpenSans_Italic);
        } else {
            additionalDiscountText.setVisibility(View.GONE);
        }

        // Determine if the coupon is expired
        if (coupon.isExpired()) {
            couponExpiredText.setVisibility(View.VISIBLE);
            spacerText.setVisibility(View.GONE);
            dealBannerText.setTextColor(context.getResources().getColor(R.color.grey_a7));
            additionalDiscountText.setTextColor(context.getResources().getColor(R.color.grey_e0));
        } else {
            couponExpiredText.setVisibility(View.GONE);
            spacerText.setVisibility(View.VISIBLE);
        }

        // Determine what our discount offer is
        if (coupon.getDollarsOff() > 0) {
            amountOffText.setText("$" + Integer.toString(coupon.getDollarsOff()) + "\nOFF");
            amountOffText.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
            amountOffText.setVisibility(View.VISIBLE);
            scissorsImage.setVisibility(View.INVISIBLE);

            if (coupon.isExpired()) {
                amountOffText.setTextColor(context.getResources().getColor(R.color.grey_e0));
            } else {
                amountOffText.setTextColor(context.getResources().getColor(R.color.coupon_pink));
            }
        } else if (coupon.getPercentOff() > 0) {
            amountOffText.setText(Integer.toString(coupon.getPercentOff()) + "%\nOFF");
            amountOffText.setTypeface(EvlaroApplication.Fonts.OpenSans_Bold);
            amountOffText.setVisibility(View.VISIBLE);
            scissorsImage.setVisibility(View.INVISIBLE);

            if (coupon.isExpired()) {
                amountOffText.setTextColor(context.getResources().getColor(R.color.grey_e0));
            } else {
                amountOffText.setTextColor(context.getResources().getColor(R.color.coupon_pink));
            }
        } else {
            amountOffText.setVisibility(View.INVISIBLE);
            scissorsImage.setVisibility(View.VISIBLE);

            if (coupon.isExpired()) {
                scissorsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_coupons_scissors_expired));
            } else {
                scissorsImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_coupons_scissors));
            }
        }

        // Determine if we've activated the coupon to display the proper row view
        if (coupon.isActivated()) {
            // Display our coupon detail from the cache if possible otherwise use the activated coupon
            Coupon couponDetail = checkCouponDetailCache(coupon);
            if (couponDetail == null) {
                couponDetail = coupon;
            }
            displayCouponDetail(couponDetail, rowView);
        } else {
            // Limit the description lines by how many lines the title takes
            dealBannerText.setMaxLines(3);
            dealBannerText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (dealBannerText.getLineCount() == 1) {
                        additionalDiscountText.setMaxLines(2);
                    } else if (dealBannerText.getLineCount() == 2) {
                        additionalDiscountText.setMaxLines(1);
                    } else if (dealBannerText.getLineCount() == 3) {
                        additionalDiscountText.setMaxLines(0);
                    }

                    // The listener removes itself after its first run, so the limits are set once
                    // per row and are not recomputed on later layout passes.
                    dealBannerText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        return rowView;
    }

    /**
     * Sends the favorite change for the coupon's couponId with the item type "coupon", the action
     * code, the stored auth key, the API key, a timestamp token, the platform name and the app
     * version; the answer arrives through the Retrofit callback.
     */
    private void updateFavorites(Coupon coupon, final int action) {
        Log.d(TAG, "saveToFavorites");
        ServiceHelper.get().favorites(coupon.getCouponId(), "coupon", action, SlickPreferences.account_authkey, ServiceHelper.getApiKey(), SlickUtils.getTimestampToken(), "android", ServiceHelper.getAppVersion(), new Callback<BaseModel>() {
            @Override
            public void success(BaseModel model, Response response) {
                // A "success" status shows nothing. An "error" status with the invalid-token
                // message shows a reauthentication alert, and any other status shows the server's
                // message under the favorites title.
                if (!"success".equals(model.getStatus())) {
                    if ("error".equals(model.getStatus())
                            && "Invalid auth_token and apikey".equals(model.getMessage())) {
                        SlickUtils.getMaterialDesignAlert(context,
                                context.getResources().getString(R.string.authentication_error),
                                context.getResources().getString(R.string.authentication_reauthenticate_message)).show();
                    } else {
                        SlickUtils.getMaterialDesignAlert(context,
                                context.getResources().getString(R.string.favorites),
                                model.getMessage()).show();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport or conversion failure shows a generic could-not-save alert; the
                // favorite flag and icon already changed on the tap stay as they are.
                SlickUtils.getMaterialDesignAlert(context,
                        context.getResources().getString(R.string.favorites),
                        context.getResources().getString(R.string.unable_save_favorite)).show();

            }
        });
    }
}
