// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseHook: called around the
// (ignored) keying of a database opened through the stand-in SQLiteDatabase.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
