package com.quarozo.Karlstadsbuss;

/**
 * Calls from the fragments to the activity that hosts them.
 */
public interface FragmentListener {

    void askUserForLocationPermission(boolean isAllowedToChangePermission);

    void openSystemLocationSettings();
}
