/*
 * Reuses RegisterFragment's registration state machine to change an already registered phone
 * number. The entered number goes into a separate new-number preference and is sent, with the
 * stored app id, app guid and language, in an update request. The code screen then shows that
 * number. Only after the code is accepted is the number copied into the registered-number
 * preference, and the pending value is cleared on destroy.
 */
package se.cytatia.bim.fragment;

import android.os.Bundle;

import se.cytatia.bim.R;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.UpdatePhoneNumberControl;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class RegisterNewPhoneFragment extends RegisterFragment implements OnHttpModelControlListener {

	public static RegisterNewPhoneFragment newInstance( String applicationLanguage ) {
		RegisterNewPhoneFragment fragment = new RegisterNewPhoneFragment();
		Bundle args = new Bundle();
		args.putSerializable("application-language", applicationLanguage);
		fragment.setArguments(args);
		return fragment;
	}

	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	@Override
	public void onResume() {
		super.onResume();

		// Opens the keyboard on every resume, after the parent's onPause has hidden it.
		showSoftKeyboard();
	}

	@Override
	protected void clearRegisterCodeView() {

		// The parent's onError calls this, so a failed request leaves the input empty for the next
		// try.
		userInput.setText("");
	}

	/**
	 * Store the new phone number to preferences
	 * 
	 * @param newPhoneNumber
	 */
	private void saveNewPhoneNumber( String newPhoneNumber ) {
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), newPhoneNumber);
	}

	@Override
	protected void savePhoneNumberToPref( String userPhoneNumber ) {
		// The argument is ignored, so the value written always comes from the new-number
		// preference.
		final String newNumber = PrefUtil.getNewRegistredPhoneNumber(getActivity());
		PrefUtil.setRegistredPhoneNumber(getActivity(), newNumber);
		AnalyticsTracker.getInstance().reportEvent("Registration", "Re-registered", null);
	}

	@Override
	protected String getRegistredPhoneNumber() {
		// Points the code screen text and the push token request at the pending number instead of
		// the registered one.
		return PrefUtil.getNewRegistredPhoneNumber(getActivity());
	}

	@Override
	protected void saveUserRegisterCredentials( RegisterPhone data ) {
		// Keeps the stored app id and guid, and resets the push flag so the token is sent again.
		PrefUtil.setHasRegisteredForPushToFalse(getActivity());
		// Send push registration token
		sendPushRegistrationTokenToServer();
	}

	/**
	 * Store the new phone number as the registered one
	 */
	@Override
	protected void saveUserActivatedCredentials() {
		savePhoneNumberToPref(getRegistredPhoneNumber());
	}

	/**
	 * Registering user and telephone number to server
	 * 
	 * @param userPhoneNubmer
	 */
	@Override
	protected void registerPhoneExe( String userPhoneNubmer ) {
		// Mark http state
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
		// Unlike the parent, this does not touch the registered number; it changes only after the
		// code step succeeds.
		String appId = PrefUtil.getApplicationAppidPref(getActivity());
		String appGuid = PrefUtil.getApplicationGuidPref(getActivity());
		String lang = getLanguage();
		String newPhoneNumber = userPhoneNubmer;
		String[] message = new String[4];
		message[0] = appId;
		message[1] = appGuid;
		message[2] = lang;
		message[3] = newPhoneNumber;

		// Save phone number
		saveNewPhoneNumber(userPhoneNubmer);
		// Exe http call to server
		new UpdatePhoneNumberControl(message, this, getActivity().getResources().openRawResource(R.raw.keystore)).execute();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Discards the pending number so an unfinished change leaves nothing for later reads.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
		super.onDestroy();
	}
}
