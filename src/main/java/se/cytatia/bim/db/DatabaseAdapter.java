/*
 * Wraps one encrypted SQLCipher database behind a process-wide singleton. getInstance creates it
 * with the application context and reopens the connection whenever it is missing or closed. Each
 * public method hands the shared connection to one of seven table helper objects. Ticket mutations
 * then notify listeners that are held through weak references. Callers can group several calls
 * into one transaction with beginTransaction, setTransactionSuccessful and endTransaction.
 */
package se.cytatia.bim.db;

import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.tables.CardInfoTable;
import se.cytatia.bim.db.tables.DistributedTicketFetchReportTable;
import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketFetchReportTable;
import se.cytatia.bim.db.tables.TicketPatternTable;
import se.cytatia.bim.db.tables.TicketStatusReportTable;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.db.tables.TicketTable.SortOrder;
import se.cytatia.bim.db.tables.ZoneTable;
import se.cytatia.bim.domain.model.CreditCardInfo;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.domain.model.Ticket;
import se.cytatia.bim.domain.model.Ticket.TicketStatus;
import se.cytatia.bim.domain.model.TicketPattern;

public class DatabaseAdapter {
	public static final String DATABASE_NAME = "bim_ticket";
	/**
	 * Read once when this class loads, so later changes to the BimConstants flags don't affect
	 * logging here.
	 */
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	private final Context context;

	private DatabaseHelper databaseHelper;
	private SQLiteDatabase database;

	private TicketTable ticketTable;
	private ZoneTable zoneTable;
	private TicketPatternTable ticketPatternTable;
	private CardInfoTable cardInfoTable;
	private TicketStatusReportTable statusReportTable;
	private TicketFetchReportTable fetchedTicketReportTable;
	private DistributedTicketFetchReportTable distributedTicketReportTable;
	private static DatabaseAdapter instance;
	private static boolean libsLoaded = false;

	/**
	 * Loads the native libraries on every call, then builds the adapter once. It also reopens the
	 * connection after close() or deleteDatabase(), so callers should fetch the adapter here
	 * rather than keep a closed one.
	 */
	public static DatabaseAdapter getInstance(Context context) {
		SQLiteDatabase.loadLibs(context);
		if (instance == null) {
			instance = new DatabaseAdapter(context.getApplicationContext());

		}
		if (instance.database == null || !instance.database.isOpen()) {
			instance.openDatabase();
		}

		return instance;
	}

	private void openDatabase() {
		if (debugLogging) {
			Log.d("DatabaseAdapter", "open()");
		}
		// Opening goes through the helper, which runs onCreate or onUpgrade on the tables before
		// returning the writable connection.
		this.database = databaseHelper.getWritableDatabase("DATABASE_KEY_PLACEHOLDER");

	}

	/**
	 * The list order is the order in which the helper creates and upgrades the tables. The helper
	 * is a singleton too, so if one already exists, that helper keeps its own table list and this
	 * one is ignored.
	 */
	private DatabaseAdapter(Context context) {
		if (debugLogging) {
			Log.d("DatabaseAdapter", "DatabaseAdapter()");
		}
		this.context = context;
		ticketTable = new TicketTable();
		zoneTable = new ZoneTable();
		ticketPatternTable = new TicketPatternTable();
		cardInfoTable = new CardInfoTable();
		statusReportTable = new TicketStatusReportTable();
		fetchedTicketReportTable = new TicketFetchReportTable();
		distributedTicketReportTable = new DistributedTicketFetchReportTable();

		ArrayList<Table> tables = new ArrayList<Table>();
		tables.add(ticketTable);
		tables.add(zoneTable);
		tables.add(ticketPatternTable);
		tables.add(cardInfoTable);
		tables.add(statusReportTable);
		tables.add(fetchedTicketReportTable);
		tables.add(distributedTicketReportTable);

		this.databaseHelper = DatabaseHelper.getInstance(context, DATABASE_NAME, tables);

	}

	/**
	 * Success is cached in libsLoaded. Any Throwable, including a native link error, returns false
	 * and leaves the flag unset, so a later call tries again.
	 */
	public static boolean loadLibs(Context context) {
		if (libsLoaded) {
			return true;
		}
		try {
			SQLiteDatabase.loadLibs(context);
			libsLoaded = true;
			return true;
		} catch (Throwable e) {
			if (debugLogging) {
				Log.e("DatabaseAdapter", "Unable to load libs " + e.getMessage());
				e.printStackTrace();
			}
		}
		return false;
	}

	public void close() {
		if (debugLogging) {
			Log.d("DatabaseAdapter", "close()");
		}
		// Only the connection is closed; the singleton stays, and the next getInstance reopens it.
		database.close();
	}

