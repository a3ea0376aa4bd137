package se.cytatia.bim.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.domain.model.RegisterPhone;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.kbcore.utils.DeviceUtils;

/**
 * Two-step registration: the phone number first, then a 4-character code. The state field records
 * which request is in flight, so onData and onError know what a response belongs to. The container
 * must implement OnRegisterActivityFragmentListener, and setScreen also casts it to
 * ToolbarFragmentActivity.
 */
public class RegisterFragment extends SuperFragment implements OnHttpModelControlListener {

	// Constants
	/**
	 * Screen constants
	 */
	public static final int INIT_SCREEN = 0;
	public static final int REGISTER_CODE_SCREEN = 1;

	/**
	 * RegisterFragment states
	 */
	public enum RegisterFragmentState {
		INIT,
		REGISTER_PHONE_IN_PROGRESS,
		REGISTER_PHONE,
		REGISTER_CODE,
		REGISTER_CODE_IN_PROGRESS
	}

	protected OnRegisterActivityFragmentListener listener;

	/**
	 * Flow: INIT goes to REGISTER_PHONE_IN_PROGRESS, then to REGISTER_PHONE on success or back to
	 * INIT on error. REGISTER_PHONE goes to REGISTER_CODE_IN_PROGRESS, then to REGISTER_CODE on
	 * success or back to REGISTER_PHONE on error.
	 */
	protected RegisterFragmentState state;
	private View rootView;
	private TextView titleView;
	private TextView contentView;

	protected EditText userInput;
	private Button proceedButton;

	protected static final int ON_MSG = 257;

