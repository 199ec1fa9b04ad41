/*
 * Builds and sends a feedback report. The activity only hosts FeedbackFragment and passes the
 * intent extras on as its arguments. The fragment shows the screenshot in adapter section 0 and
 * the details from the passed bundles in section 1, and collects a description and an email.
 * Sending flattens the bundles and the text fields into one JSONObject. If the screenshot goes
 * along, it is uploaded first and the feedback push runs from the upload's response; otherwise the
 * push runs at once.
 */
package com.quavonix.shakefeedbacklibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.FastFragment;
import com.quaderix.fastlibrary.alert.FastAlert;
import com.quaderix.fastlibrary.list.SectionFastAdapter;
import com.quaderix.fastlibrary.request.FastVolley;
import com.quavonix.shakefeedbacklibrary.list.InfoItem;
import com.quavonix.shakefeedbacklibrary.list.ScreenshotItem;
import com.quavonix.shakefeedbacklibrary.request.ParseImageUpload;
import com.quavonix.shakefeedbacklibrary.request.ParseObjectPush;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import net.evlaro.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user describe a problem, optionally with the (annotated) screenshot, and files it with
 * the app and device details that ShakeFeedback passed in the intent.
 */
public class FeedbackActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.feedback_title);
		// FastVolley is set up with the application context, not the activity, and only if it is
		// not already available.
		if(!FastVolley.isAvailable()){
			FastVolley.init(getApplicationContext());
		}
		// Adds the fragment only on first creation. After a recreation the fragment manager
		// restores the earlier fragment, and adding another would stack a second one.
		if(savedInstanceState == null){
			FeedbackFragment fragment = new FeedbackFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public static class FeedbackFragment extends FastFragment implements CompoundButton.OnCheckedChangeListener, Response.ErrorListener {
		/**
		 * File paths: the original screenshot from the arguments, and the annotated copy returned
		 * by AnnotateScreenshotActivity, which stays null until one arrives.
		 */
		private String screenshot, annotated;
		/**
		 * Starts true, so the screenshot is sent unless the checkbox clears it through
		 * onCheckedChanged.
		 */
		private boolean sendScreenshot = true;
		private SectionFastAdapter adapter;
		private EditText message, email;

		public FeedbackFragment() {
			super(R.layout.feedback_activity);
		}

		@Override
		public void viewCreated(View view, Bundle savedInstanceState) {
			// Missing arguments act as an empty bundle, which leaves screenshot null and the
			// details empty.
			Bundle args = getArguments() != null ? getArguments() : new Bundle();
			screenshot = args.getString(Constants.EXTRA_SCREENSHOT_FILENAME);
			message = (EditText) view.findViewById(R.id.feedback_message);
			email = (EditText) view.findViewById(R.id.feedback_email);
			adapter = new SectionFastAdapter(this, 2);
			ListView list = (ListView) view.findViewById(R.id.feedback_listview);
			list.setAdapter(adapter);
			list.setOnItemClickListener(adapter);
			showScreenshot();
			ArrayList<InfoItem> details = new ArrayList<>();
			for (Bundle bundle : new Bundle[]{args.getBundle(Constants.EXTRA_APP_DETAIL_BUNDLE), args.getBundle(Constants.EXTRA_APP_ADDITIONAL_BUNDLE)}) {
				if (bundle == null) continue;
				// Underscores become spaces for display only, while send uses the raw keys. For
				// example, App_Version shows as App Version but is sent as App_Version.
				for (String key : bundle.keySet()) details.add(new InfoItem(key.replaceAll("_", " "), String.valueOf(bundle.get(key))));
			}
			adapter.replaceSection(1, details);
			view.findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send();
				}
			});
		}

		private void showScreenshot() {
			// Without a screenshot, section 0 is left as it was.
			if (screenshot != null) adapter.replaceSection(0, new ScreenshotItem(screenshot, annotated, this, this));
		}

		@Override
		public void refreshData(boolean showRefreshIndicator, boolean refreshUserInteraction) {
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a successful annotation that returns data replaces annotated. A cancel keeps
			// the earlier copy.
			if (requestCode == AnnotateScreenshotActivity.REQUEST_ANNOTATION_CODE && resultCode == AnnotateScreenshotActivity.RESULT_ANNOTATE_SUCCESSFUL && data != null) {
				annotated = data.getStringExtra(Constants.EXTRA_ANNOTATED_SCREENSHOT_FILENAME);
				showScreenshot();
			}
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			sendScreenshot = isChecked;
		}

		private void send() {
			final JSONObject feedback = new JSONObject();
			try {
				Bundle args = getArguments() != null ? getArguments() : new Bundle();
				for (Bundle bundle : new Bundle[]{args.getBundle(Constants.EXTRA_APP_DETAIL_BUNDLE), args.getBundle(Constants.EXTRA_APP_ADDITIONAL_BUNDLE)}) {
					if (bundle == null) continue;
					for (String key : bundle.keySet()) feedback.put(key, String.valueOf(bundle.get(key)));
				}
				feedback.put("Description", message.getText().toString());
				feedback.put("Email", email.getText().toString());
			} catch (JSONException e) {
				// If building the JSON fails, nothing is sent and no error is shown.
				return;
			}
			String shot = annotated != null ? annotated : screenshot;
			// Prefers the annotated copy. A path whose file no longer exists counts as no
			// screenshot.
			if (sendScreenshot && shot != null && new File(shot).exists()) {
				try {
					queueRequest(new ParseImageUpload(shot, Files.readAllBytes(new File(shot).toPath()), "image/png", new Response.Listener<ParseImageUpload.ParseUploadResult>() {
						@Override
						public void onResponse(ParseImageUpload.ParseUploadResult upload) {
							try {
								// A null upload result still pushes the feedback, just without the
								// Screen_Shot file reference.
								if (upload != null) feedback.put("Screen_Shot", new JSONObject().put("name", upload.name).put("__type", "File"));
							} catch (JSONException e) {
								// the feedback goes without its screenshot
							}
							push(feedback);
						}
					}, this));
					// Returns here because the push runs from the upload's response. A failed
					// upload reaches onErrorResponse, and the feedback is not pushed.
					return;
				} catch (IOException e) {
					// the feedback goes without its screenshot
				}
			}
			push(feedback);
		}

		private void push(JSONObject feedback) {
			queueRequest(new ParseObjectPush(feedback, "Feedback", new Response.Listener<ParseObjectPush.ParsePushResponse>() {
				@Override
				public void onResponse(ParseObjectPush.ParsePushResponse response) {
					Activity activity = getActivity();
					// If the fragment was detached before the response arrived, nothing is shown.
					if (activity == null) return;
					Toast.makeText(activity, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
			}, this));
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			FastAlert.error(this, R.string.feedback_send_error);
		}
	}
}
