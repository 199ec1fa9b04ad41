/*
 * Shows a welcome screen whose title gets a semibold typeface and whose get-started row sends the
 * host activity to another page; each view creation also records an analytics page view.
 */
package net.evlaro.android.more.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;

public class WelcomeFragment extends DealOutclickFragment
{

    @BindView(R.id.screen_title)
    TextView screenTitle;
    private static final String logTag = WelcomeFragment.class.getName();

    private void applyTitleTypeface() {
        screenTitle.setTypeface(EvlaroApplication.fonts.openSansSemibold);
    }

    /**
     * Casts the host activity to NavigationPage, so a host that does not implement it throws
     * ClassCastException on tap.
     */
    @OnClick(R.id.getstarted_layout)
    public void getStartedTap(){
        ((NavigationPage) getActivity()).navigateTo(7);
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.welcome_fragment, container, false);
        // Binding must precede applyTitleTypeface, since screenTitle stays null until ButterKnife
        // assigns it.
        ButterKnife.bind(this, rootView);
        // A clickable root consumes touches so they do not fall through to views beneath this
        // fragment.
        rootView.setClickable(true);

        applyTitleTypeface();

        // Runs on every view creation, so returning to this fragment from the back stack logs the
        // page again.
        AnalyticsTracker.trackAppPage("About:welcome");

        return rootView;
    }
}
