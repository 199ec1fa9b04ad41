/*
 * Shows the user's saved thread history as a list inside a parent ProfileFragment, or a
 * placeholder panel when nothing is stored. onCreateView inflates and binds the layout, captures
 * the parent fragment, a context and one shared RelativeLayout.LayoutParams, then calls
 * loadHistory. loadHistory either hands the stored map to a HistoryAdapter and registers this
 * fragment as the row click listener, or calls showNoDataView. The scroll listener and
 * onConfigurationChanged both drive the parent's info header. The placeholder's
 * orientation-dependent margins are applied when it first appears and again on every rotation.
 */
package net.evlaro.android.profile.history;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.LinkedHashMap;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Deal;
import net.evlaro.android.profile.ProfileFragment;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class HistoryFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = HistoryFragment.class.getName();
    private View rootView;
    private ProfileFragment profileFragment;
    private ImageView noDataIcon;
    /**
     * The first visible row index seen on the previous onScroll call; comparing it with
     * currentScrollPosition tells whether the list moved down.
     */
    private int lastScrollPosition = 0;
    private int currentScrollPosition = 0;
    private RelativeLayout noDataLayout;
    private RelativeLayout noDataParentLayout;
    private Context context;
    /**
     * Created once in onCreateView and then mutated and reapplied by showNoDataView and
     * onConfigurationChanged, so it must exist before either runs.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private HistoryAdapter adapter;


    @BindView(R.id.history_list)
    ListView historyList;

    // Expands the profile header at the top of the list and collapses it when scrolling down
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Reacts only while the parent's selectedPosition equals 4; for any other value the
            // header is left untouched.
            if (profileFragment.selectedPosition == 4) {
                if (firstVisibleItem == 0) {
                    profileFragment.expandInfoLayout();
                }

                currentScrollPosition = firstVisibleItem;
                // Collapses only when the first visible row moved down and is now past index 2.
                // For example, 2 to 3 collapses, 1 to 2 does not, and 3 to 2 does not.
                if (currentScrollPosition > lastScrollPosition) {
                    if (currentScrollPosition > 2) {
                        profileFragment.collapseInfoLayout();
                    }
                }
                // Stored so that the next callback compares against this position.
                lastScrollPosition = currentScrollPosition;
            }
        }
    };


    private void showNoDataView() {

        // A detached fragment has no activity, and both ContextCompat.getColor and getResources
        // need one, so nothing is built in that state.
        if (getActivity() != null) {

            // These views are cached in fields; a non-null noDataLayout is what later tells
            // onConfigurationChanged that the placeholder is showing.
            noDataLayout = (RelativeLayout) rootView.findViewById(R.id.no_data_layout);

            TextView history_title = (TextView) noDataLayout.findViewById(R.id.no_data_title);
            TextView history_message = (TextView) noDataLayout.findViewById(R.id.no_data_message);
            noDataIcon = (ImageView) noDataLayout.findViewById(R.id.no_data_icon);
            noDataParentLayout = (RelativeLayout) noDataLayout.findViewById(R.id.no_data_parent_layout);

            // The grey background is set only outside the midnight theme; otherwise the layout
            // keeps its own background.
            if (!AppPreferences.midnightTheme) {
                noDataLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_ee));
            }

            noDataLayout.setVisibility(View.VISIBLE);

            // Landscape hides the icon and uses a 15dp top margin, and any other orientation uses
            // 85dp. Both use 20dp sides and 0 bottom, converted to pixels by dpToPx.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataIcon.setVisibility(View.GONE);
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
                noDataIcon.setVisibility(View.VISIBLE);
            }
            noDataParentLayout.setLayoutParams(layoutParams);

            history_title.setText(getResources().getString(R.string.view_thread_history));
            history_message.setText(getResources().getString(R.string.no_history));

            history_title.setTypeface(EvlaroApplication.Fonts.openSansRegular);
            history_message.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only after showNoDataView has built the placeholder, so a rotation with a populated
        // list changes nothing here.
        if (noDataLayout != null) {

            profileFragment.expandInfoLayout();
            int orientation = newConfig.orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                noDataIcon.setVisibility(View.GONE);
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 15),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            } else {
                layoutParams.setMargins(EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 85),
                        EvlaroUtils.dpToPx(context, 20), EvlaroUtils.dpToPx(context, 0));
            }
            noDataParentLayout.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        // Pops the activity's back stack, not this fragment's child stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.history_fragment, container, false);
        ButterKnife.bind(this, rootView);

        setHasOptionsMenu(true);
        // The fragment must be nested in a ProfileFragment; the scroll listener and
        // onConfigurationChanged dereference this field without a null check.
        profileFragment = (ProfileFragment) this.getParentFragment();
        // Kept for the dp-to-pixel conversions in the placeholder layout code.
        context = getActivity().getBaseContext();

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        historyList.setOnScrollListener(scrollListener);

        // Must follow the rootView and layoutParams assignments, because the empty-history path
        // uses both.
        loadHistory();

        // The same screen name is reported to both analytics trackers before the view is returned.
        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Records the tap with Heap before any navigation happens.
        HeapInternal.captureClick(view);

        // adapter stays null when no history was loaded, in which case nothing happens.
        if (adapter != null) {
            BaseModel item = (BaseModel) adapter.getItem(position);
            // Only Deal rows open a detail view; other BaseModel items are ignored.
            if (item instanceof Deal) {
                Deal outDeal = (Deal) item;
                // The hosting activity has to implement NavigationPage for this cast to succeed.
                NavigationPage page = (NavigationPage) getActivity();
                // Sets the static current page before the detail view opens.
                AnalyticsTracker.currentPage = "history";

                if (page != null)
                    page.showDealDetailFragment(outDeal, null, -1);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home pops the back stack. Every item returns true, so every selection is reported as
        // handled, whatever its id.
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            default:
                break;
        }
        return true;
    }


    private void loadHistory() {
        // A null map means nothing is stored and shows the placeholder. An empty but non-null map
        // yields an empty list with no placeholder.
        LinkedHashMap<Integer, BaseModel> history = EvlaroUtils.loadThreadHistory(getActivity());
        if (history != null) {
            adapter = new HistoryAdapter(getActivity(), history);
            historyList.setOnItemClickListener(this);
            historyList.setAdapter(adapter);
        } else {
            showNoDataView();
        }
    }
}
