/*
 * Plots deals as markers on a Google Maps MapView and opens a deal when a marker's info window is
 * tapped. Deals first come from JSON strings in the activity's mapitems extra. After that they
 * come from a DealRequest queued on every onStart and on the refresh menu item, whose deals array
 * replaces mapItems. refreshMap turns mapItems into markers and records their bounding box in
 * latMin through lngMax, which zoomToFit reads half a second later to frame all deals. Until that
 * happens, the camera moves once to the user's location; the zoomed flags stop either automatic
 * move from repeating or overriding the other.
 */
package net.evlaro.android;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;

import net.evlaro.android.task.DealRequest;
import net.evlaro.android.task.SlickRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalMapFragment extends SlickFragment implements GoogleMap.OnMyLocationChangeListener, GoogleMap.OnInfoWindowClickListener {
	
	private MapView localMap;
	private GoogleMap map;

	/**
	 * zoomed is set by any automatic camera move, and zoomedDeals only once the deal bounds have
	 * been shown; either one stops location updates from moving the camera.
	 */
	private boolean zoomed = false;
	private boolean zoomedDeals = false;
	
	/**
	 * Bounding box of the current markers; the start values 255 and -255 lie outside valid
	 * coordinates, so the first deal always replaces them.
	 */
	double latMin = 255, lngMin = 255, latMax = -255, lngMax = -255;

	/**
	 * Deal JSON objects, turned into markers in this order; the whole array is replaced on each
	 * non-empty response.
	 */
	JSONObject[] mapItems;
	
	/**
	 * Maps each marker back to its deal JSON so an info-window tap can find the deal.
	 */
	private HashMap<Marker, JSONObject> dealList = new HashMap<Marker, JSONObject>();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
		localMap = (MapView) view.findViewById(R.id.local_map);
		// The MapView's lifecycle is forwarded by hand: onCreate here, and onResume, onPause and
		// onDestroy in the matching fragment callbacks.
		localMap.onCreate(savedInstanceState);
		// The map arrives asynchronously; its listeners are set once it is there.
		localMap.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				map = googleMap;
				map.setOnMyLocationChangeListener(LocalMapFragment.this);
				map.setOnInfoWindowClickListener(LocalMapFragment.this);
				if(isResumed()){
					map.setMyLocationEnabled(true);
					refreshMap();
				}
			}
		});
		// Any failure while setting up the map or reading the intent, including a missing mapitems
		// extra, shows a toast and finishes the activity.
		try {
			MapsInitializer.initialize(getActivity());
			
			String[] list = getActivity().getIntent().getStringArrayExtra("mapitems");
			mapItems = new JSONObject[list.length];
			for(int ix=0; ix<list.length; ix++){
				try {
					mapItems[ix] = JSONObjectInstrumentation.init(list[ix]);
				} catch (JSONException e) {
					e.printStackTrace();
					mapItems[ix] = new JSONObject();
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			Toast.makeText(getActivity(), "Could not load map. Please verify your Google Play Services", Toast.LENGTH_LONG).show();
			getActivity().finish();
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Queued on every start; the intent's deals are drawn in onResume and stay on the map
		// until a non-empty response replaces them.
		startRefresh();
	}
	
    @Override
    public void onResume() {
        super.onResume();
        localMap.onResume();
        // The location layer is on only while resumed, and it drives onMyLocationChange.
        if(map != null)
        	map.setMyLocationEnabled(true);
        refreshMap();
		// zoomToFit runs 500 ms later on taskHandler and reads the bounds that refreshMap just
		// set.
		taskHandler.postDelayed(new Runnable() {@Override public void run() {zoomToFit();}}, 500);
    }

	@Override
    public void onPause() {
        super.onPause();
        if(map!=null)
        	map.setMyLocationEnabled(false);
        localMap.onPause();
    }
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// With map cleared, later zoomToFit runs, location updates and refreshMap calls all do
		// nothing, since each checks for null.
		map = null;
		localMap.onDestroy();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	}

	@Override
	public void onMyLocationChange(Location location) {
		if(map != null){
			// When a fix reports accuracy, the camera moves only once that accuracy is under 1500
			// m; coarser fixes are skipped, and a later, better fix can still trigger the move.
			if(location.hasAccuracy()){
				if(!zoomedDeals && !zoomed){
					if(location.getAccuracy() < 1500){ //1.5km
						map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
						zoomed = true;
					}
				}
			}else{
				if(!zoomedDeals && !zoomed){ //no accuracy ever zero out
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
					zoomed = true;
				}
			}
		}
	}
	
	@Override
	protected void loadingFailed(int type, String msg, int errorCode) {
	}
	@Override
	protected void loadingSuccess(int type, Message msg) {
	}
	@Override
	protected int getMenuId() {
		return R.menu.activity_localmaps;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.local_map_fragment;
	}
	@Override
	public String getTitle() {
		return "Local Deals";
	}
	@Override
	protected void refreshData() {
		if(getActivity() != null){
			updateProgress(1);
			// The result replaces mapItems only when the deals array is present and non-empty;
			// otherwise the previous markers stay.
			queueRequest(new DealRequest(getActivity(), 951, 0, 0, new SlickRequest.SlickResults<JSONObject>() {
				@Override
				public void onResult(JSONObject result, boolean cached) {
					try {
						JSONArray arr = result.optJSONArray("deals");
						if(arr != null && arr.length() > 0){
							mapItems = new JSONObject[arr.length()];
							for(int ix=0; ix<arr.length(); ix++)
								mapItems[ix] = arr.getJSONObject(ix);
							
							refreshMap();
						}
						// zoomToFit is scheduled even when no deals came back, and then acts on
						// the bounds of the existing markers.
						taskHandler.postDelayed(new Runnable() {@Override public void run() {zoomToFit();}}, 500);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// The list option closes this activity.
		case R.id.menu_list:
			if(getActivity()!=null)
				getActivity().finish();
			break;
		case R.id.menu_refresh:
			startRefresh();
			break;
		}
		// The superclass still sees every item, including the two handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// A marker not found in dealList gives null and the tap does nothing; otherwise the deal
		// opens by its id field (0 when absent) with its whole JSON passed as text.
		JSONObject item = dealList.get(marker);
		if(item != null)
			getSlickBaseActivity().showDeal(item.optInt("id"), !(item instanceof JSONObject) ? item.toString() : JSONObjectInstrumentation.toString(item), 951);
	}
	
	private void refreshMap(){
		// An empty or missing mapItems changes nothing, so the old markers and bounds remain.
		if(map != null && mapItems != null && mapItems.length > 0){
			if(dealList.size()>0){ //if refresh, clear any old items
				for(Marker m : dealList.keySet())
					m.remove();
				dealList.clear();
			}
			
			// Bounds are reset before markers are added, so they cover only this refresh.
			latMin=255; lngMin=255; latMax=-255; lngMax=-255;
			for(int ix=0; ix<mapItems.length; ix++){
				try{
					// A deal lacking a numeric lat or lng, or a title, throws before its marker is
					// put, so it adds neither a marker nor bounds.
					double lat = mapItems[ix].getDouble("lat");
					double lng = mapItems[ix].getDouble("lng");
					dealList.put(map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(mapItems[ix].getString("title"))), mapItems[ix]);
					latMin = Math.min(lat, latMin);
					latMax = Math.max(lat, latMax);
					lngMin = Math.min(lng, lngMin);
					lngMax = Math.max(lng, lngMax);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}

		}
	}

	private void zoomToFit(){
		// latMin < latMax needs deals at two different latitudes. For example, a single deal at
		// 40.7 gives latMin = latMax = 40.7, so the camera stays where the location update put it.
		// Bounds still at 255 and -255 fail this check too.
		if(map != null && dealList.size() > 0 && latMax < 90 && latMin > -90 && latMin < latMax){
			// 25 is the padding in pixels kept between the bounds and the map edges.
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(latMin, lngMin), new LatLng(latMax, lngMax)), 25));
			// Setting both flags stops onMyLocationChange from later pulling the camera to the
			// user.
			zoomed = true;
			zoomedDeals = true;
		}
	}
}
