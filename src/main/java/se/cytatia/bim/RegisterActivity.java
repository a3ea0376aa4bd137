/*
 * Hosts the registration flow as a small state machine of inner State objects. onCreate stores the
 * launching intent's action and extras in prefs and parks the activity in the migration state. The
 * first onResume waits for or runs a database migration off the main thread, then
 * handleInitialState picks a state from prefs. Each state's init shows a fragment or redirects
 * onward. Fragments report back through onFinish(int), which is posted to WeakActivityHandler and
 * then delivered to the current state's onFinish. setState also tracks the furthest step reached,
 * and onDestroy reports it to analytics.
 */
package se.cytatia.bim;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import java.lang.ref.WeakReference;

import se.cytatia.bim.confirmpurchase.TicketPurchaseConfirmActivity;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.constants.FinishMsgId;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.fragment.RegisterFragment;
import se.cytatia.bim.fragment.RegisterInitFragment;
import se.cytatia.bim.fragment.RegisterNewPhoneFragment;
import se.cytatia.bim.fragment.SuperFragment;
import se.cytatia.bim.fragment.UserAgreementFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimErrorDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.EncPrefUtil;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;

/**
 * Host screen for registration fragments
 */
public class RegisterActivity extends NavigationDrawerFragmentActivity implements OnRegisterActivityFragmentListener, MenuDrawerController.MenuDrawerListener {

	/**
	 * Debug logging is on only when both constants are true.
	 */
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

	public static final String REGISTER_NEW_PHONE_NUMBER_ACTION = "se.cytatia.bim.register_new_phonenumber";

	public static final String SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION = "se.cytatia.bim.show_last_accepted_user_agreement";

	/**
	 * Message code that WeakActivityHandler passes on to the current state.
	 */
	protected static final int ON_MSG = 0x00000101;

	public static final String EXTRA_DISABLE_REDIRECT = "disable_redirect";

	/**
	 * Holds the activity only weakly, so a queued message does not keep a destroyed activity
	 * alive; such messages are dropped.
	 */
	private final WeakActivityHandler messageHandler = new WeakActivityHandler(this);

	/**
	 * Snapshot of isAppRegistered taken in onCreate; reportRegistrationAnalytics compares it with
	 * the live value to detect a registration completed during this instance.
	 */
	private boolean appRegistered;//state on create

	/**
	 * The fragment most recently shown by a show* method; onBackPressed forwards message 2 to it.
	 */
	private SuperFragment currentFragment;

	/**
	 * Makes the migration check and the initial state choice run only on the first onResume of
	 * this instance.
	 */
	private boolean resumeHandled;

	/**
	 * Set when the action is SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION; UserAgreementState then
	 * shows the last accepted version without asking the server, and the fragment receives false
	 * as its second argument.
	 */
	private boolean showLastAgreement;

	private View progressBarLayout;

	private View migrationProgressText;

	/**
	 * Taken from the "viewId" extra and passed on to TicketPurchaseActivity; stays -1 when the
	 * intent has no action or no extras.
	 */
	int callerId = -1;

	boolean backArrowEnabled;

	/**
	 * Cleared by EXTRA_DISABLE_REDIRECT; openTargetScreen then finishes without starting the
	 * target activity.
	 */
	private boolean redirectEnabled = true;

	/**
	 * Furthest step reached, used only to pick the screen name in the cancel analytics;
	 * onRegisterPhoneNumberScreenShown can also set it directly.
	 */
	private RegisterActivityState currentStateId = RegisterActivityState.INIT_STATE;//default app state when app started (no config change)

	/**
	 * Receives relayed finish messages; stays null when onCreate returns early because loadLibs
	 * failed, and onResume then does nothing.
	 */
	private State currentState;//handles current state

	//Register states
	private State migrationState = new MigrationState(RegisterActivityState.MIGRATION_STATE);

	private State initState = new InitState(RegisterActivityState.INIT_STATE);

	private State userAgreementState = new UserAgreementState(RegisterActivityState.USER_AGREEMENT_STATE);

	private State alreadyRegisteredState = new AlreadyRgistredState(RegisterActivityState.ALREADY_REGISTRED_STATE);

