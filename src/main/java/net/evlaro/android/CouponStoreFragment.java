/*
 * Shows one store's coupons as a paged list: the store logo in section 0, a divider with the store
 * name in section 1, and coupons in section 2. The store id comes from the launching intent,
 * either alone as a long `coupon_store_id` or with name and logo extras that are shown before
 * anything loads. A refresh requests page 1 and replaces section 2, while scrolling near the end
 * requests the next page and appends to it. `loadingPage` stops duplicate page requests.
 */
package net.evlaro.android;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;

import io.segment.android.models.Props;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.list.StoreLogoItem;
import net.evlaro.android.task.CouponListRequest;
import net.evlaro.android.task.SlickRequest;

public class CouponStoreFragment extends SlickFragment implements AbsListView.OnScrollListener, SlickRequest.SlickResults<CouponListRequest.CouponListResult>{
    private int storeId;
    private String storeName;
    private String storeLogoUrl;
    private int pageNumber = 1;
    /**
     * -1 means no page load is pending; any other value blocks `onScroll` from starting another.
     */
    private int loadingPage = -1;

    private SectionFastAdapter adapter;
    private ListView couponList;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        adapter = new SectionFastAdapter(this, 4);
        Intent intent = getActivity().getIntent();
        if(intent.hasExtra("coupon_store_id")){
            // The long extra is narrowed to int; this path has no name or logo until the first
            // response.
            storeId = (int)intent.getLongExtra("coupon_store_id", 0);
        }else{
            storeId = intent.getIntExtra("store_id", 0);
            storeName = intent.getStringExtra("store_name");
            storeLogoUrl = intent.getStringExtra("store_logo");
            // Shows the header from the intent extras right away, before the network answer.
            updateStoreDetails();
        }
        MixPanelHelper.trackViewScreen("couponstore", new Props("storeid", storeId));
        MixPanelHelper.trackViewMenuTab("Coupons", storeName);
        logEvent("ViewCouponStore", "storeid", Long.toString(storeId), true);
    }

    private void updateStoreDetails(){
        if(!TextUtils.isEmpty(storeLogoUrl)){
            adapter.replaceSection(0, new StoreLogoItem(storeLogoUrl));
        }
        if(!TextUtils.isEmpty(storeName)){
            adapter.replaceSection(1, new GenericListItem(R.layout.coupon_divider).setText(R.id.divider_text, getString(R.string.coupon_store_divider) + " " + storeName));
        }
        updateTitle();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        couponList = (ListView)view.findViewById(R.id.sherlock_ptr_listview);
        couponList.setAdapter(adapter);
        couponList.setOnItemClickListener(adapter);
        couponList.setOnScrollListener(this);
        startRefresh();
    }

    @Override
    protected int getLayoutId(){
        return R.layout.sherlock_ptr_list;
    }

    @Override
    public String getTitle(){
        return TextUtils.isEmpty(storeName)?"Coupons":storeName;
    }

    @Override
    protected void refreshData(){
        // A refresh restarts paging at page 1 and marks it as loading, so scrolling cannot request
        // page 2 meanwhile.
        pageNumber = 1;
        loadingPage = 1;
        this.queueRequest(new CouponListRequest(storeId, 1, this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the flag after an error lets the next scroll retry.
        loadingPage = -1;
    }

    @Override
    public void onResult(CouponListRequest.CouponListResult response, boolean cached) {
        adapter.replaceSection(2, response.coupons);
        pageNumber = response.page;
        // An empty page leaves `loadingPage` set, so no further pages are requested until the next
        // refresh.
        if(response.coupons.size() > 0){
            loadingPage = -1;
        }
        // Server values replace any name and logo from the intent and rebuild the header and
        // title.
        storeName = response.storeName;
        storeLogoUrl = response.storeLogoUrl;
        updateStoreDetails();
    }

    private void loadNextPage(){
        // For example, with `pageNumber` 2, page 3 is requested and marked loading.
        loadingPage = pageNumber+1;
        queueRequest(new CouponListRequest(storeId, loadingPage, nextPageResult));
    }

    /**
     * Appends a page instead of replacing section 2; an error here leaves `loadingPage` set, so
     * paging stops until a refresh.
     */
    private SlickRequest.SlickResults<CouponListRequest.CouponListResult> nextPageResult = new SlickRequest.SlickResults<CouponListRequest.CouponListResult>() {
        @Override
        public void onErrorResponse(VolleyError error) {
        }

        @Override
        public void onResult(CouponListRequest.CouponListResult response, boolean cached) {
            pageNumber = response.page;
            adapter.addItems(2, response.coupons);
            if(response.coupons.size() > 0){
                loadingPage = -1;
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page once the list is scrolled near its end
        if(loadingPage < 0 && totalItemCount > 5){
            // For example, firstVisibleItem 12 and visibleItemCount 8 with 25 items: 20 > 15, so
            // the next page loads; header rows count toward totalItemCount.
            if((visibleItemCount+firstVisibleItem) > (totalItemCount-10)){
                loadNextPage();
            }
        }
    }
}
