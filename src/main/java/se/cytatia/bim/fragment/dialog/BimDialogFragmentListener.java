/*
 * Callback interface for a dialog's positive button, negative button and dismissal.
 */
package se.cytatia.bim.fragment.dialog;

public interface BimDialogFragmentListener {

	public void onPositiveButton();

	public void onNegativeButton();

	public void onDismiss();
}
