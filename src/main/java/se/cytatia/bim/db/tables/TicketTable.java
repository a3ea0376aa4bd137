/*
 * Maps Ticket objects to rows of the "ticket_table" SQLCipher table and back, and creates or
 * upgrades that table's schema. addTicket flattens a Ticket into ContentValues, storing the
 * minimum validity duration in milliseconds and the status as its enum ordinal. readTicket
 * reverses this and then asks ZoneTable for the zone strings stored under the row's _id, so every
 * read needs a ZoneTable and zone rows keyed by the ticket's row id. Callers pass the database
 * handle into each method; the class keeps no connection. Updates and deletes address rows by _id
 * or by ticket_id.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.Ticket;

public class TicketTable extends Table {

    /**
     * You can use this when you add features / update existing ones to the
     * table. Remember to append the string to the table columns and keep the
     * same order in "getCreationStatement".
     */
    private static final class TicketVersionUpdate {
        /**
         * Each constant names a column that getCreationStatement includes for new databases and
         * upgrade adds with ALTER TABLE for older ones, so one name serves both paths.
         */
        public static final String TIME_STAMP = "creation_time_stamp";
        public static final String ICON = "ticket_type_icon_id";
        public static final String VALIDITY_END_TIME = "explicit_valid_time_end";
        public static final String FROM_BIG_ZONE = "ticket_from_big_zone";
        public static final String TO_BIG_ZONE = "ticket_to_big_zone";
        public static final String FERRY = "ticket_is_ferry";
    }

    /**
     * Compile-time flag that gates all Log.d calls in this class.
     */
    private static final boolean debugLogging = BimConstants.DEBUG_EVERYTHING;

    public TicketTable() {
    }

    @Override
    protected String getTableName() {
        // The same literal is written directly into every query below, so a rename must change
        // them all.
        return "ticket_table";
    }

    @Override
    public String getCreationStatement() {
        // Columns added by upgrade end up at the end of an upgraded table but in the middle of a
        // new one; readTicket looks every column up by name with getColumnIndex, so the differing
        // positions do not matter.
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append("ticket_table");
        sb.append(" (");
        sb.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("from_name TEXT, ");
        sb.append("to_name TEXT, ");
        sb.append("ticket_id TEXT, ");
        sb.append("ticket_guid_id TEXT, ");
        sb.append(TicketVersionUpdate.TIME_STAMP + " INTEGER, ");
        sb.append("activation_time_stamp INTEGER, "); // When the ticket was activated (in milliseconds)
        sb.append("activation_end_time_stamp INTEGER, "); // Kept for tickets stored in the old time format
        sb.append("activation_valid_time_stamp INTEGER, "); // Minimum validity duration (in milliseconds)
        sb.append(TicketVersionUpdate.VALIDITY_END_TIME + " INTEGER, ");
        sb.append("ticket_price TEXT,");
        sb.append("ticket_type TEXT, ");
        sb.append(TicketVersionUpdate.ICON + " INTEGER, ");
        sb.append("ticket_status INTEGER, ");
        sb.append(TicketVersionUpdate.FROM_BIG_ZONE + " TEXT, ");
        sb.append(TicketVersionUpdate.TO_BIG_ZONE + " TEXT, ");
        // Last column, so no trailing comma before the closing parenthesis.
        sb.append(TicketVersionUpdate.FERRY + " INTEGER");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public void upgrade(final int oldVersion, SQLiteDatabase db) {
        // Each check uses <= so that an old database runs every later step in order; for example
        // oldVersion 3 skips the TIME_STAMP step and runs the ICON, VALIDITY_END_TIME and
        // big-zone/ferry steps.
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.TIME_STAMP + ";");
        }
        if (oldVersion <= 3) {
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.ICON + ";");
        }
        if (oldVersion <= 4) {
            // Existing rows get -1 as their explicit validity end time.
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.VALIDITY_END_TIME + " INTEGER NOT NULL DEFAULT -1;");
        }
        if (oldVersion <= 6) {
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.FROM_BIG_ZONE + ";");
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.TO_BIG_ZONE + ";");
            // Existing rows get 0, which readTicket reads as not a ferry ticket.
            db.execSQL("ALTER TABLE " + "ticket_table" + " ADD COLUMN " + TicketVersionUpdate.FERRY + " INTEGER NOT NULL DEFAULT 0;");
        }
    }

    /**
     * @return the TicketTable row id of the inserted ticket, or 0 if ticket is null.
     */
    public long addTicket(Ticket ticket, SQLiteDatabase writableDb) {
        // Stays 0 for a null ticket; otherwise the value returned by insert is passed back
        // unchanged.
        long ticketTableRowId = 0;
        if (ticket != null) {
            ContentValues ticketContent = new ContentValues();
            ticketContent.put("from_name", ticket.getFrom());
            ticketContent.put("to_name", ticket.getTo());
            ticketContent.put("ticket_id", ticket.getTicketId());
            ticketContent.put("ticket_guid_id", ticket.getTicketGUID());
            ticketContent.put(TicketVersionUpdate.TIME_STAMP, ticket.getTicketCreateDateTime());
            ticketContent.put("activation_time_stamp", ticket.getActivationTimeStampUtc());
            // Writing 0 here makes readTicket take the new-format branch for this row, because its
            // old-format check needs a positive end stamp.
            ticketContent.put("activation_end_time_stamp", 0); // Backwards compatibility
            // Minutes to milliseconds, e.g. 90 minutes is stored as 5,400,000.
            ticketContent.put("activation_valid_time_stamp", ticket.getMinimumValidityDuration() * 60000L);
            ticketContent.put(TicketVersionUpdate.VALIDITY_END_TIME, ticket.getExplicitValidityEndTime());
            ticketContent.put("ticket_price", ticket.getPrice());
            ticketContent.put("ticket_type", ticket.getType());
            ticketContent.put(TicketVersionUpdate.ICON, ticket.getTypeIconId());
            // Stored as the ordinal, so reordering the TicketStatus constants would change the
            // meaning of rows already stored.
            ticketContent.put("ticket_status", ticket.getStatus().ordinal());
            ticketContent.put(TicketVersionUpdate.FROM_BIG_ZONE, ticket.getFromBigZone());
            ticketContent.put(TicketVersionUpdate.TO_BIG_ZONE, ticket.getToBigZone());
            // The boolean is stored as 1 or 0.
            ticketContent.put(TicketVersionUpdate.FERRY, ticket.getIsFerry() ? 1 : 0);
            ticketTableRowId = writableDb.insert("ticket_table", null, ticketContent);
        }
        return ticketTableRowId;
    }

    public void setTicketStatus(long dbTicketId, Ticket.TicketStatus ticketStatus, SQLiteDatabase writableDb) {
        // Only the row with this _id is changed; if none matches, the update affects nothing.
        String where = "_id" + "=" + dbTicketId;
        ContentValues ticketContent = new ContentValues();
        ticketContent.put("ticket_status", ticketStatus.ordinal());
        writableDb.update("ticket_table", ticketContent, where, null);
    }

    public void setTicketStatusAndActivationTime(long dbTicketId, Ticket.TicketStatus ticketStatus, long timeStampUtc, SQLiteDatabase writableDb) {
        String where = "_id" + "=" + dbTicketId;
        ContentValues ticketContent = new ContentValues();
        ticketContent.put("ticket_status", ticketStatus.ordinal());
        ticketContent.put("activation_time_stamp", timeStampUtc);
        // Clearing the old end stamp means a reactivated ticket is read back in the new time
        // format.
        ticketContent.put("activation_end_time_stamp", 0); // Backwards compatibility
        writableDb.update("ticket_table", ticketContent, where, null);
    }

    private Cursor queryAllTicketRows(SQLiteDatabase readableDb) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append("ticket_table");
        // Highest _id first, i.e. the most recently inserted ticket leads.
        sb.append(" ORDER BY " + "_id" + " DESC");

        return readableDb.rawQuery(sb.toString(), null);
    }

    /**
     * Each constant builds the ORDER BY clause that getTicketsByStatus appends to its query.
     */
    public enum SortOrder {
        DB_ROW_ASCENDING,
        DB_ROW_DESCENDING,
        ACTIVATION_TIME_DESCENDING;

        public String getOrderString() {
            String orderString = "ORDER BY ";
            switch (this) {
            case DB_ROW_ASCENDING:
                orderString += "_id" + " ASC";
                break;
            case DB_ROW_DESCENDING:
                orderString += "_id" + " DESC";
                break;
            case ACTIVATION_TIME_DESCENDING:
                orderString += "activation_time_stamp" + " DESC";
                break;
            // Not reached by the three constants; falls back to ascending row order.
            default:
                orderString += "_id" + " ASC";
            }
            return orderString;
        }
    }

    /**
     * Reads the row the cursor currently points at; the caller positions and closes the cursor.
     * Each call runs one more query on ZoneTable for that row's zones.
     */
    private Ticket readTicket(Cursor cursor, ZoneTable zoneTable, SQLiteDatabase readableDb) {
        Ticket.Builder ticketBuilder = new Ticket.Builder();

        int dbTicketId = cursor.getInt(cursor.getColumnIndex("_id"));
        ticketBuilder.setDbTicketId(dbTicketId)
                .setFrom(cursor.getString(cursor.getColumnIndex("from_name")))
                .setTo(cursor.getString(cursor.getColumnIndex("to_name")))
                .setTicketId(cursor.getString(cursor.getColumnIndex("ticket_id")))
                .setTicketUUID(cursor.getString(cursor.getColumnIndex("ticket_guid_id")))
                .setTicketCreateTime(cursor.getLong(cursor.getColumnIndex(TicketVersionUpdate.TIME_STAMP)))
                .setFromBigZone(cursor.getString(cursor.getColumnIndex(TicketVersionUpdate.FROM_BIG_ZONE)))
                .setToBigZone(cursor.getString(cursor.getColumnIndex(TicketVersionUpdate.TO_BIG_ZONE)))
                .setIsFerry(cursor.getInt(cursor.getColumnIndex(TicketVersionUpdate.FERRY)) > 0 ? true : false);

        long activationTimeStampUtcInMs = cursor.getLong(cursor.getColumnIndex("activation_time_stamp"));
        long oldActivationEndTimeStampUtcInMs = cursor.getLong(cursor.getColumnIndex("activation_end_time_stamp"));
        // Value in ms => convert to minutes
        ticketBuilder.setMinimumValidityDuration(cursor.getLong(cursor.getColumnIndex("activation_valid_time_stamp")) / 60000)
                .setExplicitValidityEndTime(cursor.getInt(cursor.getColumnIndex(TicketVersionUpdate.VALIDITY_END_TIME)))
                .setPrice(cursor.getString(cursor.getColumnIndex("ticket_price")))
                .setTypeName(cursor.getString(cursor.getColumnIndex("ticket_type")))
                .setTypeIconId(cursor.getInt(cursor.getColumnIndex(TicketVersionUpdate.ICON)));

        int ticketStatus = cursor.getInt(cursor.getColumnIndex("ticket_status"));
        ticketBuilder.setStatus(ticketStatus);

        // The old format is used only when a positive end stamp exists and the ticket is not
        // INACTIVE; rows written by addTicket or setTicketStatusAndActivationTime hold 0 there and
        // take the else branch.
        if (oldActivationEndTimeStampUtcInMs > 0 && ticketStatus != Ticket.TicketStatus.INACTIVE.ordinal()) {
            ticketBuilder.setOldTimeFormatInfo(activationTimeStampUtcInMs, oldActivationEndTimeStampUtcInMs);
        } else {
            ticketBuilder.setActivationTimeStampUtc(activationTimeStampUtcInMs);
        }

        // Zones come back in insertion order, since ZoneTable sorts them by its own _id ascending.
        for (String ticketZone : zoneTable.getZonesForTicket(dbTicketId, readableDb)) {
            ticketBuilder.addZone(ticketZone);
        }
        return ticketBuilder.build();
    }

    // TODO: Add a fast way to return a ticket without an extra read needed to
    // fill up it's zones
    public Ticket getTicketByGuid(String ticketGuid, ZoneTable zoneTable, SQLiteDatabase readableDb) {
        Ticket result = null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append("ticket_table");
        sb.append(" WHERE ");
        sb.append("ticket_guid_id");
        // With several rows sharing a GUID, the descending _id order plus moveToFirst picks the
        // most recently inserted one; the GUID is bound as a query argument.
        sb.append("=?" + " ORDER BY " + "_id" + " DESC");

        Cursor cursor = readableDb.rawQuery(sb.toString(), new String[]{ticketGuid});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = readTicket(cursor, zoneTable, readableDb);
            }
            cursor.close();
        }
        if (debugLogging && result == null) {
            Log.d("TicketTable", "Ticket with guid " + ticketGuid + " not found in db");
        }
        // Null when no row has that GUID.
        return result;
    }

    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus statusToCheck, ZoneTable zoneTable, SQLiteDatabase readableDb) {
        // Defaults to newest row first.
        return getTicketsByStatus(statusToCheck, zoneTable, SortOrder.DB_ROW_DESCENDING, readableDb);
    }

    public ArrayList<Ticket> getTicketsByStatus(Ticket.TicketStatus statusToCheck, ZoneTable zoneTable, SortOrder sortOrder, SQLiteDatabase readableDb) {
        // The status ordinal and the ORDER BY clause from SortOrder are written straight into the
        // SQL text.
        String query = "SELECT * FROM " + "ticket_table" + " WHERE " + "ticket_status" + "=" + statusToCheck.ordinal() + " " + sortOrder.getOrderString();
        Cursor cursor = readableDb.rawQuery(query, null);

        ArrayList<Ticket> tickets = new ArrayList<Ticket>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The do-while runs only after moveToFirst succeeds, so an empty result gives an
                // empty list, not null.
                do {
                    tickets.add(readTicket(cursor, zoneTable, readableDb));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tickets;
    }

    public ArrayList<Ticket> getAllTickets(ZoneTable zoneTable, SQLiteDatabase readableDb) {
        // Tickets come back newest row first; an empty table gives an empty list.
        Cursor cursor = queryAllTicketRows(readableDb);
        ArrayList<Ticket> tickets = new ArrayList<Ticket>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    tickets.add(readTicket(cursor, zoneTable, readableDb));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return tickets;

    }

    public void clear(SQLiteDatabase writeableDb) {
        // The where clause "1" is true for every row, so every ticket is deleted; ZoneTable rows
        // are not touched by this call.
        writeableDb.delete("ticket_table", "1", null);
    }

    public void deleteTicket(long dbTicketId, SQLiteDatabase writableDb) {
        if (debugLogging) {
            Log.d("TicketTable", "deleteTicket with row id: " + dbTicketId);
        }
        // The row id is bound as a string argument; the removed count is used only for logging.
        int nbrOfRowsRemoved = writableDb.delete("ticket_table", "_id" + "=?", new String[]{String.valueOf(dbTicketId)});
        if (debugLogging) {
            Log.d("TicketTable", nbrOfRowsRemoved + " rows deleted.");
        }
    }

    public void deleteTicketByTicketId(String ticketId, SQLiteDatabase writableDb) {
        if (debugLogging) {
            Log.d("TicketTable", "deleteTicket with ticket id: " + ticketId);
        }
        // Removes every row with this ticket_id, which may be more than one.
        int nbrOfRowsRemoved = writableDb.delete("ticket_table", "ticket_id" + "=?", new String[]{ticketId});
        if (debugLogging) {
            Log.d("TicketTable", nbrOfRowsRemoved + " rows deleted.");
        }
    }

    /**
     * Static, so it can run without a TicketTable instance; IF EXISTS makes it a no-op when the
     * table is absent.
     */
    public static void dropTable(SQLiteDatabase writableDb) {
        writableDb.execSQL("DROP TABLE IF EXISTS ticket_table");
    }
}
