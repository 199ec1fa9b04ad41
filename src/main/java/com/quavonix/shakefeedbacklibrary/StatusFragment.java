/*
 * Shows the running app's version and build, then fills a sectioned list with that build's release
 * notes, requested feedback, and feedback items split into open, resolved and ignored. onCreate
 * reads the app name, version name and version code, and viewCreated builds the adapter with a
 * header row and divider rows. refreshData sends two Parse queries keyed on platform, app name and
 * build number. The Versions reply fills sections 2 and 4 through onResponse, the Feedback reply
 * fills 6, 8 and 10 through feedbackListener, and a failure of either ends in onErrorResponse.
 */
package com.quavonix.shakefeedbacklibrary;

import net.evlaro.android.R;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavonix.shakefeedbacklibrary.list.FeedbackItem;
import com.quavonix.shakefeedbacklibrary.request.ParseObjectQuery;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.quaderix.fastlibrary.FastFragment;
import com.quaderix.fastlibrary.alert.FastAlert;
import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;
import com.quaderix.fastlibrary.util.FastUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing the version and status of the feedback for this version.  Supports querying the parse cloud for
 * information.
 */
public class StatusFragment extends FastFragment implements Response.Listener<JSONArray>, Response.ErrorListener{
    /**
     * Set in onCreate and read later by both viewCreated and refreshData, so the header row and
     * the queries describe the same build.
     */
    private String appName, version;
    private ListView statusListview;
    private SectionFastAdapter adapter;
    private int buildNumber;

    public StatusFragment(){
        super(R.layout.status_fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appName = ShakeFeedback.getAppName(getActivity());
        // If the package lookup fails, version stays null and buildNumber stays 0, so the header
        // reads "Version null - Build 0" and the queries ask for build "0".
        try{
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
            buildNumber = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void viewCreated(View frag, Bundle savedInstanceState) {
        statusListview = (ListView) frag.findViewById(R.id.status_listview);

        // Section 0 holds the header and the odd sections hold dividers. The even sections 2, 4,
        // 6, 8 and 10 are filled by replaceSection in the response handlers, so each divider title
        // sits directly above its content.
        adapter = new SectionFastAdapter(this, 5);
        statusListview.setAdapter(adapter);
        statusListview.setOnItemClickListener(adapter);

        adapter.addItems(0, new GenericListItem(R.layout.generic_item).setText(R.id.generic_title, "Version " + version + " - Build " + buildNumber));
        adapter.addItems(
                1, new GenericListItem(R.layout.divider_item).setText(R.id.divider_title, "Release Notes"));
        adapter.addItems(
                3, new GenericListItem(R.layout.divider_item).setText(R.id.divider_title, "Feedback Requested"));
        adapter.addItems(
                5, new GenericListItem(R.layout.divider_item).setText(R.id.divider_title, "Open Items"));
        adapter.addItems(
                7, new GenericListItem(R.layout.divider_item).setText(R.id.divider_title, "Resolved Items"));
        adapter.addItems(
                9, new GenericListItem(R.layout.divider_item).setText(R.id.divider_title, "Ignored Items"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Whether data is reloaded on each resume is decided by the inherited startRefreshIfStale.
        startRefreshIfStale();
    }

    @Override
    public void refreshData(boolean showRefreshIndicator, boolean refreshUserInteraction) {
        // One query object is shared by both requests, so Versions and Feedback are filtered on
        // the same three fields. The build number is sent as a string, e.g. versionCode 42 becomes
        // "42".
        JSONObject query = new JSONObject();
        try {
            query.put("Platform", "Android");
            query.put("App_Name", appName);
            query.put("Build_Number", Integer.toString(buildNumber));
            // Both requests report errors to this fragment; only their success listeners differ.
            queueRequest(new ParseObjectQuery("Versions", query, this, this));
            queueRequest(new ParseObjectQuery("Feedback", query, feedbackListener, this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONArray> feedbackListener = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            Log.e("FEEDBACK", response instanceof JSONArray ? String.valueOf(JSONArrayInstrumentation.toString((JSONArray) response)) : String.valueOf(response));
            ArrayList<FeedbackItem> open = new ArrayList<>();
            ArrayList<FeedbackItem> resolved = new ArrayList<>();
            ArrayList<FeedbackItem> ignored = new ArrayList<>();
            for(int ii=0;ii<response.length();ii++){
                JSONObject feedback = response.optJSONObject(ii);
                // A missing feedbackStatus counts as 0. Status 1 goes to resolved and 2 to
                // ignored, and any other value, e.g. 0 or 3, falls to default and lands in open.
                // Where default sits among the cases does not change this.
                switch(feedback.optInt("feedbackStatus", 0)){
                    case 1:
                        resolved.add(new FeedbackItem(feedback));
                        break;
                    default:
                        open.add(new FeedbackItem(feedback));
                        break;
                    case 2:
                        ignored.add(new FeedbackItem(feedback));
                        break;
                }
            }
            // Sections 6, 8 and 10 sit under the Open, Resolved and Ignored dividers added in
            // viewCreated.
            adapter.replaceSection(6, open);
            adapter.replaceSection(8, resolved);
            adapter.replaceSection(10, ignored);
        }
    };

    @Override
    public void onResponse(JSONArray response) {
        Log.e("STATUS", response instanceof JSONArray ? String.valueOf(JSONArrayInstrumentation.toString((JSONArray) response)) : String.valueOf(response));
        // Only the first Versions record is used. An empty reply gives null, and both sections get
        // the "none available" text instead. optString yields an empty string for a missing key.
        JSONObject versionStatus = response.optJSONObject(0);
        if(versionStatus != null){
            adapter.replaceSection(2, new GenericListItem(R.layout.status_text).setText(R.id.status_text, versionStatus.optString("Release_Notes")));
            adapter.replaceSection(4, new GenericListItem(R.layout.status_text).setText(R.id.status_text, versionStatus.optString("Feedback_On")));
        }else{
            adapter.replaceSection(2, new GenericListItem(R.layout.generic_item).setText(R.id.generic_title, FastUtils.getSafeString(this, R.string.status_none_available)));
            adapter.replaceSection(4, new GenericListItem(R.layout.generic_item).setText(R.id.generic_title, FastUtils.getSafeString(this, R.string.status_none_available)));
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
            // A failure of either query shows the same alert, and the adapter is left untouched.
            FastAlert.error(this, R.string.feedback_status_error);
    }
}
