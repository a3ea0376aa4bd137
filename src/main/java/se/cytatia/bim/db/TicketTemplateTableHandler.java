/*
 * Defines the ticket table schema and inserts one Ticket into a plain Android SQLite database,
 * mapping each getter to a column.
 */
package se.cytatia.bim.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import se.cytatia.bim.domain.model.Ticket;

public class TicketTemplateTableHandler {
    public static final String ticketTable = "ticket_table";
    public static final String DATABASE_CREATE_TICKET_TABLE = "CREATE TABLE "+ ticketTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "from_name TEXT, to_name TEXT, "
            + "ticket_id INTEGER, "
            + "ticket_status INTEGER, "
            + "activation_time_stamp TEXT);";


    public static void addTicket(Ticket ticket, SQLiteDatabase database) {
        // A null ticket is ignored and nothing is inserted.
        if (ticket != null) {
            ContentValues cv = new ContentValues();
            cv.put("from_name", ticket.getFrom());
            cv.put("to_name", ticket.getTo());
            cv.put("ticket_id", ticket.getTicketId());
            cv.put("activation_time_stamp", ticket.getActivationTimeStampUtc());
            // Stores the status as its enum ordinal, so reordering that enum changes how existing
            // rows read back.
            cv.put("ticket_status", ticket.getStatus().ordinal());
            database.insert(ticketTable, null, cv);
        }
    }
}
