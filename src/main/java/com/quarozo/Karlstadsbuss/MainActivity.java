package com.quarozo.Karlstadsbuss;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.view.View;

import com.quarozo.Karlstadsbuss.core.KBCoreActivity;
import com.quarozo.Karlstadsbuss.core.allpoints.PointHistory;
import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;
import com.quarozo.Karlstadsbuss.core.fragments.KBCoreSupportFragment;
import com.quarozo.Karlstadsbuss.core.fragments.KBErrorDialogFragment;
import com.quarozo.Karlstadsbuss.core.utils.LocationHandler;
import com.quarozo.Karlstadsbuss.modules.contact.ContactListFragment;
import com.quarozo.Karlstadsbuss.modules.contact.CustomerSurvey;
import com.quarozo.Karlstadsbuss.modules.favorites.FavoritesListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.DeparturesListFragment;
import com.quarozo.Karlstadsbuss.modules.live.list.StartLiveListsFragment;
import com.quarozo.Karlstadsbuss.modules.live.map.LiveMapFragment;
import com.quarozo.Karlstadsbuss.modules.settings.SettingsListFragment;
import com.quarozo.Karlstadsbuss.modules.timetables.fragments.PDFParentPagerFragment;
import com.quarozo.Karlstadsbuss.modules.trafficinfo.TrafficInfoPagerFragment;
import com.quarozo.Karlstadsbuss.modules.travelplanner.fragments.SearchMainJourneyFragment;
import com.quarozo.Karlstadsbuss.pushservice.PushRegistrationIntentService;

import java.util.Date;
import java.util.List;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.service.BimBoot;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.DrawerItemInfo;
import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;
import se.cytatia.kbcore.utils.DeviceUtils;
import se.cytatia.kbcore.utils.FragmentUtils;
import se.cytatia.resourceutil.FabricEventConstants;

/**
 * The main activity for Karlstadsbuss.
 * 
 * It shows the {@link Fragment}s chosen from the menu drawer.
 * 
 */
public class MainActivity extends KBCoreActivity implements FragmentListener, MenuDrawerController.MenuDrawerListener {

    /**
     * Sentinel values stored as the clicked position and read back in onResume. Both are negative,
     * so they never collide with a menu index, which starts at 0.
     */
    public static final int STATUS_FINISH_APP = -2;
    public static final int STATUS_FINISH_GO_TO_START_VIEW = -1;
    /**
     * Intent extra key holding a menu index. When the extra is absent, or is -1, onCreate falls
     * back to initStartView.
     */
    public static final String SHOW_VIEW_ACTION = "action";

    // value to store the current opened view from the menu drawer
    private int currentMenuIndex;

    // Delays for different things.
    public static final int TOGGLE_DRAWER_DELAY_MILLIS = 1200;
    /**
     * Used by hideSlidingPanelDelayed. The panel is hidden only if a LiveMapFragment is the
     * visible fragment when the delay ends.
     */
    public static final int SLIDING_PANEL_DELAY_MILLIS = 1000;
    /**
     * Passed to closeDrawer after the live lists are pushed.
     */
    public static final int CLOSE_MENU_DRAWER_DELAY_MILLIS = 500;
    /**
     * Delay before an error dialog is built and shown.
     */
    public static final int ERROR_DIALOG_DELAY_MILLIS = 500;
    /**
     * Static, so it is shared by every instance and lasts for the process. Once
     * askUserForLocationPermission clears it, no further request is made in this process.
     */
    public static boolean sAskForLocationPermission = true;

    private OrangeMagicButton orangeMagicButton;

    private CustomerSurvey customerSurvey;
    /**
     * Only created and registered on API 24 (N) and above. onDestroy unregisters under the same
     * check, so the two conditions must stay identical.
     */
    private BimBoot bimBoot;


