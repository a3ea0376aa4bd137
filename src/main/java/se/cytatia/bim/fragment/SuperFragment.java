package se.cytatia.bim.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Class to be inherited by all fragments 
 */
public abstract class SuperFragment extends Fragment {

	/**
	 * Public no-argument constructor, as required for the framework to recreate fragments.
	 */
	public SuperFragment() {

	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated(savedInstanceState);
		getActivity();

	}

	public void setTitle( int title ) {
		// A detached fragment has no activity, so the title is then skipped.
		if (getActivity() != null) {
			getActivity().setTitle(title);
		}
	}

	/**
	 * Help methos to set actionbar title
	 * 
	 * @param title
	 */
	public void setTitle( String title ) {
		if (getActivity() != null) {
			getActivity().setTitle(title);
		}
	}

	/**
	 * Method to be over ridden in child fragment.
	 * <p>
	 * It's a fragments own interfce with container activity
	 * <p>
	 * giving the container activity a poll for data
	 * 
	 * @return
	 */
	public Object getData() {
		return null;
	}

	/**
	 * Messaging between container activity and fragment class to perform events
	 * 
	 * @param type
	 */
	public void onMessage( int type ) {

	}

	/**
	 * Metod to tell fragment that it should hide an progress actionbar view
	 */
	public void hideProgressBar() {

	}

	/**
	 * Child class to return a true on handle back or false in not handler backpressed
	 * @return
	 */
	public boolean handleOnBackPressed() {		
		// False means the back press was not handled here.
		return false;
	}

}
