package com.quarozo.Karlstadsbuss.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import se.cytatia.kbcore.utils.DeviceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BusStopListView extends ListView {

	public BusStopListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Hide the keyboard when the list is touched while it has items.
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false below leaves the touch to the list, so scrolling and clicks
				// still work. The context must be a KBCoreActivity or the cast fails.
				if (getAdapter() != null && getAdapter().getCount() != 0) {
					KBCoreActivity activity = (KBCoreActivity) getContext();
					DeviceUtils.hideKeyboard(activity);
				}
				return false;
			}
		});

	}

	/**
	 * Reaches the framework's private fling runnable by reflection to end a fling at once. Any
	 * failure, such as a renamed field or method, is swallowed, so the call then does nothing.
	 */
	public void stopScroll() {
		try {
			final Field f = AbsListView.class.getDeclaredField("mFlingRunnable");
			f.setAccessible(true);
			final Object flingRunnable = f.get(this);
			if (flingRunnable != null) {
				final Method m = Class.forName("android.widget.AbsListView$FlingRunnable")
					.getDeclaredMethod("endFling");
				m.setAccessible(true);
				m.invoke(flingRunnable);
			}
		} catch (final Exception ignored) {
		}
	}

	/**
	 * An empty list counts as at the top. Otherwise the first item must be the first visible one
	 * and its top edge must be at zero.
	 */
	public boolean listIsAtTop() {
		if (getChildCount() == 0) {
			return true;
		}
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0;
	}
}
