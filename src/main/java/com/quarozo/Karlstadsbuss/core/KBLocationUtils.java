/*
 * Checks whether network-based location is enabled, and offers a two-button dialog that can send
 * the user to the system location settings.
 */
package com.quarozo.Karlstadsbuss.core;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.quarozo.Karlstadsbuss.R;

import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;

public final class KBLocationUtils {

    /**
     * Do not instantiate.
     */
    private KBLocationUtils() {
    }

    /**
     * Returns true if allowed to locate based on network data.
     */
    public static boolean isNetworkLocationEnabled(Context context) {
        // Asks LocationManager whether the network provider is enabled in the system settings; no
        // location lookup is made here.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Builds the dialog from string resources and shows it on the activity's support fragment
     * manager. The callback closes over both the dialog and the activity, so the positive button
     * can start the settings screen and then dismiss the dialog.
     */
    public static void createLocationServiceError(final KBCoreActivity activity) {
        final BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.dialog_no_location_title,
                R.string.dialog_no_location_message,
                R.string.dialog_no_location_ok,
                R.string.dialog_no_location_cancel);
        dialog.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onPositiveButton() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
                dialog.dismiss();
            }

            @Override
            public void onNegativeButton() {
                dialog.dismiss();
            }

            @Override
            public void onDismiss() {
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "");
    }
}
