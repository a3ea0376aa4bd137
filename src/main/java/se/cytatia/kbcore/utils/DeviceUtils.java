/*
 * Static Android helpers for screen size, dp and pixel conversion, action bar height and offset,
 * and hiding the soft keyboard. setActionBarTranslation calls getActionBarHeight to decide when
 * the bar siblings of the content view are hidden; the other methods stand alone.
 */
package se.cytatia.kbcore.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtils {

	@SuppressLint("NewApi")
	public static Point getScreenDimens(Context context) {
		Point screenSize = new Point();

		int width = 0;
		int height = 0;

		// The context must be an Activity, or this cast throws ClassCastException.
		WindowManager windowManager = ((Activity) context).getWindowManager();

		// API 11 and above fill the Point through getSize; older releases read the deprecated
		// getWidth and getHeight instead.
		if (Build.VERSION.SDK_INT >= 11) {
			windowManager.getDefaultDisplay().getSize(screenSize);

			width = screenSize.x;
			height = screenSize.y;
		} else {
			Display display = windowManager.getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
		}

		screenSize = new Point(width, height);

		return screenSize;
	}

	/**
	 * @param context The application resources
	 * @param dp Converts this amount of dp to pixels
	 * @return The amount of pixels
	 */
	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// densityDpi divided by 160 is the scale against the 160 dpi baseline; at 480 dpi the
		// factor is 3, so 10 dp gives 30 px.
		float pixels = dp * (metrics.densityDpi / 160f);
		return pixels;
	}

	/**
	 * @param context The application resources
	 * @param px How many pixels to convert to dp
	 * @return The amount of dp
	 */
	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Inverse of convertDpToPixel: at 480 dpi, 30 px gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static float getRealIconSize(float originalDpSize, Context context) {
		// Multiplies by the density factor; at density 2.0 a 24 dp size gives 48.
		float scale = context.getResources().getDisplayMetrics().density;
		float scaledDp = originalDpSize * scale;
		return scaledDp;
	}

	public static int getActionBarHeight(Context context) {
		int actionBarHeight = 0;
		TypedValue typedValue = new TypedValue();

		// Stays 0 when the theme does not resolve actionBarSize.
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	public static void setActionBarTranslation(Activity activity, float visibility) {
		int actionBarHeight = getActionBarHeight(activity);
		// Every sibling of the content frame under its parent is treated as bar chrome and moved
		// or hidden.
		ViewGroup group = (ViewGroup) activity.findViewById(android.R.id.content).getParent();
		int children = group.getChildCount();
		for (int childCount = 0; childCount < children; childCount++) {
			View childAt = group.getChildAt(childCount);
			if (childAt.getId() != android.R.id.content) {
				// visibility is a Y offset in pixels; once it reaches minus the bar height, say
				// -56 for a 56 px bar, the bar is fully off screen and is set GONE rather than
				// translated.
				if (visibility <= -actionBarHeight) {
					childAt.setVisibility(View.GONE);
				} else {
					childAt.setVisibility(View.VISIBLE);
					if (Build.VERSION.SDK_INT >= 11) {
						childAt.setTranslationY(visibility);
					}
				}
			}
		}
	}

	/**
	 * Hides the on screen keyboard if it is visible
	 * @param activity that has the keyboard visible
	 */
	public static void hideKeyboard(final Activity activity) {
		final View focusedView = activity.getCurrentFocus();

		// The window token comes from the focused view, so without focus nothing is done.
		if (focusedView != null) {
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					// The hide call itself is posted back to the UI thread.
					final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
						}
					});

					return null;
				}
			}.execute();
		}
	}
}
