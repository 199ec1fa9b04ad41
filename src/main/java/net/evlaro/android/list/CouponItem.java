/*
 * Turns one coupon JSON object into a list row. The row renders either in a compact layout (flag,
 * title, success rate, redemptions, star icon) or, after useDetailedDisplay, in a detail layout
 * with fine print, store logo and two buttons. The holder detects which layout was inflated by
 * looking for the fine-print view, and updateViewFromHolder branches on that null check. The star
 * and remind buttons either open FavoritePopup or go straight to registerFavoriteReminder, which
 * queues a StarRequest and updates the local flags. The use-coupon button copies the code or opens
 * the outgoing link. Because the item is Parcelable, onItemClick can pass it whole to
 * CouponDisplayActivity.
 */
package net.evlaro.android.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quaderix.fastlibrary.request.FastVolley;
import com.quaderix.fastlibrary.util.FastUtils;

import net.evlaro.android.CouponDisplayActivity;
import net.evlaro.android.R;
import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickDeal;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;
import net.evlaro.android.widget.FavoritePopup;

import org.json.JSONObject;

public class CouponItem extends SlickFastItem<CouponItem.CouponHolder> implements View.OnClickListener, FavoritePopup.FavoriteCallback, Parcelable {
    private final String storeLogoUrl, flagText, couponCode;
    private final String title, description, storeName, expiration, permalink, outgoingLink;
    private final int successRate, redemptions, comments;
    private final int threadId, storeId, flagBGColor, flagTextColor;
    /**
     * These stay mutable because registerFavoriteReminder rewrites isFavorite and hasReminder;
     * hasFlag and hasCouponCode are assigned only in the constructors.
     */
    private boolean hasFlag, isFavorite, hasCouponCode, hasReminder;
    /**
     * Limits the out-click analytics event to one send per two-second window. It is set in onClick
     * and cleared from a background thread.
     */
    private boolean sentOutClickEvent = false;

    public CouponItem(JSONObject json){
        // The id comes from couponid, and optInt gives 0 when that key is absent.
        super(R.layout.coupon_item, json.optInt("couponid"));
        title = json.optString("title");
        description = json.optString("description");
        permalink = json.optString("permalink");
        outgoingLink = json.optString("outgoinglink");
        flagText = json.optString("flagtext");
        couponCode = json.optString("couponcode");
        expiration = json.optString("timeexpired");
        storeName = json.optString("store_name");
        storeLogoUrl = json.optString("store_logo_url");
        hasFlag = json.optBoolean("hasflag");
        isFavorite = json.optBoolean("isfavorite");
        hasCouponCode = json.optBoolean("hascouponcode");
        hasReminder = json.optBoolean("hasreminder");
        threadId = json.optInt("threadid");
        storeId = json.optInt("storeid");
        successRate = json.optInt("successrate");
        redemptions = json.optInt("numredemptions");
        comments = json.optInt("numcomments");
        // Colours are parsed only for flagged coupons, falling back to gray background and white
        // text. Unflagged items get white for both, which is harmless because their flag view is
        // hidden. Each path must assign both final fields.
        if (hasFlag) {
            flagBGColor = FastUtils.parseColor(json.optString("flagbackgroundcolor"), Color.GRAY);
            flagTextColor = FastUtils.parseColor(json.optString("flagtextcolor"), Color.WHITE);
        }else{flagBGColor = flagTextColor = Color.WHITE;}
    }

    /**
     * Reads values in exactly the sequence writeToParcel writes them: the id, nine strings, four
     * booleans as ints, five ints, then the two colours. A new field must be added at the same
     * position in both methods.
     */
    public CouponItem(Parcel in){
        super(R.layout.coupon_item, in.readInt());
        title = in.readString();
        description = in.readString();
        permalink = in.readString();
        outgoingLink = in.readString();
        flagText = in.readString();
        couponCode = in.readString();
        expiration = in.readString();
        storeName = in.readString();
        storeLogoUrl = in.readString();
        // Any non-zero int counts as true, which matches the 1 or 0 that writeToParcel writes.
        hasFlag = in.readInt() != 0;
        isFavorite  = in.readInt() != 0;
        hasCouponCode  = in.readInt() != 0;
        hasReminder  = in.readInt() != 0;
        threadId = in.readInt();
        storeId = in.readInt();
        successRate = in.readInt();
        redemptions = in.readInt();
        comments = in.readInt();
        flagBGColor = in.readInt();
        flagTextColor = in.readInt();
    }

