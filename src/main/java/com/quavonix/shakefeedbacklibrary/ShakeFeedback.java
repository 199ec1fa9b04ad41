/*
 * Watches the linear acceleration sensor for a shake and, once one is detected, starts a feedback
 * flow. The flow saves a PNG of the current window to the cache, optionally asks the user what to
 * do, and opens FeedbackActivity. That activity receives the screenshot path, a bundle of app and
 * device details and an optional caller-filled bundle. The host must call onResume and onPause
 * from its own lifecycle: onResume registers the listener and resets the sample window, and
 * onPause unregisters it. A latch keeps one shake from opening more than one dialog until Cancel,
 * feedbackDismissed or a pause/resume re-arms it.
 */
package com.quavonix.shakefeedbacklibrary;

import net.evlaro.android.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;

public class ShakeFeedback implements SensorEventListener {
	private static final String TAG = "ShakeFeedback";
	/**
	 * Default limit compared against the summed per-axis change between neighbouring samples; see
	 * checkThreshold.
	 */
	private static final float SENSOR_THRESHOLD = 100f;
	/**
	 * Number of samples kept; sensorWindow stores three floats (x, y, z) per sample, so 18 floats
	 * in all.
	 */
	private static final int WINDOW_SIZE = 6;

	private SensorManager sensorManager;
	private Sensor linearSensor;
	/**
	 * Next sample slot to overwrite, counted in samples (0 to 5), not in floats.
	 */
	private int windowPosition = 0;
	private float[] sensorWindow;
	/**
	 * Set when a shake opens the flow so later readings from the same shake do nothing.
	 */
	private boolean triggeredDialog = false;
	private float sensorThreshold = SENSOR_THRESHOLD;
	private FragmentActivity activity;
	private ExtraDetailsCallback callback;

	public void onResume(Context context, FragmentActivity activity){
		onResume(context, activity, null);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onResume(Context context, FragmentActivity activity, ExtraDetailsCallback callback){
		// Linear acceleration needs API 9. On older devices nothing is registered and hasSensor
		// stays false.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			linearSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			this.activity = activity;
			this.callback = callback;
			// When the device lacks the sensor, the fields are cleared so onPause has nothing to
			// unregister and hasSensor reports false.
			if(linearSensor != null){
				Log.d(TAG, "Initializing shake feedback: "+linearSensor.toString());
				sensorManager.registerListener(this, linearSensor, SensorManager.SENSOR_DELAY_UI);
			}else{
				Log.d(TAG, "Could not initialize shake feedback, no sensor found.");
				sensorManager = null;
				linearSensor = null;
				this.activity = null;
				this.callback = null;
			}
			// Also allocates sensorWindow, which onSensorChanged writes into, so the window exists
			// before any reading arrives.
			resetState();
		}
	}

