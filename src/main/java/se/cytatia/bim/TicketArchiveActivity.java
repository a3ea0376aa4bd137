/*
 * Shows the user's tickets in three tabs (active, inactive, consumed) on a screen with a
 * navigation drawer, and opens the ticket view or the purchase flow from them. List refreshes go
 * through one weak-referenced Handler. Database change notifications, a tickets-added broadcast,
 * onResume and tab switches all post REFRESH_TICKET_LISTS, and each post first removes the pending
 * one so that bursts collapse into one refresh. When a ticket has no valid pattern, a
 * REFRESH_TICKET_TEMPLATES message starts a server fetch whose callback replaces the cached and
 * stored templates on a background thread and then retries activation on the UI thread. The change
 * listener and the receiver are registered in onResume and removed in onPause.
 */
package se.cytatia.bim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.viewpagerindicator.TabPageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import se.cytatia.bim.confirmpurchase.TicketPurchaseConfirmActivity;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.TicketsChangedListener;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.RefreshPatternResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.fragment.SuperListFragment;
import se.cytatia.bim.fragment.TicketListActiveFragment;
import se.cytatia.bim.fragment.TicketListConsumedFragment;
import se.cytatia.bim.fragment.TicketListInactiveFragment;
import se.cytatia.bim.fragment.dialog.BimDialogFragmentListener;
import se.cytatia.bim.fragment.dialog.BimOkDialogFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.PendingTicketsHandler;
import se.cytatia.bim.service.TemplateHandler;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.service.TicketSynchHandler;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;
import se.cytatia.karlstadsbuss.menudrawermodule.MenuDrawerController;
import se.cytatia.resourceutil.FontUtils;

/**
 * Hosts the list fragments through OnBimArchiveActivityFragmentListener, receives database change
 * callbacks through TicketsChangedListener, and handles drawer item clicks through
 * MenuDrawerListener.
 */
