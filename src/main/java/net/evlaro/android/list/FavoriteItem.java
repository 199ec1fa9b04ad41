/*
 * Builds one row of a favourites list from either a favourite record (thread or deal) or a coupon
 * record. It renders a title, a tag icon and up to three counters, each hidden when its value does
 * not apply. The favoriteType code picks the tag icon at construction and the screen opened on
 * click. It also indexes SlickList.TYPE_NAMES when the row's delete button queues an unstar
 * request. The delete listener, id and type are copied into the holder on each bind, so a recycled
 * holder carries the values of the item it currently shows.
 */
package net.evlaro.android.list;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.CouponDisplayActivity;
import net.evlaro.android.R;
import net.evlaro.android.SlickActivity;
import net.evlaro.android.data.SlickList;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.StarRequest;
import net.evlaro.android.util.SlickFonts;

import org.json.JSONObject;

public class FavoriteItem extends SlickFastItem<FavoriteItem.FavoriteHolder> {
    /**
     * All display values are fixed at construction; only deleteListener can change afterwards.
     */
    private final String title, user;
    private final int tagIcon, replies, views, score, favoriteType, redemptions;
    private final float scoreLevel;
    private final boolean showScore;
    /**
     * Null until setDeleteListener is called; while it is null, the delete button does nothing.
     */
    private SlickRequest.SlickResults<StarRequest.StarResult> deleteListener;

    public FavoriteItem(JSONObject favoritesjson, int itemType){
        super(R.layout.favorite_item, favoritesjson.optInt("id"));
        this.title = favoritesjson.optString("title");
        this.user = favoritesjson.optString("postusername");
        // Favourite records carry no redemptions, so their last counter falls back to views.
        this.redemptions = 0;
        this.score = favoritesjson.optInt("score");
        this.replies = favoritesjson.optInt("numreplies");
        this.views = favoritesjson.optInt("numviews");
        this.favoriteType = itemType;

        // Only codes 0, 1, 2 and 4 have icons; any other code, such as 3, gets 0, and the tag is
        // then hidden on bind.
        switch(favoriteType){
            case 0:
                tagIcon = R.drawable.listflagthread;
                break;
            case 1:
                tagIcon = R.drawable.threadcellfrontpagetag;
                break;
            case 2:
                tagIcon = R.drawable.detailslocaltagicon;
                break;
            case 4:
                tagIcon = R.drawable.detailscouponstagicon;
                break;
            default:
                tagIcon = 0;
        }

        // org.json's optDouble yields NaN when scorelevel is absent.
        scoreLevel = (float)favoritesjson.optDouble("scorelevel");
        // The score line stays enabled unless the record explicitly sets showscore to false.
        showScore = favoritesjson.optBoolean("showscore", true);
    }

    /**
     * Coupon-only constructor: score and views are zero and the score line is hidden. The
     * redemptionsText argument is not stored anywhere.
     */
    private FavoriteItem(int id, String title, String redemptionsText, String user, int replies, int tagicon, int type, int redemptions){
        super(R.layout.favorite_item, id);
        this.title = title;
        this.user = user;
        this.replies = replies;
        this.tagIcon = tagicon;
        this.views = 0;
        this.score = 0;
        this.scoreLevel = 0;
        this.showScore = false;
        this.favoriteType = type;
        this.redemptions = redemptions;
    }

    /**
     * The constructor drops the redemptions text such as "12 Redemptions"; the count is shown from
     * the redemptions field.
     */
    public static FavoriteItem createCoupon(JSONObject couponJson) {
        // Type 4 matches the coupon icon and the CouponDisplayActivity branch of onItemClick. The
        // store name fills the user slot and the comment count fills the replies slot.
        return new FavoriteItem(couponJson.optInt("couponid"),
                couponJson.optString("title"),
                couponJson.optInt("numredemptions") + " Redemptions",
                couponJson.optString("store_name"),
                couponJson.optInt("numcomments"),
                R.drawable.detailscouponstagicon,
                4,
                couponJson.optInt("numredemptions"));
    }