	private State registerNewState = new RegisterNewState(RegisterActivityState.REGISTER_NEW_PHONE_STATE);

	private State registrationState = new RegistrationState(RegisterActivityState.ENTER_PHONE_NUMBER_STATE);

	/**
	 * Entered from the user agreement, or directly when initiated but not registered; what it
	 * shows depends on the live intent action.
	 */
	public class RegistrationState extends State {

		RegistrationState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {
			// Only the back message is handled; any other code is ignored in this state.
			if (FinishMsgId.REGISTER_ON_BACK == messageResId) {
				closeDrawerOrFinish();
			}
		}

		@Override
		public void init() {
			handleRegistrationIntent();
		}

	}

	public class RegisterNewState extends State {

		RegisterNewState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {
			if (FinishMsgId.REGISTER_ON_BACK == messageResId) {
				// If the drawer is closed, closeDrawerOrFinish replaces this with result 2
				// before finishing.
				setResult(RESULT_CANCELED);
				closeDrawerOrFinish();
			}
		}

		@Override
		public void init() {
			setApplicationLanguage(getString(R.string.register_new_phone_screen_actionbar_title_str));
			// The progress bar view is looked up again here because this state can be entered
			// before any other lookup has run.
			progressBarLayout = findViewById(R.id.register_activity_progressBarLayout);
			showRegisterNewPhoneFragment();
		}

	}

	public class AlreadyRgistredState extends State {

		AlreadyRgistredState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {
			if (FinishMsgId.REGISTER_ON_BACK == messageResId) {
				closeDrawerOrFinish();
			}
		}

		@Override
		public void init() {
			openTargetScreen();
		}

	}

	public class UserAgreementState extends State {

		UserAgreementState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {

			// A confirmation sets the accepted flag for the version that init saved, then moves on
			// to phone number entry; the remaining listed codes either do nothing or close the
			// drawer or the screen.
			if (messageResId == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_OK) {
				PrefUtil.saveUserAcceptedUserAgreementVersion(RegisterActivity.this, true);
				setState(registrationState);
			} else if (messageResId == FinishMsgId.REGISTER_USER_AGREEMENT_CONFIRM_NOT_CONFIRMED) {
				// do nothing
			} else if (messageResId == FinishMsgId.REGISTER_USER_AGREEMENT_DISPLAYED && !showLastAgreement) {
				// do nothing
			} else if (messageResId == FinishMsgId.REGISTER_ON_BACK) {
				closeDrawerOrFinish();
			} else if (messageResId == FinishMsgId.ON_ERROR) {
				closeDrawerOrFinish();
			} 

		}

		/**
		 * Shows the progress bar, then takes one of two paths. In last-agreement mode it builds
		 * the URL from the stored version with no network call. Otherwise it fetches the current
		 * version asynchronously. The server call skips the agreement when it is already accepted
		 * and not newer: with 3 stored as accepted, a reply of 3 goes straight to registration,
		 * and a reply of 4 stores 4, clears the accepted flag and shows the agreement.
		 */
		@Override
		public void init() {
			// Request user agreement
			enableProgressBar(true);
			final String appId = PrefUtil.getApplicationAppidPref(RegisterActivity.this);
			final String guid = PrefUtil.getApplicationGuidPref(RegisterActivity.this);
			final int lastAcceptedVersion = PrefUtil.getLastAcceptedUserAgreementVersion(getApplicationContext());
			if (showLastAgreement) {
				setApplicationLanguage(getString(R.string.register_screen_user_agreement_actionbar_title_str));
				final String url = ServerCommunicator.getInstance().buildUserAgreementUrl(lastAcceptedVersion);
				showUserAgreement(url);
				enableProgressBar(false);
			} else {
				// The raw keystore resource is passed along with the request; the listener's
				// callbacks feed back into setState or showError.
				ServerCommunicator.getInstance().getCurrentUserAgreementAsync(appId, guid, new OnHttpModelControlListener() {

					@Override
					public void onData(Object data, Object extra) {

						try {
							// A reply that is not an Integer throws here; the exception is
							// reported to analytics and nothing is shown.
							final int version = ((Integer) data).intValue();

							enableProgressBar(false);
							//PERHAPS USER ALREADY HAS ACCEPTED THE CURRRNET AGREEMENT
							if (PrefUtil.isUserUserAgreementAcepted(RegisterActivity.this) && version <= PrefUtil.getLastAcceptedUserAgreementVersion(RegisterActivity.this)) {
								setState(registrationState);

							} else {
								setApplicationLanguage(getString(R.string.register_screen_user_agreement_actionbar_title_str));

								//STORE CURRENT USER AGREEMENT AND THAT THE USER HAVE NOT ACCEPTED IT YET
								PrefUtil.saveUserAgreementVersion(RegisterActivity.this, (Integer) data);
								PrefUtil.saveUserAcceptedUserAgreementVersion(RegisterActivity.this, false);
								final String url = ServerCommunicator.getInstance().buildUserAgreementUrl((Integer) data);
								showUserAgreement(url);
							}
						} catch (Exception e) {
							AnalyticsTracker.getInstance().reportException(e);
						}
					}

					@Override
					public void onError(SHError error) {

						try {
							enableProgressBar(false);
							// The dialog's OK button closes the drawer or finishes the activity.
							showError(error);
						} catch (Exception e) {
							AnalyticsTracker.getInstance().reportException(e);
						}
					}

					@Override
					public void onCancel() {
					}
				}, getResources().openRawResource(R.raw.keystore));
			}
		}

	}

