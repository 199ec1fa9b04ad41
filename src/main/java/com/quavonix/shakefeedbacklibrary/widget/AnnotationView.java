/*
 * Keeps two bitmaps of the same size: the decoded screenshot, and a transparent overlay that
 * strokes are painted into in the screenshot's own pixel coordinates. onDraw scales both by one
 * factor into the top-left corner, and onTouchEvent divides touch positions by that factor, so
 * strokes line up with the image at any view size. saveAnnotation merges the overlay onto a copy
 * of the screenshot at full resolution. hasAnnotations reports whether any stroke was drawn since
 * the last load or clear.
 */
package com.quavonix.shakefeedbacklibrary.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a screenshot scaled into the view and lets the user draw red strokes over it; the strokes
 * and the screenshot are saved together as a new PNG.
 */
public class AnnotationView extends View {
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap screenshot;
    private Bitmap overlay;
    private Canvas overlayCanvas;
    private final Path path = new Path();
    private boolean annotated = false;

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setColor(Color.RED);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(8f);
        stroke.setStrokeCap(Paint.Cap.ROUND);
    }

    /** Shows screenshotFile, with the earlier annotated copy instead where there is one. */
    public void setScreenshot(String screenshotFile, String annotatedFile) {
        String file = annotatedFile != null && new File(annotatedFile).exists() ? annotatedFile : screenshotFile;
        screenshot = file != null ? BitmapFactory.decodeFile(file) : null;
        if (screenshot != null) {
            // The overlay matches the image size, not the view's, so strokes keep the image's full
            // resolution.
            overlay = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight(), Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlay);
        }
        annotated = false;
        invalidate();
    }

    public void clearOverlay() {
        if (overlay != null) overlay.eraseColor(Color.TRANSPARENT);
        annotated = false;
        invalidate();
    }

    public boolean hasAnnotations() {
        return annotated;
    }

    /** Writes screenshot and strokes to the cache; returns the file's path, or null on failure. */
    public String saveAnnotation(Context context) {
        if (screenshot == null) return null;
        Bitmap out = screenshot.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(out).drawBitmap(overlay, 0, 0, null);
        // Saves into a shakefeedback folder under the app's cache directory, creating the folder
        // if needed.
        File file = new File(new File(context.getCacheDir(), "shakefeedback"), "annotated-" + (System.currentTimeMillis() / 1000) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return file.toString();
        } catch (IOException e) {
            return null;
        }
    }

    private float scale() {
        // Fit factor that keeps the aspect ratio. For example, a 1080x1920 image in a 540x800 view
        // gives min(0.5, 0.4167) = 0.4167.
        return screenshot == null ? 1f : Math.min(getWidth() / (float) screenshot.getWidth(), getHeight() / (float) screenshot.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (screenshot == null) return;
        Rect target = new Rect(0, 0, (int) (screenshot.getWidth() * scale()), (int) (screenshot.getHeight() * scale()));
        canvas.drawBitmap(screenshot, null, target, null);
        canvas.drawBitmap(overlay, null, target, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A zero scale, when the view has no width or height, would make the division below
        // infinite, so touches are ignored then.
        if (overlay == null || scale() == 0) return false;
        float x = event.getX() / scale(), y = event.getY() / scale();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each down starts a new path. Earlier strokes stay because they are already
                // painted into overlay.
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                overlayCanvas.drawPath(path, stroke);
                annotated = true;
                invalidate();
                break;
        }
        // Returning true claims the gesture, so move events keep arriving after the down.
        return true;
    }
}
