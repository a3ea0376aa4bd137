/*
 * Button that reads the customFont layout attribute and applies the FontUtils typeface whose
 * identifier matches its value.
 */
package se.cytatia.resourceutil;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button class which takes a "customFont" attribute in the xml
 * so that you can declare font in the layout.xml.
 */
public class ButtonCustomFont extends Button {

    public ButtonCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(attrs);
    }

    /**
     * This constructor skips the font while the layout editor is rendering the view.
     */
    public ButtonCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            applyCustomFont(attrs);
        }
    }

    /**
     * No attributes exist here, so the default typeface is kept.
     */
    public ButtonCustomFont(Context context) {
        super(context);
        applyCustomFont(null);
    }

    /**
     * A missing or unrecognised value leaves the typeface unchanged. The TypedArray is recycled
     * once it has been read.
     */
    private void applyCustomFont(AttributeSet inAttrs) {
        if (inAttrs != null) {
            TypedArray typedAttributeArray = getContext().obtainStyledAttributes(inAttrs, R.styleable.CustomFont);
            // getString returns null when the attribute is absent; calling equals on the constant
            // handles that without a null check.
            String fontFileName = typedAttributeArray.getString(R.styleable.CustomFont_customFont);
            if(FontUtils.FG_BOOK_IDENTIFIER.equals(fontFileName)){
                setTypeface(FontUtils.getFGBook(getContext()));
            }
            else if(FontUtils.FG_MEDIUM_IDENTIFIER.equals(fontFileName)){
                setTypeface(FontUtils.getFGMedium(getContext()));
            }
            else if(FontUtils.FG_CONDENSED_IDENTIFIER.equals(fontFileName)){
                setTypeface(FontUtils.getFGCondensed(getContext()));
            }
            typedAttributeArray.recycle();
        }
    }

}
