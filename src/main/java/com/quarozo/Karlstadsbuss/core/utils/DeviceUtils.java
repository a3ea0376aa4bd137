package com.quarozo.Karlstadsbuss.core.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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

/**
 * Class to store utility methods related to
 * the devices hardware.
 */
public class DeviceUtils {

	/**
	 * Returns the screen dimensions of the current device
	 * @return Nice point with X and Y coordinates.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static Point getScreenDimens(Context cntx){
		Point ret = new Point();
		// cntx must be an Activity, or the cast throws ClassCastException.
		WindowManager wm = ((Activity) cntx).getWindowManager();
		int x, y;
		// From API 11 on, getSize is used; older devices fall back to the deprecated getWidth and
		// getHeight. Both give pixels.
		if (Build.VERSION.SDK_INT >= 11){
			wm.getDefaultDisplay().getSize(ret);
			x = ret.x;
			y = ret.y;
		}else{
			Display display = wm.getDefaultDisplay();
			x = display.getWidth();
			y = display.getHeight();
		}

		return new Point(x, y);
	}
	
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline, so at densityDpi 480 a value of 10 dp gives 30 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// This is the inverse of convertDpToPixel: 30 px at 480 dpi gives 10 dp.
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}
	/**
	 * Calculates the actual size of an icon adjusted to the resolution of the screen. <br>i.e for if the size on a 320 screen
	 * should be 16 pixels, the icons size on a 1920 screen should be 96 pixels), this method will return this last number 96. 
	 * @param baseSize How large the icon should be on a normal screen
	 * @return The size it should be on this screen.
	 */
	public static float getRealIconSize(float baseSize, Context cntx){
		// density is the display scale relative to 160 dpi, so a baseSize of 16 at density 3.0
		// gives 48.
		return baseSize * cntx.getResources().getDisplayMetrics().density;
	}

	/* Returns the action bar height in pixels, or 0 if it can't be resolved */
	public static int getActionBarHeight(Context cxt){
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// If the theme has no actionBarSize attribute, the height stays 0.
		if (cxt.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
	        actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,cxt.getResources().getDisplayMetrics());
		}  
		return actionBarHeight;
	}

	/**
	 * Every sibling of the content view is moved. With ABSize 56, a translationY of -56 or less
	 * hides the view. A translationY of -20 keeps it visible and shifts it 20 px up. Below API 11
	 * only the visibility changes.
	 */
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static void setActionBarTranslation(Activity activity,
			float translationY) {

		// Figure out the actionbarsize
		int ABSize = getActionBarHeight(activity);

		// A hack to find the parent ViewGroup that the ActionBar is part of.
		ViewGroup content = ((ViewGroup) activity
				.findViewById(android.R.id.content).getParent());

		// Iterate over all the elements in the ViewGroup
		int children = content.getChildCount();
		for (int i = 0; i < children; i++) {

			// Get the Nth View
			View v = content.getChildAt(i);

			// Check to make sure we aren't trying to relocate the content
			// View.
			if (v.getId() != android.R.id.content) {

				// Are we about to push the ActionBar outside its confined
				// space?
				if (translationY <= -ABSize) {

					// Yes, the ActionBar is just about to disappear, so make it
					// invisible
					v.setVisibility(View.GONE);

				} else {

					// Make sure the actionbar is visible
					v.setVisibility(View.VISIBLE);

					// If we got here, then we can actually move the ActionBar
					
					if(Build.VERSION.SDK_INT >= 11){
						v.setTranslationY(translationY);
					}
					
				}

			}
		}
	}
	
	/**
	 * Hide the virtual keyboard from current view of an activity
	 */
	public static void hideKeyboard(final Activity activity) {
		// With no focused view there is no window token to hide the keyboard from.
		if (activity.getCurrentFocus() == null) return;
		new AsyncTask<Object, Object, Object>(){
			@Override
			protected Object doInBackground(Object... arg0) {
				final InputMethodManager inputMgr = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The service lookup runs on the background thread, while the hide call is posted
				// back to the UI thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						inputMgr.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
					}
				});
				return null;
			}
			
		}.execute();
	}
	
}
