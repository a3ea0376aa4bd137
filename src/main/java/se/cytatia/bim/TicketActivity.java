/*
 * Shows tickets as swipeable TicketFragment pages in a ViewPager, with the window secured, kept on
 * and fullscreen. On first start the intent action picks the data. The archive action shows one
 * consumed ticket chosen by position; the active-ticket action loads all active tickets, newest
 * activation first, on a worker thread that is joined at once. After recreation the list and
 * position come back from the saved bundle. setupPager builds the adapter, picks the start page
 * and, for a just-activated ticket, asks the server whether it may be kept. A refusal may show a
 * global dialog, deletes the ticket locally and closes the screen.
 */
package se.cytatia.bim;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.ArrayList;

import se.cytatia.bim.domain.model.OkToActivateTicketResponse;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.fragment.TicketFragment;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.timekeeping.TimeKeeper;
import se.cytatia.bim.util.AnalyticsTracker;
import se.cytatia.bim.util.PrefUtil;

public class TicketActivity extends ToolbarFragmentActivity implements OnFragmentActivityListener {
	protected static final String TAG = "TicketActivity";
	protected static final boolean DEBUG = false;
	// Intent extras

	/**
	 * Set this extra to true, with <code>putExtra</code> if the ticket was just activated
	 */
	public final static String EXTRA_JUST_ACTIVATED_TICKET = "JustActivatedTicket";

	/**
	 * Filled only on the archive path.
	 */
	private ArrayList<Ticket> consumedTickets = null;
	private ArrayList<Ticket> ticketList;

	private TicketPagerAdapter pagerAdapter;

	/**
	 * Index read from the intent or restored state, and saved again in onSaveInstanceState.
	 */
	private int ticketPosition = 0;

	private ViewPager ticketPager;

	/**
	 * Start page chosen in setupPager; the adapter also reads it to decide which pages load their
	 * image.
	 */
	private int currentPage = 0;

	@Override
	public void onBackPressed() {
		// The transition override after finish swaps in custom close animations.
		finish();
		overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
	}

