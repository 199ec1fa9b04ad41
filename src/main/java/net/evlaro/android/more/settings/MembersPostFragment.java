/*
 * Shows the members-post page. It inflates the layout, binds the title, applies the semibold font
 * and logs a page view each time the view is created. A tap calls the host's swapFragment with 8,
 * and back pops the fragment back stack.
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

public class MembersPostFragment extends DealOutclickFragment
{
    private static final String logTag = MembersPostFragment.class.getName();

    @BindView(R.id.screen_title)
    TextView screenTitle;

    /**
     * The cast requires the hosting activity to be a NavigationPage; otherwise ClassCastException
     * is thrown.
     */
    @OnClick
    public void nextTap()
    {
        ((NavigationPage)getActivity()).swapFragment(8);
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed");
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        View v = inflater.inflate(R.layout.members_post_fragment, container, false);
        ButterKnife.bind(this, v);

        // A clickable root stops touches on empty areas from reaching whatever lies under this
        // page.
        v.setClickable(true);
        // Needs the bound screenTitle, so it must come after ButterKnife.bind.
        applyTypeface();
        AnalyticsTracker.trackAppPage("About:membersPostDeals");

        return v;
    }

    private void applyTypeface() {
        this.screenTitle.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    }
}
