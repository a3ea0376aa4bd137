package se.cytatia.bim.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.regex.Pattern;

import se.cytatia.bim.R;
import se.cytatia.bim.SendReceiptActivity;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.resourceutil.ButtonCustomFont;

/**
 * This class is for handling the main user input area for the
 * set email screen
 * 
 */
public class SetEmailFragment extends SuperFragment {

	public static final String ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON = "argument_hide_remove_email_button";

	public static final String ARGUMENT_DESCRIPTION_STRING_RESOURCE = "argument_description_string_resource";

	private boolean hideRemoveEmailButton;

	private int descriptionStringResource;

	private SetEmailFragmentCallback callback;

	private View rootView;

	/**
	 * Compile-time constant; debug logging needs both flags set.
	 */
	private static final boolean debugLogEnabled = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

	private EditText emailInput;

	private ButtonCustomFont removeEmailButton;

	private ButtonCustomFont sendEmailButton;

	// Regex for email
	private static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
			+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	private TextView descriptionView;

	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// Get if we should show send email button or just remove
		if (getArguments() != null) {
			// Without arguments, the remove button is shown and the layout's description is kept.
			hideRemoveEmailButton = getArguments().getBoolean(ARGUMENT_HIDE_REMOVE_EMAIL_BUTTON, false);
			// Get description string id if any
			descriptionStringResource = getArguments().getInt(ARGUMENT_DESCRIPTION_STRING_RESOURCE);
		}
	}

	public void onAttach( Context activity ) {
		super.onAttach(activity);
		// Make sure that container activity implement the callback interface
		try {
			callback = (SetEmailFragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement " + SetEmailFragmentCallback.class.getName());
		}
	}

	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		if (debugLogEnabled)
			Log.d("SetEmailFragment", "onCreateView");

		rootView = inflater.inflate(R.layout.set_email_fragment_view, container, false);

		emailInput = (EditText) rootView.findViewById(R.id.set_email_input);
		removeEmailButton = (ButtonCustomFont) rootView.findViewById(R.id.remove_email_button);
		sendEmailButton = (ButtonCustomFont) rootView.findViewById(R.id.send_email_button);
		descriptionView = (TextView) rootView.findViewById(R.id.description);

		// Swaps the remove button for a send button that calls into SendReceiptActivity.
		if (hideRemoveEmailButton) {
			removeEmailButton.setVisibility(View.GONE);
			sendEmailButton.setVisibility(View.VISIBLE);
			sendEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					( (SendReceiptActivity) getActivity() ).sendReceipt();
				}
			});
		} else {
			removeEmailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					// Only the field is cleared; the saved preference and callback.removeEmail are
					// untouched.
					emailInput.setText("");
				}
			});
		}

		if (descriptionStringResource != 0) {
			descriptionView.setText(descriptionStringResource);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every resume, which replaces any unsaved edit in the field.
		loadSavedEmail();
	}

	/**
	 * Load the older email if any
	 */
	private void loadSavedEmail() {
		final String email = PrefUtil.getEmailPref(getActivity());
		// Set email
		emailInput.setText(email);
		// Enable remove email button if there is an email
		if (email != null) {
			if (email.length() > 0) {
				removeEmailButton.setEnabled(true);
			}
			// Put the cursor at the end of the text
			emailInput.setSelection(email.length());
		}
	}

	/**
	 * Return entered email
	 * 
	 * @return
	 */
	public String getEnteredEmail() {
		// Leading and trailing spaces never reach validation or the caller.
		return emailInput.getText().toString().trim();
	}

	/**
	 * Private help method to validate a email address string or not
	 * 
	 * @param email
	 * @return
	 */
	private boolean isValidEmail( String email ) {
		return emailPattern.matcher(email).matches();
	}

	/**
	 * Validate if email is a valid, return true if ok
	 * 
	 * If not a valid format show dialog with error
	 * 
	 * @return
	 */
	public boolean validate() {
		// Validate that email is the proper format. Don't validate empty email.
		final String email = getEnteredEmail().trim();
		// An empty email passes, so clearing the address is allowed.
		if (!TextUtils.isEmpty(email) && !isValidEmail(email)) {
			// If wrong format, show dialog that email is of wrong format.
			final BimOkDialogFragment fragment = BimOkDialogFragment.newInstance(R.string.register_email_wrong_format_title_str, R.string.register_email_wrong_format_body_str, R.string.dialog_ok_label);
			fragment.setCallback(new BimDialogFragmentListener() {

				@Override
				public void onPositiveButton() {
				}

				@Override
				public void onNegativeButton() {
				}

				@Override
				public void onDismiss() {
				}
			});
			fragment.show(callback.getSupportFragmentManager(), "wrong_email");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Callback interface the container activity must implement
	 */
	public interface SetEmailFragmentCallback {

		public FragmentManager getSupportFragmentManager();

		public void removeEmail();
	}

	public void hideSoftInput() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (imm != null) {
			imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
		}

	}

}
