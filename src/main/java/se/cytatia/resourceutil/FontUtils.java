/*
 * Loads four bundled font files from the app's assets on first request and caches each Typeface in
 * a static field, so later calls return the same object. The identifier strings are the values
 * ButtonCustomFont compares against its customFont attribute.
 */
package se.cytatia.resourceutil;

import android.content.Context;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

public class FontUtils {

    public static final String FG_BOOK_IDENTIFIER = "FGBook";
    public static final String FG_MEDIUM_IDENTIFIER = "FGMedium";
    public static final String FG_CONDENSED_IDENTIFIER = "FGCondensed";
    public static final String ARIAL = "arial";

    private static Typeface fgBookTypeface;
    private static Typeface fgMediumTypeface;
    private static Typeface fgCondensedTypeface;
    private static Typeface arialTypeface;

    /**
     * The density check runs on every call, before the cache is read, so the result depends on the
     * context passed in. On mdpi screens the book file is never loaded; any other density loads
     * the book typeface once and reuses it.
     */
    public static Typeface getFGBook(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Falls back to FGMedium on mdpi screens
        if(metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            return getFGMedium(context);
        }
        if (fgBookTypeface == null) {
            // If createFromAsset throws, the field stays null and the next call tries to load the
            // file again; the other getters behave the same way.
            fgBookTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/franklin_gothic_book.ttf");
        }
        return fgBookTypeface;
    }
    public static Typeface getFGMedium(Context context) {
        if (fgMediumTypeface == null) {
            fgMediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/franklin_gothic_medium.ttf");
        }
        return fgMediumTypeface;
    }

    public static Typeface getFGCondensed(Context context) {
        if (fgCondensedTypeface == null) {
            fgCondensedTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/franklin_gothic_condensed.ttf");
        }
        return fgCondensedTypeface;
    }

    public static Typeface getArial(Context context) {
        if (arialTypeface == null) {
            arialTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/arial.ttf");
        }
        return arialTypeface;
    }
}
