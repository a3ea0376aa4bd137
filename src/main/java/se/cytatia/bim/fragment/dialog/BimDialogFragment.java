/*
 * Builds a two-button alert dialog whose title, body, button labels and optional input hint come
 * from the fragment's arguments bundle. A static factory stores the values under fixed keys,
 * getFragmentData reads them back into a DialogContent, and onCreateDialog lays them onto an
 * inflated custom layout. Button clicks go to the listener set with setCallback. The text field's
 * contents can be read back through getEditTextInput once the dialog view exists.
 */
package se.cytatia.bim.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import se.cytatia.bim.R;
import se.cytatia.resourceutil.TextViewCustomFont;

public class BimDialogFragment extends ExtendedDialogFragment {
    /**
     * Listener for button clicks. It may stay null, in which case a click only closes the dialog.
     */
    private BimDialogFragmentListener callback;
    private EditText editText;
    /**
     * Held only on this instance and not in the arguments bundle, so it must be set before
     * onCreateDialog runs for the text field to appear.
     */
    private boolean showEditText;

    public void setShowEditText(boolean s) {
        showEditText = s;
    }

    public static BimDialogFragment newInstance(int titleResource, int bodyResource, int positiveResource, int negativeResource) {
        BimDialogFragment bimDialogFragment = new BimDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("BimDialogFragment-titiel-resource", titleResource);
        bundle.putInt("BimDialogFragment-boody-resource", bodyResource);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bundle.putInt("BimDialogFragment-neg-button-resource", negativeResource);
        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    /**
     * Same as the first factory plus a hint resource id for the text field. The other factories
     * leave that key out, and it then reads back as 0.
     */
    public static BimDialogFragment newInstance(int titleResource, int bodyResource, int positiveResource, int negativeResource, int saveCardHint) {
        BimDialogFragment bimDialogFragment = new BimDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("BimDialogFragment-titiel-resource", titleResource);
        bundle.putInt("BimDialogFragment-boody-resource", bodyResource);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bundle.putInt("BimDialogFragment-neg-button-resource", negativeResource);
        bundle.putInt("BimDialogFragment-hint-resource", saveCardHint);

        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    /**
     * Variant taking a literal body string. onCreateDialog uses it instead of a body resource
     * whenever it is non-empty.
     */
    public static BimDialogFragment newInstance(int titleResource, String bodyString, int positiveResource, int negativeResource) {
        BimDialogFragment bimDialogFragment = new BimDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("BimDialogFragment-titiel-resource", titleResource);
        bundle.putString("BimDialogFragment-boody-string", bodyString);
        bundle.putInt("BimDialogFragment-pos-button-resource", positiveResource);
        bundle.putInt("BimDialogFragment-neg-button-resource", negativeResource);
        bimDialogFragment.setArguments(bundle);

        return bimDialogFragment;
    }

    public void setCallback(BimDialogFragmentListener l) {
        callback = l;
    }

    public DialogContent getFragmentData() {
        // Keys absent from the bundle come back as 0 for ints and null for the string, so
        // DialogContent gets a value for every field whichever factory was used.
        return new DialogContent(getArguments().getInt("BimDialogFragment-titiel-resource"),
                getArguments().getInt("BimDialogFragment-boody-resource"),
                getArguments().getInt("BimDialogFragment-pos-button-resource"),
                getArguments().getInt("BimDialogFragment-neg-button-resource"),
                getArguments().getInt("BimDialogFragment-hint-resource"),
                getArguments().getString("BimDialogFragment-boody-string"));
    }

    public String getLanguage() {
        // None of the factories here stores this key, so this returns null unless the key was put
        // into the arguments elsewhere.
        return getArguments().getString("application-language");
    }

    public String getEditTextInput() {
        // editText is assigned only in onCreateDialog, so this must not be called before the
        // dialog has been created.
        return editText.getText().toString();
    }

    /**
     * Plain holder for the values read from the arguments. onCreateDialog reads its private fields
     * directly, which the enclosing class is allowed to do.
     */
    static class DialogContent {
        private int titleResource;
        private int bodyResource;
        private int positiveButtonResource;
        private int negativeButtonResource;
        private int hintResource;
        private String bodyString;

        public DialogContent(int titleResource, int bodyResource, int positiveButtonResource, int negativeButtonResource, int hintResource, String bodyString) {
            this.titleResource = titleResource;
            this.bodyResource = bodyResource;
            this.positiveButtonResource = positiveButtonResource;
            this.negativeButtonResource = negativeButtonResource;
            this.hintResource = hintResource;
            this.bodyString = bodyString;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final DialogContent hintContent = getFragmentData();
        final View view = this.getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_custom_layout, null);

        final TextViewCustomFont dialogTtitle = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard);
        final TextViewCustomFont savecardText = (TextViewCustomFont) view.findViewById(R.id.textViewSaveCard2);
        editText = (EditText) view.findViewById(R.id.editTextSaveCard);
        // A hint id of 0 means no hint was supplied, so the layout's own hint is kept.
        if (hintContent.hintResource != 0)
            editText.setHint(hintContent.hintResource);

        // GONE rather than INVISIBLE, so the hidden field takes up no space in the layout.
        if (showEditText)
            editText.setVisibility(View.VISIBLE);
        else
            editText.setVisibility(View.GONE);

        dialogTtitle.setText(hintContent.titleResource);

        // A null or empty bodyString falls back to bodyResource. A dialog built with the first two
        // factories has no string key, so it always shows the body resource.
        if (!TextUtils.isEmpty(hintContent.bodyString))
            savecardText.setText(hintContent.bodyString);
        else
            savecardText.setText(hintContent.bodyResource);

        builder
                .setPositiveButton(hintContent.positiveButtonResource, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null)
                            callback.onPositiveButton();
                    }
                });

        // A negative resource of 0 or below leaves the button out entirely, giving a one-button
        // dialog.
        if (hintContent.negativeButtonResource > 0) {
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
        // Tapping outside closes the dialog without calling either listener method.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