	public class InitState extends State {

		InitState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {

			// Back closes the drawer or finishes the activity; CONFIRM_OK shows the progress bar
			// before the agreement request starts in userAgreementState's init.
			if (FinishMsgId.REGISTER_ON_BACK == messageResId || currentState == null) {
				closeDrawerOrFinish();
				return;
			}
			if (FinishMsgId.CONFIRM_OK == messageResId) {
				enableProgressBar(true);
				setState(userAgreementState);
			}

		}

		@Override
		public void init() {
			showRegisterInitFragment();
		}

	}

	public class MigrationState extends State {

		MigrationState(RegisterActivityState registerActivityState) {
			super(registerActivityState);
		}

		@Override
		public void onFinish(int messageResId) {
		}

		@Override
		public void init() {
		}

	}

	/**
	 * Base for every step: stateId feeds the analytics tracking in setState and the FINISH_STATE
	 * check in onFinish, and init is run by setState each time the state is entered.
	 */
	public abstract class State implements onState {

		RegisterActivityState stateId;

		State(RegisterActivityState id) {
			stateId = id;
		}

		public RegisterActivityState getId() {
			return stateId;
		}

		public abstract void init();

		@Override
		public void onFinish(int messageResId) {
		}
	}

	/**
	 * Runs on the looper of the thread that built the activity, so state callbacks happen there
	 * after the fragment's call has returned.
	 */
	static class WeakActivityHandler extends Handler {

		private final WeakReference<RegisterActivity> activityRef;

		WeakActivityHandler(RegisterActivity ctx) {
			activityRef = new WeakReference<RegisterActivity>(ctx);
		}

