/*
 * Hosts a web-view fragment that loads a URL taken from the launch intent and turns its outcome
 * into an activity result for the caller. Back, the toolbar back icon and onFinish code 21 all
 * finish with result 90; any other onFinish code finishes with 80. The progress overlay is driven
 * by the fragment through enableProgressBar, and when BimConstants.ALLOW_DEBUG is set a fixed
 * string is placed on the clipboard at start.
 */
package se.cytatia.bim;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.fragment.purchase.TicketPurchaseWebViewFragment;

public class TicketPurchasePSPActivity extends ToolbarFragmentActivity implements OnFragmentActivityListener {

    private final static String logTag = "TicketPurchPSPActivity";
    /**
     * Lifecycle log lines are written only when both BimConstants flags are true.
     */
    private final static boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
    private View progressBarLayout;

    @Override
    public void onBackPressed() {
        // Result 90 is the same code onFinish sends for code 21, so leaving by back and that
        // fragment outcome look alike to the caller.
        setResult(90);
        finish();
    }

    @Override
    protected int getMainLayoutResId() {
        return R.layout.ticket_purchase_psp_activity;
    }

    @Override
    protected int getToolBarResId() {
        // A nonzero id makes the base class set up the toolbar, which configureActionBar relies on
        // through getSupportActionBar.
        return R.id.toolbar;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (debugLogging) {
            Log.d(logTag, "onCreate:" + savedInstanceState);
        }

        configureActionBar();

        copyDebugCardNumber();

        progressBarLayout = findViewById(R.id.ticket_purchase_psp_activity_bim_fragment_progressBarLayout);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Without extras no fragment is added and the content area stays empty; a missing
                // key yields a null URL handed to the fragment.
                showPspWebView(bundle.getString(getString(R.string.bundle_psp_url_key)));

            }
        }
    }

    private void copyDebugCardNumber() {
        if (BimConstants.ALLOW_DEBUG) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // The first argument is only the clip's label; the second is the text that a paste
            // inserts.
            ClipData clip = ClipData.newPlainText("debuggcardnbr", "4925000000000004");
            clipboard.setPrimaryClip(clip);
        }
    }

    private void configureActionBar() {
        // setLogoDrawable below runs setupActionBar, which sets home-as-up back to true, so this
        // false does not last.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        setLogoDrawable(R.drawable.ic_back);
        setTitle(getString(R.string.ticket_purchase_new_credit_card_name));
        // no icon
        getSupportActionBar().setIcon(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // mLogoResId is static in the base class, so this checks the logo most recently
                // set by any ToolbarFragmentActivity; when it is not ic_back the home press is
                // still reported as handled.
                switch (mLogoResId) {
                    case R.drawable.ic_back:
                        onBackPressed();
                        break;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
        if (debugLogging) {
            Log.d(logTag, "onDestroy");
        }
    }

    private void showPspWebView(String pspUrl) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        TicketPurchaseWebViewFragment fragment = TicketPurchaseWebViewFragment.newInstance(pspUrl);
        transaction.replace(R.id.ticket_purchase_psp_activity_bim_fragment_content, fragment, "TicketPurchaseWebViewFragment");
        // Because onBackPressed is overridden, the back key finishes the activity instead of
        // popping this entry.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void enableProgressBar(boolean enable) {
        if (progressBarLayout != null) {
            if (enable) {
                progressBarLayout.setVisibility(View.VISIBLE);
            } else {
                progressBarLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onFinish(int resultCode) {
        // Only 21 is treated as a cancel; every other code, including unknown ones, finishes as a
        // completed purchase with 80.
        if (resultCode == 21) {
            setResult(90);
            finish();
        } else {
            finishPurchase();
        }
    }

    private void finishPurchase() {
        setResult(80);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (debugLogging) {
            Log.d(logTag, "onPause");
        }
    }
}
