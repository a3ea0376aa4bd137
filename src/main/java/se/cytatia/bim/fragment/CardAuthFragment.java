/*
 * Shows a PIN screen that either sets up a new four-digit PIN or checks an entered PIN against the
 * one kept in preferences. onCreateView picks the mode from the length of the stored PIN: any
 * length other than four means setup, with a second confirm field, and exactly four means
 * verification, with the confirm field hidden. In both modes the work happens in the confirm
 * button's click handler, which the text watchers and the keyboard's done action also trigger.
 * Results go to the host activity through the listener captured in onAttach. Three consecutive
 * failed verifications reset the stored PIN and delete all stored card information.
 */
package se.cytatia.bim.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import se.cytatia.bim.OnBimActivityFragmentListener;
import se.cytatia.bim.R;
import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.service.CreditCardHandler;
import se.cytatia.bim.util.PrefUtil;

public class CardAuthFragment extends SuperFragment{
 
    private EditText enterPinField;
    private EditText confirmPinField;
    private View rootView;
    private View confirmPinLabel;
    private Button confirmButton;
    /**
     * Set in onAttach, which runs before onCreateView, so the click handlers and title setup can
     * use it.
     */
    private OnBimActivityFragmentListener listener;
  
    public static CardAuthFragment newInstance() {
        CardAuthFragment f = new CardAuthFragment();
        return f;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        ((ToolbarFragmentActivity) getActivity()).setLogoDrawable(R.drawable.ic_back);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.card_manager_security_pin_view_deprecated, container, false); 
        
        enterPinField = (EditText) rootView.findViewById(R.id.card_manager_security_pin_view_enter_pin);
        confirmPinField = (EditText) rootView.findViewById(R.id.card_manager_security_pin_view_confirm_entered_pin);
        // only allow numbers:
        enterPinField.setRawInputType(Configuration.KEYBOARD_12KEY);
        confirmPinField.setRawInputType(Configuration.KEYBOARD_12KEY);
        confirmPinLabel = (View) rootView.findViewById(R.id.card_manager_security_pin_pin_confirm_label);
        confirmButton = (Button) rootView.findViewById(R.id.card_manager_security_confirm_button);

