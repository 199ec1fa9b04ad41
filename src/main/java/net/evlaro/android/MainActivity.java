/*
 * Hosts the main deals screen and runs the startup checks in front of it. If login is required and
 * the user is logged out, it sends any campaign or referrer query parameters from the launch link
 * to the login screen and finishes. Otherwise it sorts out push registration, refreshes the forum
 * list at most once a day and requests app settings. The settings callback may open a splash page
 * or a rating screen, then reads the advertising id on a background thread to start an analytics
 * session. The attribution tracker built in onCreate is shared with onResume and onPause, which
 * start and end its sessions.
 */
package net.evlaro.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.kochava.android.tracker.Feature;
import com.newrelic.agent.android.NewRelic;
import com.quaderix.fastlibrary.request.FastVolley;

import java.io.IOException;
import java.util.HashMap;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.notifications.GCMRegisterTask;
import net.evlaro.android.push.GCMUtils;
import net.evlaro.android.task.AppSettingRequest;
import net.evlaro.android.task.ForumRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickURL;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends SlickActivity {

	/**
	 * Looked up by id in onCreate; showDealsCategory checks it for null before use.
	 */
	private DealsFragment frag;

	/**
	 * Created only when anon_uid is non-empty, otherwise null; every use in this class checks for
	 * null first.
	 */
	private Feature kochavaTracker;

	/**
	 * Static, so it keeps its value across instances of this activity in the same process: after
	 * the first session-start event, later ones are sent only for launches marked as coming from a
	 * push notification.
	 */
	private static boolean sentEvent = false;

	private boolean isDealAlert = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frag = (DealsFragment) getSupportFragmentManager().findFragmentById(
				R.id.main_fragment);

		// The anonymous user id is passed as the identity link, tying attribution data to that id.
		if (!TextUtils.isEmpty(SlickPreferences.anon_uid)) {
			final HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("kochava_app_id",
					"YOUR_KOCHAVA_APP_ID");
			data.put("identity_link", SlickPreferences.anon_uid);

			kochavaTracker = new Feature(this, data);
		}

		Intent theIntent = getIntent();
		if (theIntent != null) {
			SlickURL target = new SlickURL(theIntent);

			// Only evlaro or http links are inspected; a front page link marks the launch as
			// coming from a push notification, which is passed to the settings request and forces
			// a session-start event.
			if ("evlaro".equalsIgnoreCase(theIntent.getScheme())
					|| "http".equalsIgnoreCase(theIntent.getScheme())) {
				if (target.getType() == SlickURL.TYPE.FRONTPAGE)
					MixPanelHelper.openedFromPushNotification = true;
				isDealAlert = target.isDealAlertNotification();

			}
		}

		// The monitoring agent starts before the login check, so it also runs when this activity
		// finishes at once.
		NewRelic.withApplicationToken(
				"YOUR_NEWRELIC_APP_TOKEN").start(
				this.getApplication());
		// if the user is logged out, launch the login activity.
		if (!SlickPreferences.logged_in && SlickPreferences.isLoginRequired()) {
			// Check for incoming deep link parameters
			Uri launchUri = getIntent().getData();
			// utm_source takes precedence: when present, all five campaign values are forwarded,
			// any of them possibly null; a lone referrer is forwarded with
			// FLAG_ACTIVITY_CLEAR_TOP; otherwise login opens with no extras.
			if (launchUri != null
					&& launchUri.getQueryParameter("utm_source") != null) {
				Intent loginCampaign = new Intent(this, LoginActivity.class);
				loginCampaign.putExtra("utm_source",
						launchUri.getQueryParameter("utm_source"));
				loginCampaign.putExtra("utm_medium",
						launchUri.getQueryParameter("utm_medium"));
				loginCampaign.putExtra("utm_term",
						launchUri.getQueryParameter("utm_term"));
				loginCampaign.putExtra("utm_name",
						launchUri.getQueryParameter("utm_name"));
				loginCampaign.putExtra("referrer",
						launchUri.getQueryParameter("referrer"));
				startActivity(loginCampaign);
			} else if (launchUri != null
					&& launchUri.getQueryParameter("referrer") != null) {
				startActivity(new Intent(this, LoginActivity.class).putExtra(
						"referrer", launchUri.getQueryParameter("referrer"))
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				startActivity(new Intent(this, LoginActivity.class));
			}
			// Nothing else in onCreate runs in this branch, so no push, forum or settings work
			// happens while logged out.
			finish();
		} else {

			// NONE falls through to GOOGLE, so both get the same push handling; any other library
			// skips it.
			switch (SlickUtils.getPushLibrary(this)) {
			case NONE:
			case GOOGLE:
				// determine if we need to reregister push notifications
				if (SlickPreferences.push_enabled) {
					// Missing Play Services turns push off in preferences and reports an error;
					// with push disabled, a server registration that still exists is removed.
					if (GCMUtils.checkPlayServices(this)) {
						if (!GCMUtils.isRegistered(this))
							new GCMRegisterTask(getApplicationContext())
									.execute();
						else
							startTask(822, 1, 0, null, null);
					} else {
						Log.e("SlickActivity",
								"System does not have gapps: disabling push.");
						SlickPreferences.setBoolean(
								"evlaro_push_supported", false);
						FlurryAgent
								.onError(
										"UnsupportedOperationException",
										"Push not supported.",
										"PUSH_REGISTER");
					}
				} else if (SlickPreferences.push_server_registered) {
					GCMUtils.unregisterPush(getApplicationContext());
				}
				break;
			default:
				break;
			}

			// 24 * 60 * 60 * 1000 = 86,400,000 ms; for example, a stored value of 0 always
			// triggers a refresh. The time is saved right after queueing, not on success, so a
			// failed request is not retried for a day.
			if (SlickPreferences.last_forum_update < (System
					.currentTimeMillis() - (24L * 60L * 60L * 1000L))) {
				Log.d("SlickActivity",
						"Triggering forum list refresh to update menu");

				FastVolley.queueRequest(new ForumRequest(this, null).build(null));

				SlickPreferences.setLong("evlaro_last_forumupdate",
						System.currentTimeMillis());
			}
			FastVolley.queueRequest(new AppSettingRequest(
					MixPanelHelper.openedFromPushNotification,
					new SlickRequest.SlickResults<AppSettingRequest.SlickAppSettings>() {
						@Override
						public void onResult(
								AppSettingRequest.SlickAppSettings response,
								boolean cached) {

							Log.e("Login",
									"Show Splashscreen: "
											+ ((response.showSplash) ? "TRUE"
													: "FALSE"));

							// The splash page wins over the rating screen; at most one of them
							// opens.
							if (response.showSplash) {
								startActivity(new Intent(MainActivity.this,
										WebkitActivity.class).putExtra(
										"webkit_html", response.splashHtml));
							} else if (response.showNPS) {
								startActivity(new Intent(MainActivity.this,
										RateMainActivity.class));
							}

							// remember the app version that has been tracked
							if (!TextUtils.isEmpty(response.auuid)
									&& SlickPreferences.last_tracked_appversion < SlickPreferences.app_version_code) {
								SlickPreferences.setInt(
										"evlaro_last_tracked_version",
										SlickPreferences.app_version_code);
							}
							setGlobalPropertiesForTrackingPurposes(response
									.getResponseData());
						}

						private void setGlobalPropertiesForTrackingPurposes(
								final JSONObject data) {
							// The advertising id lookup blocks, so it runs off the main thread; if
							// it throws, finished is never called and no session event is sent.
							Thread thr = new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Context ctx = getApplicationContext();
										AdvertisingIdClient.Info adInfo = AdvertisingIdClient
												.getAdvertisingIdInfo(ctx);
										finished(adInfo, data);
									} catch (GooglePlayServicesRepairableException e) {
										e.printStackTrace();
									} catch (GooglePlayServicesNotAvailableException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							});
							thr.start();
						}

						private void finished(AdvertisingIdClient.Info adInfo,
								JSONObject data) {
							if (data != null) {
								// The opt getters return an empty string or false for missing keys
								// instead of throwing.
								String userId = data.optString("userid");
								String auuid = data.optString("auuid");
								boolean isLoggedIn = data
										.optBoolean("isloggedin");
								String apikey = data.optString("apikeyid");
								String advId = adInfo.getId();

								// kochavaTracker is only created when anon_uid was non-empty in onCreate,
								// so attribution stays empty, and the market fields stay blank,
								// for users without one.
								String attributionData = kochavaTracker != null ? kochavaTracker
										.getAttributionData() : "";

								JSONObject attributionDataJson = new JSONObject();
								String marketSrc = "";
								String campaignSrc = "";
								String marketChannel = "";

								// If the attribution text fails to parse, the JSON object stays
								// empty, getJSONObject throws, and all three market fields stay
								// blank. A matched result sets marketSrc to "true", takes the
								// campaign name and sets the channel to Kochava; an unmatched one
								// sets the channel to Organic.
								if (adInfo != null && !TextUtils.isEmpty(attributionData)) {
									try {
										attributionDataJson = new JSONObject(
												attributionData);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										JSONObject jsonSrc = attributionDataJson
												.getJSONObject("attribution");
										if (jsonSrc.getBoolean("matched")) {
											marketSrc = "true";
											campaignSrc = jsonSrc
													.optString("campaign_name");
											marketChannel = "Kochava";
										} else {
											marketChannel = "Organic";
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Lifetime value is always sent as 0.0.
								double ltv = 0.0;

								if (!sentEvent
										|| MixPanelHelper.openedFromPushNotification) {
									MixPanelHelper.prepareSessionStart(userId,
											auuid, apikey, advId, marketSrc,
											campaignSrc, marketChannel, ltv);
									MixPanelHelper.trackSessionStart();
									sentEvent = true;
								}
							}
						}

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					}).build(null));
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_main;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// if the user is logged out, launch the login activity.
		if (SlickPreferences.isLoginRequired() && !SlickPreferences.logged_in
				&& !isFinishing()) {
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
			finish();
		} else if (SlickPreferences.first_launch_menu_shown) {
			getSlidingMenu().showMenu();
			SlickPreferences.setBoolean("evlaro_first_launch_menu", false);
		}

		// Pairs with endSession in onPause, so each visible period counts as one tracker session.
		if(kochavaTracker != null) {
			kochavaTracker.startSession();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (kochavaTracker != null) {
			kochavaTracker.endSession();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void showDealsCategory(int categoryId) {
		// The title changes only for categories that have a special name; the fragment loads the
		// category either way.
		String name = SlickCategory.getSpecialCategoryName(categoryId,
				getApplicationContext());
		if (name != null)
			setTitle(name);
		if (frag != null)
			frag.loadCategory(categoryId);
	}

}