    @Override
    public void updateViewFromHolder(View root, CouponHolder holder) {
        // Both branches set visibility, so a reused row never keeps the flag state of an earlier
        // coupon.
        if(hasFlag){
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setText(flagText);
            holder.flag.setBackgroundColor(flagBGColor);
            holder.flag.setTextColor(flagTextColor);
        }else{
            holder.flag.setVisibility(View.GONE);
        }

        holder.title.setText(title);
        // A successRate of 85 is shown as "85% Success".
        holder.success.setText(successRate + "% Success");
        holder.redemption.setText(redemptions + " Redemptions");

        // This view exists only when the holder found the fine-print view, which means the detail
        // layout from useDetailedDisplay was inflated. The compact layout uses the star icon
        // instead.
        if(holder.detailFinePrint != null){
            holder.detailFinePrint.setText(description);
            holder.detailLogo.setImageUrl(storeLogoUrl, FastVolley.getImageLoader());
            // The resource string, a space and the store name are passed through Html.fromHtml, so
            // any markup in them is rendered.
            if (hasCouponCode)
                holder.detailUseCoupon.setText(Html.fromHtml(root.getResources().getString(R.string.use_coupon_code) + " " + storeName));
            else
                holder.detailUseCoupon.setText(Html.fromHtml(root.getResources().getString(R.string.use_coupon_nocode) + " " + storeName));
            holder.detailRemindMe.setOnClickListener(this);
            // The button reads as saved when either the favourite or the reminder is set.
            holder.detailRemindMe.setText((hasReminder || isFavorite)?root.getResources().getString(R.string.reminder_saved):root.getResources().getString(R.string.remind_me_later));
            holder.detailUseCoupon.setOnClickListener(this);
        }else {
            holder.remindMe.setImageResource(SlickDeal.getFavoriteDrawable(isFavorite, hasReminder));
            holder.remindMe.setOnClickListener(this);
        }
    }

    @Override
    public void onItemClick(Activity activity, Fragment fragment) {
        // The whole item travels as a Parcelable extra, together with its id widened to long under
        // "coupon_id".
        activity.startActivity(new Intent(activity, CouponDisplayActivity.class).putExtra("coupon_id", (long)getId()).putExtra("coupon_data", this));
    }

