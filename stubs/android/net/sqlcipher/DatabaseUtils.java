// Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils: InsertHelper collects the bound values
// of one row by column and inserts them through the stand-in SQLiteDatabase.
package net.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Arrays;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseUtils {

    public static class InsertHelper {
        private final SQLiteDatabase db;
        private final String tableName;
        private List<String> columns;
        private ContentValues values = new ContentValues();

        public InsertHelper(SQLiteDatabase db, String tableName) {
            this.db = db;
            this.tableName = tableName;
        }

        /** 1-based index of the column, for the bind methods. */
        public int getColumnIndex(String key) {
            if (columns == null) {
                Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
                try {
                    columns = Arrays.asList(cursor.getColumnNames());
                } finally {
                    cursor.close();
                }
            }
            int index = columns.indexOf(key);
            if (index < 0) {
                throw new IllegalArgumentException("column '" + key + "' is invalid");
            }
            return index + 1;
        }

        public void bind(int index, int value) {
            values.put(columns.get(index - 1), value);
        }

        public void bind(int index, long value) {
            values.put(columns.get(index - 1), value);
        }

        public void prepareForInsert() {
            values = new ContentValues();
        }

        /** Inserts the bound row; returns its row id, or -1 on error. */
        public long execute() {
            return db.insert(tableName, null, values);
        }

        public void close() {
            columns = null;
        }
    }
}