    /**
     * Shows the requested or start view first, then does one-time preference housekeeping, starts
     * the survey and requests push registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Clear stand clicked position from preference.
        PrefUtil.clearClickedPosition(getApplicationContext());
        // The button must be created after this call. Its constructor looks up its view with
        // findViewById and uses the result without a null check.
        super.onCreate(savedInstanceState);
        // Create button to provide user a way to buy tickets from anywhere.
        orangeMagicButton = new OrangeMagicButton(this);

        // -1 is the default when the extra is missing. It also equals
        // STATUS_FINISH_GO_TO_START_VIEW, so an intent carrying that value gets the start view
        // too.
        final int viewToShow = getIntent().getIntExtra(SHOW_VIEW_ACTION, -1);
        if (viewToShow != -1) {
            // A view was requested by the starting intent.
            showMenuView(viewToShow);
        } else {
            initStartView();
        }
        flushCacheIfNeeded();
        saveFirstStartDate();

        customerSurvey = new CustomerSurvey(this);

        // Apps targeting Android 7.0 and above do not get CONNECTIVITY_CHANGE through a
        // manifest-declared receiver, so it is registered here at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            bimBoot = new BimBoot();
            registerReceiver(bimBoot, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        // Register notificationToken.
        Intent intent = new Intent(this, PushRegistrationIntentService.class);
        // Runs on every creation of the activity, not only the first launch.
        PushRegistrationIntentService.enqueueWork(this, intent);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            // Location permission results need no further handling here.
            if (!permission.equals("android.permission.ACCESS_FINE_LOCATION")) {
                permission.equals("android.permission.ACCESS_COARSE_LOCATION");
            }
        }
    }

    /**
     * Stores epoch milliseconds on the first start only. Later calls keep the original value.
     */
    private void saveFirstStartDate() {
        SharedPreferences prefs = CoreConstants.getPrefs();
        if (!prefs.contains("firstApplicationStartDate")) {
            prefs.edit().putLong("firstApplicationStartDate", new Date().getTime()).apply();
        }
    }

    /**
     * One-time migration. "flushCache" defaults to true, so the first run drops the journey search
     * history and then sets the flag to false so this never runs again.
     */
    private void flushCacheIfNeeded() {
        SharedPreferences prefs = CoreConstants.getPrefs();

        // Check if a cache flush needs to take place.
        if (prefs.getBoolean("flushCache", true)) {
            // Remove old stored journeys.
            if (prefs.contains("journeysSearchHistory")) {
                prefs.edit().remove("journeysSearchHistory").apply();
            }

            // Update flag for flushing cache.
            prefs.edit().putBoolean("flushCache", false).apply();
        }
    }

    // Shows the current logic for start screen.
    private void initStartView() {
        // Handle older selected start view.
        SettingsListFragment.handleOldSelectedStartView(MainActivity.this);
        // Read after handleOldSelectedStartView so any older stored start view has already been
        // handled.
        int viewIndex = PrefUtil.getSelectedStartView(MainActivity.this);

        SharedPreferences prefs = CoreConstants.getPrefs();

        // On the first launch the stored start view is used as is. The drawer toggle and the
        // favorites fallback are skipped.
        if (isFirstLaunch()) {
            // Only mark that the first launch has happened.
            prefs.edit().putBoolean("firstLaunch", false).apply();
        } else {
            // Start view 11 opens the drawer after TOGGLE_DRAWER_DELAY_MILLIS (1200 ms).
            if (viewIndex == 11) {
                // This start view opens with the drawer open.
                toggleDrawerDelayed();
            }

            // Have the user previously made a choice?
            if (!PrefUtil.hasStoredSelectedViewIndex(MainActivity.this)) {
                // If no choice and there are favorites, start on the favorites view.
                if (PointHistory.getFavorites().size() > 0) {
                    // 2 is the favorites index in showMenuView.
                    viewIndex = 2;
                    // The info dialog is shown once: the flag is cleared before the dialog is
                    // posted.
                    if (prefs.getBoolean("showFavsInfoDialogFlag", true)) {
                        prefs.edit().putBoolean("showFavsInfoDialogFlag", false).apply();
                        showErrorDialogFragment(new SHError(getString(R.string.favorites_info_dialog_title), getString(R.string.favorites_info_dialog_text)), false);
                    }
                }
            }
        }

        // showMenuView(11) only toggles the drawer and shows no fragment, so the live map (0) is
        // shown here instead. On a first launch the drawer is not opened.
        if (viewIndex == 11) {
            // Show the live map behind the drawer.
            viewIndex = 0;
        }

        // View is now decided, log it and show it.
        FabricEventConstants.triggerFabricLoggingEvent(DrawerItemInfo.getFabricEventForStartScreen(viewIndex));

        // When "latestViewFlag" is set, showMenuView stores this index as the start view. That
        // means the favorites fallback can become the stored choice.
        showMenuView(viewIndex);
    }

	/**
	 * Return true if current session is the first time the user uses the app, otherwise false.
	 * 
	 * @return True if first session.
	 */
	private boolean isFirstLaunch() {
		// Stays true until initStartView writes false.
		return App.getInstance().getPrefs().getBoolean("firstLaunch", true);
	}

