/*
 * Stores each ticket's zone strings as separate rows of "ticket_zon_table", linked to the ticket
 * through ticket_zone_id, which holds the TicketTable row _id. setZonesForTicket inserts one row
 * per zone in list order, getZonesForTicket returns them in that order by sorting on the
 * auto-increment _id, and deleteZonesForTicket removes all zones of one ticket row.
 * TicketTable.readTicket calls getZonesForTicket, so zones must be written under the row id that
 * addTicket returned.
 */
package se.cytatia.bim.db.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;

public class ZoneTable extends Table {
    private static final boolean debugLogging = BimConstants.DEBUG_EVERYTHING;

    public ZoneTable() {
    }

    @Override
    protected String getTableName() {
        return "ticket_zon_table";
    }

    @Override
    public String getCreationStatement() {
        StringBuilder sb = new StringBuilder();

        sb.append("CREATE TABLE ");
        sb.append("ticket_zon_table");
        sb.append(" (");
        sb.append("_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append("ticket_zone_id" + " INTEGER, ");
        sb.append("ticket_zone" + " TEXT");
        sb.append(");");

        return sb.toString();
    }

    @Override
    public void create(SQLiteDatabase db) {
        // Runs the same SQL as getCreationStatement as one literal, so a column change must be
        // made in both places.
        db.execSQL("CREATE TABLE ticket_zon_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, ticket_zone_id INTEGER, ticket_zone TEXT);");
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase db) {
    }

    public List<String> getZonesForTicket(int ticketableRow, SQLiteDatabase readableDb) {
        List<String> resultList = new ArrayList<String>();
        // The row id is written straight into the SQL; a ticket without zone rows yields an empty
        // list.
        String query = "SELECT * FROM " + "ticket_zon_table" + " WHERE " + "ticket_zone_id" + "=" + ticketableRow + " ORDER BY " + "_id" + " ASC";
        Cursor cursor = readableDb.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    resultList.add(cursor.getString(cursor.getColumnIndex("ticket_zone")));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        if (debugLogging) {
            if (resultList.size() == 0) {
                Log.d("ZoneTable", "No zones found for ticket with _id: " + ticketableRow);
            }
        }
        return resultList;
    }

    public void setZonesForTicket(long ticketableRow, ArrayList<String> zones, SQLiteDatabase writableDb) {
        // One ContentValues is reused; both keys are overwritten on every pass, so each insert
        // carries the current zone. Duplicate strings in the list become separate rows.
        ContentValues zoneList = new ContentValues();
        for (String s : zones) {
            zoneList.put("ticket_zone_id", ticketableRow);
            zoneList.put("ticket_zone", s);
            writableDb.insert("ticket_zon_table", null, zoneList);
        }
    }

    public void deleteZonesForTicket(long ticketRow, SQLiteDatabase writableDb) {
        if (debugLogging) {
            Log.d("ZoneTable", "deleteTicketZones with ticket row id: " + ticketRow);
        }
        // Deletes every zone row linked to this ticket row id.
        int nbrOfElementsRemoved = writableDb.delete("ticket_zon_table", "ticket_zone_id" + "=?", new String[]{String.valueOf(ticketRow)});
        if (debugLogging) {
            Log.d("ZoneTable", "nbrOfElementsRemoved: " + nbrOfElementsRemoved);
        }
    }
}
