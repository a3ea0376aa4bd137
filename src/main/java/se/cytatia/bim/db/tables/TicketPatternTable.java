/*
 * Stores ticket patterns in an SQLCipher table as two colors, a validity start and end, and an
 * animation direction ordinal. addPatterns writes a batch through one reusable InsertHelper.
 * getPatterns rebuilds TicketPattern objects in ascending id order. Rows are removed by id or all
 * at once.
 */
package se.cytatia.bim.db.tables;

import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.domain.model.ValidTime;
import se.cytatia.bim.util.AnalyticsTracker;

public class TicketPatternTable extends Table {
    private static final String TABLE_NAME = "template_table";

    public static final String COLOR_1 = "color1";
    public static final String COLOR_2 = "color2";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String ANIMATION_DIRECTION_COLUMN = "animation_direction";

    private static final boolean debug = BimConstants.DEBUG_EVERYTHING;

    public TicketPatternTable() {
    }

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreationStatement() {
        // Only two color columns exist, color1 and color2. addPatterns builds these names from
        // list positions, so the two must stay in step.
        String temp = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+
                " ("+
                "_id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                COLOR_1+" INTEGER,"+
                COLOR_2+" INTEGER, "+
                START_TIME+" INTEGER, "+
                END_TIME+" INTEGER,"+
                ANIMATION_DIRECTION_COLUMN+" INTEGER"+
                ");";
        return temp;
    }

    @Override
    public void upgrade(int oldVersion, SQLiteDatabase database) {
    }

    public void addPatterns(List<TicketPattern> patterns,SQLiteDatabase database){
        // Null or empty input returns at once, before any helper is created.
        if(patterns == null || patterns.size() == 0){
            if(debug){
                Log.d("TicketPatternTable","Empty list of ticket patterns in addPatterns call.");
            }
            return;
        }
        if (debug) {
            Log.d("TicketPatternTable","adding "+patterns.size()+" patterns");
        }
        // One prepared insert is reused for every pattern; this method opens no transaction of its
        // own.
        DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(database, TABLE_NAME);
        try {
            for (TicketPattern pattern : patterns) {
                helper.prepareForInsert();
                ArrayList<Integer> list = pattern.getColorList();
                // color columns are numbered from 1
                for (int i = 0; i < list.size(); i++) {
                    int color = list.get(i);
                    // List index i maps to column "color" + (i + 1), so index 0 fills color1. A
                    // list longer than two asks for a column that the schema lacks.
                    helper.bind(helper.getColumnIndex("color" + (i + 1)), color);
                }
                // Stored as the enum ordinal; getPatterns reads it back as that int.
                helper.bind(helper.getColumnIndex(ANIMATION_DIRECTION_COLUMN), pattern.getAnimationDirection().ordinal());
                ValidTime time = pattern.getValidTime();
                helper.bind(helper.getColumnIndex(START_TIME), time.getStart());
                helper.bind(helper.getColumnIndex(END_TIME), time.getEnd());
                helper.execute();
            }
        } catch (Exception e) {
            // Any exception stops the loop and is reported to the analytics tracker, not rethrown.
            // Rows already executed stay in the table.
            AnalyticsTracker.getInstance().reportException(e);
        } finally {
            if (helper != null) {
                // Closing releases the prepared insert whether or not the loop finished.
                helper.close();
            }
        }
    }
    public void removePattern(long rowId, SQLiteDatabase database){
        if(debug){Log.d("TicketPatternTable", "deletePattern with row id: "+rowId);}
        // Deletes by auto id; since _id is the primary key, rowsDeleted is 0 or 1.
        int rowsDeleted = database.delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(rowId)});
        if(debug){Log.d("TicketPatternTable", "deletePattern: "+rowsDeleted+ " patterns removed");}
    }
    public void removeAllPatterns(SQLiteDatabase database) {
        if(debug){Log.d("TicketPatternTable", "removeAllPatterns");}
        // "1" matches every row, so the count reflects all deleted patterns.
        int rowsDeleted = database.delete(TABLE_NAME, "1", null);
        if(debug){Log.d("TicketPatternTable", "removeAllPatterns: "+rowsDeleted+ " patterns removed");}
    }
    public List<TicketPattern> getPatterns(SQLiteDatabase database){
        // Ascending id order matches the sort that TicketPatternStorage applies after loading.
        Cursor cursor = database.rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id ASC", null);
        List<TicketPattern> ticketPatternList = new ArrayList<TicketPattern>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    TicketPattern ticket = new TicketPattern();
                    // Always holds exactly two colors, whatever length the list had when it was
                    // inserted.
                    ArrayList<Integer> colorList = new ArrayList<Integer>();

                    int color1 = cursor.getInt(cursor.getColumnIndex(COLOR_1));
                    colorList.add(color1);
                    int color2 = cursor.getInt(cursor.getColumnIndex(COLOR_2));
                    colorList.add(color2);

                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    ticket.set_Id(id);
                    ticket.setColorList(colorList);
                    int animationDirection = cursor.getInt(cursor.getColumnIndex(ANIMATION_DIRECTION_COLUMN));
                    ticket.setAnimationDirection(animationDirection);

                    long start = cursor.getLong(cursor.getColumnIndex(START_TIME));
                    long end = cursor.getLong(cursor.getColumnIndex(END_TIME));
                    // Rebuilds the validity window from the stored start and end longs.
                    ValidTime cal = new ValidTime(start, end);

                    ticket.setValidTime(cal);
                    ticketPatternList.add(ticket);
                } while (cursor.moveToNext());
            }
            // close cursor
            cursor.close();
        }
        return ticketPatternList;

    }

}
