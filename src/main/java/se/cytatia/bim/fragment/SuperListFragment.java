package se.cytatia.bim.fragment;

import android.support.v4.app.ListFragment;

/**
 * Class to be inherited by all list fragments
 */
public abstract class SuperListFragment extends ListFragment {

	/**
	 * Public no-argument constructor, as required for the framework to recreate fragments.
	 */
	public SuperListFragment() {

	}
}
