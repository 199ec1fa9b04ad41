/*
 * Shows the forum list grouped under header rows and opens a forum when one is tapped. On view
 * creation it binds the views, marks the forums tab and then either rebuilds the list from the
 * activity's cached summary or requests it from the service. A successful response is cached and
 * turned into header and forum rows through buildItems, which also fills the items field that
 * onItemClick reads by position. Empty, failed or error responses show a no-forums view, and an
 * auth-token error shows the auth error instead.
 */
package net.evlaro.android.forums;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.forums.rows.ForumRow;
import net.evlaro.android.forums.rows.GroupHeaderRow;
import net.evlaro.android.forums.rows.RowBuilder;
import net.evlaro.android.model.Forum;
import net.evlaro.android.model.ForumSummary;
import net.evlaro.android.model.NoData;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForumsFragment extends DealOutclickFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = ForumsFragment.class.getName();

    @BindView(R.id.forums_list)
    ListView forumsList;

    @BindView(R.id.forums_fragment)
    RelativeLayout topLevelLayout;

    private ForumListAdapter adapter;
    private List<RowBuilder> items;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ((NavigationPage) getActivity()).onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // The action bar is set up, and the options menu turned on, only when the activity has an
        // action bar.
        View view = inflater.inflate(R.layout.forums_fragment, container, false);
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setLogo(R.drawable.actionbar_space_between_icon_and_title);
            getActivity().getActionBar().setDisplayShowTitleEnabled(false);
            getActivity().getActionBar().setHomeButtonEnabled(false);
            setHasOptionsMenu(true);
        }

        // Binding has to come before the list listener is set, because forumsList is null until
        // ButterKnife fills it.
        ButterKnife.bind(this, view);

        forumsList.setOnItemClickListener(this);

        NavigationPage currentActivity = (NavigationPage) getActivity();
        currentActivity.selectForumsTab();
        currentActivity.resetSearchState();

        // The cache check only tests for the key; loadCachedForums still fetches if the entry is
        // empty or more than a day old.
        if (currentActivity.isInCache("ForumSummary")) {
            loadCachedForums();
        } else {
            fetchForums();
        }

        EvlaroApplication.tracker.setScreenName("Screen View");
        EvlaroApplication.firebaseAnalytics.setCurrentScreen(getActivity(), "Screen View", this.getClass().getName());
        EvlaroApplication.tracker.send(new HitBuilders.ScreenViewBuilder().build());
        AnalyticsTracker.trackSectionPage("ForumsList", "Forums");

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HeapInternal.captureClick(view);
        // items is the same list the adapter shows, so position maps straight to the tapped row;
        // header rows fail the type check and are ignored.
        RowBuilder selectedRow = items.get(position);
        if (selectedRow != null && selectedRow instanceof ForumRow) {
            view.setSelected(true);
            // The list position is reset to -1, the cache flag is turned off and the chosen forum
            // is saved before the fragment switch, so the next screen loads that forum from these
            // preferences.
            AppPreferences.setInt("evlaro_forum_list_position", -1);
            AppPreferences.setBoolean("evlaro_forum_use_cache", false);
            AppPreferences.setObject("evlaro_forum", ((ForumRow) selectedRow).getForum(), Forum.class);
            ((NavigationPage) getActivity()).swapFragment(3);
        }
    }

    private void loadCachedForums() {
        // After the fragment is detached getActivity returns null, and then nothing happens.
        if (getActivity() != null) {
            NavigationPage currentActivity = (NavigationPage) getActivity();
            ForumSummary data = currentActivity.getCachedObject("ForumSummary", ForumSummary.class);

            // cached forums are reused for up to one day (1440 minutes)
            if (data == null || !EvlaroUtils.isWithinMinutes(currentActivity.getCachedTimestamp("ForumSummary"), 1440)) {
                fetchForums();
            } else {
                adapter = new ForumListAdapter(getActivity(), buildItems(data));
                forumsList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A header row is inserted whenever a forum's header differs from the one before it, so the
     * forum order sets the grouping. Headers A, A, B, A give: header A, forum, forum, header B,
     * forum, header A, forum.
     */
    private List<RowBuilder> buildItems(ForumSummary data) {
        items = new ArrayList<>();
        String lastHeader = "";
        for (Forum forum : data.getForums()) {
            if (!forum.getHeader().equals(lastHeader)) {
                items.add(new GroupHeaderRow(forum.getHeader()));
                lastHeader = forum.getHeader();
            }
            items.add(new ForumRow(forum));
        }
        return items;
    }

    /**
     * Shows a progress dialog that each callback path dismisses.
     */
    private void fetchForums() {
        Log.d(TAG, "retrieveForums");
        showLoadingProgressDialog(getResources().getString(R.string.retrieving_forums));

        ServiceHelper.getService().forums(AppPreferences.authKey, ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
                "android", ServiceHelper.getVersionCode(), new Callback<ForumSummary>() {
                    @Override
                    public void success(ForumSummary forumSummary, Response response) {
                        // isAdded stops UI work when the response arrives after the fragment has
                        // left its activity.
                        if (isAdded() && forumSummary == null) {
                            dismissProgressDialog();
                            showNoForums();
                        }
                        if (isAdded() && forumSummary != null) {
                            dismissProgressDialog();

                            // Only a "success" status is cached and shown. The exact auth message
                            // leads to the auth error, and every other status shows the no-forums
                            // view.
                            if ("success".equals(forumSummary.getStatus())) {
                                if (getActivity() != null) {
                                    ((NavigationPage) getActivity()).addToCache("ForumSummary", forumSummary, ForumSummary.class);
                                }

                                if (getActivity() != null) {
                                    adapter = new ForumListAdapter(getActivity(), buildItems(forumSummary));
                                    forumsList.setAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if ("error".equals(forumSummary.getStatus())
                                    && "Invalid auth_token and apikey".equals(forumSummary.getMessage())) {
                                if (getActivity() != null) {
                                    EvlaroUtils.showAuthError(getActivity());
                                }
                            } else {
                                showNoForums();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A transport failure is handled the same way as an empty response.
                        if (isAdded()) {
                            dismissProgressDialog();
                            showNoForums();
                        }
                    }
                });
    }

    private void showNoForums() {
        swapNoData(this, new NoData(this.getResources().getString(R.string.forums_label), this.getResources().getString(R.string.no_forums)));
    }

    /**
     * The previous tab is restored before the back stack is popped, so the tab selection matches
     * the fragment that comes back.
     */
    @Override
    public void onBackPressed() {
        NavigationPage activity = (NavigationPage) getActivity();
        activity.restorePreviousTab();
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