public class TicketArchiveActivity extends NavigationDrawerFragmentActivity implements OnBimArchiveActivityFragmentListener,
		TicketsChangedListener, MenuDrawerController.MenuDrawerListener {

	/**
	 * Broadcast action handled by TicketsAddedReceiver; receiving it schedules an immediate list
	 * refresh.
	 */
	public static final String ACTION_TICKETS_ADDED = "se.cytatia.bim.TICKETS_ADDED";

	/**
	 * Debug logging is on only when both constants are true.
	 */
	public static final boolean DEBUG = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;

	private static final String TAG = "TicketArchiveActivity";
	
	/**
	 * Message codes for ArchiveHandler; the two values only need to differ from each other.
	 */
	protected static final int REFRESH_TICKET_TEMPLATES = 273;
	protected static final int REFRESH_TICKET_LISTS = 274;
	
	/**
	 * Built during field initialisation, so a no-argument Handler binds to the looper of the
	 * thread creating the activity, which is the main thread, and its messages run there.
	 */
	private final ArchiveHandler handler = new ArchiveHandler(this);
	private ViewPager pager;
	/**
	 * Matches the position of TicketListInactiveFragment in fragments.
	 */
	public static final int PAGE_INDEX_INACTIVE_TICKETS = 1;
	/**
	 * Intent extra choosing the first tab shown; it defaults to 0, the active tab.
	 */
	public static final String EXTRA_PAGE_TO_SHOW = "page_to_show";

	private TicketsAddedReceiver ticketsAddedReceiver;
	private IntentFilter ticketsAddedFilter;

	private View progressBarLayout;
	/**
	 * Makes the pending-ticket check and ticket sync run once per activity instance, on the first
	 * onResume that finds tickets.
	 */
	private boolean ticketSyncStarted;
	private boolean showArrow;
	/**
	 * Set once in onCreate. For example, 0 active and 2 inactive tickets gives true, so the
	 * inactive tab opens first.
	 */
	private boolean preferInactiveTab;
	/**
	 * The order of this list sets the tab positions: 0 active, 1 inactive, 2 consumed. The pager
	 * adapter returns these same instances.
	 */
	private ArrayList<SuperListFragment> fragments = new ArrayList<SuperListFragment>();

	// using a WeakReference to avoid leaking the activity (when the message is delivered)
	static class ArchiveHandler extends Handler {
		/**
		 * The handler keeps no strong reference, so a delayed message cannot keep a finished
		 * activity in memory.
		 */
		private final WeakReference<TicketArchiveActivity> activityRef;

		public ArchiveHandler(TicketArchiveActivity activity) {
			activityRef = new WeakReference<TicketArchiveActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// the message was delivered, get the activity
			TicketArchiveActivity activity = activityRef.get();

			// check we have the activity (only if this is a non dead activity to avoid NullPointerException
			if (activity != null) {
				// perform the activity's functions
				switch (msg.what) {
				case REFRESH_TICKET_TEMPLATES:
					// arg1 carries the list position and obj the ticket, as packed by
					// onStartTicketNoValidPattern.
					activity.refreshTicketPattern(msg.arg1, (Ticket)msg.obj);
					break;
				case REFRESH_TICKET_LISTS:
					activity.triggerTicketStateChanged();
				break;
				default:
				}
				super.handleMessage(msg);
			}
		}

	}

	@Override
	protected int getToolBarResId() {
		return R.id.toolbar;
	}

	@Override
	protected int getMainLayoutResId() {
		return R.layout.ticket_archive_activity_main;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ticketsAddedFilter = new IntentFilter(ACTION_TICKETS_ADDED);

		if(BimConstants.DEBUG_TIME_KEEPING){
			Log.d(TAG, "Time of last successful clock sync - server local time: " + DateTimeUtil.getServerLocalDateTimeFromUtc(PrefUtil.getTimeOfLastSuccessfulSync(getApplicationContext())));
		}
		progressBarLayout = findViewById(R.id.ticket_archive_progressBarLayout);
		preferInactiveTab = TicketHandler.getInstance(this).getActiveTicketList().size() == 0
				&& TicketHandler.getInstance(this).getInactiveTicketList().size() != 0;

		mMenuDrawerController.setSelectedById(4);

		Intent intent = getIntent();
		String action = intent.getAction();
		// showArrow decides the drawer item marked as selected, the logo (back arrow or menu
		// icon), and what the home button and back navigation do.
		showArrow = intent.getBooleanExtra("showArrow", false);
		if (showArrow) {
			mMenuDrawerController.setSelectedById(3);
		} else {
			mMenuDrawerController.setSelectedById(4);
		}

		// The pager, fragments and tabs are built only for these two actions; any other launch
		// leaves pager null and fragments empty.
		if (action != null && action.length() > 0
				&& (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent)) || action.equals("se.cytatia.intent.action.ticketarchive"))) {
			pager = (ViewPager) findViewById(R.id.pager);
			// A limit of 3 keeps all three list fragments alive while the user swipes, so they are
			// not recreated.
			pager.setOffscreenPageLimit(3);
			fragments.add(TicketListActiveFragment.newInstance(Ticket.getStatus(0)));
			fragments.add(TicketListInactiveFragment.newInstance(Ticket.getStatus(1)));
			fragments.add(TicketListConsumedFragment.newInstance(Ticket.getStatus(2)));
			setupActionBar();
			setupViewPager();

			// The activate action opens the ticket at position 0 straight away, with the
			// activation flag set.
			if (action.equals(getString(R.string.start_ticket_archive_and_activate_ticket_action_intent))) {
				startActiveTicket(0, true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors the registrations done in onResume.
		DatabaseAdapter.unregisterTicketsChangedListener(this);
		unregisterTicketsReceiver();
	}

	private void registerTicketsReceiver() {
		if (ticketsAddedReceiver == null) {
			ticketsAddedReceiver = new TicketsAddedReceiver();
		}
		// A new receiver is created after each unregister, because unregisterTicketsReceiver sets
		// the field to null.
		registerReceiver(ticketsAddedReceiver, ticketsAddedFilter);
	}

	private void unregisterTicketsReceiver() {
		// The null check covers onResume returning early (both lists empty) without registering;
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered.
		if (ticketsAddedReceiver != null) {
			unregisterReceiver(ticketsAddedReceiver);
			ticketsAddedReceiver = null;
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getBimActionBar();
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		this.setTitle(getString(R.string.ticket_archive_title_str));
		NavigationDrawerFragmentActivity.mLogoResId = -1;
		if (showArrow) {
			setLogoDrawable(R.drawable.ic_back);
		} else {
			setLogoDrawable(R.drawable.ic_menu);
		}
	}

	private void setupViewPager() {
		FragmentManager fm = this.getSupportFragmentManager();
		TicketPagerAdapter tpa = new TicketPagerAdapter(fm);
		pager.setAdapter(tpa);
		pager.setPageMargin(10);

		final TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator_tabs);
		ViewCompat.setElevation(indicator, getResources().getDimension(R.dimen.view_elevation));
		indicator.setViewPager(pager);

		// The indicator's first child holds the tab views; every TextView among them gets the
		// typeface from FontUtils.getFGBook.
		ViewGroup vg = (ViewGroup) indicator.getChildAt(0);
		int childCount = vg.getChildCount();
		for (int j = 0; j < childCount; j++) {
			View nextChild = vg.getChildAt(j);
			if (nextChild instanceof TextView) {
				((TextView) nextChild).setTypeface(FontUtils.getFGBook(this));
			}
		}
		
		// An explicit request for the inactive tab always wins. Otherwise preferInactiveTab forces
		// tab 1, and only then is the extra used. Example: extra 2 with 0 active and 3 inactive
		// tickets gives tab 1.
		int pageToShow = getIntent().getIntExtra(EXTRA_PAGE_TO_SHOW, 0);
		
		if(pageToShow == PAGE_INDEX_INACTIVE_TICKETS)
		{
			indicator.onPageSelected(pageToShow);
		}
		else
		{	
			indicator.onPageSelected(preferInactiveTab ? 1 : pageToShow);
		}
		// Each tab change cancels any pending refresh and schedules a new one 10 seconds (10 *
		// 1000 ms) later, so fast swiping triggers only one refresh.
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				handler.removeMessages(REFRESH_TICKET_LISTS);
				handler.sendEmptyMessageDelayed(REFRESH_TICKET_LISTS, 10 *1000);
			}
		});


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
	public ActionBar getBimActionBar() {
		return getSupportActionBar();
	}

	@Override
	public void onStartTicket(int pos, boolean activateTicket) {
		startActiveTicket(pos, activateTicket);
	}

	@Override
	public void onStartTicketNoValidPattern(int pos, Ticket ticket) {
		Message message = new Message();
		message.what = REFRESH_TICKET_TEMPLATES;
		message.arg1 = pos;
		message.obj = ticket;
		handler.sendMessage(message);

	}

	/**
	 * TicketActivity receives the list position and, under JustActivatedTicket, whether the ticket
	 * was just activated.
	 */
	private void startActiveTicket(int pos, boolean activateTicket) {
		Intent intent = new Intent(TicketArchiveActivity.this, TicketActivity.class);
		intent.setAction(getString(R.string.start_ticket_activity_active_ticket_action_intent));
		Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
		bundle.putBoolean("JustActivatedTicket", activateTicket);
		intent.putExtras(bundle);
		TicketArchiveActivity.this.startActivity(intent);

	}

	/**
	 * Consumed tickets use a literal action string and carry no activation flag.
	 */
	private void startConsumedTicket(int pos) {
		Intent intent = new Intent(TicketArchiveActivity.this, TicketActivity.class);
		intent.setAction("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket");
		Bundle bundle = new Bundle();
		bundle.putInt(getString(R.string.bundle_curent_ticket_pos_key), pos);
		intent.putExtras(bundle);
		TicketArchiveActivity.this.startActivity(intent);

	}
	
	
	@Override
	public void onStartConsumedTicket(int pos) {
		startConsumedTicket(pos);
	}

	/**
	 * Reads the app id and GUID from preferences and sends them with the ticket's ids and the raw
	 * keystore stream. The reply arrives at TicketRefreshCallback. Any exception thrown while
	 * starting the call is reported to analytics instead of being thrown on.
	 */
	private void refreshTicketPattern(int pos, Ticket ticket) {
		try {
			enableProgressBar(true);
			if (ticket == null) {
				return;
			}
			String svcAppID = PrefUtil.getApplicationAppidPref(TicketArchiveActivity.this);
			String svcGUID = PrefUtil.getApplicationGuidPref(this);
			ServerCommunicator.getInstance().refreshTicketPatternAsync(svcAppID, svcGUID, ticket.getTicketId(), ticket.getTicketGUID(),
					new TicketRefreshCallback(ticket, pos), getResources().openRawResource(R.raw.keystore));
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	/**
	 * Both buttons only dismiss the dialog; no retry is offered.
	 */
	private void showNoValidTemplateDialog(int titleId, int msgId) {
		final BimOkDialogFragment dialog = BimOkDialogFragment.newInstance(titleId, msgId, R.string.dialog_ok_label);
		dialog.setCallback(new BimDialogFragmentListener() {
			@Override
			public void onNegativeButton() {
				dialog.dismiss();
			}

			@Override
			public void onPositiveButton() {
				dialog.dismiss();
			}

			@Override
			public void onDismiss() {
				//Do nothing
			}
		});
		dialog.show(getSupportFragmentManager(), "fire Tickets");
	}

	/**
	 * Keeps the ticket and its position so that a successful activation can reopen the same list
	 * entry.
	 */
	class TicketRefreshCallback implements OnHttpModelControlListener {
		private Ticket ticket;
		private int pos;

		public TicketRefreshCallback(Ticket ticket, int pos) {
			this.ticket = ticket;
			this.pos = pos;
		}

		@Override
		public void onError(SHError error) {
			// The callback thread is not assumed to be the UI thread, so view updates are posted
			// with runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableProgressBar(false);
					showNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
							R.string.ticket_list_active_no_valid_template_dialog_boody_str);
				}
			});

		}

		@Override
		public void onData(final Object response, final Object id) {
			// Database writes run on a new thread so they stay off the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					DatabaseAdapter adapter = DatabaseAdapter.getInstance(TicketArchiveActivity.this);
					adapter.beginTransaction();
					try {
						ArrayList<TicketPattern> tpVO = ((RefreshPatternResponse) response).templateList;

						TemplateHandler templateHandler = TemplateHandler.getInstance(TicketArchiveActivity.this);
						// Old templates are cleared only when the reply has at least one, so an
						// empty reply keeps the current ones. The delete and the insert share one
						// transaction, so a failure before setTransactionSuccessful rolls the
						// delete back.
						if(tpVO.size() > 0) {
							templateHandler.flushTemplatesCache();
							adapter.deleteAllRowsTicketTemplateTable();
						}

						if(tpVO.size() > 0 ) {
							templateHandler.addToTemplatesCache(tpVO);
							adapter.bulkInsertTicketTemplate(tpVO);
						}
						adapter.setTransactionSuccessful();
					} catch (Throwable e) {
						if (BimConstants.ALLOW_DEBUG) {
							e.printStackTrace();
						}
					} finally {
						// Because this is in finally, activation is tried even when storing the
						// templates failed.
						activateTicket2();
						adapter.endTransaction();
					}
				}

			}).start();

		}

		protected void activateTicket2() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					enableProgressBar(false);
					// When activation succeeds, the ticket opens with the activation flag. When it
					// fails, the same no-valid-template dialog as for a network error is shown.
					if (TicketHandler.getInstance(TicketArchiveActivity.this).activateTicket(ticket)) {
						onStartTicket(pos, true);
					} else {
						showNoValidTemplateDialog(R.string.ticket_list_active_no_valid_template_dialog_title_str,
								R.string.ticket_list_active_no_valid_template_dialog_boody_str);
					}
				}
			});
		}

		@Override
		public void onCancel() {

		}
	}

	class TicketPagerAdapter extends FragmentPagerAdapter {

		public TicketPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Initialised during construction, right after super(fm). Its three titles give getCount
		 * 3, which matches the three fragments added before the adapter is created.
		 */
		private String tabTitles[] = new String[] { getString(R.string.archive_screen_1_tab_title), getString(R.string.archive_screen_2_tab_title),
				getString(R.string.archive_screen_3_tab_title) };

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

	}

	private void triggerTicketStateChanged() {
		TicketHandler.getInstance(this).triggOnTicketStateChanged();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Clock sync runs on every resume, before the empty-list check.
		TimeKeeper.getInstance(this).doSyncIfNeeded(getResources().openRawResource(R.raw.keystore));
		int activeTicketsSize = TicketHandler.getInstance(this).getActiveTicketList().size();
		int inactiveTicketsSize = TicketHandler.getInstance(this).getInactiveTicketList().size();
		// When both lists are empty, the method returns before the sync, the listener and receiver
		// registration, and the refresh.
		boolean listsEmpty = activeTicketsSize == 0 && inactiveTicketsSize == 0;
		if(listsEmpty){
			// skip syncing and refreshing when both lists are empty
			return;
		}
		if (!ticketSyncStarted) {
			PendingTicketsHandler.getInstance(this).checkIfThereIsPenndingTicketsToGet();
			TicketSynchHandler.getInstance(this).ticketSynch();
			ticketSyncStarted = true;
		}

		DatabaseAdapter.registerTicketsChangedListener(this);
		// Remove-then-send replaces any delayed tab-switch refresh with an immediate one.
		handler.removeMessages(REFRESH_TICKET_LISTS);
		handler.sendEmptyMessage(REFRESH_TICKET_LISTS);
		registerTicketsReceiver();
	}

	@Override
	public void onTicketsChanged() {
		// Also called by TicketsAddedReceiver. Several changes posted before the handler runs
		// collapse into one refresh.
		handler.removeMessages(REFRESH_TICKET_LISTS);
		handler.sendEmptyMessage(REFRESH_TICKET_LISTS);
	}

	class TicketsAddedReceiver extends BroadcastReceiver {

		private TicketsAddedReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (DEBUG) {
				Log.d(TAG, "TicketsAddedReceiver:onReceive " + intent);
			}
			// The action is checked again even though the filter already limits it to
			// ACTION_TICKETS_ADDED.
			if (intent != null && ACTION_TICKETS_ADDED.equals(intent.getAction())) {
				onTicketsChanged();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mMenuDrawerController.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
			// With the drawer open, start view 11 finishes the screen with no animation; any other
			// start view just closes the drawer.
			if (PrefUtil.getSelectedStartView(this) == 11) {
				finish();
				// do not add transition when the nav drawer is opened
				overridePendingTransition(0, 0);
			} else {
				mMenuDrawerController.getDrawerLayout().closeDrawers();
			}
		} else {
			handleBackNavigation();
		}
	}

	/**
	 * Without the arrow, stores -2 when the start view is 4 and -1 otherwise as the clicked
	 * position. Start view 11 toggles the drawer instead of finishing.
	 */
	private void handleBackNavigation() {
		if (!showArrow) {
			if (PrefUtil.getSelectedStartView(this) == 4) {
				PrefUtil.setClickedPosition(getApplicationContext(), -2);
			} else {
				PrefUtil.setClickedPosition(getApplicationContext(), -1);
			}
		}
		if (PrefUtil.getSelectedStartView(this) == 11) {
			getMenuDrawerController().toggleDrawerLayout();
			return;
		}
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onMenuItemClick(final int id) {
		mMenuDrawerController.closeDrawer(0);
		if (id == 4) {
			return;
		}
		if (id == 3 || id == 9) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					startTicketPurchase(id);
					handleBackNavigation();
				}
			}, 250);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					PrefUtil.setClickedPosition(getApplicationContext(), id);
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
	 * Apps that are not registered go to RegisterActivity with a start action instead of straight
	 * to purchase. Both get the language preference and the clicked item id.
	 */
	public void startTicketPurchase(int id) {
		Intent intent;
		if (RegisterActivity.isAppRegistered(this)) {
			intent = new Intent(this, TicketPurchaseActivity.class);
		} else {
			intent = new Intent(this, RegisterActivity.class);
			intent.setAction("se.cytatia.bim.ticketpurchase.START");
		}
		Bundle bundle = new Bundle();
		bundle.putString("lang", PrefUtil.getApplicationLangPref(this));
		bundle.putInt("viewId", id);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(0, 0);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button acts as back when the arrow is shown and toggles the drawer otherwise.
		// Returning true marks the event as handled.
		if (item.getItemId() == android.R.id.home) {
			if (showArrow) {
				onBackPressed();
			} else {
				mMenuDrawerController.toggleDrawerLayout();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * These interface callbacks have empty bodies here.
	 */
	@Override
	public void onFinish(int atModel) {

	}

	@Override
	public void onMessage(int code) {

	}

	@Override
	public void onDrawerClosed() {

	}

	@Override
	public void setActiveCreditCardInfo(CreditCardInfo newActiveCreditCardInfo) {
	}

	/**
	 * Callers of these two methods always get null from this activity.
	 */
	@Override
	public ArrayList<CreditCardInfo> getPanHash() {
		return null;
	}

	@Override
	public String getActiveCardhash() {
		return null;
	}
}
