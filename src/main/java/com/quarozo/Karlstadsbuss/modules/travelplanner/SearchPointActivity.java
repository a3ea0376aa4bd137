/*
 * Hosts the point search screen for the travel planner. On a fresh start it puts the list search
 * fragment in the content frame and passes whether the "from" field started the search. The
 * fragment reports back through two callbacks: onPointSelected returns the point to the caller and
 * finishes, and onShowMapFragment swaps in a map fragment that Back can undo. A static flag on
 * MainActivity lets the location permission prompt run only while that flag is set. A menu drawer
 * click stores the clicked position and closes this screen after a short delay.
 */
package com.quarozo.Karlstadsbuss.modules.travelplanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;

import com.quarozo.Karlstadsbuss.MainActivity;
import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.Point;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchPointFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchPointMapFragment;

import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;

/**
 * Activity used to search for points (stops/addresses/poi) in the travel planner 
 */
public class SearchPointActivity extends KBCoreActivity implements SearchPointActivityListener, MenuDrawerController.MenuDrawerListener {

    /**
     * Extra key for the chosen Point in the result intent; the caller reads the point back under
     * this key.
     */
    public static final String SEARCH_SELECTED_POINT = "selectedPoint";
    /**
     * Key used twice: in the starting intent to say which field opened the search, and echoed back
     * in the result so the caller knows which field to fill.
     */
    public static final String SEARCH_FROM_CLICKED = "fromStopClicked";
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        // Only on a fresh start; after recreation the fragment manager restores the shown
        // fragment, and replacing it again would throw away the restored list or map.
        if (savedInstanceState == null) {
            // Defaults to true when the caller passed no extra, so the search is then treated as
            // one for the from point.
            boolean isFromClicked = getIntent().getBooleanExtra(SEARCH_FROM_CLICKED, true);
            SearchPointFragment fragment = SearchPointFragment.newInstance(isFromClicked);
            // Kept off the back stack, so Back from the list finishes the activity instead of
            // showing an empty frame.
            showFragment(fragment, false);
        }
        
        // The static flag is cleared before the check, so the prompt is tried once per setting of
        // the flag, whether or not the user then grants it.
        if (MainActivity.sAskForLocationPermission) {
        	MainActivity.sAskForLocationPermission = false;
            // Asks for both permissions when either one is missing.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                // Request code 1 must match the code checked in onRequestPermissionsResult.
                int REQUEST_FINE_LOCATION = 1;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_FINE_LOCATION);
            }
        }
        
    }
    
    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Same code 1 that onCreate passes to requestPermissions.
        final int REQUEST_FINE_LOCATION = 1;
        switch (requestCode) {
            case REQUEST_FINE_LOCATION: {
                // The arrays are parallel: grantResults[i] is the outcome for permissions[i].
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    int result = grantResults[i];

                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    }
                }
                break;
            }
        }
    }

    @Override
    protected int getMainLayoutResId() {
        return R.layout.activity_search_point;
    }

    @Override
    protected int getToolBarResId() { return R.id.toolbar; }
    
    /**
     * Show or replace current fragment
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        // A failed transaction is printed and swallowed, so the activity keeps the fragment it
        // already shows instead of crashing; a commit after the state is saved is one such failure
        // (IllegalStateException).
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            if (addToBackStack) {
                // The back stack entry lets Back return from the map to the list.
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Point selected, return result
     */
    @Override
    public void onPointSelected(Point point, boolean fromStopClicked) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(SEARCH_SELECTED_POINT, point);
        resultIntent.putExtra(SEARCH_FROM_CLICKED, fromStopClicked);
        // RESULT_OK plus finish hands control back to the starting activity, which reads both
        // extras from the result intent.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Show the fragment for selecting a point on a map
     */
    @Override
    public void onShowMapFragment(boolean fromStopClicked) {
        // Added to the back stack, so Back from the map goes back to the list.
        showFragment(SearchPointMapFragment.newInstance(this, fromStopClicked), true);
    }
    
    /***
     * MENUBAR ROUTINES
     ***************************************************************************************************************
     ***************************************************************************************************************
     ***************************************************************************************************************/
    @Override
    public void onMenuItemClick(final int position) {
        // Store the clicked position and close this activity after a short delay
        Handler handler = new Handler(); 
        // The Handler posts to the looper of the thread that built it; the 250 ms delay gives the
        // drawer time before the screen closes.
        handler.postDelayed(new Runnable() { 
             public void run() {
                // The position is saved before finish so it is already stored when this activity
                // closes.
                PrefUtil.setClickedPosition(getApplicationContext(), position);
                finish();
                // Zero enter and exit animations make the close instant.
                overridePendingTransition (0, 0);
             } 
        }, 250L); 
    }

    /**
     * Closing the drawer needs no action on this screen.
     */
    @Override
    public void onDrawerClosed() {    
    }
}
