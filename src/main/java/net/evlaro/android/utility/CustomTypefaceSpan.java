/*
 * Installs a given Typeface on the text paint during both measuring and drawing, so measured
 * widths match what is rendered. Any bold or italic style that the paint's previous typeface had
 * but the new one lacks is simulated with fake bold or a text skew.
 */
package net.evlaro.android.utility;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A span which changes the typeface to a custom typeface.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    /**
     * The new typeface.
     */
    private final Typeface typeface;

    /**
     * Constructs a new CustomTypefaceSpan.
     * @param family the font family passed to TypefaceSpan
     * @param typeface the font to assign to the text
     */
    public CustomTypefaceSpan(final String family, final Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyCustomTypeFace(paint, this.typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, this.typeface);
    }
    /**
     * Apply the custom typeface to the Paint. Styles of the old typeface that the new one lacks
     * are faked.
     * @param paint the Paint to use
     * @param typeface the new typeface
     */
    private static void applyCustomTypeFace(final Paint paint,
                                            final Typeface typeface) {
        final int oldStyle;
        final Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the styles present before but missing now. An old BOLD_ITALIC (3) with a new BOLD
        // (1) gives 3 & ~1 = 2, ITALIC, so only the skew is applied. A null old typeface counts as
        // style 0, so nothing is faked.
        final int fakeStyle = oldStyle & ~typeface.getStyle();
        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(typeface);
    }
}
