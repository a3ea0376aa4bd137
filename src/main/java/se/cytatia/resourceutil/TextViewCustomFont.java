/*
 * Text view that, when built from XML attributes, reads a customFont attribute and sets one of
 * four typefaces from FontUtils whose name matches exactly. A missing or unmatched name leaves the
 * default typeface. The code-only constructor passes null, so it never changes the font.
 */
package se.cytatia.resourceutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Textview that replaces the font of the text if specified in a custom font tag.
 *
 */
public class TextViewCustomFont extends TextView {

    public TextViewCustomFont(Context context) {
        super(context);
        // With null attributes applyCustomFont does nothing.
        applyCustomFont(null);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        // isInEditMode is true in the layout editor preview, where this constructor skips the font
        // lookup.
        if (!isInEditMode())
            applyCustomFont(attrs);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(attrs);
    }

    private void applyCustomFont(AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray attributeArray = getContext().obtainStyledAttributes(
                    attributeSet, R.styleable.CustomFont);
            final String fontName = attributeArray.getString(R.styleable.CustomFont_customFont);
            // Calling equals on the literal keeps a null fontName, from an absent attribute, from
            // throwing; matching is case-sensitive.
            if ("FGBook".equals(fontName))
                setTypeface(FontUtils.getFGBook(getContext()));
            else if ("FGMedium".equals(fontName))
                setTypeface(FontUtils.getFGMedium(getContext()));
            else if ("FGCondensed".equals(fontName))
                setTypeface(FontUtils.getFGCondensed(getContext()));
            else if ("arial".equals(fontName))
                setTypeface(FontUtils.getArial(getContext()));

            // Returns the TypedArray for reuse once the name has been read, whether or not a font
            // matched.
            attributeArray.recycle();
        }
    }
}