	/**
	 * Toggle drawer delayed.
	 */
	private void toggleDrawerDelayed() {
		// new Handler() binds to the calling thread's looper, so the toggle runs on that thread
		// 1200 ms later.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {

				getMenuDrawerController().toggleDrawerLayout();

			}
		}, TOGGLE_DRAWER_DELAY_MILLIS);
	}

	/**
	 * A stored clicked position is a pending navigation request. The two negative statuses
	 * redirect to the start view or finish the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the button, which its click handler disables to block a second tap.
		orangeMagicButton.enableOrangeMagicButton(true);

		if (PrefUtil.hasClickedPosition(this)) {
			int posToClick = PrefUtil.getClickedPosition(this);
			if (posToClick == STATUS_FINISH_GO_TO_START_VIEW) {
				// Go to wanted start view.
				posToClick = PrefUtil.getSelectedStartView(this);
			} else if (posToClick == STATUS_FINISH_APP) {
				finish();
				// Close app, no need to update view.
				return;
			}

			// A STATUS_FINISH_GO_TO_START_VIEW request lands here with the stored start view. If
			// that view is 11, only the drawer toggles. A view that is already shown is kept.
			if (posToClick != currentMenuIndex || getSupportFragmentManager().findFragmentByTag("AddedFromMenu") == null) {
				showMenuView(posToClick);
			}

		} else {
			// Storing the current index means a later onResume takes the branch above, which keeps
			// this view while it is still shown, unless something changes the position first.
			PrefUtil.setClickedPosition(this, currentMenuIndex);
			mMenuDrawerController.setSelectedById(currentMenuIndex);
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        LocationHandler.getInstance(this).onStart();
        // stop() in onStop cancels the survey timer, so each start schedules it again.
        customerSurvey.start();

        // The prompt is allowed only with the live map (0) current and a start view other than 11.
        // With 11 the drawer opens first, and onDrawerClosed asks instead.
        boolean askForPermission = PrefUtil.getSelectedStartView(this) != DrawerItemInfo.START_VIEW_MENU && currentMenuIndex == DrawerItemInfo.LIVE_MAP_ID;
        askUserForLocationPermission(askForPermission);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationHandler.getInstance(this).onStop();
        if (customerSurvey != null) {
            customerSurvey.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same version check as the registration in onCreate. Unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            unregisterReceiver(bimBoot);
    }

    @Override
    public void askUserForLocationPermission(boolean isAllowedToChangePermission) {
        // Asks at most once per process. The flag is cleared before the grant check, so even when
        // both permissions are already granted, no later call asks.
        if (sAskForLocationPermission && isAllowedToChangePermission) {
            sAskForLocationPermission = false;

            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // Request permission
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
            }
        }
    }

    /**
     * Pops the back stack and drops any pending clicked position. It then pushes the live lists
     * onto the back stack.
     */
    public void onLiveListButtonClicked() {
        clearBackStack();
        PrefUtil.clearClickedPosition(getApplicationContext());
        showStartLiveLists();

        // Hide the sliding panel after a delay.
        hideSlidingPanelDelayed();
    }

    /**
     * Waits for a while before hiding the sliding panel
     */
    private void hideSlidingPanelDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            public void run() {
                KBCoreSupportFragment fragment = getVisibleFragment();
                // The visible fragment may have changed during the delay, hence the type check.
                if (fragment != null && fragment instanceof LiveMapFragment) {
                    ((LiveMapFragment) fragment).hideSlidingPanel();
                }
            }
        }, SLIDING_PANEL_DELAY_MILLIS);
    }

    /**
     * Shows an error dialog for the given error.
     * Will wait for a bit (ERROR_DIALOG_DELAY_MILLIS) before showing.
     */
    @Override
    public void showErrorDialogFragment(final SHError error, final boolean backOnDismissed) {
        // The error and the flag are captured at call time. The dialog is built only when the
        // delay ends.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                KBErrorDialogFragment fragment = KBErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0, true);
                fragment.setBackOnDismissed(backOnDismissed);
                fragment.show(getSupportFragmentManager(), "");
            }
        }, ERROR_DIALOG_DELAY_MILLIS);
    }

    // Returns the first visible KBCoreSupportFragment, or null if none is visible.
    private KBCoreSupportFragment getVisibleFragment() {
        // Returns the first match in the manager's order. If several fragments are visible, only
        // that one handles back presses and sliding panel hiding.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment instanceof KBCoreSupportFragment && fragment.isVisible()) {
                    return (KBCoreSupportFragment) fragment;
                }
            }
        }
        return null;
    }

    @Override
    public void onMenuItemClick(int position) {
        // When the view is already shown, only the drawer closes, so the fragment is not
        // recreated.
        if (currentMenuIndex == position) {
            // This view is already shown, just close the drawer.
            getMenuDrawerController().closeDrawer(100);
        } else {
            showMenuView(position);
        }
    }

    @Override
    public void onDrawerClosed() {
        // The permission prompt held back in onStart is asked once the drawer closes with the live
        // map current.
        askUserForLocationPermission(currentMenuIndex == DrawerItemInfo.LIVE_MAP_ID);
    }

    /**
     * showMenuView calls this for every view except the travel planner (1).
     */
    public void clearAdvancedOptions() {
        CoreConstants.getPrefs().edit().remove("advanced_options_key").apply();
    }

    /**
     * Shows a fragment in the main content area based on position in menu.
     *
     * @param position Corresponds to a choice in the menu.
     */
    private void showMenuView(final int position) {
        // Cleared before the switch so it also happens for positions that return early (3 and 9 on
        // failure, and 11).
        if (position != DrawerItemInfo.SEARCH_TRIP_ID)
            clearAdvancedOptions();

        // fragment stays null for 3, 4, 9 and unlisted positions. Those still clear the back stack
        // and may be stored as the start view, but leave currentMenuIndex unchanged.
        KBCoreSupportFragment fragment = null;
        switch (position) {
            case DrawerItemInfo.LIVE_MAP_ID: // Live map
                fragment = new LiveMapFragment();
                break;

            case DrawerItemInfo.SEARCH_TRIP_ID: // Travel planner
                fragment = SearchMainJourneyFragment.newInstance();
                break;

            case DrawerItemInfo.FAVORITES_ID: // Favorites
                fragment = new FavoritesListFragment();
                break;

            case DrawerItemInfo.BUY_TICKET_ID: // Buy tickets
                // Ticket purchase starts through startTicketPurchase rather than a fragment. The
                // drawer is closed first.
                getMenuDrawerController().closeDrawer(0);
                // Stop here if the ticket purchase did not start.
                if (startTicketPurchase(false, DrawerItemInfo.BUY_TICKET_ID)) {
                    setTitle(R.string.drawer_buy_tickets);
                } else {
                    // On failure nothing after the switch runs. Clicked position, back stack and
                    // stored start view stay as they were.
                    return;
                }
                break;

            case DrawerItemInfo.TICKETS_ARCHIVE_ID: // Tickets archive
                getMenuDrawerController().closeDrawer(0);
                setTitle(R.string.drawer_tickets_archive);
                startArchive();
                break;

            case DrawerItemInfo.SCHEDULES_AND_MAPS_ID: // Timetables
                fragment = new PDFParentPagerFragment();
                break;

            case DrawerItemInfo.SETTINGS_ID: // Settings
                fragment = new SettingsListFragment();
                break;

            case DrawerItemInfo.CONTACT_ID: // Contact
                fragment = new ContactListFragment();
                break;

            case DrawerItemInfo.TRAFFIC_SITUATION_ID: // Traffic info
                fragment = TrafficInfoPagerFragment.newInstance(true);
                break;

            case DrawerItemInfo.BUY_PERIOD_TICKET_ID: // Period tickets
                getMenuDrawerController().closeDrawer(0);
                // Stop here if the period ticket purchase did not start.
                if (startTicketPurchase(false, DrawerItemInfo.BUY_PERIOD_TICKET_ID)) {
                    setTitle(R.string.drawer_buy_period_tickets);
                } else {
                    return;
                }
                break;
            // 11 returns before anything is stored, so showMenuView never saves 11 as the start
            // view.
            case DrawerItemInfo.START_VIEW_MENU:
                // Toggle the drawer instead of showing a view.
                getMenuDrawerController().toggleDrawerLayout();
                return;

            // Any other position still runs the steps below, with no fragment.
            default:
                break;
        }
        PrefUtil.clearClickedPosition(getApplicationContext());

        // The back stack is popped before the new fragment is added, so it does not sit above old
        // entries.
        clearBackStack();

        // Hide the custom action bar when not on the live map
        if (position != DrawerItemInfo.LIVE_MAP_ID) {
            hideCustomActionBar();
        }

        // "latestViewFlag" defaults to true, meaning the last opened view becomes the start view.
        if (CoreConstants.getPrefs().getBoolean("latestViewFlag", true)) {
            // Settings and contact are never stored as start view.
            if (position != DrawerItemInfo.SETTINGS_ID && position != DrawerItemInfo.CONTACT_ID) {
                PrefUtil.setSelectedStartView(this, position);
            }
        }

        if (fragment != null) {
            showFragment(fragment, position);
        }
    }

    /**
     * Keeps a single fragment tagged "AddedFromMenu". Both commits are asynchronous, and the
     * remove is queued ahead of the add.
     */
    private void showFragment(KBCoreSupportFragment fragment, int position) {
        // currentMenuIndex changes only here, so views without a fragment never update it.
        currentMenuIndex = position;
        mMenuDrawerController.setSelectedById(position);

        // find another instance of this fragment in case we've recently added it
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag("AddedFromMenu");
        if (oldFragment != null) {
            // remove it if so, so we can show a new fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(oldFragment);
            commitSafely(transaction);
        }

        // And now add the new fragment.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragment, "AddedFromMenu");
        commitSafely(fragmentTransaction);

        if (getMenuDrawerController().getDrawerLayout().isDrawerOpen(GravityCompat.START)) {

            getMenuDrawerController().closeDrawer(100);
        }

        // Hide content_frame_img now that a fragment is shown.
        findViewById(R.id.content_frame_img).setVisibility(View.GONE);
    }

    /**
     * commit throws IllegalStateException after onSaveInstanceState. Here the exception is printed
     * and the transaction is not applied.
     */
    private void commitSafely(FragmentTransaction fragmentTransaction) {
        try {
            fragmentTransaction.commit(); // Commit does not always work.
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "depFrag" fragment is checked as well as the back stack count. When it is present, it is
     * removed after the pop.
     */
    public void clearBackStack() {
        try {
            DeparturesListFragment departureListFragment = ((DeparturesListFragment) getSupportFragmentManager().findFragmentByTag("depFrag"));

            boolean backStackNeedsToBeCleared = getSupportFragmentManager().getBackStackEntryCount() > 0 || departureListFragment != null;
            if (backStackNeedsToBeCleared) {
                // Disable fragment animations while popping the whole back stack.
                FragmentUtils.mDisableFragmentAnimations = true;

                // popBackStackImmediate runs synchronously, so the animation flag can be reset
                // right after it.
                getSupportFragmentManager().popBackStackImmediate(null, 1); // 1 is pop backstack all the way down.
                FragmentUtils.mDisableFragmentAnimations = false;

                // Remove old fragment.
                if (departureListFragment != null) {
                    // commitAllowingStateLoss lets the removal go through even after state has
                    // been saved.
                    getSupportFragmentManager().beginTransaction().remove(departureListFragment).commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses replace plus addToBackStack, unlike the menu views, so back returns to the previous
     * content. The fragment is not tagged "AddedFromMenu".
     */
    private void showStartLiveLists() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        StartLiveListsFragment startLiveListsFragment = StartLiveListsFragment.newInstance();
        fragmentTransaction.replace(R.id.content_frame, startLiveListsFragment);
        fragmentTransaction.addToBackStack(null);
        commitSafely(fragmentTransaction);
        getMenuDrawerController().closeDrawer(CLOSE_MENU_DRAWER_DELAY_MILLIS);
    }

    /**
     * Order: open drawer, then the fragment's own handling, then the back stack, then the stored
     * start view, then the default behaviour.
     */
    @Override
    public void onBackPressed() {

        DeviceUtils.hideKeyboard(this);

        // If the drawer is open we want to close it instead of going back.
        if (getMenuDrawerController().getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
            // With start view 11 the open drawer is the start screen, so back closes the app.
            if (PrefUtil.getSelectedStartView(this) == DrawerItemInfo.START_VIEW_MENU) {
                // Close app.
                finish();
            } else {
                // Simply closes the drawer and returns to current view.
                mMenuDrawerController.getDrawerLayout().closeDrawers();
            }
            return;
        }

        KBCoreSupportFragment fragment = getVisibleFragment();
        if (fragment != null && fragment.handleOnBackPressed()) {
            // The fragment handled it so we just end here.
            return;
        }

        try {
            int position = PrefUtil.getSelectedStartView(this);
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Fragments in view stack, just pop to previous instance.
                getSupportFragmentManager().popBackStack();
            } else if (position != currentMenuIndex) {
                // Return to the view chosen as start view.
                showMenuView(position);
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public OrangeMagicButton getOrangeMagicButton() {
        return orangeMagicButton;
    }

    @Override
    public void openSystemLocationSettings() {
        // Open the system location settings screen so that user can setup location.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        // Applies a custom transition to the settings screen launch.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
    }

    @Override
    protected int getMainLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected int getToolBarResId() {
        return R.id.toolbar;
    }
}
