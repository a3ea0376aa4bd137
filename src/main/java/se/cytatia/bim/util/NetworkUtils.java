/*
 * Answers whether the device is online in two ways: an asynchronous check that also tries to reach
 * the server host, and a quick synchronous check of local connectivity only.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetAddress;

import se.cytatia.bim.constants.BimConstants;

public class NetworkUtils {

	public interface OnlineStatusCallback {
		void onOnlineStatusResult(boolean isOnline);
	}

	/**
	 * Attempts to ping the server and returns status via callback
	 * @param context context
	 * @param callback callback interface receiving single method with result parameter
     */
	public static void isOnline(final Context context, final OnlineStatusCallback callback) {
		// doInBackground runs off the main thread, and onPostExecute, and so the callback, runs on
		// the main thread. The result can take up to 30 s when the host does not answer.
		new AsyncTask<Object, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Object[] objects) {
				ConnectivityManager cm =
						(ConnectivityManager) context
								.getSystemService(Context.CONNECTIVITY_SERVICE);

				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null &&
						activeNetwork.isConnected();

				if (isConnected) {
					try {
						// An IOException, including an unresolvable host, falls through to false.
						return InetAddress.getByName(Uri.parse(BimConstants.getServerUrl()).getHost()).isReachable(30 * 1000);
					} catch (IOException ignored) {

					}
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean aBoolean) {
				deliverResult(aBoolean);
			}

			protected void deliverResult(final boolean result) {
				callback.onOnlineStatusResult(result);
			}
		}.execute();
	}

	public static boolean isOnline(final Context context) {
		try {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			// Counts a connection still being set up as online. With no active network, the null
			// dereference is caught and false is returned.
			return activeNetworkInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}
}
