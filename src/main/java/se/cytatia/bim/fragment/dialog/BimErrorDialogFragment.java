/*
 * Shows an error dialog whose title and body are literal strings rather than resource ids, with a
 * positive button and an optional negative one. newInstance stores the values in the arguments,
 * getFragmentData rebuilds them as an ErrorDialogContent, and onCreateDialog fills the shared
 * custom layout with its text field hidden. Besides button clicks, the listener is also told
 * whenever the dialog is dismissed.
 */
package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.resourceutil.TextViewCustomFont;

public class BimErrorDialogFragment extends ExtendedDialogFragment {
    private static final boolean debugEnabled = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
    private BimDialogFragmentListener callback;

    /**
     * Despite their names, the first two parameters are the displayed text itself. They are stored
     * with putString under the same keys that BimDialogFragment uses for resource ids.
     */
    public static BimErrorDialogFragment newInstance(String titleResource, String bodyResource, int positiveResource, int negativeResource) {
        BimErrorDialogFragment bimDialogFragment = new BimErrorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("BimDialogFragment-titiel-resource", titleResource);
        bundle.putString("BimDialogFragment-boody-resource", bodyResource);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bundle.putInt("BimDialogFragment-neg-button-resource", negativeResource);
        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    public void setCallback(BimDialogFragmentListener l) {
        callback = l;
    }

    public ErrorDialogContent getFragmentData() {
        return new ErrorDialogContent(getArguments().getString("BimDialogFragment-titiel-resource"),
                getArguments().getString("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"),
                getArguments().getInt("BimDialogFragment-neg-button-resource"));
    }

    public String getLanguage() {
        return getArguments().getString("application-language");
    }

    /**
     * Holder for the text and button ids read back from the arguments. onCreateDialog reads its
     * fields directly.
     */
    static class ErrorDialogContent {
        private String titleString;
        private String bodyString;
        private int positiveButtonResource;
        private int negativeButtonResource;

        public ErrorDialogContent(String titleResource, String bodyResource, int positiveButtonResource, int negativeButtonResource) {
            this.titleString = titleResource;
            this.bodyString = bodyResource;
            this.positiveButtonResource = positiveButtonResource;
            this.negativeButtonResource = negativeButtonResource;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ErrorDialogContent hintContent = getFragmentData();
        final View view = this.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_custom_layout, null);

        final TextViewCustomFont dialogTtitle = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard);
        final TextViewCustomFont savecardText = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard2);
        EditText editText = (EditText) view.findViewById(R.id.editTextSaveCard);

        // This dialog takes no input, so the layout's text field is always hidden.
        editText.setVisibility(View.GONE);

        dialogTtitle.setText(hintContent.titleString);
        savecardText.setText(hintContent.bodyString);

        builder
                .setPositiveButton(hintContent.positiveButtonResource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onPositiveButton();
                    }
                });

        // Here any non-zero id adds the button, so only 0 leaves it out.
        if (hintContent.negativeButtonResource != 0) {
            builder.setNegativeButton(hintContent.negativeButtonResource, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onNegativeButton();
                }
            });
        }

        builder.setView(view);

        Dialog dialog = builder.create();
        // Tapping outside closes the dialog, and that path still reaches onDismiss below.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null)
            callback.onDismiss();
    }
}
