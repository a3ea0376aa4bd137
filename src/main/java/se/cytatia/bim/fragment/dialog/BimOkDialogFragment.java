/*
 * Shows a single-button acknowledgement dialog whose title and body come either from resource ids
 * or from literal strings. The two factories store different argument keys. getFragmentData checks
 * which key is present and builds an OkDialogContent flagged to match, and onCreateDialog uses
 * that flag to choose which setText overload to call. Only a positive button is offered, and its
 * click is passed to the listener.
 */
package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import se.cytatia.bim.R;
import se.cytatia.resourceutil.TextViewCustomFont;

public class BimOkDialogFragment extends ExtendedDialogFragment {
    private BimDialogFragmentListener callback;

    public static BimOkDialogFragment newInstance(int titleResource, int bodyResource, int positiveResource) {
        BimOkDialogFragment bimDialogFragment = new BimOkDialogFragment();
        Bundle bundle = new Bundle();
        // This key is spelled "title", while the other dialog classes spell their title key
        // differently, so argument bundles cannot be shared between the dialog types.
        bundle.putInt("BimDialogFragment-title-resource", titleResource);
        bundle.putInt("BimDialogFragment-boody-resource", bodyResource);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    public static BimOkDialogFragment newInstance(String titleString, String bodyString, int positiveResource) {
        BimOkDialogFragment bimDialogFragment = new BimOkDialogFragment();
        Bundle bundle = new Bundle();
        // getFragmentData uses the presence of this key to choose the string form.
        bundle.putString("BimDialogFragment-title-string", titleString);
        bundle.putString("BimDialogFragment-boody-string", bodyString);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    public void setCallback(BimDialogFragmentListener l) {
        callback = l;
    }

    public OkDialogContent getFragmentData() {
        Bundle b = getArguments();
        // containsKey is true even when a null title was stored, so every instance built with the
        // string factory takes this path.
        if (b.containsKey("BimDialogFragment-title-string"))
            return new OkDialogContent(b.getString("BimDialogFragment-title-string"),
                    b.getString("BimDialogFragment-boody-string"),
                    b.getInt("BimDialogFragment-pos-button-resource"));
        return new OkDialogContent(b.getInt("BimDialogFragment-title-resource"),
                b.getInt("BimDialogFragment-boody-resource"),
                b.getInt("BimDialogFragment-pos-button-resource"));

    }

    public String getLanguage() {
        return getArguments().getString("application-language");
    }

    /**
     * Carries either the resource pair or the string pair. useStrings records which constructor
     * filled it, and the unused pair keeps its defaults of 0 or null.
     */
    static class OkDialogContent {
        private int titleResource;
        private int bodyResource;
        private String titleString;
        private String bodyString;
        private int positiveButtonResource;
        /**
         * Starts false, so only the string constructor switches onCreateDialog to the string
         * fields.
         */
        private boolean useStrings = false;

        public OkDialogContent(int titleResource, int bodyResource, int positiveButtonResource) {
            this.titleResource = titleResource;
            this.bodyResource = bodyResource;
            this.positiveButtonResource = positiveButtonResource;
        }


        public OkDialogContent(String titleString, String bodyString, int positiveButtonResource) {
            this.useStrings = true;
            this.titleString = titleString;
            this.bodyString = bodyString;
            this.positiveButtonResource = positiveButtonResource;
        }


    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final OkDialogContent hintContent = getFragmentData();
        final View view = this.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_custom_layout, null);

        final TextViewCustomFont dialogTtitle = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard);
        final TextViewCustomFont savecardText = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard2);
        EditText editText = (EditText) view.findViewById(R.id.editTextSaveCard);

        // The text field is always hidden because this dialog takes no input.
        editText.setVisibility(View.GONE);

        // Resource ids and strings go through different setText overloads, so the flag has to
        // match the pair that was actually filled.
        if (hintContent.useStrings) {
            dialogTtitle.setText(hintContent.titleString);
            savecardText.setText(hintContent.bodyString);
        } else {
            dialogTtitle.setText(hintContent.titleResource);
            savecardText.setText(hintContent.bodyResource);
        }


        builder
                .setPositiveButton(hintContent.positiveButtonResource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onPositiveButton();
                    }
                });


        builder.setView(view);

        Dialog dialog = builder.create();
        // Tapping outside closes the dialog without notifying the listener, since there is no
        // negative button or dismiss hook here.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
