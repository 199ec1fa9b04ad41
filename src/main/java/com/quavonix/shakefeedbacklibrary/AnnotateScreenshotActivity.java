/*
 * Shows a screenshot file in an AnnotationView so the user can draw on it, then returns the saved
 * annotated image path to the caller. The source path and any earlier annotated path come in as
 * intent extras, and a missing source file ends the activity with a toast. Both the Done menu item
 * and the back key (when something has been drawn) save through the view. On a successful save,
 * the new path is returned under EXTRA_ANNOTATED_SCREENSHOT_FILENAME together with
 * RESULT_ANNOTATE_SUCCESSFUL.
 */
package com.quavonix.shakefeedbacklibrary;

import net.evlaro.android.R;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quavonix.shakefeedbacklibrary.widget.AnnotationView;

import java.io.File;

public class AnnotateScreenshotActivity extends SherlockFragmentActivity {
	public static final int REQUEST_ANNOTATION_CODE = 0x36;

	/**
	 * Result code set only after saveAnnotation returns a non-empty path; the intent it is paired
	 * with carries that path.
	 */
	public static final int RESULT_ANNOTATE_SUCCESSFUL = 0x38;

	/**
	 * Path of the raw screenshot read from the launching intent.
	 */
	public String screenShotFile;
	/**
	 * Starts as the earlier annotated path from the intent, which may be null, and is replaced by
	 * whatever saveAnnotation returns.
	 */
	public String annotatedScreenshot;

	public AnnotationView screenShotView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.annotate_activity);
		setTitle(R.string.annotate_title);

		screenShotFile = getIntent().getStringExtra(Constants.EXTRA_SCREENSHOT_FILENAME);
		// Covers both an absent extra and a path whose file has been removed, such as after the
		// cache directory was cleared.
		if(screenShotFile == null || !new File(screenShotFile).exists()){
			Log.e("AnnotateScreenshot", "Could not find screenshot!");
			Toast.makeText(this, "Could not load screenshot!", Toast.LENGTH_SHORT).show();
			finish();
		}
		annotatedScreenshot = getIntent().getStringExtra(Constants.EXTRA_ANNOTATED_SCREENSHOT_FILENAME);

		screenShotView = (AnnotationView)findViewById(R.id.screenshot_view);
		// Both paths go to the view together, so an earlier annotation can be shown over the raw
		// screenshot.
		screenShotView.setScreenshot(screenShotFile, annotatedScreenshot);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.annotate, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Clear only wipes the drawn overlay; nothing is saved and no result is set.
		if(item.getItemId() == R.id.menu_clear){
			screenShotView.clearOverlay();
			Toast.makeText(this, "Cleared", Toast.LENGTH_SHORT).show();
			result = true;
		}else if(item.getItemId() == R.id.menu_done){
			annotatedScreenshot = screenShotView.saveAnnotation(this);
			// A null or empty path means the save failed: no result is set and the activity stays
			// open, but the item still counts as handled.
			if(annotatedScreenshot != null && annotatedScreenshot.length() > 0){
				Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
				setResult(RESULT_ANNOTATE_SUCCESSFUL, new Intent().putExtra(Constants.EXTRA_ANNOTATED_SCREENSHOT_FILENAME, annotatedScreenshot));
				finish();
			}
			result = true;
		}else{
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// With annotations present, back saves and finishes like Done. If that save fails, the key
		// press is swallowed and the activity stays. Without annotations, back behaves normally
		// and no result is set, so the caller gets Android's default canceled result.
		if(screenShotView.hasAnnotations()){
			annotatedScreenshot = screenShotView.saveAnnotation(this);
			if(annotatedScreenshot != null && annotatedScreenshot.length() > 0){
				Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
				setResult(RESULT_ANNOTATE_SUCCESSFUL, new Intent().putExtra(Constants.EXTRA_ANNOTATED_SCREENSHOT_FILENAME, annotatedScreenshot));
				finish();
			}
		}else{
			super.onBackPressed();
		}
	}
}