    /**
     * Takes effect on the next bind, because the holder only receives the listener in
     * updateViewFromHolder.
     */
    public void setDeleteListener(SlickRequest.SlickResults<StarRequest.StarResult> deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public FavoriteHolder createViewHolder(View itemView) {
        return new FavoriteHolder(itemView);
    }

    @Override
    public void updateViewFromHolder(View parent, FavoriteHolder cachedHolder) {
        cachedHolder.title.setText(title);
        // A score of zero is hidden; a positive score gets a plus sign, so 5 shows "+5 Score" and
        // -3 shows "-3 Score".
        if(showScore && score != 0){
            cachedHolder.subtext.setText(Html.fromHtml("<font color='#000000'><b>"+(score > 0 ? "+" : "") + Integer.toString(score)+"</b></font> Score"));
            cachedHolder.subtext.setVisibility(View.VISIBLE);
        }else{
            cachedHolder.subtext.setVisibility(View.GONE);
        }

        if(tagIcon > 0){
            cachedHolder.tag.setImageResource(tagIcon);
            cachedHolder.tag.setVisibility(View.VISIBLE);
        }else{
            cachedHolder.tag.setVisibility(View.GONE);
        }

        if(replies > 0){
            cachedHolder.subtextMiddle.setText(Html.fromHtml("<font color='#000000'><b>"+replies+"</b></font> Replies"));
            cachedHolder.subtextMiddle.setVisibility(View.VISIBLE);
        }else{
            cachedHolder.subtextMiddle.setVisibility(View.GONE);
        }

        // Redemptions take precedence over views for the last slot. A coupon with 7 redemptions
        // shows "7 Redemptions"; a favourite with 40 views and no redemptions shows "40 Views".
        if(redemptions > 0){
            cachedHolder.subtextEnd.setText(Html.fromHtml("<font color='#000000'><b>"+redemptions+"</b></font> Redemptions"));
            cachedHolder.subtextEnd.setVisibility(View.VISIBLE);
        }else if(views > 0){
            cachedHolder.subtextEnd.setText(Html.fromHtml("<font color='#000000'><b>"+views+"</b></font> Views"));
            cachedHolder.subtextEnd.setVisibility(View.VISIBLE);
        }else{
            cachedHolder.subtextEnd.setVisibility(View.GONE);
        }

        // Fonts are reapplied on every bind, in addition to the pass SlickFastItem makes when the
        // holder is created.
        SlickFonts.setFont(parent, -1, false);
        // The delete button's handler reads these three fields, so they must be refreshed on every
        // bind of a recycled view.
        cachedHolder.deleteResults = deleteListener;
        cachedHolder.itemId = getId();
        cachedHolder.itemType = favoriteType;
    }

    @Override
    public void onItemClick(Activity act, Fragment frag) {
        // The cast throws ClassCastException if the list is hosted by an activity that is not a
        // SlickActivity.
        SlickActivity slickAct = (SlickActivity)act;

        // Types 1 and 2 both open a deal and differ only in the number passed to showDeal; an
        // unknown type throws.
        switch (favoriteType){
            case 0:
                slickAct.showThread(getId());
                break;
            case 1:
                slickAct.showDeal(getId(), null, 950);
                break;
            case 2:
                slickAct.showDeal(getId(), null, 951);
                break;
            case 4:
                // The id is put as a long, so the receiving activity must read it as a long extra.
                slickAct.startActivity(new Intent(slickAct, CouponDisplayActivity.class).putExtra("coupon_id", (long)getId()));
                break;
            default:
                throw new IllegalArgumentException("INVALID FAVORITE TYPE "+favoriteType);
        }
    }

    public static class FavoriteHolder implements View.OnClickListener{
        public TextView title, subtext, subtextMiddle, subtextEnd;
        public ImageView tag;
        public SlickRequest.SlickResults<StarRequest.StarResult> deleteResults;
        public int itemId, itemType;

        public FavoriteHolder(View itemView){
            this.title = (TextView)itemView.findViewById(R.id.favorite_title);
            this.subtext = (TextView)itemView.findViewById(R.id.favorite_subtext);
            this.subtextMiddle = (TextView)itemView.findViewById(R.id.favorite_subtext_middle);
            this.subtextEnd = (TextView)itemView.findViewById(R.id.favorite_subtext_end);
            this.tag = (ImageView)itemView.findViewById(R.id.favorite_tag);

            // The holder itself handles the delete button, using the fields the item writes into
            // it on bind.
            itemView.findViewById(R.id.favorite_delete).setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if(deleteResults != null){
                // itemType must be a valid index into SlickList.TYPE_NAMES. The built request is
                // queued on the shared Volley queue and reports back to deleteResults.
                FastVolley.queueRequest(new StarRequest(SlickList.TYPE_NAMES[itemType], itemId, false, false, deleteResults).build());
            }
        }
    }
}
