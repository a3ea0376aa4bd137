/*
 * Shows an error AlertDialog built from a custom layout, with a title, a body, a positive button
 * and an optional negative button. newInstance stores these values in the argument Bundle, and
 * onCreateDialog reads them back through getFragmentData. The button handlers forward clicks to a
 * BimDialogFragmentListener, which by default only dismisses the dialog. The positive handler can
 * also call the activity's onBackPressed first.
 */
package com.quarozo.Karlstadsbuss.core.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.quarozo.Karlstadsbuss.R;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.resourceutil.TextViewCustomFont;

/**
 * Error dialog showing a title, a body and up to two buttons.
 */
public class KBErrorDialogFragment extends DialogFragment {
    /**
     * Both flags must be set for the missing-listener message to be logged.
     */
    private final static boolean debugEnabled = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

    static boolean isDebugEnabled() {
        return debugEnabled;
    }

    private BimDialogFragmentListener callback;
    /**
     * Defaults to true; newInstance always overwrites it with its popBackStackOnDismissed
     * argument.
     */
    private boolean backOnDismissed = true;

    /**
     * Showing a fragment after the activity has saved its state throws IllegalStateException; it
     * is caught and printed so that a late show does not crash the app, and no dialog appears.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            super.show(fm, tag);
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Creates the dialog, will set title, body and buttons
     */
    public static KBErrorDialogFragment newInstance(String title, String body, int positiveButton, int negativeButton, boolean popBackStackOnDismissed) {
        final KBErrorDialogFragment fragment = new KBErrorDialogFragment();
        fragment.setBackOnDismissed(popBackStackOnDismissed);
        // A non-cancelable fragment is not dismissed by the back key, so the user has to use a
        // button.
        fragment.setCancelable(false);

        Bundle args = new Bundle();
        // getFragmentData must read these exact key strings back, misspellings included; changing
        // one side alone loses the value.
        args.putString("BimDialogFragment-titiel-resource", title);
        args.putString("BimDialogFragment-boody-resource", body);
        args.putInt("BimDialogFragment-pos-button-resource", positiveButton);
        args.putInt("BimDialogFragment-neg-button-resource", negativeButton);

        fragment.setArguments(args);

        // The default listener only dismisses on either button and ignores onDismiss. setCallback
        // replaces it entirely, so a replacement must dismiss by itself if it needs to.
        fragment.setCallback(new BimDialogFragmentListener() {
            @Override
            public void onNegativeButton() {
                fragment.dismiss();
            }

            @Override
            public void onPositiveButton() {
                fragment.dismiss();
            }

            @Override
            public void onDismiss() {
            }

        });
        return fragment;
    }

    /**
     * Set where notifications should be sent after user is finished with dialog
     *
     * @param callback
     */
    public void setCallback(BimDialogFragmentListener callback) {
        this.callback = callback;
    }

    /**
     * Needs arguments set by newInstance, because getArguments is null otherwise. A missing int
     * key yields 0, which onCreateDialog treats as "no negative button".
     */
    public KBErrorDialogFragment.FragmentData getFragmentData() {
        return new KBErrorDialogFragment.FragmentData(getArguments().getString("BimDialogFragment-titiel-resource"),
                getArguments().getString("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"),
                getArguments().getInt("BimDialogFragment-neg-button-resource"));
    }

    public String getLanguage() {
        return getArguments().getString("application-language");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        KBErrorDialogFragment.FragmentData data = getFragmentData();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because AlertDialog.Builder.setView attaches the view itself.
        View alertDialogView = inflater.inflate(R.layout.dialog_custom_layout, null);

        TextViewCustomFont header = (TextViewCustomFont) alertDialogView.findViewById(R.id.textViewSaveCard);
        TextViewCustomFont content = (TextViewCustomFont) alertDialogView.findViewById(R.id.textViewSaveCard2);

        EditText editText = (EditText) alertDialogView.findViewById(R.id.editTextSaveCard);
        // The layout contains an input field that this dialog never uses, so it is hidden.
        editText.setVisibility(View.GONE);

        header.setText(data.title);
        content.setText(data.body);

        OnClickListener positiveOnClickListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The callback field is not kept in the Bundle, so it is null after the system
                // re-creates the fragment and a click then does nothing.
                if (callback == null) {
                    if (isDebugEnabled()) {
                        Log.e("BimErrorDialogFragment", "No listener set in BimErrorDialogFragment");
                    }

                } else {
                    // The back press runs before the callback, so with the default listener the
                    // activity handles back first and the dialog is dismissed afterwards.
                    if (isBackOnDismissed()) {
                        getActivity().onBackPressed();
                    }
                    callback.onPositiveButton();
                }
            }
        };

        builder.setPositiveButton(data.positiveButtonResource, positiveOnClickListener);

        // 0 means no negative button. A caller passing 0 gets a dialog with a single button.
        if (data.negativeButtonResource != 0) {
            builder.setNegativeButton(data.negativeButtonResource, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Null after the system re-creates the dialog, as on the positive button.
                    if (callback != null) {
                        callback.onNegativeButton();
                    }

                }
            });
        }
        builder.setView(alertDialogView);
        Dialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss();
        }

    }

    /**
     * Plain holder for the four arguments; the outer class reads its private fields directly,
     * which Java allows for nested classes.
     */
    static class FragmentData {
        private String title, body;
        private int positiveButtonResource, negativeButtonResource;

        public FragmentData(String title, String body, int positiveButtonResource, int negativeButtonResource) {
            this.title = title;
            this.body = body;
            this.positiveButtonResource = positiveButtonResource;
            this.negativeButtonResource = negativeButtonResource;
        }
    }

    /**
     * isBackOnDismissed
     *
     * @return true if onBackPressed will be called when dismissed
     */
    public boolean isBackOnDismissed() {
        // Only the positive button's click handler reads this flag. The negative button and
        // onDismiss never trigger a back press.
        return backOnDismissed;
    }

    /**
     * setBackOnDismissed
     *
     * @param backOnDismissed if true, onBackPressed will be called when fragment is dismissed
     */
    public void setBackOnDismissed(boolean backOnDismissed) {
        this.backOnDismissed = backOnDismissed;
    }
}
