/*
 * Stores ticket status reports in an SQLCipher table, one row per StatusReportType holding the
 * ticket id, its uuid, the status type and the server local time. Reports are added one at a time,
 * read back newest first as new StatusReportType objects, and cleared all at once.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.StatusReportType;
import se.cytatia.bim.util.DateTimeUtil;

public class TicketStatusReportTable extends Table {
    private static final String TABLE_NAME = "status_repport_table";
    public static final String TICKET_ID = "ticket_id";
    public static final String TICKET_GUID_ID = "ticket_guid_id";
    public static final String STATUS_REPORT_TYPE = "status_repport_type";
    public static final String STATUS_REPORT_TIME = "status_repport_time";

    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    public TicketStatusReportTable() {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationStatement() {
        // Ticket id and uuid are TEXT columns, while the status type and server local time are
        // INTEGER columns.
        String statusReportTable = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+ " ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                TICKET_ID +" TEXT,"+
                TICKET_GUID_ID +" TEXT,"+
                STATUS_REPORT_TYPE +" INTEGER,"+
                STATUS_REPORT_TIME +" INTEGER"+
                ");";
        return statusReportTable;
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase database) {
    }

    public long addReport(StatusReportType report, SQLiteDatabase database){
        // Stays 0 when the report is null; otherwise it holds the result of insert, which is the
        // new row id or -1 on failure.
        long r = 0;
        if(report != null) {
            // The timestamp is formatted only for this debug line; the raw value is what gets
            // stored.
            if(debug){Log.d("TicketStatusReportTable","Adding report - status: "+report.getStatusType()+" ticketId: "+report.getTicketId()+
                    " ticketUUID: "+report.getTicketUuid()+ " server local time: "+DateTimeUtil.getUnspecifiedTimeZoneFullDateTime(report.getServerLocalTime()));}
            ContentValues cv = new ContentValues();
            cv.put(TICKET_ID, report.getTicketId());
            cv.put(TICKET_GUID_ID,report.getTicketUuid());
            cv.put(STATUS_REPORT_TYPE, report.getStatusType());
            cv.put(STATUS_REPORT_TIME, report.getServerLocalTime());
            r = database.insert(TABLE_NAME, null, cv);
        } else {
            if(debug){Log.d("TicketStatusReportTable","addReport, null report as parameter.");}
        }
        return r;
    }
    public ArrayList<StatusReportType> getReports(SQLiteDatabase database){
        // Newest first by descending auto id, and each row becomes a new StatusReportType.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC", null);
        ArrayList<StatusReportType> reportList = new ArrayList<StatusReportType>();

        if (cursor != null) {
            // move to first row
            if (cursor.moveToFirst()) {
                do {
                    StatusReportType report = new StatusReportType();
                    report.setTicketId(cursor.getString(cursor.getColumnIndex(TICKET_ID)));
                    report.setTicketUuid(cursor.getString(cursor.getColumnIndex(TICKET_GUID_ID)));
                    report.setStatusType(cursor.getInt(cursor.getColumnIndex(STATUS_REPORT_TYPE)));
                    // Read as a long so the full stored time value is kept.
                    report.setServerLocalTime(cursor.getLong(cursor.getColumnIndex(STATUS_REPORT_TIME)));

                    reportList.add(report);
                } while (cursor.moveToNext());
            }
            // close cursor
            cursor.close();
        }
        return reportList;
    }
    public void removeAllReports(SQLiteDatabase database) {
        // "1" matches every row, so rowsDeleted counts all the reports removed.
        int rowsDeleted = database.delete(TABLE_NAME, "1", null);
        if (debug) {
            Log.d("TicketStatusReportTable", "Removed " + rowsDeleted + " reports");
        }
    }

}
