/*
 * A row for a captured screenshot, with a preview image and a checkbox whose state is kept in
 * enabled and passed on to an optional listener. Tapping the preview opens
 * AnnotateScreenshotActivity from the parent fragment. The holder listens to its own checkbox once
 * and forwards each change to checkListener, which every bind points at the current item. A reused
 * row therefore reports to the item last bound to it.
 */
package com.quavonix.shakefeedbacklibrary.list;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.quavonix.shakefeedbacklibrary.AnnotateScreenshotActivity;
import com.quavonix.shakefeedbacklibrary.Constants;
import net.evlaro.android.R;
import com.quaderix.fastlibrary.list.BaseFastItem;

public class ScreenshotItem extends BaseFastItem<ScreenshotItem.ScreenshotHolder> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String screenshot, annotated;
    private final Fragment parentFragment;
    private final CompoundButton.OnCheckedChangeListener enabledListener;
    /**
     * Starts checked. The checkbox is reset from this field on every bind, so the state survives a
     * row being recycled.
     */
    private boolean enabled = true;

    public ScreenshotItem(String screenshot, String annotatedScreenshot, Fragment fragment, CompoundButton.OnCheckedChangeListener enabledListener){
        super(R.layout.screen_item, false);
        this.screenshot = screenshot;
        this.annotated = annotatedScreenshot;
        this.parentFragment = fragment;
        this.enabledListener = enabledListener;
    }

    @Override
    public ScreenshotHolder createViewHolder(View view) {
        return new ScreenshotHolder(view);
    }

    @Override
    public void updateViewFromHolder(View view, ScreenshotHolder holder) {
        // BitmapDrawable decodes the image from a file path. The annotated file is shown when its
        // path is non-empty, and otherwise the original is shown.
        holder.screenPreview.setImageDrawable(new BitmapDrawable(view.getResources(), TextUtils.isEmpty(annotated)?screenshot:annotated));
        holder.screenPreview.setOnClickListener(this);
        // checkListener is pointed at this item before setChecked. If a reused row's checkbox
        // state differs, the change event it fires reaches this item, leaves enabled as it was and
        // is forwarded to enabledListener.
        holder.checkListener = this;
        holder.screenToggle.setChecked(enabled);
    }

    @Override
    public void onItemClick(Activity act, Fragment fragment) {
    }

    @Override
    public void onClick(View v) {
        // REQUEST_ANNOTATION_CODE identifies the annotation result in the parent fragment's
        // onActivityResult; both paths travel as extras so the annotator can resume from an
        // earlier annotation.
        parentFragment.startActivityForResult(
                new Intent(parentFragment.getActivity(), AnnotateScreenshotActivity.class)
                        .putExtra(Constants.EXTRA_SCREENSHOT_FILENAME, screenshot)
                        .putExtra(Constants.EXTRA_ANNOTATED_SCREENSHOT_FILENAME, annotated),
                AnnotateScreenshotActivity.REQUEST_ANNOTATION_CODE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The state is recorded even when no enabledListener was given.
        enabled = isChecked;
        if(enabledListener != null){
            enabledListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    public static class ScreenshotHolder implements CompoundButton.OnCheckedChangeListener {

        public CheckBox screenToggle;
        public ImageView screenPreview;
        public CompoundButton.OnCheckedChangeListener checkListener;

        public ScreenshotHolder(View v){
            screenPreview = (ImageView)v.findViewById( R.id.screenshot_item_image );
            screenToggle = (CheckBox)v.findViewById( R.id.screenshot_enabled );
            // Registered once when the holder is created. Item-specific handling goes through
            // checkListener, which stays null until the first bind.
            screenToggle.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(checkListener != null)
                checkListener.onCheckedChanged(buttonView, isChecked);
        }
    }
}