	/**
	 * The ticket row goes in first because its returned id keys the zone rows. No transaction is
	 * opened here, so wrap the call in beginTransaction if the two inserts must succeed or fail
	 * together.
	 */
	public long addTicket(Ticket ticket) {
		long id = -1;
		id = ticketTable.addTicket(ticket, database);
		ArrayList<String> zoneList = ticket.getZoneList();
		zoneTable.setZonesForTicket(id, zoneList, database);
		notifyTicketsChanged();
		return id;
	}

	public void uppdateTicketStatus(long id, TicketStatus ticketStatus) {
		ticketTable.setTicketStatus(id, ticketStatus, database);
		notifyTicketsChanged();
	}

	public void uppdateTicketStatusWithStartEndValidTime(long id, TicketStatus ticketStatus, long startValidTime) {
		ticketTable.setTicketStatusAndActivationTime(id, ticketStatus, startValidTime, database);
		notifyTicketsChanged();
	}

	public Ticket getTicketByGuid(String ticketGuid) {
		return ticketTable.getTicketByGuid(ticketGuid, zoneTable, database);
	}

	public ArrayList<Ticket> getTickets() {
		return ticketTable.getAllTickets(zoneTable, database);
	}

	public ArrayList<Ticket> getActiveTicketsMostRecentlyActivatedFirst() {
		return ticketTable.getTicketsByStatus(TicketStatus.ACTIVE, zoneTable, SortOrder.ACTIVATION_TIME_DESCENDING, database);
	}

	public ArrayList<Ticket> getTicketsByStatus(TicketStatus ticketStatus) {
		return ticketTable.getTicketsByStatus(ticketStatus, zoneTable, database);
	}

	public ArrayList<Ticket> getTicketsSortByStatusOrderedByActivationTime(TicketStatus ticketStatus) {
		return ticketTable.getTicketsByStatus(ticketStatus, zoneTable, SortOrder.ACTIVATION_TIME_DESCENDING, database);
	}

	/**
	 * Only the ticket table is cleared here; zone rows are left in place. Compare deleteTicket,
	 * which also removes the ticket's zones.
	 */
	public void deleteAllRowsTicketTable() {
		ticketTable.clear(database);
		notifyTicketsChanged();
	}

	public void deleteTicket(long id) {
		ticketTable.deleteTicket(id, database);
		zoneTable.deleteZonesForTicket(id, database);
		notifyTicketsChanged();
	}

	/**
	 * Deletes by ticket id string and, unlike deleteTicket, makes no call to the zone table.
	 */
	public void deleteTicketByTicketId(String ticketId) {
		ticketTable.deleteTicketByTicketId(ticketId, database);
		notifyTicketsChanged();
	}

	/**
	 * Pattern, card and report methods below do not call notifyTicketsChanged; only ticket-table
	 * changes reach listeners.
	 */
	public void bulkInsertTicketTemplate(List<TicketPattern> ticketPatterns) {
		ticketPatternTable.addPatterns(ticketPatterns, database);
	}

	public void deleteTemplate(long id) {
		ticketPatternTable.removePattern(id, database);

	}

	public void deleteAllRowsTicketTemplateTable() {
		ticketPatternTable.removeAllPatterns(database);
	}

	public List<TicketPattern> getTicketPatterns() {
		return ticketPatternTable.getPatterns(database);
	}

	public void addPanHash(CreditCardInfo card) {
		cardInfoTable.addCard(card, database);
	}

	public ArrayList<CreditCardInfo> getPanHash() {
		return cardInfoTable.getAllCards(database);
	}

	public CreditCardInfo getActiveCreditCardInfo() {
		return cardInfoTable.getActiveCard(database);
	}

	public void setActiveCreditCardInfo(CreditCardInfo card) {
		cardInfoTable.setActiveCard(card, database);
	}

	public void deleteAllCreditCardInfoTable() {
		cardInfoTable.removeAllCards(database);

	}

	public void deletePanHash(String cardHash) {
		cardInfoTable.removeCard(cardHash, database);
	}

	public long addStatus(StatusReportType status) {
		return statusReportTable.addReport(status, database);
	}

	public ArrayList<StatusReportType> getStatusRepports() {
		return statusReportTable.getReports(database);
	}

	public void deleteAllRowsStatusRepportTable() {
		statusReportTable.removeAllReports(database);
	}

	public long addFetchedTicketStatus(String ticketGuid) {
		return fetchedTicketReportTable.addReport(ticketGuid, database);
	}

