package com.quarozo.Karlstadsbuss.core.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.animation.Animation;

import com.quarozo.Karlstadsbuss.R;

import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.kbcore.utils.FragmentUtils;

/**
 * Base of the app's fragments: sets the toolbar title and logo the subclass asks for, adds the
 * main menu, and replaces itself in the content frame.
 */
public abstract class KBCoreSupportFragment extends Fragment {

    /**
     * The toolbar title for this fragment, or null to leave the title as it is.
     */
    protected String toolbarTitle() {
        return null;
    }

    /**
     * The toolbar navigation icon for this fragment, or 0 to leave it as it is.
     */
    protected int logoResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Runs after onCreateView, so the subclasses can take title and logo from their views and
     * controllers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int logo = logoResId();
        if (logo != 0) {
            ((ToolbarFragmentActivity) getActivity()).setLogoDrawable(logo);
        }
        String title = toolbarTitle();
        if (title != null) {
            setTitle(title);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);
    }

    /**
     * While MainActivity pops the whole back stack, the fragments change without animation.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (FragmentUtils.mDisableFragmentAnimations) {
            Animation animation = new Animation() {
            };
            animation.setDuration(0);
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    public void setTitle(int title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    public void setTitle(String title) {
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    /**
     * Hides the fragment's progress view; subclasses with one override this.
     */
    public void hideProgressBar() {
    }

    /**
     * Returns true when the fragment has handled the back press itself.
     */
    public boolean handleOnBackPressed() {
        return false;
    }

    /**
     * Replaces the content with the given fragment, on the back stack, with the open transition.
     */
    public void replaceFragment(KBCoreSupportFragment fragment) {
        replaceFragment(fragment, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Replaces the content with the given fragment, on the back stack.
     *
     * @param transition a FragmentTransaction transition, 0 for none.
     */
    public void replaceFragment(KBCoreSupportFragment fragment, int transition) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(transition);
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
