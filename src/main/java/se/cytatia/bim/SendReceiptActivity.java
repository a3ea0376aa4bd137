/*
 * Lets the user type an email address and sends a receipt for one transaction to it through
 * ServerCommunicator. onCreate reads the transaction id from the launching intent, sets up the
 * action bar and adds a SetEmailFragment for the input. sendReceipt checks the input. A blank
 * address opens a confirm dialog; a valid address shows progress, disables the accept menu item
 * and sends the request with the raw keystore. On success it sets RESULT_OK and offers to save the
 * address. On error it shows an error dialog whose OK button ends with RESULT_SERVER_ERROR.
 * acceptMenuItem is only set in onPrepareOptionsMenu, so the menu must be prepared before
 * sendReceipt runs.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.io.InputStream;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.fragment.SetEmailFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

/**
 * Activity for entering and sending a ticket receipt to a given email
 */
public class SendReceiptActivity extends ToolbarFragmentActivity implements
        SetEmailFragment.SetEmailFragmentCallback {
	/**
	 * True only when both debug constants are true; it gates the missing-intent log.
	 */
	private static final boolean logEnabled = BimConstants.ALLOW_DEBUG
	        && BimConstants.DEBUG_EVERYTHING;

	public static final String EXTRA_TRANSACTION_ID = "transaction_id";
	/**
	 * Reported after the user acknowledges a server error dialog, distinct from RESULT_OK (-1) and
	 * RESULT_CANCELED (0).
	 */
	public static final int RESULT_SERVER_ERROR = -5;
	public static final String EXTRA_EMAIL = null;

	private SetEmailFragment emailFragment;
	private String transactionId;
	private View progressBarLayout;
	/**
	 * Reassigned on every onPrepareOptionsMenu; sendReceipt and its error callback dereference it
	 * without a null check.
	 */
	private MenuItem acceptMenuItem = null;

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

		readTransactionId();

		setupActionBar2();

		emailFragment = new SetEmailFragment();
		Bundle mailBundle = new Bundle();
		// Arguments are attached before the commit so the fragment has them when it is created.
		mailBundle.putBoolean("argument_hide_remove_email_button", true);
		mailBundle.putInt("argument_description_string_resource",
		        R.string.send_receipt_email_description);
		emailFragment.setArguments(mailBundle);
		// commit is asynchronous, so the fragment is attached only once the transaction executes,
		// not when onCreate returns.
		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, emailFragment)
		        .commit();

		// May be null if the layout lacks this view, which is why setProgressVisible checks for
		// null.
		progressBarLayout = findViewById(R.id.send_receipt_progress_bar_layout);
	}

	/**
	 * Shows a back drawable as the logo instead of the up arrow; onOptionsItemSelected treats a
	 * home tap as cancel only while that logo is set.
	 */
	private void setupActionBar2() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			setLogoDrawable(R.drawable.ic_back);
			setTitle(R.string.send_receipt_title);
			getSupportActionBar().setIcon(null);
		}
	}

	private void setProgressVisible(boolean visible) {
		if (progressBarLayout != null) {
			// INVISIBLE rather than GONE keeps the layout space, so the content does not shift
			// when progress toggles.
			progressBarLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * With no intent, transactionId stays null and is sent as such; the failure is only logged in
	 * debug builds.
	 */
	private void readTransactionId() {
		Intent intent = getIntent();
		if (intent != null) {
			this.transactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID);
		} else {
			if (BimConstants.ALLOW_DEBUG && logEnabled) {
				Log.e("SendReceiptActivity", "No transaction id extra sent to SendReceiptActivity");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first keeps the
		// inflated items from piling up.
		menu.clear();

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.register_menu, menu);

		acceptMenuItem = menu.findItem(R.id.ic_register_next);
		acceptMenuItem.setTitle(R.string.send_receipt_accept_text);
		// Enabled only when the title string is non-empty.
		acceptMenuItem.setEnabled(!acceptMenuItem.getTitle().equals(""));
		acceptMenuItem.setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && mLogoResId == R.drawable.ic_back) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		} else if (item == acceptMenuItem) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void sendReceipt() {
		// Trimming makes an all-whitespace entry count as empty, so it gets the empty-email dialog
		// rather than validation.
		if (TextUtils.isEmpty(emailFragment.getEnteredEmail().trim())) {
			showEmptyEmailDialog();
		} else if (emailFragment.validate()) {
			emailFragment.hideSoftInput();
			String appId = PrefUtil.getApplicationAppidPref(this);
			String appGuid = PrefUtil.getApplicationGuidPref(this);
			String email = emailFragment.getEnteredEmail();
			InputStream keyStore = getResources().openRawResource(R.raw.keystore);
			setProgressVisible(true);
			// Disabled so no second request starts while one is pending; only the error path
			// enables it again.
			acceptMenuItem.setEnabled(false);
			ServerCommunicator.getInstance().sendTicketReceipt(appId, appGuid, transactionId,
			        email, new OnHttpModelControlListener() {

				        @Override
				        public void onError(SHError err) {
					        setProgressVisible(false);
					        // Re-enabled so the user can correct the address and try again.
					        acceptMenuItem.setEnabled(true);

					        BimErrorDialogFragment fragment = BimErrorDialogFragment
					                .newInstance(err.getLabel(), err.getDetailLabel(),
					                        R.string.dialog_default_ok, 0);
					        fragment.setCallback(new BimDialogFragmentListener() {
						        @Override
						        public void onPositiveButton() {
							        // The caller gets RESULT_SERVER_ERROR only if the user presses
							        // OK; dismissing the dialog keeps the screen open.
							        setResult(RESULT_SERVER_ERROR);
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
					        fragment.show(getSupportFragmentManager(), "server error");
				        }

				        @Override
				        public void onData(Object obj, Object extra) {
					        // The result is set before the save dialog, so finishing from either
					        // dialog button returns RESULT_OK with the address.
					        setProgressVisible(false);
					        final Intent resultIntent = new Intent();
					        resultIntent.putExtra(EXTRA_EMAIL, emailFragment.getEnteredEmail());
					        setResult(RESULT_OK, resultIntent);
					        showSaveEmailDialog();
				        }

				        @Override
				        public void onCancel() {
					        // Do nothing
				        }
			        }, keyStore);
		}
	}

	private void showEmptyEmailDialog() {
		// Yes leaves the screen as cancelled; No keeps the user on the screen to type an address.
		BimDialogFragment fragment = BimDialogFragment.newInstance(
		        R.string.send_receipt_empty_email_title, R.string.send_receipt_empty_email_body,
		        android.R.string.yes, android.R.string.no);
		fragment.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onPositiveButton() {
				setResult(RESULT_CANCELED);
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
		fragment.show(getSupportFragmentManager(), "save email");
	}

	private void showSaveEmailDialog() {
		BimDialogFragment fragment = BimDialogFragment.newInstance(
		        R.string.send_receipt_save_email_title, R.string.send_receipt_save_email_body,
		        R.string.yes, R.string.no);
		fragment.setCallback(new BimDialogFragmentListener() {

			@Override
			public void onPositiveButton() {
				// Stores the address as typed, untrimmed, then reports the save to analytics
				// before finishing.
				PrefUtil.setEmailPref(SendReceiptActivity.this, emailFragment.getEnteredEmail());
				AnalyticsTracker.getInstance().reportEvent("Stored data", "Saved", "E-mail");
				finish();
			}

			@Override
			public void onNegativeButton() {
				finish();
			}

			@Override
			public void onDismiss() {
				// Do nothing
			}
		});
		fragment.show(getSupportFragmentManager(), "save email");
	}

	@Override
	public void onBackPressed() {
		// Back always reports cancellation before the default handling finishes the activity.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * No-op; the fragment is created with the argument that hides its remove-email button.
	 */
	@Override
	public void removeEmail() {
		// Disabled
	}
}
