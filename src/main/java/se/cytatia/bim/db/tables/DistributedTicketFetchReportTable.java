/*
 * Stores the ids of fetched tickets that still need reporting in an SQLCipher table, each row
 * pairing a ticket id with a guid. Batches are added and removed inside one transaction each, and
 * getReports returns all pending pairs newest first. The upgrade path creates the table for
 * databases at version 5 or older.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;

public class DistributedTicketFetchReportTable extends Table {

    private static final String TABLE_NAME = "fetched_distributed_tickets_to_report_table";
    public static final String TICKETID = "ticket_id";
    public static final String TICKET_GUID_ID = "ticket_guid_id";

    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    public DistributedTicketFetchReportTable() {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationStatement() {
        String distributedTicketReportTable = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME +" ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                TICKETID+" TEXT, "+
                TICKET_GUID_ID+" TEXT);";
        return distributedTicketReportTable;
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase database) {
        // Uses the same statement as getCreationStatement. IF NOT EXISTS makes it a no-op where
        // the table is already present.
        if (oldVersion <= 5) {
            database.execSQL("CREATE TABLE IF NOT EXISTS "+TABLE_NAME +" ("+
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    TICKETID+" TEXT, "+
                    TICKET_GUID_ID+" TEXT);");
        }
    }

    /**
     * Each entry is {ticket_id, ticket_guid_id}, newest row first, and an empty table gives an
     * empty list. The finally block closes the cursor even if reading throws.
     */
    public List<String[]> getReports(SQLiteDatabase database){
        Cursor cursor = null;
        try{
            cursor= database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC", null);
            List<String[]> listIds = new ArrayList<String[]>();

            if (cursor != null) {
                // move to first row
                if (cursor.moveToFirst()) {
                    do {
                        listIds.add(new String[] {
                                cursor.getString(cursor.getColumnIndex(TICKETID)),
                                cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID))
                        });
                    } while (cursor.moveToNext());
                }
            }
            return listIds;
        }finally {
            // close cursor
            if (cursor != null)
                cursor.close();
        }
    }
    public void addReports(List<String> tickets,SQLiteDatabase database){
        // A null or empty list only logs when debugging and changes nothing.
        if (tickets != null && tickets.size() != 0) {
            int nrInserted = 0;
            try {
                database.beginTransaction();
                for (String ticketsId : tickets) {
                    ContentValues cv = new ContentValues();
                    cv.put(TICKETID, ticketsId);
                    // The same string is written to both columns, so rows added here have equal
                    // ticket and guid values.
                    cv.put(TICKET_GUID_ID, ticketsId);
                    long rowID = database.insert(TABLE_NAME, null, cv);
                    // insert returns -1 on failure. That result is only logged and the loop goes
                    // on, so the rest of the batch is still committed.
                    if (rowID == -1) {
                        if (debug) {
                            Log.d("DistributedTicketFetchReportTable", "Unable to insert " + ticketsId + " in fetchedDistributedTicketsToReportTable");
                        }
                    } else {
                        if (debug) {
                            // Counted only when debugging, because only the debug log in the
                            // finally block uses the count.
                            nrInserted++;
                            Log.d("DistributedTicketFetchReportTable", "Added " + ticketsId + " to fetchedDistributedTicketsToReportTable");
                        }
                    }
                }

                // Reached only if no exception escapes the loop; otherwise endTransaction rolls
                // the whole batch back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                if (debug) {
                    Log.d("DistributedTicketFetchReportTable", "Added " + nrInserted + " tickets to fetchedDistributedTicketsToReportTable");
                }
            }
        }else{
            if (debug){
                Log.d("DistributedTicketFetchReportTable","addReports called with empty list");
            }
        }
    }
    public void removeReports(List<String> tickets, SQLiteDatabase database){
        if (tickets != null && tickets.size() != 0) {
            int nrOfDeletes = 0;
            try {
                database.beginTransaction();
                for (String ticketId : tickets) {
                    // Matches on ticket_id alone, so every row with that id is removed, duplicates
                    // included, and nrOfDeletes adds them all up.
                    int rowsDeleted = database.delete(TABLE_NAME, TICKETID + "=?", new String[]{ticketId});
                    nrOfDeletes += rowsDeleted;
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
                if (debug) {
                    Log.d("DistributedTicketFetchReportTable", nrOfDeletes + " fetched distributed ticket reports where removed");
                }
            }
        }else{
            if (debug){
                Log.d("DistributedTicketFetchReportTable","removeFetchedDistributedTicketToReport called with empty list");
            }
        }
    }

}