    @Override
    public CouponHolder createViewHolder(View root) {
        return new CouponHolder(root);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Switches this item to the detail layout and sets enabled to false. It returns this so the
     * call can be chained after the constructor.
     */
    public CouponItem useDetailedDisplay(){
        layoutId = R.layout.coupon_detail_item;
        enabled = false;
        return this;
    }

    /**
     * Returns the comment count boxed as an Object rather than an int.
     */
    public Object getCommentCount() {
        return comments;
    }

    public String getStoreName() {
        return storeName;
    }

    public int getThreadId() {
        return threadId;
    }

    public int getStoreId(){
        return storeId;
    }

    public String getStoreLogo(){
        return storeLogoUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getPermalink() {
        return permalink;
    }

    public static class CouponHolder{
        public TextView title, flag, success, redemption;
        public ImageView remindMe;

        public TextView detailFinePrint;
        public NetworkImageView detailLogo;
        public TextView detailRemindMe, detailUseCoupon;

        public CouponHolder(View root){
            title = (TextView)root.findViewById(R.id.coupon_item_name);
            flag = (TextView)root.findViewById(R.id.coupon_item_flag);
            success = (TextView)root.findViewById(R.id.coupon_item_success);
            redemption = (TextView)root.findViewById(R.id.coupon_item_redemtions);
            // The fine-print view decides which set of fields is filled, so exactly one of
            // remindMe or the detail views stays null.
            View temp = root.findViewById(R.id.coupon_item_fineprint);
            if(temp != null){
                detailFinePrint = (TextView)temp;
                detailLogo = (NetworkImageView)root.findViewById(R.id.coupon_store_logo);
                // The buttons are kept in TextView fields, which works because Button extends
                // TextView.
                detailRemindMe = (Button)root.findViewById(R.id.coupon_remind_later);
                detailUseCoupon = (Button)root.findViewById(R.id.coupon_use_coupon);
            }else{
                remindMe = (ImageView)root.findViewById(R.id.coupon_star);
            }
        }
    }

    @Override
    public void onClick(View v) {
        final Context c = v.getContext();
        switch (v.getId()){
            // The detail remind button and the compact star share one path.
            case R.id.coupon_remind_later:
            case R.id.coupon_star:
                // A user who is not logged in only sees a login alert, and nothing is saved.
                if(!SlickPreferences.logged_in){
                    SlickUtils.displayLoginAlert(v.getContext());
                }else{
                    // The popup appears when the preference says to always ask, or when a
                    // favourite or reminder already exists. With existing state it preselects the
                    // current flags, otherwise the defaults. For example, isFavorite true and
                    // hasReminder false preselect favourite on and reminder off, whatever the
                    // defaults are.
                    if(SlickPreferences.list_ask_always || isFavorite || hasReminder){
                        FavoritePopup.showFavoritePopup(LayoutInflater.from(c), getId(), v, (isFavorite || hasReminder) ? isFavorite : SlickPreferences.favorites_default, (isFavorite || hasReminder) ? hasReminder : SlickPreferences.reminder_default, this, c);
                    }else{
                        // Skips the popup and applies the default favourite and reminder
                        // preferences at once.
                        registerFavoriteReminder(id, SlickPreferences.favorites_default, SlickPreferences.reminder_default, c);
                    }
                }
                break;
            case R.id.coupon_use_coupon:
                // With a code, it is copied first. The outgoing link opens only from the dialog's
                // confirm button; closing the dialog another way opens nothing.
                if(hasCouponCode) {
                    FastUtils.copyToClipboard(v.getContext(), "Coupon Code", couponCode);
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(R.string.coupon_alert_title)
                            .setMessage("The coupon code:\n" + couponCode + "\nhas been copied to the clipboard.")
                            .setPositiveButton(R.string.coupon_alert_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FastUtils.startUrlIntent(c, outgoingLink);
                                }
                            })
                            .show();
                } else {
                    // Without a code, the analytics event fires at most once per two seconds, but
                    // the link opens on every click.
                    if(!sentOutClickEvent){
                        MixPanelHelper.trackOutclick(false, true, false, false, String.valueOf(threadId), 972);
                        sentOutClickEvent = true;
                        // A background thread waits 2000 ms and then allows the next event.
                        new Thread(){
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    sentOutClickEvent = false;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                    FastUtils.startUrlIntent(v.getContext(), outgoingLink);
                }
                break;
        }
    }

    @Override
    public void registerFavoriteReminder(int id, boolean favorite, boolean reminder, Object passthrough) {
        // The request is queued and the local flags change immediately without waiting for a
        // reply. notifyDataSetChanged then redraws the row with the new icon or button text.
        FastVolley.queueRequest(new StarRequest("coupon", id, favorite, reminder, null).build(null));
        hasReminder = reminder;
        isFavorite = favorite;
        notifyDataSetChanged();
    }

    public boolean isFavorite(){
        return isFavorite;
    }

    public boolean hasReminder(){
        return hasReminder;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here defines the format that the Parcel constructor reads back; the two
        // must change together.
        out.writeInt(getId());
        out.writeString(title);
        out.writeString(description);
        out.writeString(permalink);
        out.writeString(outgoingLink);
        out.writeString(flagText);
        out.writeString(couponCode);
        out.writeString(expiration);
        out.writeString(storeName);
        out.writeString(storeLogoUrl);
        out.writeInt(hasFlag?1:0);
        out.writeInt(isFavorite?1:0);
        out.writeInt(hasCouponCode?1:0);
        out.writeInt(hasReminder?1:0);
        out.writeInt(threadId);
        out.writeInt(storeId);
        out.writeInt(successRate);
        out.writeInt(redemptions);
        out.writeInt(comments);
        // Colours are written as stored, so a parcelled unflagged item keeps white on white.
        out.writeInt(flagBGColor);
        out.writeInt(flagTextColor);
    }

    /**
     * Parcelable requires this CREATOR, which rebuilds items through the Parcel constructor.
     */
    public static final Creator<CouponItem> CREATOR = new Creator<CouponItem>() {
        public CouponItem createFromParcel(Parcel in) {
            return new CouponItem(in);
        }
        public CouponItem[] newArray(int size) {
            return new CouponItem[size];
        }
    };
}
