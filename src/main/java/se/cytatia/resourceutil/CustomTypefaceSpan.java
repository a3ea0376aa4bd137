package se.cytatia.resourceutil;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that applies a given Typeface instance.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    /**
     * family is only passed to the superclass; drawing and measuring always use the given
     * Typeface.
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        this.typeface = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, this.typeface);
    }

    /**
     * Applied for measuring as well as drawing, so the measured width matches the drawn text.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, this.typeface);
    }

    /**
     * Sets the typeface on the paint, faking bold and italic that the
     * paint's previous typeface had but the new one lacks.
     *
     * @param paint the paint to update
     * @param tf the typeface to apply
     */
    private static void applyTypeface(Paint paint, Typeface tf) {
        int oldStyle;
        Typeface typeface = paint.getTypeface();
        if (typeface == null) {
            oldStyle = 0;
        } else {
            oldStyle = typeface.getStyle();
        }

        // Styles the old typeface had and the new one lacks. Old BOLD_ITALIC (3) with new NORMAL
        // (0) gives 3, so both bold and skew are faked. A null old typeface counts as style 0.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
