/*
 * Shows a sectioned list of coupon stores: a carousel in section 0, a search row and divider in
 * section 2, and the stores in section 3. A summary request fills the store list and the carousel
 * pager. Tapping the search row enters filter mode, which hides the upper sections, shows the
 * filter box and keyboard, and narrows section 3 as the user types. Each keystroke also queues a
 * server search, and its results replace the local matches once they arrive for the current query.
 * Cancel or back leaves filter mode and restores the header rows and full list; `updateStoreList`
 * reads the shared mode and filter fields to choose what section 3 shows.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;
import com.quaderix.fastlibrary.widget.EndlessFastPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.list.CarouselItem;
import net.evlaro.android.list.CouponStoreItem;
import net.evlaro.android.task.CouponSearchRequest;
import net.evlaro.android.task.CouponSummaryRequest;
import net.evlaro.android.task.SlickRequest;

public class CouponListFragment extends SlickFragment implements TextWatcher, View.OnClickListener, SlickRequest.SlickResults<CouponSummaryRequest.CouponSummaryResult>{
    /**
     * Carousel height in pixels, 39% of the screen width; for example, a 720 px wide screen gives
     * (int)280.8 = 280.
     */
    private int targetCarouselHeight;
    /**
     * Becomes true once a summary response carries carousel items, and decides whether
     * `addDecorViewItems` rebuilds section 0.
     */
    private boolean carouselVisible = false;
    private boolean filterMode = false;
    /**
     * Current filter text, null outside filter mode; search responses are compared to it
     * case-insensitively so answers to older queries are dropped.
     */
    private String filter = null;
    /**
     * Server search results for the current filter; when non-null they take priority over local
     * matching in `updateStoreList`.
     */
    private List<CouponStoreItem> filteredStores;

    private SectionFastAdapter adapter;
    private ListView couponList;
    private View filterContainer;
    private EditText filterView;
    /**
     * Full store list from the last summary response; while it is still null and there are no
     * search results, `updateStoreList` leaves section 3 untouched.
     */
    private ArrayList<CouponStoreItem> stores;

    private EndlessFastPagerAdapter carouselAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Four sections, addressed by index 0 to 3 in the calls below.
        adapter = new SectionFastAdapter(this, 4);
        couponList = (ListView) view.findViewById(R.id.sherlock_ptr_listview);
        couponList.setAdapter(adapter);
        couponList.setOnItemClickListener(adapter);

        filterContainer = view.findViewById(R.id.coupon_filter_parent);
        filterView = (EditText)view.findViewById(R.id.coupon_filter);
        filterView.addTextChangedListener(this);
        carouselAdapter = new EndlessFastPagerAdapter(this);

        view.findViewById(R.id.coupon_filter_cancel).setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        targetCarouselHeight = (int)(metrics.widthPixels*.390);
        // No summary has arrived yet, so `carouselVisible` is false here and only the search row
        // and divider are added; `onResult` adds the carousel later.
        addDecorViewItems();
        startRefresh();

        logEvent("ViewCoupon", true);
        MixPanelHelper.trackViewScreen("coupon");
    }

    @Override
    public void onPause(){
        super.onPause();
        // The keyboard is only forced open in filter mode, so it only needs hiding then.
        if(filterMode){
            InputMethodManager imm = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(filterView.getWindowToken(), 0);
        }
    }

    private void addDecorViewItems(){
        if(carouselVisible){
            adapter.replaceSection(0, new CarouselItem(carouselAdapter, targetCarouselHeight, this.getSlickActivity().getSlidingMenu()));
        }
        // Search row and divider; clicking the row switches the list into filter mode.
        adapter.replaceSection(2,
            new GenericListItem(R.layout.coupon_search_item, true){
                @Override
                public void onItemClick(Activity act, Fragment fragment) {
                    startFilterMode();
                }
            },
            new GenericListItem(R.layout.coupon_divider).setText(R.id.divider_text, getString(R.string.coupon_list_divider))
        );
    }

    @Override
    protected int getLayoutId() {
        return R.layout.coupon_store_list;
    }

    @Override
    protected void refreshData(){
        this.queueRequest(new CouponSummaryRequest(this), true);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed summary only ends the refresh indicator; whatever the list already shows stays.
        onRefreshComplete();
    }

    @Override
    public void onResult(CouponSummaryRequest.CouponSummaryResult response, boolean fromCache) {
        // Stores and carousel items are saved even during filter mode, so leaving filter mode
        // shows the newest data.
        stores = response.stores;
        carouselAdapter.replaceItems(response.carousel);
        carouselVisible = response.carousel.size() > 0;
        // Filter mode has cleared section 0, so the carousel is only put back when not filtering;
        // `cancelFilterMode` restores it later.
        if(!filterMode && carouselVisible){
            adapter.replaceSection(0, new CarouselItem(carouselAdapter, targetCarouselHeight, this.getSlickActivity().getSlidingMenu()));
        }

        updateStoreList();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The width changes on rotation, so the carousel height is recomputed and section 0
        // rebuilt with it.
        targetCarouselHeight = (int)(metrics.widthPixels*.390);
        if(carouselVisible && !filterMode){
            adapter.replaceSection(0, new CarouselItem(carouselAdapter, targetCarouselHeight, this.getSlickActivity().getSlidingMenu()));
        }
    }

    private void startFilterMode(){
        filterMode = true;
        // Setting empty text fires `afterTextChanged`, which clears `filteredStores` and stops the
        // refresh indicator before the new session starts.
        filterView.setText("");
        filterContainer.setVisibility(View.VISIBLE);
        // Removes the carousel and search rows so only the store section remains while filtering.
        adapter.clearSections(0,1,2);
        filterView.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(filterView, InputMethodManager.SHOW_FORCED);
        updateStoreList();
    }


    /**
     * A separate listener keeps search results apart from summary results handled by `onResult`.
     */
    private SlickRequest.SlickResults<CouponSearchRequest.CouponSearchResult> searchListener =
                new SlickRequest.SlickResults<CouponSearchRequest.CouponSearchResult>() {
        @Override
        public void onErrorResponse(VolleyError error) {
            onRefreshComplete();
        }

        @Override
        public void onResult(CouponSearchRequest.CouponSearchResult response, boolean fromCache) {
            // Results for an outdated query are ignored
            if(response.query.equalsIgnoreCase(filter)){
                // Because `filter` is null after cancelling, `equalsIgnoreCase` returns false and
                // late responses are ignored too.
                filteredStores = response.stores;
                updateStoreList();
                onRefreshComplete();
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.coupon_filter_cancel:
                cancelFilterMode();
                break;
        }
    }

    private void cancelFilterMode(){
        filterMode = false;
        // With both cleared, `updateStoreList` falls through to the full store list.
        filter = null;
        filteredStores = null;
        this.onRefreshComplete();
        filterContainer.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(filterView.getWindowToken(), 0);

        // Clears sections 0 to 2 before rebuilding them, so no filter-mode rows are left behind.
        adapter.clearSections(0,1,2);
        addDecorViewItems();
        updateStoreList();
    }

    /**
     * Chooses section 3 content in priority order: server search results, then a local match on
     * the typed filter, then the full list. For example, after typing "ama" and before its search
     * returns, only stores whose `matches("ama")` is true are shown.
     */
    private void updateStoreList(){
        if(filterMode && filteredStores != null){
            adapter.replaceSection(3, filteredStores);
        }else if(filterMode && !TextUtils.isEmpty(filter) && stores != null){
            ArrayList<CouponStoreItem> storeList = new ArrayList<CouponStoreItem>();
            for(CouponStoreItem store : stores){
                if(store.matches(filter)){
                    storeList.add(store);
                }
            }
            adapter.replaceSection(3, storeList);
        }else if(stores != null){
            adapter.replaceSection(3, stores);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit queues a new search; responses to earlier texts fail the query check in
        // `searchListener` and are discarded.
        filter = editable.toString();
        filteredStores = null;
        if(!TextUtils.isEmpty(filter)){
            queueRequest(new CouponSearchRequest(filter, searchListener).build(), true);
            this.setRefreshing(true);
            updateStoreList();
        }else{
            // An empty box drops server results and stops the indicator, so the full list returns.
            filteredStores = null;
            this.setRefreshing(false);
            updateStoreList();
        }
    }

    /**
     * True means the back press was used to leave filter mode; false leaves it unhandled here.
     */
    public boolean overrideBackPressed(){
        if(filterMode){
            cancelFilterMode();
            return true;
        }
        return false;
    }

}