	@Override
	protected int getMainLayoutResId() {
		return R.layout.ticket_activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// FLAG_SECURE blocks screenshots and hides the content in the recent-apps view.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Check if first time

		final boolean isFirstStart = savedInstanceState == null;

		// Any failure during setup is reported to analytics and leaves the activity without a
		// pager.
		try {
			if (isFirstStart) {
				// This is the first time this activity is called
				final Intent intent = getIntent();
				final Bundle extras = intent.getExtras();
				final String action = intent.getAction();

				// With no action, ticketList stays null and the early return below skips the
				// pager.
				if (action == null) {
					// Do nothing
				} else if (action.equals("se.cytatia.bim.ticket.ticketarchiveactivity.consumed.ticket")) {
					// We are viewing a consumed ticket, arrived from the
					// ticket-archive
					consumedTickets = TicketHandler.getInstance(this).getConsumedTicketList();
					// A missing position key gives 0 from getInt; an index past the list throws
					// and is caught below.
					if (consumedTickets.size() > 0 && extras != null) {
						ticketPosition = extras.getInt(getString(R.string.bundle_curent_ticket_pos_key));
						ArrayList<Ticket> l = new ArrayList<Ticket>();
						// The pager gets a one-element list holding only the chosen consumed
						// ticket.
						l.add(consumedTickets.get(ticketPosition));
						ticketList = l;
					}
				} else if (action.equals("start_ticket_activity_active_ticket_action_intent")) {
					if (extras != null) {
						// Intent is ok and has extras

						Thread demiThread = new Thread(new Runnable() {
							@Override
							public void run() {
								ticketList = loadActiveTickets();
								ticketPosition = extras.getInt(getString(R.string.bundle_curent_ticket_pos_key));
							}
						});
						demiThread.start();
						demiThread.join();
					}
				}

			} else {

				// The system destroyed the app.
				// Restore previous state
				ticketList = (ArrayList<Ticket>)savedInstanceState.getSerializable("TicketActivity-current-ticket-list");
				ticketPosition = savedInstanceState.getInt("TicketActivity-current-ticket-pos-in-list");
			}

			// A null or empty list leaves the layout without an adapter.
			if (ticketList == null || ticketList.size() <= 0) {
				return;
			}

			setupPager(isFirstStart);

		} catch (final Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A fresh keystore stream is opened on every resume for the time sync.
		TimeKeeper.getInstance(this).doSyncIfNeeded(
		        getResources().openRawResource(R.raw.keystore));

	}

	/**
	 * Copies the handler's list into a new one; on an exception the error is reported and the list
	 * returned may be empty or partial.
	 */
	private ArrayList<Ticket> loadActiveTickets() {
		final ArrayList<Ticket> aryTickets = new ArrayList<Ticket>();
		try {
			ArrayList<Ticket> tmpArray;

			tmpArray = TicketHandler.getInstance(this).getActiveTicketListMostRecentActivationFirst();

			// Both branches give the same copy; addAll is used on API levels above 7.
			if (android.os.Build.VERSION.SDK_INT > 7) {
				aryTickets.addAll(tmpArray);
			} else {

				for (Ticket oTicket : tmpArray) {
					aryTickets.add(oTicket);
				}
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);

		}
		return aryTickets;
	}

	private void setupPager(boolean isFirstStart) {
		// Instantiate a ViewPager

		ticketPager = (ViewPager)findViewById(R.id.ticket_activity_pager);

		// Keeps up to three pages on each side of the current one alive.
		ticketPager.setOffscreenPageLimit(3);
		// Create an adapter that when requested, will return a fragment
		// representing an object in
		// the collection.
		//
		// ViewPager and its adapters use support library
		// fragments, so we must use
		// getSupportFragmentManager.
		pagerAdapter = new TicketPagerAdapter(getSupportFragmentManager(), ticketList);

		ticketPager.setAdapter(pagerAdapter);
		this.currentPage = this.ticketPosition;
		// 999666 is a special position value that maps to the first page
		if (this.currentPage == 999666) {
			this.currentPage = 0;
		}

		// ViewPager clamps the index to the page range, so an index above the count shows the last
		// page.
		ticketPager.setCurrentItem(this.currentPage);

		// Attached after setCurrentItem, so the listener is not told about the starting page.
		ticketPager.setOnPageChangeListener(new PageChangeListener());

		// handle newly booked ticket.
		if (isFirstStart) {
			// Only on first start, so a recreated activity does not resend the activation check.
			handleJustActivatedTicket();
		}
	}

	private void handleJustActivatedTicket() {
		final Intent intent = getIntent();
		if (intent == null) {
			return;
		}
		/*
		 * The extra is absent if the activity was started for a ticket that was not just
		 * activated
		 */
		if (intent.getBooleanExtra(EXTRA_JUST_ACTIVATED_TICKET, false) && this.currentPage >= 0
		        && this.currentPage < this.ticketList.size()) {

			// Send request to server to see if you are allowed to keep
			// ticket.
			requestOkToActivate(this.ticketList.get(this.currentPage));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (ticketList != null && ticketList.size() > 0) {
			// Saved only when non-empty; otherwise a restore reads null and returns early.
			outState.putSerializable("TicketActivity-current-ticket-list", ticketList);
			outState.putInt("TicketActivity-current-ticket-pos-in-list", ticketPosition);
		}

	}

	/**
	 * Its own currentPage field shadows the activity's field of the same name.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int previousPage = -1;
		private int currentPage = -1;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Example: from the start page 0, a swipe to 1 gives previous -1, so only page 1 is
			// activated; a next swipe to 2 deactivates 1 and activates 2.
			this.previousPage = this.currentPage;
			this.currentPage = position;
			if (this.previousPage > -1) {
				try {
					// getItem returns the fragment cached in the adapter's array, so the call
					// reaches the same instance the pager shows.
					final TicketFragment lastFrag = (TicketFragment)pagerAdapter.getItem(this.previousPage);
					if (lastFrag != null) {
						lastFrag.onMadeInactive();
					}
				} catch (NullPointerException nullException) {

				}
			}
			if (this.currentPage > -1) {
				try {
					final TicketFragment newFrag = (TicketFragment)pagerAdapter.getItem(this.currentPage);
					if (newFrag != null) {
						newFrag.onMadeActive();
					}
				} catch (NullPointerException nullException) {

				}
			}

		}
	}

	/**
	 * Identifies the ticket to the server by its id as pass id plus its order GUID, along with the
	 * app id and GUID from preferences.
	 */
	private void requestOkToActivate(Ticket activatedTicket) {

		final String appId = PrefUtil.getApplicationAppidPref(this);
		final String appGUID = PrefUtil.getApplicationGuidPref(this);
		final String ticketOrderGUID = activatedTicket.getTicketGUID();
		/*
		 * We need to get the pass_id to identify the ticket...
		 */

		final InputStream keyStore = getResources().openRawResource(R.raw.keystore);
		final String passId = activatedTicket.getTicketId();

		final ActivationCallback callBack = new ActivationCallback(passId);
		ServerCommunicator.getInstance().getOkToActivateTicket(appId, appGUID, passId,
		        ticketOrderGUID, callBack, keyStore);

	}

	/**
	 * Callback class for http response
	 */
	class ActivationCallback implements OnHttpModelControlListener {
		/**
		 * Kept so a refused activation can delete the ticket from the local database.
		 */
		String passId;

		public ActivationCallback(final String passId) {
			this.passId = passId;
		}

		@Override
		public void onCancel() {

		}

		@Override
		public void onData(Object obj, Object extra) {
			OkToActivateTicketResponse response = (OkToActivateTicketResponse)obj;

			// An allowed activation leaves the ticket and screen as they are.
			if (response.getIsOkToActivate()) {

			} else {

				// The dialog is shown only when both title and body are non-empty; the ticket is
				// removed either way.
				if (!TextUtils.isEmpty(response.getMessageTitle())
				        && !TextUtils.isEmpty(response.getMessageBody())) {

					/*
					 * Launch a dialog activity with results
					 */
					final Intent intent = new Intent(getApplicationContext(),
					        BimGlobalDialogActivity.class);
					intent.setAction(BimGlobalDialogActivity.ACTION_SHOW_DIALOG);
					intent.putExtra("title", response.getMessageTitle());
					intent.putExtra("message", response.getMessageBody());
					// NEW_TASK is set because the intent targets the application context.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					TicketActivity.this.startActivity(intent);
				}
				// Remove the ticket locally in application.
				TicketHandler.getInstance(getApplicationContext())
				        .removeTicketFromDbByTicketId(this.passId);

				// Goes through onBackPressed so the close animation is used.
				TicketActivity.this.onBackPressed();

			}
		}

		@Override
		public void onError(SHError err) {
		}

	}

	/**
	 * Pager adapter
	 * 
	 */
	class TicketPagerAdapter extends FragmentStatePagerAdapter {

		private Ticket[] tickets = null;

		/**
		 * Caches one fragment per position, so later getItem calls return the same instance
		 * instead of a new one.
		 */
		private TicketFragment[] fragments;

		public TicketPagerAdapter(FragmentManager fm, ArrayList<Ticket> ticketArray) {

			super(fm);
			final int size = ticketArray.size();
			this.tickets = new Ticket[size];
			ticketArray.toArray(this.tickets);
			this.fragments = new TicketFragment[ticketArray.size()];

		}

		@Override
		public Fragment getItem(int i) {

			Fragment fragment;
			final Ticket ticket = this.tickets[i];

			// Example: with 3 tickets and start page 1, pages 0 and 2 are created with true and
			// page 1 with false; a single ticket always gets false.
			final boolean shouldLoadImg = this.tickets.length > 1 && TicketActivity.this.currentPage != i;
			if (fragments[i] != null) {
				fragment = fragments[i];
			}
			else {
				// The page label reads like "2 / 3" for the second of three tickets.
				fragment = TicketFragment.newInstance(ticket, (i + 1) + " / " + this.tickets.length,
					        shouldLoadImg);
					fragments[i] = (TicketFragment)fragment;

			}

			return fragment;
		}

		@Override
		public int getCount() {

			// The count is fixed at construction.
			return this.tickets.length;
		}

	}

	@Override
	public void enableProgressBar(boolean b) {
		
	}

	@Override
	public void onFinish(int resultCode) {
		
	}

	@Override
	protected int getToolBarResId() {
		return 0;
	}

}
