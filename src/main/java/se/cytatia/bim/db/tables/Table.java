package se.cytatia.bim.db.tables;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * One table of the ticket database. DatabaseHelper creates every table on a new database and
 * hands each the old version on upgrade.
 */
public abstract class Table {

    protected abstract String getTableName();

    public abstract String getCreationStatement();

    public void create(SQLiteDatabase database) {
        database.execSQL(getCreationStatement());
    }

    /**
     * Brings the table from oldVersion to the current schema version.
     */
    public abstract void upgrade(int oldVersion, SQLiteDatabase database);
}