	/**
	 * Handler for state messaging
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage( Message msg ) {

			// State is reset to INIT before the screen change, so the next onNext takes the
			// phone-number branch again.
			if (msg.what == ON_MSG) {
				// Switch screen depending on the screen code in the message
				state = RegisterFragmentState.INIT;
				setScreen(msg.arg1);
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public void onMessage( int message ) {
		// Handle messaging please over ride me in child
		if (message == 2) {
			// Only INIT and REGISTER_PHONE react to message 2. In-progress states and
			// REGISTER_CODE ignore it, so a pending request is never abandoned halfway. The screen
			// change is posted to the handler rather than done inline.
			switch (state) {
			case INIT:
				listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
				break;
			case REGISTER_PHONE:
				Message msg = new Message();
				msg.arg1 = INIT_SCREEN;
				msg.what = ON_MSG;
				messageHandler.sendMessage(msg);
				break;
			default:
				break;
			}
		}
	}
	public static RegisterFragment newInstance( String applicationLanguage ) {
		RegisterFragment fragment = new RegisterFragment();
		Bundle args = new Bundle();
		args.putSerializable("application-language", applicationLanguage);
		fragment.setArguments(args);
		return fragment;
	}
	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		// Every newly created view starts on the phone screen, even for a retained instance whose
		// state had moved further.
		state = RegisterFragmentState.INIT;

		rootView = inflater.inflate(R.layout.register_fragment_view, container, false);

		titleView = (TextView) rootView.findViewById(R.id.register_title);
		contentView = (TextView) rootView.findViewById(R.id.register_main_content1);
		userInput = (EditText) rootView.findViewById(R.id.register_fragment_number_input);

		proceedButton = (Button) rootView.findViewById(R.id.register_fragment_proceed_button);

		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onNext();
			}
		});

		// Phone
		userInput.setRawInputType(Configuration.KEYBOARD_12KEY);
		userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onNext();
				}
				// Returning false leaves the editor's own Done handling in place after onNext
				// runs.
				return false;
			}
		});

		userInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged( CharSequence s, int start, int before, int count ) {
				// The proceed button follows the field's emptiness. setScreen's setText also fires
				// this watcher, so a prefilled number enables it.
				if (s.length() != 0) {
					proceedButton.setEnabled(true);
				} else {
					proceedButton.setEnabled(false);
				}
			}
			@Override
			public void afterTextChanged( Editable s ) {
			}

			@Override
			public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
			}
		});

		setScreen(INIT_SCREEN);

		rootView.setOnKeyListener(new View.OnKeyListener() {


			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				// Back key events reaching this view are consumed and do nothing.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		return rootView;
	}

	/**
	 * Help method to display a ok dialog
	 * 
	 * @param titleTxt
	 * @param bodyTxt
	 */
	private void showOkDialog( int titleTxt, int bodyTxt ) {

		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(titleTxt, bodyTxt, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener() {

			@Override
			public void onPositiveButton() {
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
		dialog.show(getActivity().getSupportFragmentManager(), "fire Tickets");

	}

	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps state, and stays the listener given to in-flight requests,
		// across activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onAttach( Context activity ) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface

		try {
			// Fail at attach time rather than at the first callback.
			listener = (OnRegisterActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}

	/**
	 * An exception is reported and leaves state unchanged.
	 */
	@Override
	public void onData( Object data, Object object ) {

		try {

			// Remove progressbar view
			listener.enableProgressBar(false);

			// Logic engine for http return values
			if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS) {
				// App id, app guid save to pref
				saveUserRegisterCredentials((RegisterPhone) data);
				//register ok
				setScreen(REGISTER_CODE_SCREEN);
				// REGISTER_PHONE means the code screen is showing and waiting for input.
				state = RegisterFragmentState.REGISTER_PHONE;

			} else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS) {
				// Validated ok
				state = RegisterFragmentState.REGISTER_CODE;

				// User activated ok
				// Save and mark user is ok
				saveUserActivatedCredentials();
				// Mark user has been activated
				PrefUtil.setIsInitiated(getActivity(), true);
				// Return code was ok
				listener.onRegistration();
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	public void onError( SHError error ) {

		try {

			listener.enableProgressBar(false);
			// Clear pin code view
			clearRegisterCodeView();

			final BimErrorDialogFragment errorDialog = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(),
					R.string.dialog_default_ok , 0);
			errorDialog.setCallback(new BimDialogFragmentListener() {

				@Override
				public void onPositiveButton() {
					errorDialog.dismiss();
				}

				@Override
				public void onNegativeButton() {
					errorDialog.dismiss();
				}

				@Override
				public void onDismiss() {
				}
			});
			errorDialog.show(getActivity().getSupportFragmentManager(), "");

			// Check what kind of error
			if (state == RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS) {
				// Wrong user phone number
				state = RegisterFragmentState.INIT;
			} else if (state == RegisterFragmentState.REGISTER_CODE_IN_PROGRESS) {
				// Wrong validation code from user
				state = RegisterFragmentState.REGISTER_PHONE;
			}

		} catch (Exception ex) {
			AnalyticsTracker.getInstance().reportException(ex);
		}
	}

	/**
	 * Mehthode to be over ridden in child
	 */
	protected void clearRegisterCodeView() {
		// Do nothing default
	}
	/**
	 * Save phone number to pref, to be over ridden by child
	 * 
	 * @param userPhoneNumber
	 */
	protected void savePhoneNumberToPref( String userPhoneNumber ) {
		PrefUtil.setRegistredPhoneNumber(getActivity(), userPhoneNumber);
	}
	/**
	 * Registering user and telephone number to server
	 * 
	 * @param userPhoneNubmer
	 */
	protected void registerPhoneExe( String userPhoneNubmer ) {
		// Mark http state
		state = RegisterFragmentState.REGISTER_PHONE_IN_PROGRESS;
		// Save phone number
		savePhoneNumberToPref(userPhoneNubmer);
		// Exe http call to server
		ServerCommunicator.getInstance().registerPhoneAsync(userPhoneNubmer, this, getActivity().getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Registering the 4 digits activation code
	 * 
	 * @param num
	 */
	protected void registerCodeExe( String num ) {
		// Mark http state
		state = RegisterFragmentState.REGISTER_CODE_IN_PROGRESS;
		// Get data from pref
		String appId = PrefUtil.getApplicationAppidPref(getActivity());
		// These come from saveUserRegisterCredentials after the phone step succeeded.
		String appGuid = PrefUtil.getApplicationGuidPref(getActivity());
		// Exe http call to server
		ServerCommunicator.getInstance().registerActivationCodeAsync(appId, appGuid, num, this, getActivity().getResources().openRawResource(R.raw.keystore));
	}

	/**
	 * Changes the current screen being presented
	 * 
	 * @param screenCode
	 */
	protected void setScreen( int screenCode ) {
		// Unknown codes change nothing on screen, but the listener is still notified below.
		final ToolbarFragmentActivity activity;
		switch (screenCode) {
		// Init screen
		case INIT_SCREEN:
			activity = ( (ToolbarFragmentActivity) getActivity() );
			activity.setLogoDrawable(R.drawable.ic_back);
			getActivity().setTitle(getString(R.string.register_screen_register_number_title_str));
			titleView.setText(R.string.register_screen_1_title);
			contentView.setText(R.string.register_screen_1_body);
			proceedButton.setText(R.string.register_screen_register_number_button_str);
			userInput.setVisibility(View.VISIBLE);

			// Prefills the last registered number, so a user returning from the code screen can
			// edit it.
			final String registredPhoneNubmer = getRegistredPhoneNumber();

			userInput.setText(registredPhoneNubmer);
			userInput.setHint(R.string.register_screen_1_hint);
			userInput.requestFocus();
			showSoftKeyboard();
			break;
		// Register code screen
		case REGISTER_CODE_SCREEN:
			// Retrieve the registered phone number, then display it in the content text
			activity = ( (ToolbarFragmentActivity) getActivity() );
			activity.setLogoDrawable(R.drawable.ic_back);
			getActivity().setTitle(getString(R.string.register_screen_activate_with_code_title_str));

			showSoftKeyboard();

			final CharSequence contentText = getText(R.string.register_screen_2_body);
			final CharSequence titleText = getText(R.string.register_screen_2_title);
			final CharSequence hintText = getText(R.string.register_screen_2_hint);
			titleView.setText(titleText);
			final String phoneNumber = getRegistredPhoneNumber();
			// For example, body "Code sent to" and number "0701234567" give "Code sent to
			// 0701234567".
			contentView.setText(contentText + " " + phoneNumber);
			proceedButton.setText(R.string.register_screen_activate_with_code_title_str);
			userInput.setText("");
			userInput.setHint(hintText);
			userInput.requestFocus();

			break;

		default:
			break;
		}
		listener.onRegisterPhoneNumberScreenShown(screenCode);
	}

	/**
	 * Shows the soft keyboard
	 */
	protected void showSoftKeyboard() {

		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (mgr != null) {
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

	}

	/**
	 * Stores the ids returned for the phone. These are later sent with the activation code.
	 */
	protected void saveUserRegisterCredentials( RegisterPhone data ) {
		// Save user settings depending on what have been registered for the
		// phone
		PrefUtil.setApplicationGuidPref(getActivity(), data.getAppGuid());
		PrefUtil.setApplicationAppidPref(getActivity(), data.getAppId());
		// Send push registration token
		sendPushRegistrationTokenToServer();
	}

	protected void saveUserActivatedCredentials() {
		// MArk user has been activated
		PrefUtil.setIsApplicationRegistredAndConfirmedPref(getActivity(), true);
	}

	protected String getRegistredPhoneNumber() {
		return PrefUtil.getRegistredPhoneNumber(getActivity());
	}

	protected void sendPushRegistrationTokenToServer() {
		// Check if we already has been register for push
		if (!PrefUtil.hasRegisteredForPush(getActivity())) {
			final String token = PrefUtil.getPushRegistrationToken(getActivity());
			final String regPhoneNumber = getRegistredPhoneNumber();
			// Send user pushtoken to server
			ServerCommunicator.getInstance().registerPushToken(token, regPhoneNumber, new OnHttpModelControlListener.Ignore(), getActivity().getResources().openRawResource(R.raw.keystore));
		}
	}

	/**
	 * Handle the event when pressing the next buttons
	 */
	protected synchronized void onNext() {

		DeviceUtils.hideKeyboard(getActivity());

		// In-progress states fall through to default, so repeated presses during a request send
		// nothing.
		switch (state) {
		case INIT:

			// Only emptiness is checked here; the format is left to the server.
			if (userInput.getText().toString().length() != 0) {

				// Number entered OK
				listener.enableProgressBar(true);
				// Exe reg http call
				registerPhoneExe(userInput.getText().toString());
			} else {
				// Not entered a phone number
				showOkDialog(R.string.register_screen_dialog_phone_empty_title_str, R.string.register_screen_dialog_phone_empty_boody_str);
			}
			break;
		case REGISTER_PHONE:

			// Only the length is checked; the code must be exactly 4 characters.
			if (userInput.getText().toString().length() == 4) {
				listener.enableProgressBar(true);
				// Exe code reg httpcall
				registerCodeExe(userInput.getText().toString());
			} else {
				// Entered code does not have 4 digits
				showOkDialog(R.string.register_screen_dialog_code_error_title_str, R.string.register_screen_dialog_code_error_boody_str);
			}

			break;

		case REGISTER_CODE:
			// Registration finished
			listener.onRegistration();
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// Hide the keyboard while the activity is still the current focus owner.
		hideSoftKeyboard();
		super.onPause();
	}

	protected void hideSoftKeyboard() {
		// Hide softkeyboard, if available
		InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null && getActivity().getCurrentFocus() != null) {
			mgr.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the pending new number used by RegisterNewPhoneFragment whenever this fragment
		// detaches.
		PrefUtil.setNewRegistredPhoneNumber(getActivity(), "");
	}

	@Override
	public void onCancel() {
	}
}
