/*
 * Wraps DialogFragment.show so that an IllegalStateException is printed instead of thrown. When
 * that happens, the dialog is simply not shown.
 */
package se.cytatia.bim.fragment.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

public class ExtendedDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
