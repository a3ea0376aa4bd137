/*
 * Reports whether the device has a connected active network, using the system ConnectivityManager.
 */
package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateChecker {
    private Context context;

    public NetworkStateChecker(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // No active network counts as offline; otherwise the answer is whether that network is
        // connected.
        if (netInfo == null) { // No active network
            return false;
        } else {
            return netInfo.isConnected();
        }
    }
}
