/*
 * Draws a selection indicator under the child tab views of this horizontal LinearLayout, plus a
 * one-pixel underline across its full width. Scrolling calls onPageScrolled with the current
 * position and fraction, which are stored and trigger a redraw. onDraw then slides the indicator
 * toward the next tab and blends its color. Colors come from a custom TabColorizer when one is
 * set, otherwise from the built-in SimpleTabColorizer. Setting colors directly clears the custom
 * one.
 */
package net.evlaro.android.tab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import net.evlaro.android.R;

public class SlidingTabStrip extends LinearLayout {

    /**
     * Half the indicator bar's thickness in pixels: 3dp scaled by screen density and truncated, so
     * at density 2 it is 6 px.
     */
    private final int indicatorHalfThickness = (int)(3*getResources().getDisplayMetrics().density);
    private final Paint indicatorPaint;
    private final Paint bottomBorderPaint;

    private final SimpleTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customTabColorizer;

    private int selectedPosition;
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, so without this neither the indicator nor the
        // underline would be painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);

        int themeForegroundColor = outValue.data;

        defaultColorizer = new SimpleTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF33B5E5);
        context.getTheme().resolveAttribute(R.attr.row_divider, outValue, true);
        final int themeDividerColor = outValue.data;

        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(themeDividerColor);

        indicatorPaint = new Paint();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customTabColorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }

    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null ? customTabColorizer : defaultColorizer;

        // Thick indicator for the selected item
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);

            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while partway toward a following tab. On the last tab, or
            // at offset 0, the indicator matches the selected child's bounds exactly.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The next tab's color is weighted by the offset. At offset 0.25, a red
                    // channel of 200 for the next tab and 100 for the current one gives
                    // 200*0.25+100*0.75 = 125.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges are interpolated linearly: a current left of 0, a next left of 100
                // and an offset of 0.25 give a left of 25. The int cast truncates toward zero.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            indicatorPaint.setColor(color);

            // The bar rises twice indicatorHalfThickness from the bottom edge. It is drawn before
            // the underline, so the underline paints over its bottom pixel row.
            canvas.drawRect(left, height - indicatorHalfThickness * 2, right, height, indicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - 1, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Blends {@code color1} and {@code color2}, weighting {@code color1} by {@code ratio}.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Each channel is mixed separately and truncated. Alpha is not carried over, because
        // Color.rgb always returns a fully opaque color.
        final float inverseRatio = 1f - ratio;
        float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // The position wraps modulo the array length, so with two colors position 5 uses index
            // 1 and the colors repeat across tabs.
            return indicatorColors[position % indicatorColors.length];
        }

        void setIndicatorColors(int... colors) {
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
