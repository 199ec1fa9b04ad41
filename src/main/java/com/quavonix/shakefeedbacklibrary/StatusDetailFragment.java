/*
 * Shows one stored feedback entry, taken as JSON from the activity's "feedback_data" extra, in a
 * sectioned list. Section 0 compares the entry's version with the running app's version, section 1
 * lists its other non-empty fields and section 2 shows its screenshot if present. On refresh it
 * queries the Parse Feedback objects for this app name and build, and if the opened entry's
 * objectId is among the results it takes that copy and redraws. onCreate must run before
 * viewCreated, because updateDetails reads feedbackData and the version fields.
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
import com.quavonix.shakefeedbacklibrary.list.InfoItem;
import com.quavonix.shakefeedbacklibrary.list.ScreenReviewItem;
import com.quavonix.shakefeedbacklibrary.request.ParseObjectQuery;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.quaderix.fastlibrary.FastFragment;
import com.quaderix.fastlibrary.alert.FastAlert;
import com.quaderix.fastlibrary.list.GenericListItem;
import com.quaderix.fastlibrary.list.SectionFastAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusDetailFragment extends FastFragment implements Response.Listener<JSONArray>, Response.ErrorListener {
	private ListView statusListview;
	private SectionFastAdapter adapter;

	private JSONObject feedbackData;

	private String appName;
	private int buildNumber;
	private String version;

	public StatusDetailFragment() {
		super(R.layout.status_fragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appName = ShakeFeedback.getAppName(getActivity());
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
			buildNumber = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			// Data that cannot be parsed as JSON stops fragment creation with a RuntimeException,
			// since the screen has nothing to show without it.
			feedbackData = new JSONObject(getActivity().getIntent().getStringExtra("feedback_data"));
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RuntimeException("MISSING FEEDBACK DATA");
		}
	}

	@Override
	public void viewCreated(View frag, Bundle savedInstanceState) {
		statusListview = (ListView)frag.findViewById(R.id.status_listview);
		// Five sections are allocated; updateDetails fills sections 0 to 2.
		adapter = new SectionFastAdapter(this, 5);

		statusListview.setAdapter(adapter);
		statusListview.setOnItemClickListener(adapter);
		// Renders the intent data at once, before any network response arrives.
		updateDetails();
	}

	@Override
	public void refreshData(boolean pullToRefresh, boolean staleCheckRequired) {
		try{
			JSONObject args = new JSONObject();
			// Filters on the same App_Name and Build_Number string values that
			// ShakeFeedback.generateExtraInfo records.
			args.put("App_Name", appName);
			args.put("Build_Number", Integer.toString(buildNumber));
			args.put("Build_Number", Integer.toString(buildNumber));
			// The fragment itself receives both the result array and any error.
			queueRequest(new ParseObjectQuery("Feedback", args, this, this));
		}catch(JSONException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onResponse(JSONArray jsonArray) {
		Log.e("FEEDBACK", (jsonArray instanceof JSONArray ? JSONArrayInstrumentation.toString((JSONArray) jsonArray) : jsonArray.toString()));
		// The query matches on app name and build, so only the entry with the opened feedback's
		// object id is taken; if it is not among the results, the current details are kept.
		String openedId = feedbackData.optString("objectId");
		for(int i = 0; i < jsonArray.length(); i++){
			JSONObject result = jsonArray.optJSONObject(i);
			if(result != null && openedId.equals(result.optString("objectId"))){
				// The whole object is replaced, so fields changed on the server since the list was
				// loaded appear after the redraw.
				feedbackData = result;
				updateDetails();
				return;
			}
		}
	}

	@Override
	public void onErrorResponse(VolleyError volleyError) {
		// On failure, the details already on screen are left as they are.
		FastAlert.error(this, R.string.feedback_status_error);
	}

	private void updateDetails(){
		// optString yields an empty string for missing keys, so a partial entry still renders a
		// header.
		adapter.replaceSection(0, new GenericListItem(R.layout.generic_item).setText(R.id.generic_title, "Feedback #"+feedbackData.optString("Issue_Index")+" for Version "+feedbackData.optString("App_Version")+" - Build "+feedbackData.optString("Build_Number")), new GenericListItem(R.layout.generic_item).setText(R.id.generic_title, "Current Version: "+version+" - Build "+buildNumber));
		ArrayList<InfoItem> infoItems = new ArrayList<InfoItem>();
		// Order follows the JSONObject's key iteration. Labels swap underscores for spaces, e.g.
		// App_Version becomes "App Version". Nested values show as their JSON text.
		for(Iterator<?> i = feedbackData.keys(); i.hasNext();){
			String key = i.next().toString();
			String value = feedbackData.optString(key);
			if(value != null && value.length() > 0 && !shouldIgnoreField(key)){
				infoItems.add(new InfoItem(key.replaceAll("_"," "), value));
			}
		}
		adapter.replaceSection(1, infoItems);

		// The screenshot is expected as an object holding a url. Without it, section 2 is cleared
		// so a screenshot from earlier data does not linger after a refresh.
		JSONObject shotObj = feedbackData.optJSONObject("Screen_Shot");
		if(shotObj != null){
			String shotUrl = shotObj.optString("url");
			adapter.replaceSection(2, new ScreenReviewItem(shotUrl));
		}else{
			adapter.clearSection(2);
		}
	}

	/**
	 * The commas make the match whole-key only, so a key named Screen is not hidden even though it
	 * is part of Screen_Shot.
	 */
	private boolean shouldIgnoreField(String key){
		// Only keys that exactly match an entry in this comma separated list are hidden.
		return ",objectId,createdAt,updatedAt,Issue_Index,Screen_Shot,devComments,jiraID,jiraTitle,ACL,feedbackSortedUnsorted,feedbackStatus,".contains("," + key + ",");
	}
}
