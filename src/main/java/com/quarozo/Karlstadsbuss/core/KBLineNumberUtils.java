package com.quarozo.Karlstadsbuss.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.resourceutil.BusLineInfo;

/**
 * Adds custom made line number icons with the correct size and colors.
 */
public final class KBLineNumberUtils {

    // Icon types.
    public static final int INT_ICON_TYPE = 0;
    public static final int INFO_INT_ICON_TYPE = 1;
    public static final int DETAILED_INT_ICON_TYPE = 2;
    public static final int STRING_ICON_TYPE = 3;
    public static final int DETAILED_STRING_ICON_TYPE = 4;

    /**
     * Do not instantiate.
     */
    private KBLineNumberUtils() {
    }

    /**
     * Creates layout parameters for the {@link TextView} containing the line icon. The view width
     * and height must be equal to get a square icon.
     *
     * @param viewSize The view width and height that will be set.
     * @return Layout parameters.
     */
    private static GridLayout.LayoutParams createSquareLayoutParams(int viewSize) {
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.height = viewSize;
        layoutParams.width = viewSize;
        return layoutParams;
    }

    /**
     * Creates layout parameters for the {@link TextView} containing the line icon. The view width
     * and height and the gravity must be set to get a square icon.
     *
     * @param viewSize The view width and height.
     * @param gravity  The gravity which will be applied.
     * @return Layout parameters.
     */
    private static GridLayout.LayoutParams createGravityLayoutParams(int viewSize, int gravity) {
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
        layoutParams.setGravity(gravity);
        layoutParams.height = viewSize;
        layoutParams.width = viewSize;
        return layoutParams;
    }

    /**
     * Returns the icon size.
     *
     * @param context   For resources.
     * @param iconCount Amount of icons to generate.
     * @param iconType  Icon type.
     * @return Icon size.
     */
    private static int getIconSize(Context context, int iconCount, int iconType) {
        // Sizes are in dp and are converted by DeviceUtils.getRealIconSize. For INT_ICON_TYPE, up
        // to four icons get 25 dp and five or more shrink to 17 dp.
        int sizeDp;
        switch (iconType) {
            case INT_ICON_TYPE:
                sizeDp = iconCount < 5 ? 25 : 17;
                break;
            case INFO_INT_ICON_TYPE:
                // Screens above 240 dpi get the larger size.
                sizeDp = context.getResources().getDisplayMetrics().densityDpi > 240 ? 26 : 22;
                break;
            case DETAILED_INT_ICON_TYPE:
                sizeDp = context.getResources().getDisplayMetrics().densityDpi > 240 ? 23 : 19;
                break;
            case STRING_ICON_TYPE:
                // One or two icons give 18 dp, three or four give 21 dp, and five or more give 24
                // dp. String icons grow with the count, unlike the int icons.
                sizeDp = iconCount < 5 ? iconCount < 3 ? 18 : 21 : 24;
                break;
            case DETAILED_STRING_ICON_TYPE:
                // This follows the same steps as STRING_ICON_TYPE with larger sizes: 18, 22 and 26
                // dp.
                sizeDp = iconCount < 5 ? iconCount < 3 ? 18 : 22 : 26;
                break;
            default:
                // An unknown type yields 0 dp, which is still passed to getRealIconSize.
                sizeDp = 0;
                break;
        }
        return (int) DeviceUtils.getRealIconSize(sizeDp, context);
    }

    /**
     * Parses the line number into an int.
     *
     * @param lineNumber The line number.
     * @return A parsed line number or identifier
     */
    private static int parseLineNumber(String lineNumber) {
        try {
            // Numeric strings such as "7" become their value.
            return Integer.parseInt(lineNumber);
        } catch (NumberFormatException e) {
            // Non-numeric names map to negative identifiers: "Gång" gives -10 and anything else
            // gives -20. A null entry fails parseInt and then throws NullPointerException on
            // equals.
            return lineNumber.equals("Gång") ? -10 : -20;
        }
    }

