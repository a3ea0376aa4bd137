package com.quarozo.Karlstadsbuss.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.fragments.KBErrorDialogFragment;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfoHandler;

import java.util.ArrayList;

import se.cytatia.bim.NavigationDrawerFragmentActivity;
import se.cytatia.bim.RegisterActivity;
import se.cytatia.bim.TicketArchiveActivity;
import se.cytatia.bim.TicketPurchaseActivity;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.DrawerItemInfo;

/**
 * Provides functionality to the sub classes.
 */
public abstract class KBCoreActivity extends NavigationDrawerFragmentActivity {

    /**
     * Returns a list of active traffic info.
     */
    public ArrayList<TrafficInfo> getTrafficInfoList() {
        // The list comes from the shared handler, so every activity reads the same traffic info.
        return getTrafficInfoHandler().getList();
    }

    /**
     * Returns a {@link TrafficInfoHandler} used by all entry points.
     */
    public TrafficInfoHandler getTrafficInfoHandler() {
        return TrafficInfoHandler.getInstance();
    }

    /**
     * Fetch traffic info from the backend server.
     */
    public void fetchTrafficInfo() {
        TrafficInfoHandler trafficInfoHandler = getTrafficInfoHandler();
        trafficInfoHandler.fetchData(KBCoreActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All subclasses are locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keep the soft keyboard hidden when the activity starts and pan the window
        // so that the focused view stays visible when the keyboard is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, so older
        // devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Let the system know that the window will be responsible for drawing all background
            // pixels.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Instruct the system to apply the specified color for the status bar.
            getWindow().setStatusBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void showErrorDialogFragment(SHError shError, boolean cancellable) {
        KBErrorDialogFragment.newInstance(shError.getLabel(),
                shError.getDetailLabel(), R.string.dialog_default_ok, 0, cancellable)
                .show(getSupportFragmentManager(), "");
    }

    public void startTicketPurchase() {
        // Clears the saved drawer position before the purchase flow opens with a back arrow.
        PrefUtil.clearClickedPosition(getApplicationContext());
        startTicketPurchase(true, DrawerItemInfo.indexOf(DrawerItemInfo.BUY_TICKET_ID));
    }

    /**
     * Opens the e-ticket module
     *
     * @param backArrow
     * @param viewId
     * @return true if the ticket purchase is opened, false if to go to {@link RegisterActivity}.
     */
    protected boolean startTicketPurchase(boolean backArrow, int viewId) {
        // An unregistered app is sent to RegisterActivity instead. The action set there differs
        // from the archive action below, so the two requests stay distinct.
        final boolean registered = RegisterActivity.isAppRegistered(this);
        Intent intent;
        if (registered) {
            intent = new Intent(this, TicketPurchaseActivity.class);
        } else {
            intent = new Intent(this, RegisterActivity.class);
            intent.setAction("se.cytatia.bim.ticketpurchase.START");
        }

        // Create a bundle containing the arrow position and language preference to pass further on
        Bundle bundle = new Bundle();
        // The same extras go to either target, so RegisterActivity receives them as well.
        bundle.putString("lang", PrefUtil.getApplicationLangPref(this));
        bundle.putBoolean("backArrow", backArrow);
        bundle.putInt("viewId", viewId);
        intent.putExtras(bundle);
        startActivity(intent);
        // The transition is only suppressed when going straight to the purchase screen. The
        // registration screen opens with the default animation.
        if (registered) {
            // Remove a transition animation when switching between activities
            overridePendingTransition(0, 0);
        }
        // The result tells the caller whether registration was shown instead of the purchase
        // screen.
        return registered;
    }

    protected void startArchive() {
        Intent intent;
        // This uses the same routing as startTicketPurchase, but only the language is passed and
        // the transition is always suppressed.
        if (RegisterActivity.isAppRegistered(this)) {
            intent = new Intent(this, TicketArchiveActivity.class);
            intent.setAction("se.cytatia.intent.action.ticketarchive");
        } else {
            intent = new Intent(this, RegisterActivity.class);
            intent.setAction("se.cytatia.bim.ticketarchive.START");
        }
        // Create a bundle containing the language preference to pass further on
        Bundle bundle = new Bundle();
        bundle.putString("lang", PrefUtil.getApplicationLangPref(this));
        intent.putExtras(bundle);
        startActivity(intent);
        // Remove a transition animation when switching between activities
        overridePendingTransition(0, 0);
    }

}