		@Override
		public void handleMessage(Message msg) {
			final RegisterActivity activity = activityRef.get();
			if (activity != null) {
				if (msg.what == ON_MSG) {
					activity.currentState.onFinish(msg.arg1);
				}
				// Base handling happens only when the activity still exists.
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Back is ignored during migration; otherwise the progress bar is hidden and the current
	 * fragment decides what code 2 means, falling back to closing when no fragment was shown yet.
	 */
	@Override
	public void onBackPressed() {
		//User cannot exit from migration state
		if (currentState == migrationState) {
			return;
		}
		enableProgressBar(false);
		if (currentFragment != null) {
			currentFragment.onMessage(2);
		} else {
			closeDrawerOrFinish();
		}
	}

	/**
	 * An open drawer absorbs the first back or close request; only with the drawer shut does the
	 * activity finish, always with result code 2.
	 */
	private void closeDrawerOrFinish() {
		if (getMenuDrawerController().getDrawerLayout().isDrawerOpen(Gravity.START)) {
			mMenuDrawerController.getDrawerLayout().closeDrawers();
		} else {
			setResult(2);
			finish();
		}
	}

	@Override
	protected int getMainLayoutResId() {
		return R.layout.register_activity;
	}

	@Override
	protected int getToolBarResId() {
		return R.id.toolbar;
	}

	/**
	 * The intent is read before super.onCreate so the action and the preconfiguration extras are
	 * in prefs before the base class runs. Extras are read only when an action is present. When no
	 * action is present, the stored action from an earlier launch stays in prefs.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		final Intent intent = getIntent();
		final String action = intent.getAction();
		final Bundle bundle = intent.getExtras();
		if (action != null) {
			saveCurrentAction(action);

			if (bundle != null) {
				backArrowEnabled = bundle.getBoolean("backArrow", false);
				callerId = bundle.getInt("viewId", -1);

				//PRECONFIGURATION USE CASE
				storeIntentPrefs(bundle);
			}
		}

		super.onCreate(savedInstanceState);

		//VALIDATE DEVICE / INSTALLATION IS VALID
		if (!DatabaseAdapter.loadLibs(this)) {
			showReinstallDialog();
			closeDrawerOrFinish();
			return;
		}

		//TIME KEEPING MONITORING
		TimeKeeper.getInstance(this).handleAppStart();

		redirectEnabled = !getIntent().getBooleanExtra(EXTRA_DISABLE_REDIRECT, false);

		setApplicationLanguage("");
		// The migration state blocks back presses until onResume chooses the real state.
		setState(migrationState);

		appRegistered = isAppRegistered(this);
		progressBarLayout = findViewById(R.id.register_activity_progressBarLayout);
		// show/hideMigrationProgress rely on this lookup, which is why they only run from onResume
		// onward.
		migrationProgressText = findViewById(R.id.register_activity_migration_progress_text);
	}

	private void showReinstallDialog() {
		Intent intent = new Intent(this, BimGlobalDialogActivity.class);
		intent.setAction(BimGlobalDialogActivity.ACTION_SHOW_DIALOG);
		intent.putExtra("title", getString(R.string.error_dialog_reinstall_title));
		intent.putExtra("message", getString(R.string.error_dialog_reinstall_body));
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (currentState == null) {
			return;
		}

		if (debugLogging) {
			Log.d("Bim", "onResume");
		}

		// Three outcomes: wait for a migration already running, run one in the background, or
		// choose the state at once. Both background paths call handleInitialState from
		// onPostExecute on the main thread.
		if (!resumeHandled) {

			resumeHandled = true;
			if (DatabaseHelper.isCurrentlyMigratingDatabase()) {

				setTitle(getString(R.string.register_activity_migrating_database_title));
				waitForDatabaseMigration();
			} else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {

				setTitle(getString(R.string.register_activity_migrating_database_title));
				migrateDatabaseInBackground();
			} else {
				if (debugLogging) {
					Log.d("Bim", "not migrating database in onResume so handling initial state");
				}
				handleInitialState();
			}
		}
	}

	private void migrateDatabaseInBackground() {
		showMigrationProgress();
		// doInBackground runs off the main thread; the anonymous task keeps a reference to the
		// activity until it completes.
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if (debugLogging) {
					Log.d("Bim", "starting migrateDatabase in DatabaseHelper from RegisterActivity");
				}
				DatabaseHelper.migrateDatabase(getApplicationContext());
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				hideMigrationProgress();
				if (debugLogging) {
					Log.d("Bim", "finished migrateDatabase in DatabaseHelper from RegisterActivity");
				}
				handleInitialState();
			}
		}.execute();
	}

	private void waitForDatabaseMigration() {
		showMigrationProgress();
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				if (debugLogging) {
					Log.d("Bim", "Waiting for already ongoing migrateDatabase in DatabaseHelper from RegisterActivity");
				}
				DatabaseHelper.waitForMigrationToFinish();
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				hideMigrationProgress();
				if (debugLogging) {
					Log.d("Bim", "Finished waiting for already ongoing migrateDatabase in DatabaseHelper from RegisterActivity");
				}
				handleInitialState();
			}
		}.execute();
	}

	/**
	 * The checks run in order and the first match wins. A first launch always goes to the welcome
	 * step. An unregistered app always goes to phone entry whatever the action. Only a registered
	 * app honours the stored action. The action is the one saved in prefs, which may come from an
	 * earlier launch.
	 */
	private void handleInitialState() {
		if (debugLogging) {
			Log.d("Bim", "Handling initial state");
		}
		final String currentAction = PrefUtil.getCurrentActionToPref(this);

		//FIRST LAUNCH
		if (!isInitiated()) {

			// Stores the string "99999" encrypted under the last-synch-duration key on the first
			// launch only.
			EncPrefUtil.encryptAndSavePref(this, R.string.pref_key_last_synch_duration_key, String.valueOf(99999));

			setApplicationLanguage(getString(R.string.register_screen_actionbar_register_title_str));
			setState(initState);
		} else if (!isAppRegistered(this)) {
			setState(registrationState);
		} else if (!TextUtils.isEmpty(currentAction) && currentAction.equals(REGISTER_NEW_PHONE_NUMBER_ACTION)) {
			setState(registerNewState);
		} else if (!TextUtils.isEmpty(currentAction) && currentAction.equals(SHOW_LAST_ACCEPTED_USER_AGREEMENT_ACTION)) {
			showLastAgreement = true;
			setState(userAgreementState);
		} else {
			setState(alreadyRegisteredState);
		}
	}

	/**
	 * Hides the custom action bar, shows the back logo and sets the title; onCreate passes "" to
	 * leave the title blank.
	 */
	private void setApplicationLanguage(String resTitle) {
		hideCustomActionBar();
		setLogoDrawable(R.drawable.ic_back);
		setTitle(resTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home button is always consumed, but it acts as back only while the logo is ic_back.
		if (item.getItemId() == android.R.id.home) {
			if (mLogoResId == R.drawable.ic_back) {
				onBackPressed();
			}
			return true;
		} else {
			return false;
		}

	}

	private void hideMigrationProgress() {
		migrationProgressText.setVisibility(View.GONE);
		enableProgressBar(false);
	}

	private void showMigrationProgress() {
		migrationProgressText.setVisibility(View.VISIBLE);
		enableProgressBar(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after super.onDestroy, so it sees the final state reached in this instance.
		reportRegistrationAnalytics();
	}

	private boolean isInitiated() {
		return PrefUtil.getIsInitiated(this);
	}

	private void saveCurrentAction(final String action) {
		PrefUtil.setCurrentActionToPref(this, action);
	}

	private void storeIntentPrefs(final Bundle bundle) {
		PrefUtil.setApplicationLangPref(RegisterActivity.this, bundle.getString("lang"));
		PrefUtil.setJtkToPref(this, bundle.getString("JourneyTicketKey"));
	}

	/**
	 * Each show* method replaces the single content container, adds the change to the back stack
	 * and records the new fragment as currentFragment for back handling.
	 */
	private void showRegisterInitFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		this.currentFragment = RegisterInitFragment.newInstance(PrefUtil.getApplicationLangPref(this));
		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, currentFragment, "RegisterInitFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	private void showRegisterFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		this.currentFragment = RegisterFragment.newInstance(PrefUtil.getApplicationLangPref(this));

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, currentFragment, "RegisterFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	private void showRegisterNewPhoneFragment() {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		this.currentFragment = RegisterNewPhoneFragment.newInstance(PrefUtil.getApplicationLangPref(this));

		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, currentFragment, "RegisterNewPhoneFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// Clears the stored new phone number right after the fragment is committed.
		PrefUtil.setNewRegistredPhoneNumber(this, "");
	}

	private void showUserAgreement(final String url) {
		final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The agreement fragment receives false as its second argument in last-agreement mode and
		// true otherwise.
		currentFragment = UserAgreementFragment.newInstance(url, !showLastAgreement);
		fragmentTransaction.replace(R.id.register_activity_bim_fragment_content, currentFragment, "TicketPurchaseWebViewFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * This method takes one argument, a Boolean. When this is true, the progress bar is shown.
	 */
	@Override
	public void enableProgressBar(final boolean active) {

		if (progressBarLayout != null) {
			if (active) {
				progressBarLayout.setVisibility(View.VISIBLE);
			} else {
				progressBarLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * All four prefs must agree: the registered-and-confirmed flag, a non-empty app id, a
	 * non-empty phone number and a guid longer than five characters. A five-character guid such as
	 * "abcde" counts as unregistered.
	 */
	public static boolean isAppRegistered(final Context context) {
		return (PrefUtil.getIsApplicationRegistredAndConfirmedPref(context) && PrefUtil.getApplicationAppidPref(context).length() > 0
				&& PrefUtil.getRegistredPhoneNumber(context).length() > 0 && PrefUtil.getApplicationGuidPref(context).length() > 5);
	}

	/**
	 * Routes by the stored action: purchase opens TicketPurchaseActivity with the caller's back
	 * arrow and view id; archive opens the archive on a cleared task. Any other action also sets
	 * RESULT_OK before opening the archive. The activity always finishes, even when the redirect
	 * is disabled.
	 */
	private void openTargetScreen() {
		final String currentAction = PrefUtil.getCurrentActionToPref(this);
		final Intent intent;
		if (currentAction.equals("se.cytatia.bim.ticketpurchase.START")) {
			intent = new Intent(this, TicketPurchaseActivity.class);
			intent.putExtra("backArrow", backArrowEnabled);
			intent.putExtra("viewId", callerId);
		} else if (currentAction.equals("se.cytatia.bim.ticketarchive.START")) {
			intent = new Intent(this, TicketArchiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		} else {
			setResult(RESULT_OK);
			intent = new Intent(this, TicketArchiveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction("se.cytatia.intent.action.ticketarchive");
		}

		if (redirectEnabled) {
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Called by a fragment once registration completes.
	 */
	@Override
	public void onRegistration() {
		openTargetScreen();
	}

	/**
	 * Posting instead of calling the state directly defers the transition until the fragment's
	 * current call returns.
	 */
	@Override
	public void onFinish(int msg) {
		if (currentState.getId() != RegisterActivityState.FINISH_STATE) {
			final Message message = new Message();
			message.arg1 = msg;
			message.what = ON_MSG;
			messageHandler.sendMessage(message);
		}
	}

	/**
	 * Uses the live intent action rather than the stored pref; with no action nothing is shown.
	 * The catch block repeats the same choice so that a failure still leads to a screen, though
	 * the fallback uses a different title string.
	 */
	private void handleRegistrationIntent() {
		final String action = getIntent().getAction();
		if (action != null) {
			if (action.equals(REGISTER_NEW_PHONE_NUMBER_ACTION)) {
				setApplicationLanguage(getString(R.string.register_new_phone_screen_actionbar_title_str));
				progressBarLayout = findViewById(R.id.register_activity_progressBarLayout);
				showRegisterNewPhoneFragment();
			} else {

				try {
					if (isAppRegistered(this)) {
						openTargetScreen();
					} else {
						setApplicationLanguage(getString(R.string.register_screen_register_number_title_str));
						progressBarLayout = findViewById(R.id.register_activity_progressBarLayout);
						showRegisterFragment();
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().reportException(e);

					if (isAppRegistered(this)) {
						openTargetScreen();
					} else {
						setApplicationLanguage(getString(R.string.register_screen_actionbar_register_title_str));
						progressBarLayout = findViewById(R.id.register_activity_progressBarLayout);
						showRegisterFragment();
					}

				}
			}
		}
	}

	public interface onState {

		public void onFinish(int msg);
	}

	/**
	 * currentState is assigned before init, so messages relayed while init runs, and nested
	 * setState calls from init, act on the new state.
	 */
	public void setState(State state) {
		currentState = state;
		// currentStateId only moves to a state declared later in the enum, so it keeps the
		// furthest step reached for the cancel analytics, while currentState may move back.
		// MIGRATION_STATE is declared last, so it is never recorded here and cannot block later
		// steps.
		if (state.stateId != RegisterActivityState.MIGRATION_STATE
				&& (currentStateId == null || state.stateId.ordinal() > currentStateId.ordinal())) {
			currentStateId = state.stateId;
		}
		currentState.init();
	}

	/**
	 * The screen name comes from the furthest step reached; steps outside the four listed cases
	 * leave it null. A registered app is reported only when it became registered during this
	 * instance, tagged by the calling action. An unregistered app is reported as a cancel at that
	 * screen. Actions other than archive or purchase report nothing.
	 */
	private void reportRegistrationAnalytics() {
		String screenName = null;

		if (currentStateId == null) {
			screenName = "Welcome";
		} else {
			switch (currentStateId) {
				case INIT_STATE:
					screenName = "Welcome";
					break;
				case USER_AGREEMENT_STATE:
					screenName = "Agreement";
					break;
				case ENTER_PHONE_NUMBER_STATE:
					screenName = "Phone number";
					break;
				case ENTER_ACTIVATION_CODE:
					screenName = "Activation code";
					break;
			}
		}

		if (appRegistered || isAppRegistered(this)) {
			if (!appRegistered && isAppRegistered(this)) {
				final String callingAction = PrefUtil.getCurrentActionToPref(this);
				if ("se.cytatia.bim.ticketarchive.START".equals(callingAction)) {
					AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Archive");
				} else if ("se.cytatia.bim.ticketpurchase.START".equals(callingAction)) {
					AnalyticsTracker.getInstance().reportEvent("Registration", "Registered", "Purchase");
				}
			}
			return;
		}

		final String callingAction = PrefUtil.getCurrentActionToPref(this);
		if ("se.cytatia.bim.ticketarchive.START".equals(callingAction)) {
			AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Archive", screenName);
		} else if ("se.cytatia.bim.ticketpurchase.START".equals(callingAction)) {
			AnalyticsTracker.getInstance().reportEvent("Registration", "Cancelled - Purchase", screenName);
		}
	}

	private void showError(SHError error) {
		// The dialog shows the error's labels with an OK button; both callbacks dismiss it, and
		// only the positive one also closes the drawer or finishes the activity.
		BimErrorDialogFragment alert = BimErrorDialogFragment.newInstance(error.getLabel(), error.getDetailLabel(), R.string.dialog_default_ok, 0);
		alert.setCallback(new BimDialogFragmentListener() {

			@Override
			public void onPositiveButton() {
				alert.dismiss();
				closeDrawerOrFinish();
			}

			@Override
			public void onNegativeButton() {
				alert.dismiss();
			}

			@Override
			public void onDismiss() {

			}

		});

		alert.show(getSupportFragmentManager(), "");
	}

	@Override
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	/**
	 * Sets the step directly, bypassing setState's ordering check, so a cancel while the code is
	 * being entered reports "Activation code".
	 */
	@Override
	public void onRegisterPhoneNumberScreenShown(int viewId) {
		if (viewId == 1) {
			currentStateId = RegisterActivityState.ENTER_ACTIVATION_CODE;
		}
	}

	/**
	 * Closes the drawer at once and ignores position 3. Position 4 opens the archive after 250 ms.
	 * Any other position stores the clicked position and finishes with no animation after 250 ms.
	 * All these paths also finish any open purchase or purchase-confirm activity.
	 */
	@Override
	public void onMenuItemClick(final int position) {
		mMenuDrawerController.closeDrawer(0);
		// Nothing to do for this item
		if (position == 3) {
			return;
		}
		if (position == 4) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					openTicketArchive();

				}
			}, 250);
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					PrefUtil.setClickedPosition(getApplicationContext(), position);
					finish();
					overridePendingTransition(0, 0);
				}
			}, 250);
		}

		if (TicketPurchaseActivity.mThiz != null) {
			TicketPurchaseActivity.mThiz.finish();
		}

		if (TicketPurchaseConfirmActivity.mThiz != null) {
			TicketPurchaseConfirmActivity.mThiz.finish();
		}
	}

	/**
	 * Opens the archive on a cleared task, then finishes this screen with no transition animation.
	 */
	private void openTicketArchive() {
		final Intent intent = new Intent(this, TicketArchiveActivity.class);
		intent.setAction("se.cytatia.intent.action.ticketarchive");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onDrawerClosed() {
	}

	/**
	 * Declaration order matters: setState records a step only if its ordinal is higher, so moving
	 * from ENTER_PHONE_NUMBER_STATE (3) back to INIT_STATE (0) leaves 3 recorded.
	 */
	public enum RegisterActivityState {
		INIT_STATE,
		USER_AGREEMENT_STATE,
		REGISTER_NEW_PHONE_STATE,
		ENTER_PHONE_NUMBER_STATE,
		ENTER_ACTIVATION_CODE,
		ALREADY_REGISTRED_STATE,
		FINISH_STATE,
		MIGRATION_STATE
	}

}
