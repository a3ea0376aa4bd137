package com.quarozo.Karlstadsbuss.core.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.fragments.KBErrorDialogFragment;

import se.cytatia.bim.http.SHError;

/**
 * KBRelativeLayout The RelativeLayout which can show error dialogs.
 */

public class KBRelativeLayout extends RelativeLayout {

	public KBRelativeLayout(Context context) {
		super(context);
	}

	public KBRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KBRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A method to show an error dialog on the passed error.
	 *
	 * @param error The error that occured, and should display a dialog.
	 * @param cancelable Whether the dialog can be cancelled.
	 */
	public void showErrorDialog(SHError error, boolean cancelable) {
		KBErrorDialogFragment dialogFragment = KBErrorDialogFragment.newInstance(error.getLabel(),
			error.getDetailLabel(), R.string.dialog_default_ok, 0, cancelable);
		dialogFragment.show(((KBCoreActivity)getContext()).getSupportFragmentManager(), "");
	}
}
