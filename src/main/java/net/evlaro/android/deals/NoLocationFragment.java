package net.evlaro.android.deals;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;

/**
 * Stands in the Local tab while no user location is known and sends the user to the system
 * location settings. DealsFragment swaps it for LocalTabFragment once a location arrives.
 */
public class NoLocationFragment extends DealOutclickFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.no_location_fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    void gotoSettingsTap() {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
}
