/*
 * Shows a fixed introductory registration screen and reports the user's choice to the hosting
 * activity. onAttach binds the activity as the listener, and onCreateView fills the title, body
 * and button text from string resources. The button and message code 2 both end the screen through
 * listener.onFinish, each with its own finish id. Apart from its views and the language argument,
 * the fragment keeps no state.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.cytatia.bim.OnRegisterActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.constants.FinishMsgId;

public class RegisterInitFragment extends SuperFragment {

	protected OnRegisterActivityFragmentListener listener;

	private View rootView;
	private TextView titleView;
	private TextView contentView;

	private Button proceedButton;

	/**
	 * The language is stored as a Serializable but read back with getString; this works because
	 * the stored object is a String.
	 */
	public static RegisterInitFragment newInstance( String applicationLanguage ) {
		RegisterInitFragment fragment = new RegisterInitFragment();
		Bundle args = new Bundle();
		args.putSerializable("application-language", applicationLanguage);
		fragment.setArguments(args);
		return fragment;
	}

	public String getLanguage() {
		return getArguments().getString("application-language");
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		rootView = inflater.inflate(R.layout.register_init_fragment_view, container, false);

		titleView = (TextView) rootView.findViewById(R.id.register_init_fragment_title);
		contentView = (TextView) rootView.findViewById(R.id.register_init_fragment_main_content);

		proceedButton = (Button) rootView.findViewById(R.id.register_init_fragment_already_received_send_ok_button);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				onNext();
			}
		});

		// Returning true consumes the back key at the root view, and every other key falls
		// through.
		rootView.setOnKeyListener(new View.OnKeyListener() {


			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event ) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		contentView.setText(R.string.register_init_screen_1_body);
		titleView.setText(R.string.register_init_screen_1_title);
		proceedButton.setText(R.string.register_init_screen_1_button_txt);

		return rootView;
	}

	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps it across activity re-creation, and onAttach rebinds the
		// listener to the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onAttach( Context activity ) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface

		try {
			// Fails at attach time if the host lacks the interface, because onNext and onMessage
			// call the listener without a null check.
			listener = (OnRegisterActivityFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnRegisterActivityFragmentListener");
		}
	}

	/**
	 * Handle the event when pressing the next buttons
	 */
	protected void onNext() {
		listener.onFinish(FinishMsgId.CONFIRM_OK);
	}

	/**
	 * Code 2 ends the flow with REGISTER_ON_BACK, and other codes are ignored.
	 */
	@Override
	public void onMessage( int message ) {
		// Handle messaging please over ride me in child
		if (message == 2) {
			listener.onFinish(FinishMsgId.REGISTER_ON_BACK);
		}
	}

}