    /**
     * Adds a line icon to the layout.
     *
     * @param context    For resources.
     * @param layout     {@link GridLayout} in which the icons will be added to.
     * @param lineNumber The line number.
     * @param iconSize   Icon size.
     */
    private static void addLineIcon(Context context, GridLayout layout, int lineNumber, int iconSize) {
        TextView text = new TextView(context);
        // Negative identifiers from parseLineNumber are passed through unchanged.
        BusLineInfo.addLineNumberIcon(text, lineNumber);
        layout.addView(text, createSquareLayoutParams(iconSize));
    }

    private static void addLineIconWithGravity(Context context, GridLayout layout, int lineNumber,
                                               int iconSize, int gravity) {
        TextView text = new TextView(context);
        BusLineInfo.addLineNumberIcon(text, lineNumber);
        layout.addView(text, createGravityLayoutParams(iconSize, gravity));
    }

    /**
     * Adds a collection of line number icons to the {@link GridLayout}.
     *
     * @param context     For resources.
     * @param layout      The {@link GridLayout} to add icons to.
     * @param lineNumbers The line numbers.
     */
    public static void addLineIcons(Context context, GridLayout layout, int[] lineNumbers) {
        // Existing icons are removed first, so repeated calls replace the icons rather than append
        // to them.
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        // The size depends on the full array length. An empty array adds nothing.
        int iconSize = getIconSize(context, lineNumbers.length, INT_ICON_TYPE);
        for (int lineNumber : lineNumbers) {
            addLineIconWithGravity(context, layout, lineNumber, iconSize, Gravity.CENTER);
        }
    }

    /**
     * Adds a collection of line number icons to the {@link GridLayout}.
     *
     * @param context     For resources.
     * @param layout      The {@link GridLayout} to add icons to.
     * @param lineNumbers The line numbers.
     */
    public static void addLineInfoIcons(Context context, GridLayout layout, int[] lineNumbers) {
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        int iconSize = getIconSize(context, lineNumbers.length, INFO_INT_ICON_TYPE);
        for (int lineNumber : lineNumbers) {
            addLineIconWithGravity(context, layout, lineNumber, iconSize, Gravity.CENTER);
        }
    }

    /**
     * Adds a collection of detailed line number icons to the {@link GridLayout}.
     *
     * @param context     For resources.
     * @param layout      The {@link GridLayout} to add icons to.
     * @param lineNumbers The line numbers.
     */
    public static void addLineDetailedIcons(Context context, GridLayout layout, int[] lineNumbers) {
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        // Detailed icons are added without gravity, unlike the other variants.
        int iconSize = getIconSize(context, lineNumbers.length, DETAILED_INT_ICON_TYPE);
        for (int lineNumber : lineNumbers) {
            addLineIcon(context, layout, lineNumber, iconSize);
        }
    }

    /**
     * Adds a collection of string based line number icons to the {@link GridLayout}.
     *
     * @param context     For resources.
     * @param layout      The {@link GridLayout} to add icons to.
     * @param lineNumbers The string based line numbers.
     */
    public static void addLineIcons(Context context, GridLayout layout, String[] lineNumbers) {
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        int iconSize = getIconSize(context, lineNumbers.length, STRING_ICON_TYPE);
        for (String lineNumber : lineNumbers) {
            addLineIconWithGravity(context, layout, parseLineNumber(lineNumber), iconSize, Gravity.CENTER);
        }
    }

    /**
     * Adds a collection of detailed string based line number icons to the {@link GridLayout}.
     *
     * @param context     For resources.
     * @param layout      The {@link GridLayout} to add icons to.
     * @param lineNumbers The string based line numbers.
     */
    public static void addLineDetailedIcons(Context context, GridLayout layout, String[] lineNumbers) {
        if (layout.getChildCount() > 0) {
            layout.removeAllViews();
        }
        int iconSize = getIconSize(context, lineNumbers.length, DETAILED_STRING_ICON_TYPE);
        for (String lineNumber : lineNumbers) {
            addLineIcon(context, layout, parseLineNumber(lineNumber), iconSize);
        }
    }
}