	public void onPause(){
		if(sensorManager != null){
			sensorManager.unregisterListener(this);
			linearSensor = null;
			sensorManager = null;
			activity = null;
		}
		resetState();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Slot 5 maps to floats 15 to 17, and the modulo then wraps the next write back to slot 0,
		// making the window circular.
		int pos = windowPosition*3;
		sensorWindow[pos] = event.values[0];
		sensorWindow[pos+1] = event.values[1];
		sensorWindow[pos+2] = event.values[2];
		windowPosition = (windowPosition+1) % WINDOW_SIZE;

		// The latch is set before the flow starts, so readings arriving while the dialog opens
		// cannot start a second one.
		if(!triggeredDialog && checkThreshold()){
			triggeredDialog = true;
			// Passes this instance so the dialog's Cancel button can re-arm detection.
			startFeedbackProcess(activity, callback, true, this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		//don't care
	}

	/**
	 * Manual entry point: no extra details callback and no shake state to reset.
	 */
	public static void startFeedbackProcess(final Activity activity, final boolean showUserOptions){
		startFeedbackProcess(activity, null, showUserOptions, null);
	}

	public static void startFeedbackProcess(final Activity activity, final ExtraDetailsCallback callback, final boolean showUserOptions, final ShakeFeedback shakeFeedback){
		String screenshotFilename = null;
		// The screenshot is taken from the decor view's drawing cache, and the earlier cache
		// setting is restored afterwards.
		View view = activity.getWindow().getDecorView();
		if(view != null){
			boolean drawingCache = view.isDrawingCacheEnabled();
			view.setDrawingCacheEnabled(true);
			Bitmap screenshot = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(drawingCache);
			File cacheDir = new File(activity.getCacheDir(), "shakefeedback");
			// The directory is emptied first, so only the newest screenshot remains. The file name
			// uses seconds since the epoch, e.g. screenshot-1700000000.png.
			clearDirectory(cacheDir);
			cacheDir.mkdir();
			File screenshotFile = new File(cacheDir, "screenshot-"+(System.currentTimeMillis()/1000)+".png");
			// If the file cannot be opened, screenshotFilename stays null and the flow carries on
			// without a screenshot.
			try {
				FileOutputStream out = new FileOutputStream(screenshotFile);
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
				screenshotFilename = screenshotFile.toString();
				Log.d(TAG, "Screenshot saved to: "+screenshotFilename);
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The dialog cannot be dismissed except by its buttons. Only Cancel resets the shake
		// state; after Send or Status the latch stays set until feedbackDismissed or a
		// pause/resume.
		if(showUserOptions){
			// Copied into a final local so the anonymous click listener can read it.
			final String finalScreenshotFile = screenshotFilename;
			new AlertDialog.Builder(activity)
					.setTitle(R.string.feedback_alert_title)
					.setPositiveButton(R.string.feedback_alert_send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(activity, FeedbackActivity.class)
									.putExtra(Constants.EXTRA_SCREENSHOT_FILENAME, finalScreenshotFile)
									.putExtra(Constants.EXTRA_APP_DETAIL_BUNDLE, generateExtraInfo(activity))
									.putExtra(Constants.EXTRA_APP_ADDITIONAL_BUNDLE, getAppDetails(callback)));
						}
					})
					.setNeutralButton(R.string.feedback_alert_status, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(new Intent(activity, StatusActivity.class));
						}
					})
					.setNegativeButton(R.string.feedback_alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(shakeFeedback != null){
								shakeFeedback.resetState();
							}
						}
					})
					.setCancelable(false)
					.show();
		}else{
			// Without the dialog, FeedbackActivity opens at once with the same three extras.
			activity.startActivity(new Intent(activity, FeedbackActivity.class)
					.putExtra(Constants.EXTRA_SCREENSHOT_FILENAME, screenshotFilename)
					.putExtra(Constants.EXTRA_APP_DETAIL_BUNDLE, generateExtraInfo(activity))
					.putExtra(Constants.EXTRA_APP_ADDITIONAL_BUNDLE, getAppDetails(callback)));
		}
	}

	/**
	 * Deletes only the direct entries of dir and ignores each delete's result. A missing directory
	 * gives a null listing and is skipped.
	 */
	private static void clearDirectory(File dir){
		try{
			File[] files = dir.listFiles();
			if(files!=null){
				for(File f : files){
					f.delete();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public boolean hasSensor() {
		return linearSensor != null;
	}

	/**
	 * A new zero-filled array replaces the samples, so old readings cannot add to the next check.
	 */
	private void resetState() {
		this.sensorWindow = new float[3 * WINDOW_SIZE];
		this.windowPosition = 0;
		this.triggeredDialog = false;
	}

	/**
	 * Sums the x, y and z absolute differences between each pair of adjacent slots in array order:
	 * five pairs, with no wrap from slot 5 to slot 0. For example, x alternating 0 and 20 across
	 * the slots (y and z zero) gives 5 x 20 = 100, which is not above 100. Alternating 0 and 21
	 * gives 105, which triggers.
	 */
	private boolean checkThreshold() {
		float value = 0f;
		for(int i=3; i<sensorWindow.length; i+=3){
			value += Math.abs(sensorWindow[i-3]-sensorWindow[i])+Math.abs(sensorWindow[i-2]-sensorWindow[i+1])+Math.abs(sensorWindow[i-1]-sensorWindow[i+2]);
		}
		return value > sensorThreshold;
	}

	/**
	 * Host calls this when the feedback screen closes, clearing the window and the latch so a new
	 * shake is detected.
	 */
	public void feedbackDismissed() {
		resetState();
	}

	/**
	 * Returns null when no callback is set; otherwise the callback fills a fresh bundle at the
	 * moment the feedback screen is opened.
	 */
	private static Bundle getAppDetails(ExtraDetailsCallback callback) {
		Bundle details = null;
		if(callback != null){
			details = new Bundle();
			callback.getExtraDetails(details);
		}
		return details;
	}

	/**
	 * The App_Name and Build_Number keys set here are the same fields StatusDetailFragment uses to
	 * query stored feedback. Build_Number is stored as a decimal string.
	 */
	private static Bundle generateExtraInfo(Activity activity){
		Bundle extras = new Bundle();
		extras.putString("Platform", "Android");
		extras.putString("App_Name", getAppName(activity));
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			extras.putString("App_Version", info.versionName);
			extras.putString("Build_Number", Integer.toString(info.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			//should never happen
			e.printStackTrace();
		}
		extras.putString("Device", getDeviceInfo());
		// Records the foreground activity as its short component name, package plus class.
		extras.putString("Activity", activity.getComponentName().flattenToShortString());
		extras.putString("Memory", getMemoryInfo(activity));
		extras.putString("Time", new Timestamp(System.currentTimeMillis()).toString());

		return extras;
	}

	/**
	 * Returns the application's readable name
	 * @param context The application context
	 * @return A String containing the app's name
	 */
	public static String getAppName(Context context){
		PackageInfo info;
		String label = null;
		try {
			info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A labelRes of 0 means there is no string resource to resolve, so the package name is
			// used as the label.
			if(info.applicationInfo.labelRes != 0){
				label = context.getString(info.applicationInfo.labelRes);
			}else{
				label = context.getPackageName();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			label = context.getPackageName();
		}
		return label;
	}

	private static String getDeviceInfo(){
		// Gives a string such as "maker device model - Android release API level".
		return android.os.Build.MANUFACTURER+" "+android.os.Build.DEVICE+" "+android.os.Build.MODEL+" - Android "+android.os.Build.VERSION.RELEASE+" API"+android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Shorthand method to get the current memory usage of the app.
	 * On Android 4.1 and above the total system memory is included as well.
	 *
	 * @param context the application context
	 * @return a string containing the current and total memory allocated and used
	 */
	private static String getMemoryInfo(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			return getMemoryInfo16(context);
		}else{
			return getMemoryInfoCompat(context);
		}
	}

	/**
	 * Heap figures are in kilobytes. The system figures are in megabytes (1048576 = 1024 x 1024),
	 * so an availMem of 524288000 prints as 500m. A trailing L marks the low-memory flag.
	 */
	private static String getMemoryInfoCompat(Context context){
		Runtime run = Runtime.getRuntime();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager actMan = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		actMan.getMemoryInfo(info);
		return "Runtime: "+(run.freeMemory()/1024)+"/"+(run.totalMemory()/1024)+"k Max: "+(run.maxMemory()/1024)+"k" +
				" - SYS: "+(info.availMem/1048576)+"m - "+(info.threshold/1048576)+"m "+(info.lowMemory?"L":"");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static String getMemoryInfo16(Context context){
		Runtime run = Runtime.getRuntime();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager actMan = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		actMan.getMemoryInfo(info);
		// Same layout as getMemoryInfoCompat but with total system memory after the available
		// amount, e.g. 500m/2048m.
		return "Runtime: "+(run.freeMemory()/1024)+"/"+(run.totalMemory()/1024)+"k Max: "+(run.maxMemory()/1024)+"k" +
				" - SYS: "+(info.availMem/1048576)+"m/"+(info.totalMem/1048576)+"m - "+(info.threshold/1048576)+"m "+(info.lowMemory?"L":"");
	}

	public void setThreshold(float threshold) {
		// Negative values are clamped to 0. The new limit applies from the next sensor reading.
		this.sensorThreshold = Math.max(0f, threshold);
	}

	/**
	 * Implemented by the host app to add its own key/value details to the bundle sent with each
	 * report.
	 */
	public static interface ExtraDetailsCallback {
		public void getExtraDetails(Bundle extras);
	}
}