        // The mode is chosen once, when the view is built.
        if(PrefUtil.getAutheticationPinCode(getActivity()).length() != 4){
            listener.getBimActionBar().setTitle(getString(R.string.card_manager_fragment_enter_pin_title));
            // Only the confirm field gets the done action here, because it is the last field the
            // user fills in setup mode.
            confirmPinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            
            confirmButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    String tmpEnter = enterPinField.getText().toString();
                    String tmpConfirm = confirmPinField.getText().toString();

                    // Entries shorter than four characters are rejected before any comparison. A
                    // new PIN is saved only if it is exactly equal to the confirm entry.
                    if(tmpEnter.length() < 4){

                        showResultDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_error_boody_str, false);
                        clearTextFields();

                    }else if(tmpEnter.compareTo(tmpConfirm) == 0){

                        // Once this PIN is saved, the next time the view is built it opens in
                        // verification mode.
                        PrefUtil.setAutheticationPinCode(getActivity(), tmpEnter);
                        hideKeyboard();
                        listener.onFinish(8);

                    }else{
                        showResultDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_not_identical_str, false);
                        clearTextFields();
                    }
                }
            });

        }else{
            confirmButton.setText(getString(R.string.dialog_default_ok));
            confirmPinField.setVisibility(View.GONE);
            confirmPinLabel.setVisibility(View.GONE);
            enterPinField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            TextView tx = (TextView) rootView.findViewById(R.id.card_manager_security_pin_view_enter_pin_label);
            tx.setText(getString(R.string.card_manager_fragment_enter_pin_label));

            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The stored PIN is read again on each click, so the check always uses the
                    // current preference value.
                    String password = PrefUtil.getAutheticationPinCode(getActivity());
                    String enterPass = enterPinField.getText().toString();
                    // The failure count lives in preferences, so failed attempts add up across
                    // separate visits to this screen. It returns to zero only after a correct
                    // entry or a third failure.
                    int retries = PrefUtil.getAutheticationPinCodeRetries(getActivity());

                    if(enterPass.length() < 4){
                        showResultDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_error_boody_str, false);
                        clearTextFields();
                    }else if(enterPass.compareTo(password) == 0){
                        listener.enableProgressBar(true);
                        // A correct PIN sets the count back to zero, so the three-attempt limit
                        // counts only consecutive failures.
                        PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
                        hideKeyboard();
                        listener.onFinish(8);
                    }else{
                        retries++;
                        // Example: with a stored count of 2, a wrong entry makes retries 3 and
                        // takes this branch. With a stored count of 0, retries becomes 1, which is
                        // saved, and the user may try again.
                        if(retries >= 3){
                            PrefUtil.setAutheticationPinCodeRetries(getActivity(), 0);
                            // Passing true makes the dialog's OK button finish the fragment with
                            // code 18 and hide the keyboard.
                            showResultDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_no_retries_left_str, true);
                            clearTextFields();
                            // Overwrites the stored PIN with the default preference value and
                            // deletes all card information, so the old PIN and the saved cards are
                            // removed together.
                            PrefUtil.setAutheticationPinCode(getActivity(), getString(R.string.default_pref_string));
                            CreditCardHandler.getInstance(getActivity()).deleteAllCreditCardInfoTable();
                        }else{
                            PrefUtil.setAutheticationPinCodeRetries(getActivity(), retries);
                            showResultDialog(R.string.card_outh_dialog_phone_error_title_str, R.string.card_outh_dialog_phone_wrong_boody_str, false);
                            clearTextFields();
                        }
                    }
                }
            });
        }
        
        enterPinField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
                if(s.length() == 0){
                    enterPinField.setTextSize(14);

                }else{
                    enterPinField.setTextSize(21);
                    
                    // When the fourth digit arrives, verification mode submits at once and setup
                    // mode moves focus to the confirm field. The mode is read from preferences
                    // again on each change.
                    if(s.length() == 4){
                        if(PrefUtil.getAutheticationPinCode(getActivity()).length() == 4)
                            confirmButton.performClick();
                        else
                            confirmPinField.requestFocus();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        confirmPinField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 0){
                    confirmPinField.setTextSize(14);
                }else{
                    confirmPinField.setTextSize(21);
                    
                    // Reaching four digits in the confirm field submits automatically, so the user
                    // does not need to press the button.
                    if(s.length() == 4)
                        confirmButton.performClick();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        // The done action on either field runs the same button handler, and returning true marks
        // the action as handled.
        enterPinField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                    return true;
                }

                return false;
            }
        });

        confirmPinField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                    return true;
                }

                return false;
            }
        });

        return rootView;
    }

    /**
     * Setting empty text fires both text watchers, which resets the font size to 14. Focus then
     * returns to the first field for a fresh attempt.
     */
    protected void clearTextFields() {
        enterPinField.setText("");
        confirmPinField.setText("");
        enterPinField.requestFocus();
    }

    /**
     * Shows a single-button dialog. When finishThis is true, confirming it finishes the fragment
     * with code 18 and hides the keyboard. Otherwise confirming only dismisses the dialog and
     * leaves the user on this screen to try again.
     */
    private void showResultDialog(int title, int body, final boolean finishThis){

        final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(
                title, body, R.string.dialog_ok_label);

        dialog.setCallback(new BimDialogFragmentListener() {

            @Override
            public void onPositiveButton() {
                dialog.dismiss();
                if(finishThis){
                    listener.onFinish(18);
                    hideKeyboard();
                }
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (OnBimActivityFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnBimActivityFragmentListener");
        }
    }

    /**
     * Uses the first field's window token. Both fields sit in the same view hierarchy, so this
     * hides the keyboard whichever field has focus.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(enterPinField.getWindowToken(), 0);    
    }

    /**
     * toggleSoftInput flips the current keyboard state, using SHOW_FORCED as its show flag. The
     * null check skips the call when no input service is returned.
     */
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                    InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Each resume focuses the first field and raises the keyboard; onPause hides the keyboard
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();         
        enterPinField.requestFocus();
        showKeyboard();
    }

    @Override
    public void onPause() {
        super.onPause();        
        hideKeyboard();
    }
}
