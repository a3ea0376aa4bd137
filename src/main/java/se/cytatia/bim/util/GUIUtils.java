package se.cytatia.bim.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import se.cytatia.kbcore.utils.DeviceUtils;

/**
 * Screen helpers for the ticket views.
 */
public class GUIUtils {

	public static float convertDpToPixel(float dp, Context context) {
		return DeviceUtils.convertDpToPixel(dp, context);
	}

	/**
	 * True for large and xlarge screens.
	 */
	public static boolean isTablet(Activity activity) {
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Converts a size in the given TypedValue unit (e.g. COMPLEX_UNIT_SP) to pixels.
	 */
	public static int getPixels(int unit, float size) {
		return (int) TypedValue.applyDimension(unit, size, Resources.getSystem().getDisplayMetrics());
	}

	/**
	 * The default display's size in pixels, under the keys "width" and "height".
	 */
	public static Map<String, Integer> getDefaultDisplay(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		Map<String, Integer> display = new HashMap<String, Integer>();
		display.put("width", size.x);
		display.put("height", size.y);
		return display;
	}
}
