/*
 * Shows deals as markers on a map, together with the user's location and compass. The map starts
 * with the JSON strings passed in the "mapitems" extra, and onStart then queues a DealRequest
 * whose "deals" array replaces them. Half a second after each result, zoomToFit has DealOverlay
 * write the outer latMin/latMax/lngMin/lngMax fields from its items, then zooms and centres the
 * map on that box. Tapping a marker's balloon opens DealDetailActivity with that deal's JSON.
 * Location and compass are switched on in onResume and off in onPause.
 */
package net.evlaro.android;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.amazon.geo.maps.GeoPoint;
import com.amazon.geo.maps.MapController;
import com.amazon.geo.maps.MapView;
import com.amazon.geo.maps.MyLocationOverlay;
import com.amazon.geo.maps.Overlay;
import com.amazon.geo.maps.OverlayItem;
import com.android.volley.VolleyError;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;
import com.quaderix.fastlibrary.request.FastVolley;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.task.DealRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.widget.SherlockAmazonMapActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AmazonMapActivity extends SherlockAmazonMapActivity {
	private MapView localMap;
    private DealOverlay overlay;
    private boolean zoomedDeals = false;
    /**
     * Bounds start outside any valid latitude or longitude, so the first real coordinate replaces
     * each one; refreshDealBounds resets them before every scan.
     */
    double latMin = 255, lngMin = 255;
    double latMax = -255, lngMax = -255;

    /**
     * Created with the activity, so the delayed zoom runs on the main thread that owns the map.
     */
    private Handler taskHandler = new Handler();
    private MyLocationOverlay myLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminate(true);
        setProgressBarIndeterminateVisibility(false);
        setContentView(R.layout.amazon_map_fragment);
        setTitle(R.string.local_deals);

        localMap = (MapView)findViewById(R.id.local_map);

        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(true);
        bar.setDisplayHomeAsUpEnabled(false);
        bar.setDisplayUseLogoEnabled(true);
        bar.setLogo(R.drawable.backbutton);

        overlay = new DealOverlay(getResources().getDrawable(R.drawable.mapsbutton));
        List<Overlay> overlays = localMap.getOverlays();
        overlays.add(overlay);
        MyLocationOverlay loc = new MyLocationOverlay(this, localMap);
        loc.enableMyLocation();
        loc.enableCompass();
        overlays.add(loc);
        myLocation = loc;

        overlay.addItems(getIntent().getStringArrayExtra("mapitems"), true);

    } // end of onCreate
    @Override
    public void onStart() {
        super.onStart();
        refresh();
    }
    @Override
    public void onResume() {
        super.onResume();
        myLocation.enableMyLocation();
        myLocation.enableCompass();
    }
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    @Override
    public void onPause() {
        myLocation.disableMyLocation();
        myLocation.disableCompass();
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    protected int getMenuId() {
        return R.menu.activity_localmaps;
    }
    
    private void refresh() {
        updateProgress(1);
        // The 951 passed here is also the category id that onBalloonTap sends to showDeal.
        FastVolley.queueRequest(new DealRequest(this, 951, 0, 0, new SlickRequest.SlickResults<JSONObject>() {
            public void onResult(JSONObject result, boolean cached) {
                // parse the deals
                try {
                    JSONArray arr = result.optJSONArray("deals");
                    // A missing or empty "deals" array leaves the current markers in place, but
                    // the zoom below is still scheduled and fits whatever the overlay holds.
                    if(arr != null && arr.length() > 0){
                        // Copied into an array because DealOverlay.addItems takes JSONObject[];
                        // passing true replaces the old items instead of adding to them.
                        JSONObject[] mapItems = new JSONObject[arr.length()];
                        for(int ix=0; ix<arr.length(); ix++){
                            mapItems[ix] = arr.getJSONObject(ix);
                        }
                        overlay.addItems(mapItems, true);
                    }
                    // Runs 500 ms later on taskHandler.
                    taskHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zoomToFit();
                        }
                    }, 500);
                } catch (Exception je) {
                    je.printStackTrace();
                }
                updateProgress(100);
            }

            // A failed request only hides the spinner; the markers and the map view stay as they
            // were.
            public void onErrorResponse(VolleyError error) {
                updateProgress(100);
            }
        }).build(null));
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Both the home logo and the list item just close this screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_list:
                finish();
                break;
            case R.id.menu_refresh:
                refresh();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void zoomToFit(){
        overlay.refreshDealBounds();
        MapController con = localMap.getController();
        // Worked example: latitudes 40.0 to 40.5 give a span of 500000 microdegrees and a centre
        // of 40250000. If no item has usable coordinates, the sentinels remain, which gives a span
        // of 510000000 and a centre of 0.
        con.zoomToSpan(Math.abs(e6(latMax)-e6(latMin)), Math.abs(e6(lngMax)-e6(lngMin)));
        con.animateTo(new GeoPoint((e6(latMax)+e6(latMin))/2, (e6(lngMax)+e6(lngMin))/2));
        zoomedDeals = true;
    }

    /**
     * optDouble returns NaN for a missing key, and casting NaN to int gives 0, so such a marker
     * sits at 0 on that axis.
     */
    private static GeoPoint getGeoPoint(JSONObject item){
        return new GeoPoint(e6(item.optDouble("lat")), e6(item.optDouble("lng")));
    }

    protected SlickApplication getSlickApplication(){
        return (SlickApplication) getApplication();
    }
    public void showDeal(long id, String dealJson, int categoryId){
        startActivity(new Intent(this, DealDetailActivity.class).putExtra("deal_id", id).putExtra("deal_json", dealJson).putExtra("category_id", categoryId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    
    public void updateProgress(int progress) {
        // Any value of 100 or more hides the spinner; lower values show it.
        if (progress > 99) {
            setSupportProgressBarIndeterminateVisibility(false);
        } else {
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    // degrees to microdegrees, as used by GeoPoint
    private static int e6(double val){
        // The cast truncates toward zero, so 12.3456789 becomes 12345678.
        return (int)(val * 1E6);
    }
    private static int e6(float val){
        return (int)(val * 1E6f);
    }

    /**
     * Holds the deal JSON objects themselves; the map library asks for markers through size() and
     * createItem().
     */
    private class DealOverlay extends BalloonItemizedOverlay<OverlayItem> {

        private ArrayList<JSONObject> items = new ArrayList<JSONObject>();

        public DealOverlay(Drawable drawable) {
            // boundCenterBottom anchors each marker image by its bottom centre on the point.
            super(boundCenterBottom(drawable), localMap);
            this.setBalloonBottomOffset(10);
        }

        /**
         * Entries that fail to parse are logged and skipped. populate() must follow every change
         * to items so the overlay rebuilds its markers from size() and createItem().
         */
        public void addItems(String[] itemList, boolean clear){
            if(clear){
                items.clear();
            }
            for(int ix=0; ix<itemList.length; ix++){
                try {
                    items.add(new JSONObject(itemList[ix]));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            populate();
        }
        
        public void addItems(JSONObject[] itemList, boolean clear){
            if(clear){
                items.clear();
            }
            for(int ix=0; ix<itemList.length; ix++){
                items.add(itemList[ix]);
            }
            populate();
        }
        
        /**
         * Both coordinates are read before any bound is updated, so an item missing either "lat"
         * or "lng" is logged and leaves the bounds untouched.
         */
        private void refreshDealBounds(){
            latMin = 255;
            lngMin = 255;
            latMax = -255;
            lngMax = -255;
            for(int ix=0; ix<items.size(); ix++){
                try {
                    double lat = items.get(ix).getDouble("lat");
                    double lng = items.get(ix).getDouble("lng");
                    latMin = Math.min(lat, latMin);
                    latMax = Math.max(lat, latMax);
                    lngMin = Math.min(lng, lngMin);
                    lngMax = Math.max(lng, lngMax);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        protected OverlayItem createItem(int index) {
            JSONObject item = items.get(index);
            return new OverlayItem(getGeoPoint(item), item.optString("title"), null);
        }

        @Override
        protected boolean onBalloonTap(int index, OverlayItem item) {
            hideAllBalloons();
            showDeal(items.get(index).optInt("id"), items.get(index).toString(), 951);
            return true;
        }
    }
}
