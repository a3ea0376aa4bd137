/*
 * Screen for changing the stored e-mail address. It hosts a SetEmailFragment and puts an accept
 * item in the toolbar. On accept it saves the fragment's validated address to preferences and
 * closes; when the field is blank it asks first and then stores an empty address.
 */
package se.cytatia.bim.preferences;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import se.cytatia.bim.R;
import se.cytatia.bim.ToolbarFragmentActivity;
import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class SetEmailActivity extends ToolbarFragmentActivity implements SetEmailFragment.SetEmailFragmentCallback {
    private MenuItem acceptMenuItem;
    private SetEmailFragment emailFragment;

    @Override
    protected int getMainLayoutResId() {
        return R.layout.set_email_activity;
    }

    @Override
    protected int getToolBarResId() {
        return R.id.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupActionBar();

        // replace swaps out whatever sits in the container, but a new fragment is created on every
        // onCreate, including after a configuration change.
        emailFragment = new SetEmailFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, emailFragment).commit();
    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        setLogoDrawable(R.drawable.ic_back);
        setTitle(R.string.preference_change_email_title);

        getSupportActionBar().setIcon(null);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops repeated preparation from stacking duplicate items.
        menu.clear();
        getMenuInflater().inflate(R.menu.register_menu, menu);

        // The register menu's next item is reused and relabelled as the accept action.
        acceptMenuItem = menu.findItem(R.id.ic_register_next);
        acceptMenuItem.setIcon(R.drawable.ic_action_accept);
        acceptMenuItem.setTitle(R.string.set_email_accept_text);
        // The item is disabled only if the title resource resolves to an empty string.
        acceptMenuItem.setEnabled(!acceptMenuItem.getTitle().equals(""));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back only while mLogoResId is the back drawable, which setupActionBar
        // requests through setLogoDrawable.
        if (item.getItemId() == android.R.id.home && mLogoResId == R.drawable.ic_back) {
            onBackPressed();
            return true;
        }

        // Compared by identity against the item stored in onPrepareOptionsMenu. A failed validate
        // still consumes the click and keeps the screen open.
        if (item == acceptMenuItem) {
            if (emailFragment.validate()) {
                String enteredEmail = emailFragment.getEnteredEmail();
                // Null, empty and whitespace-only input all count as removing the address.
                if (enteredEmail == null || TextUtils.isEmpty(enteredEmail.trim())) {
                    confirmRemoveEmail();
                } else {
                    PrefUtil.setEmailPref(this, enteredEmail);
                    AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "E-mail");
                    finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void removeEmail() {
        // Removal is stored as an empty string.
        PrefUtil.setEmailPref(this, "");
    }

    /**
     * Asks the user to confirm removing the e-mail
     */
    private void confirmRemoveEmail() {
        // Only the positive button changes anything: it stores the empty address and closes the
        // screen. Declining or dismissing leaves the user on the screen.
        BimDialogFragment dialog = BimDialogFragment.newInstance(R.string.set_email_remove_email_title,
                R.string.set_email_remove_email_body, android.R.string.yes, android.R.string.no);
        dialog.setCallback(new BimDialogFragmentListener() {

            @Override
            public void onPositiveButton() {
                removeEmail();
                finish();
            }

            @Override
            public void onNegativeButton() {
                // Do nothing
            }

            @Override
            public void onDismiss() {
                // Do nothing
            }
        });
        dialog.show(getSupportFragmentManager(), "remove email");
    }
}
