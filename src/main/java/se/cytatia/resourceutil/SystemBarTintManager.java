package se.cytatia.resourceutil;

import android.app.Activity;

/**
 * Tints the system bars; the work is done by the systembartint library.
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
