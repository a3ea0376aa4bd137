/*
 * Shows short toasts, cancelling the one this class showed before, so a new toast replaces the
 * previous one instead of waiting behind it.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

public class ToastUtil {

    /**
     * Shared by both overloads, so a toast from either replaces one from the other.
     */
    private static volatile Toast currentToast;

    public static void showToast(Context context, String str) {

        if (currentToast != null) {
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    public static void showToast(Context context, @StringRes int resId) {
        if (currentToast != null){
            currentToast.cancel();
        }

        currentToast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        currentToast.show();
    }

}