	public ArrayList<String> getFetchedTickets() {
		return fetchedTicketReportTable.getReports(database);
	}

	public void deleteFetchedTicket(String fetchedTicketGuid) {
		fetchedTicketReportTable.removeReport(fetchedTicketGuid, database);
	}

	public void deleteAllRowsFetchedTicketTable() {
		fetchedTicketReportTable.removeAllReports(database);
	}

	/**
	 * Closes the connection if it is open, then removes the file. The field still points at the
	 * closed connection, so the next getInstance opens a new file, which the helper fills through
	 * onCreate.
	 */
	public void deleteDatabase() {
		if (database.isOpen()) {
			database.close();
		}
		context.deleteDatabase(DATABASE_NAME);
		notifyTicketsChanged();
	}

	/**
	 * Weak references mean registration never keeps a listener alive; entries whose referent was
	 * collected are pruned later.
	 */
	private static List<WeakReference<TicketsChangedListener>> ticketsChangedListeners = new ArrayList<WeakReference<TicketsChangedListener>>();

	/**
	 * Calls each live listener synchronously on the calling thread. With three entries, one of
	 * them collected, two listeners run and the cleared entry is removed afterwards. Removal
	 * happens after the loop, because changing the list inside a for-each would throw
	 * ConcurrentModificationException.
	 */
	private static void notifyTicketsChanged() {
		if (ticketsChangedListeners != null && ticketsChangedListeners.size() > 0) {
			boolean foundDeadListener = false;
			for (WeakReference<TicketsChangedListener> ref : ticketsChangedListeners) {
				TicketsChangedListener listener = ref.get();
				if (listener != null) {
					listener.onTicketsChanged();
				} else {
					foundDeadListener = true;
				}
			}
			if (foundDeadListener) {
				removeDeadListeners();
			}
			if (debugLogging) {
				Log.d("DatabaseAdapter", "notifyTicketsChanged");
			}
		}
	}

	/**
	 * Wraps the listener in a new WeakReference, then prunes any cleared entries.
	 */
	public static void registerTicketsChangedListener(TicketsChangedListener ticketsChangedListener) {
		if (ticketsChangedListeners != null && !ticketsChangedListeners.contains(ticketsChangedListener)) {
			WeakReference<TicketsChangedListener> ref = new WeakReference<TicketsChangedListener>(ticketsChangedListener);
			ticketsChangedListeners.add(ref);
		}
		removeDeadListeners();
	}

	/**
	 * Matches by identity against each referent. The break right after remove ends the for-each
	 * before its iterator can throw ConcurrentModificationException.
	 */
	public static void unregisterTicketsChangedListener(TicketsChangedListener ticketsChangedListener) {
		if (ticketsChangedListeners != null && ticketsChangedListeners.size() > 0) {
			for (WeakReference<TicketsChangedListener> ref : ticketsChangedListeners) {
				if (ref.get() == ticketsChangedListener) {
					ticketsChangedListeners.remove(ref);
					break;
				}
			}
		}
	}

	/**
	 * Collects the cleared references first and removes them all in one removeAll call, so the
	 * list is never changed while it is being iterated.
	 */
	private static void removeDeadListeners() {
		if (ticketsChangedListeners != null && ticketsChangedListeners.size() > 0) {
			List<WeakReference<TicketsChangedListener>> refs = new ArrayList<WeakReference<TicketsChangedListener>>();
			for (WeakReference<TicketsChangedListener> ref : ticketsChangedListeners) {
				if (ref.get() == null) {
					refs.add(ref);
				}
			}
			if (refs.size() > 0) {
				if (debugLogging) {
					Log.d("DatabaseAdapter", "Removing " + refs.size() + " dead ticketsChanged listeners");
				}
				ticketsChangedListeners.removeAll(refs);
			}
		}
	}

	public List<String[]> getFetchedDistributedTicketsToReport() {
		return this.distributedTicketReportTable.getReports(database);
	}

	public void addFetchedDistributedTicketsToReport(List<String> distributedTicketIds) {
		this.distributedTicketReportTable.addReports(distributedTicketIds, database);
	}

	public void removeFetchedDistributedTicketToReport(List<String> distributedTicketIds) {
		this.distributedTicketReportTable.removeReports(distributedTicketIds, database);
	}

	/**
	 * Call this before the grouped operations, then setTransactionSuccessful, then endTransaction.
	 * Ending without marking success rolls the work back.
	 */
	public void beginTransaction() {
		this.database.beginTransaction();
	}

	public void endTransaction() {
		this.database.endTransaction();
	}

	public void setTransactionSuccessful() {
		this.database.setTransactionSuccessful();
	}
}
