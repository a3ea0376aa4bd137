/*
 * Keeps the transaction ids of ticket fetches that still need reporting in a one-column SQLCipher
 * table. It supports single adds and removals, a newest-first read and a full wipe.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;

public class TicketFetchReportTable extends Table {

    private static final String TABLE_NAME = "fetched_tickets_repport_table";
    public static final String TRANSACTION_ID = "TRANSACTION_ID";

    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    public TicketFetchReportTable() {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationStatement() {
        String ticketFetchReportTable= "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+
                " ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                TRANSACTION_ID +" TEXT"+
                ");";
        return ticketFetchReportTable;
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase database) {
    }

    /**
     * Returns 0 for a null id without inserting. Otherwise it returns the result of insert, which
     * is the new row id or -1 on failure.
     */
    public long addReport(String transaction_id, SQLiteDatabase database){
        if(debug){Log.d("TicketFetchReportTable","addReport: "+transaction_id);}
        long r = 0;
        if (transaction_id != null) {
            ContentValues cv = new ContentValues();
            cv.put(TRANSACTION_ID, transaction_id);
            r = database.insert(TABLE_NAME, null, cv);
        } else {
            if(debug){Log.d("TicketFetchReportTable","attempting to add tickets fetched report with no transaction id");}
        }
        return r;
    }
    /**
     * Returns ids newest first by descending auto id; an empty table yields an empty list.
     */
    public ArrayList<String> getReports(SQLiteDatabase database){
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC", null);
        ArrayList<String> idList = new ArrayList<String>();

        if (cursor != null) {
            // move to first row
            if (cursor.moveToFirst()) {
                do {
                    idList.add(cursor.getString(cursor.getColumnIndex(TRANSACTION_ID)));
                } while (cursor.moveToNext());
            }
            // close cursor
            cursor.close();
        }
        return idList;
    }
    public void removeReport(String transaction_id, SQLiteDatabase database){
        // Deletes every row holding the given id. String.valueOf turns a null argument into the
        // text "null", so then only rows holding that text match.
        int rowsDeleted = database.delete(TABLE_NAME, TRANSACTION_ID+"=?",new String[]{String.valueOf(transaction_id)});
        if(debug){Log.d("TicketFetchReportTable","Removed "+rowsDeleted+" ticket fetch reports");}
    }
    public void removeAllReports(SQLiteDatabase database) {
        // The "1" where clause matches every row, so the count is the number of reports removed.
        int rowsDeleted = database.delete(TABLE_NAME, "1", null);
        if (debug) {
            Log.d("TicketFetchReportTable", "Removed " + rowsDeleted+" reports from the table.");
        }
    }

}
