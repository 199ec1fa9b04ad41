/*
 * Shows one coupon: its detail rows, then links to its comments, a report-expired action and more
 * coupons from its store. The id and, optionally, the full CouponItem come from the launching
 * intent. When the item is supplied, nothing is fetched and onResume draws it. Otherwise a
 * CouponListRequest loads it, and its first coupon is stored and drawn. couponData is the single
 * state that every display and action reads, and a failure shows a retry dialog only while nothing
 * is on screen.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.alert.FastAlert;
import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.list.CouponItem;
import net.evlaro.android.task.CouponListRequest;
import net.evlaro.android.task.ReportExpiredRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickError;

public class CouponDisplayFragment extends SlickFragment implements SlickRequest.SlickResults<CouponListRequest.CouponListResult>{
    private long couponId;
    private CouponItem couponData;
    private SectionFastAdapter adapter;
    private ListView couponList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getActivity().getIntent();

        // A missing extra gives 0, which also skips the analytics below.
        couponId = intent.getLongExtra("coupon_id", 0);

        if(intent.hasExtra("coupon_data")){
            couponData = intent.getParcelableExtra("coupon_data");
        }
        if(couponId != 0){
            MixPanelHelper.trackViewScreen("coupon");
            if(couponData != null){
                MixPanelHelper.trackViewStoreCuponDetails(String.valueOf(couponData.getStoreId()), couponData.getStoreName(), String.valueOf(couponId), couponData.getTitle());
            }
            logEvent("ViewCoupon", "couponid", Long.toString(couponId), true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new SectionFastAdapter(this, 4);
        couponList = (ListView)view.findViewById(R.id.sherlock_ptr_listview);
        couponList.setAdapter(adapter);
        // The adapter also receives row taps.
        couponList.setOnItemClickListener(adapter);

        // A coupon passed in the intent is shown as is; only an id alone triggers a fetch.
        if(couponData == null){
            startRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Draws whenever the screen returns. While a fetch is still pending couponData is null and
        // nothing changes.
        updateCouponDisplay();
    }

    @Override
    protected int getMenuId() {
        return R.menu.context_rightmenu;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.sherlock_ptr_list;
    }

    @Override
    protected void refreshData() {
        queueRequest(new CouponListRequest(couponId, this));
    }

    @Override
    public void onResult(CouponListRequest.CouponListResult result, boolean cached) {
        // An empty result leaves the screen unchanged and, unlike an error, shows no dialog.
        if(result.coupons.size() > 0){
            couponData = result.coupons.get(0);
            updateCouponDisplay();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only an empty screen needs the notice; an API error that asks for it was already shown
        // by SlickFragment.onFailure.
        if(getActivity() == null || couponData != null
                || (error instanceof SlickError && ((SlickError) error).shouldDisplayErrorMessage())){
            return;
        }
        // Retry starts the same fetch again; cancel just dismisses the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.check_connection)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startRefresh();
                    }
                })
                .show();
    }

    private void reportExpiredCoupon(){
        // The request has no callback, so its outcome is ignored, and the confirmation appears at
        // once without waiting for a reply.
        queueRequest(new ReportExpiredRequest(couponId, "coupon", null));
        FastAlert.done(this, R.string.report_coupon_sent);
    }

    /**
     * Replaces both sections from couponData on each call, so repeated resumes rebuild the rows
     * without adding duplicates. Section 0 holds the coupon's own detail items, and section 1
     * holds the three action rows.
     */
    private void updateCouponDisplay(){
        if(couponData != null){
            adapter.replaceSection(0, couponData.useDetailedDisplay());
            adapter.replaceSection(1,
                    new GenericListItem(R.layout.arrow_item, true) {
                        @Override
                        public void onItemClick(Activity act, Fragment f) {
                            // The thread id is widened to long for the "_id" extra, while the
                            // favorite and reminder state travel with it.
                            startActivity(new Intent(getActivity(), ThreadViewActivity.class)
                                    .putExtra("_id", (long)couponData.getThreadId())
                                    .putExtra("favorite_id", couponData.getId())
                                    .putExtra("favorite_type", "coupon")
                                    .putExtra("current_favorite", couponData.isFavorite())
                                    .putExtra("current_reminder", couponData.hasReminder())
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }.setText(R.id.arrow_name, Html.fromHtml("View Comments (<b>"+couponData.getCommentCount()+"</b>)")),
                    new GenericListItem(R.layout.arrow_item, true) {
                        @Override
                        public void onItemClick(Activity act, Fragment f) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.report_coupon_title)
                                    .setMessage(R.string.report_coupon_message)
                                    .setNegativeButton(R.string.report_coupon_negative, null)
                                    .setPositiveButton(R.string.report_coupon_positive, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            reportExpiredCoupon();
                                        }
                                    })
                                    .show();
                        }
                    }.setText(R.id.arrow_name, getString(R.string.coupon_report_expired)),
                    new GenericListItem(R.layout.arrow_item_end, true){
                        @Override
                        public void onItemClick(Activity act, Fragment f) {
                            startActivity(new Intent(getActivity(), CouponStoreActivity.class).putExtra("store_id", couponData.getStoreId()).putExtra("store_name", couponData.getStoreName()).putExtra("store_logo", couponData.getStoreLogo()));
                        }
                    }.setText(R.id.arrow_name, Html.fromHtml("See More <b>"+couponData.getStoreName()+"</b> Coupons"))
            );

            // Points sharing at this coupon's title and permalink.
            updateShareInfo(couponData.getTitle(), couponData.getPermalink(), true);

        }

    }
}
