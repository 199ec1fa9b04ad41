/*
 * Shows the stored deals as markers on a Google Map held by a child SupportMapFragment, centred on
 * an optional location. Callers hand in the deals and the location through setDeals and
 * setLocation. Markers are added when the map first arrives in onMapReady, or on each onCreateView
 * once the map exists. Both the back action and the home caret restore the action bar and pop the
 * fragment back stack.
 */
package net.evlaro.android.deals;

import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.Deal;

public class LocalMapFragment extends DealOutclickFragment implements OnMapReadyCallback {
    private static final String TAG = LocalMapFragment.class.getName();

    private View rootView;
    /**
     * Null until onMapReady runs; the field outlives view recreation, so later views reuse the
     * same map.
     */
    private GoogleMap map;
    private List<Deal> deals;
    private LatLng location;

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        AnalyticsTracker.pageChangeTrigger = 3;

        // Undoes the local-deals title and back logo that onCreateView put on the action bar.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
        }
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes every item, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from an earlier creation is detached from its old parent before a new one is
        // inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();

            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // On InflateException, rootView keeps its previous value, which is null on the first
        // creation.
        try {
            rootView = inflater.inflate(R.layout.local_map_fragment, container, false);
        } catch (InflateException ex) {
            // Just checking for Inflate Exception here
        }

        ButterKnife.bind(this, rootView);

        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(getResources().getString(R.string.local_deals));
            getActivity().getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);

            setHasOptionsMenu(true);
        }

        if (getActivity() instanceof NavigationPage) {
            ((NavigationPage) getActivity()).dismissSearchPanel();
        }

        // if map is already present; just add the markers
        if (map == null) {
            // set the google map up
            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.local_deal_map);
            // The child map fragment delivers the map asynchronously to onMapReady, which then
            // adds the markers.
            if (mapFragment != null)
                mapFragment.getMapAsync(this);
        } else {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);

            if (deals != null) {
                // Clearing before re-adding keeps markers from doubling each time the view is
                // recreated.
                map.clear();
                addMarkers();
            }
        }

        AnalyticsTracker.trackSectionPage("Local:Map", "Deals");

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch (item.getItemId()) {
            // The home caret runs the same path as back; other items go to the superclass.
            case android.R.id.home:
                Log.d(TAG, "Up Caret Pressed");
                onBackPressed();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
                break;
        }
        return retval;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);

        // Markers are added here only if setDeals ran before the map arrived; otherwise they wait
        // for the next onCreateView.
        if (map != null && deals != null) {
            addMarkers();
        }
    }

    /**
     * Needs a non-null map. Adds one marker per deal at its latitude and longitude, titled with
     * the deal title, then moves the camera to location at zoom 12 if one was set; with no
     * location the camera stays where it is.
     */
    private void addMarkers() {
        if (deals != null && deals.size() > 0) {
            for (Deal deal : deals) {
                LatLng loc = new LatLng(deal.getLat(), deal.getLng());
                MarkerOptions marker = new MarkerOptions().position(loc).title(deal.getTitle());
                map.addMarker(marker);
            }
        }
        if (location != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(location, 12.0F));
        }
    }

    /**
     * Only stores the list; nothing is drawn until onMapReady or the next onCreateView.
     */
    public void setDeals(List<Deal> deals) {
        this.deals = deals;
    }

    /**
     * Read at the next addMarkers call to centre the map.
     */
    public void setLocation(LatLng location) {
        this.location = location;
    }
}
