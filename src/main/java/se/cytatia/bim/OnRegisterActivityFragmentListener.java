package se.cytatia.bim;

import android.support.v7.app.ActionBar;

public interface OnRegisterActivityFragmentListener extends OnFragmentActivityListener {

	/**
	 * Called when the phone number has been registered and confirmed.
	 */
	public void onRegistration();

	public void onRegisterPhoneNumberScreenShown(int viewId);

	public ActionBar getBimActionBar();
}
