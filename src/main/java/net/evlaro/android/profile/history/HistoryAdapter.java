/*
 * Turns the stored history map into list rows, newest insertion first. getView inflates a fresh
 * row for every position without reusing convertView, then fills it from the item cast to Deal.
 * The row shows the title, thumbnail, price or date, poster, replies, score, thumb icons, fire
 * icon, flag and expiry dimming. Front-page and popular deals show price and store text; other
 * threads show post date, time and poster instead. Every non-null map value must be a Deal for the
 * row code to work.
 */
package net.evlaro.android.profile.history;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Deal;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class HistoryAdapter extends BaseAdapter {

    private static final String TAG = HistoryAdapter.class.getName();
    private static String SPACER = "     ";
    /**
     * Starts empty, so a null map gives a count of zero instead of a null list.
     */
    private List<BaseModel> items = new ArrayList<>();
    private Context context;

    public HistoryAdapter(Context context, LinkedHashMap<Integer, BaseModel> history) {
        this.context = context;
        if (history != null) {
            // Copies values in the map's iteration order, removes every null entry, then reverses.
            // Entries inserted as A, B, C are listed as C, B, A.
            this.items = new ArrayList<>(history.values());
            this.items.removeAll(Collections.singleton(null));
            Collections.reverse(this.items);
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // An empty list returns null rather than throwing. An out-of-range position on a non-empty
        // list still throws IndexOutOfBoundsException.
        return items != null && items.size() > 0 ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids are not stable if items change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any non-Deal item would throw ClassCastException here.
        Deal currentDeal = (Deal) this.getItem(position);

        // A new row is inflated on every call and convertView is ignored, so each row starts from
        // the layout defaults; that is why several branches below only hide views.
        View rowView = inflater.inflate(R.layout.favorite_deal_list_row, parent, false);

        LinearLayout dealDetailLayout = (LinearLayout) rowView.findViewById(R.id.favorite_deal_detail_layout);
        RelativeLayout dealRemoveLayout = (RelativeLayout) rowView.findViewById(R.id.deal_remove_layout);
        FrameLayout dealThumbnailLayout = (FrameLayout) rowView.findViewById(R.id.deal_item_thumbnail_layout);
        LinearLayout dealPriceLayout = (LinearLayout) rowView.findViewById(R.id.deal_item_price_layout);
        RelativeLayout forumNonDealLayout = (RelativeLayout) rowView.findViewById(R.id.forum_nondeal_layout);

        ImageView dealThumbnail = (ImageView) rowView.findViewById(R.id.deal_item_thumbnail);
        ImageView dealFire = (ImageView) rowView.findViewById(R.id.deal_item_fire);
        TextView dealTitle = (TextView) rowView.findViewById(R.id.deal_item_title);
        TextView dealPrice = (TextView) rowView.findViewById(R.id.deal_item_price);
        TextView dealStore = (TextView) rowView.findViewById(R.id.deal_item_extra);
        TextView dealDate = (TextView) rowView.findViewById(R.id.deal_item_date_divider);
        TextView dealTime = (TextView) rowView.findViewById(R.id.deal_item_time);
        TextView dealPointDivider = (TextView) rowView.findViewById(R.id.bullet_point);
        TextView dealPostName = (TextView) rowView.findViewById(R.id.deal_item_postname);
        TextView dealStickyButton = (TextView) rowView.findViewById(R.id.deal_item_sticky);
        TextView dealRating = (TextView) rowView.findViewById(R.id.deal_item_score_level);
        TextView ratingCommentsDivider = (TextView) rowView.findViewById(R.id.score_replies_divider);
        TextView dealComments = (TextView) rowView.findViewById(R.id.deal_item_replies);
        TextView divider = (TextView) rowView.findViewById(R.id.deal_item_date_divider);
        LinearLayout stickyButtonWrapper = (LinearLayout) rowView.findViewById(R.id.deal_item_sticky_wrapper);
        LinearLayout thumbRatingLayout = (LinearLayout) rowView.findViewById(R.id.thumbs_container);

        // The title is parsed as HTML, so markup and entities render as formatted text.
        dealTitle.setText(Html.fromHtml(currentDeal.getTitle()));
        dealTitle.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        dealRemoveLayout.setVisibility(View.GONE);

        // Thumbnails appear only when the list-images preference is on; otherwise the whole
        // thumbnail frame is removed. The midnight-theme flag picks which of the two
        // transformations is passed. Any exception while starting the load falls back to the ic_sd
        // drawable.
        if (AppPreferences.listImages) {
            try {
                Picasso.with(context).load(currentDeal.getImage()).error(R.drawable.ic_sd).transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).into(dealThumbnail);
            } catch (Exception e) {
                dealThumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_sd));
            }
        } else {
            dealThumbnailLayout.setVisibility(View.GONE);
        }

        dealPrice.setText(currentDeal.getPrice());
        dealPrice.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // Builds the store line. For example, extra "Free shipping" with store "Shop" gives "Free
        // shipping at Shop", store alone gives "at Shop", and neither gives an empty string.
        String extra = "";
        if (currentDeal.getExtra() != null && !currentDeal.getExtra().isEmpty()) {
            extra = currentDeal.getExtra() + " ";
        }

        if (currentDeal.getStoreName() != null && !currentDeal.getStoreName().isEmpty()) {
            extra += "at " + currentDeal.getStoreName();
        }

        dealStore.setText(extra);
        dealStore.setTypeface(EvlaroApplication.Fonts.openSansSemiboldItalic);

        // With no price, a popular deal keeps the price slot as INVISIBLE space, while a
        // front-page deal removes it with GONE.
        if (currentDeal.isFrontPage() || currentDeal.isPopularDeal()) {
            if (currentDeal.getPrice() == null || currentDeal.getPrice().isEmpty()) {
                if (currentDeal.isPopularDeal()) {
                    dealPrice.setVisibility(View.INVISIBLE);
                } else {
                    dealPrice.setVisibility(View.GONE);
                }
            }

            if (extra == "") {
                dealStore.setVisibility(View.GONE);
                if (dealPrice.getVisibility() == View.INVISIBLE) {
                    dealPrice.setVisibility(View.GONE);
                }
            }
        } else {
            // Threads that are neither front-page nor popular drop price and store. They show the
            // post date and a 12-hour time, both formatted from the same timestamp, when that
            // timestamp is non-blank.
            dealPrice.setVisibility(View.GONE);
            dealStore.setVisibility(View.GONE);

            if (currentDeal.getTimePosted() != null && currentDeal.getTimePosted().trim().length() > 0) {
                dealDate.setText(EvlaroUtils.formatApiDate(currentDeal.getTimePosted(), EvlaroUtils.slashDateFormat));
                dealDate.setVisibility(View.VISIBLE);
                // dealTime is null-checked because findViewById returns null when the inflated row
                // lacks that id.
                if (dealTime != null) {
                    dealTime.setText("at " + EvlaroUtils.formatApiDate(currentDeal.getTimePosted(), EvlaroUtils.hour12Format));
                    dealTime.setVisibility(View.VISIBLE);
                }
            }

            // The poster name and its bullet separator appear only together, and only for a
            // non-empty name.
            if (currentDeal.getPostUserName() != null && !currentDeal.getPostUserName().isEmpty()) {
                dealPostName.setText(currentDeal.getPostUserName());
                dealPostName.setVisibility(View.VISIBLE);
                dealPointDivider.setVisibility(View.VISIBLE);
            }

        }

        dealComments.setText(String.valueOf(currentDeal.getNumReplies()));
        dealComments.setTypeface(EvlaroApplication.Fonts.openSansBold);

        dealRating.setText(String.valueOf(currentDeal.getScore()));
        dealRating.setTypeface(EvlaroApplication.Fonts.openSansBold);

        // Collects the five thumb icons from the forum layout so that they can be addressed by
        // index.
        List<ImageView> thumbRatings = new ArrayList<>();
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_1));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_2));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_3));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_4));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_5));

        // A score level of 0 hides the whole thumb container.
        if (currentDeal.getScoreLevel() == 0) {
            thumbRatingLayout.setVisibility(View.GONE);
        } else {
            thumbRatingLayout.setVisibility(View.VISIBLE);

            // Front-page and popular deals show a single thumbs-up and hide the other four icons.
            if (currentDeal.isFrontPage() || currentDeal.isPopularDeal()) {
                thumbRatings.get(0).setImageResource(R.drawable.ic_thumb_up_deal_cell);
                thumbRatings.get(1).setVisibility(View.GONE);
                thumbRatings.get(2).setVisibility(View.GONE);
                thumbRatings.get(3).setVisibility(View.GONE);
                thumbRatings.get(4).setVisibility(View.GONE);
            } else {
                double scoreLevel = currentDeal.getScoreLevel();
                // A level of exactly 5 leaves all five icons as laid out. Otherwise icon i is
                // hidden when abs(level) minus i is at most 0, and drawn at alpha 100 of 255 when
                // exactly 0.5 remains. For example, a level of -2 keeps icons 0 and 1 and hides 2
                // to 4.
                if (scoreLevel != 5) {
                    double thumbCount = Math.abs(scoreLevel);
                    double thumbsLeft;

                    for (int i = 0; i < 5; i++) {
                        thumbsLeft = thumbCount - i;

                        if (thumbRatings.get(i) != null) {

                            if (thumbsLeft <= 0) {
                                thumbRatings.get(i).setVisibility(View.GONE);
                            } else {
                                if (thumbsLeft == 0.5) {
                                    thumbRatings.get(i).setImageAlpha(100);
                                }
                            }
                            // A negative level turns every icon into a thumbs-down, including the
                            // hidden ones.
                            if (scoreLevel < 0) {
                                thumbRatings.get(i).setImageResource(R.drawable.ic_deal_cell_tumb_down);
                            }
                        }

                    }
                }
            }
        }

        if (currentDeal.isFireDeal()) {
            dealFire.setImageResource(R.drawable.ic_fire);
            dealFire.setVisibility(View.VISIBLE);
        } else {
            dealFire.setVisibility(View.GONE);
        }

        // The flag colours are hex strings without a leading #, so one is prepended;
        // Color.parseColor throws IllegalArgumentException on a malformed value. The sticky
        // button's background must be a GradientDrawable for the cast to succeed.
        if (currentDeal.isShowFlag()) {
            dealStickyButton.setText(currentDeal.getFlagText());
            dealStickyButton.setTextColor(Color.parseColor("#" + currentDeal.getFlagTextColor()));

            GradientDrawable sd = (GradientDrawable) dealStickyButton.getBackground().mutate();
            sd.setColor(Color.parseColor("#" + currentDeal.getFlagBackgroundColor()));

            stickyButtonWrapper.setVisibility(View.VISIBLE);
        } else {
            stickyButtonWrapper.setVisibility(View.GONE);
        }

        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_1));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_2));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_3));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_4));
        thumbRatings.add((ImageView) forumNonDealLayout.findViewById(R.id.deal_thumb_rating_thumbnail_5));

        // Expired deals dim the thumbnail, title, price, fire icon and thumbs to half opacity and
        // grey the price. Live deals explicitly set full opacity and a green price.
        if (currentDeal.isExpired()) {
            dealThumbnail.setAlpha(.5f);
            dealTitle.setAlpha(.5f);
            dealPrice.setTextColor(context.getResources().getColor(R.color.grey_99));
            dealPrice.setAlpha(.5f);
            dealFire.setAlpha(.5f);
            // The loop reads only indices 0 to 4, which are the five icons gathered before the
            // rating logic.
            for (int i = 0; i < 5; i++) {
                thumbRatings.get(i).setAlpha(.5f);
            }
        } else {
            dealThumbnail.setAlpha(1f);
            dealTitle.setAlpha(1f);
            dealPrice.setTextColor(context.getResources().getColor(R.color.green_sd));
            dealPrice.setAlpha(1f);
            dealFire.setAlpha(1f);
            for (int i = 0; i < 5; i++) {
                thumbRatings.get(i).setAlpha(1f);
            }
        }

        return rowView;
    }


}
