/*
 * Holds the Android Context given at construction, for subclasses to read through getContext.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.support.annotation.CallSuper;

public class BaseController {
	private final Context context;

	public BaseController(Context context) {
		this.context = context;
	}

	@CallSuper
	protected Context getContext() {
		return context;
	}
}
