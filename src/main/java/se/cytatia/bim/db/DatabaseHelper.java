/*
 * Creates and upgrades the encrypted database's tables, and guards a one-time migration of an
 * existing file to the SQLCipher 3 format. Startup code is expected to call
 * shouldDatabaseBeMigrated and, when it returns true, migrateDatabase, before getInstance is used.
 * One reentrant lock serialises the check, the migration and waitForMigrationToFinish. The static
 * flags sHasHandledMigration and sIsMigrating let other code see where that process stands.
 */
package se.cytatia.bim.db;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.tables.Table;
import se.cytatia.bim.db.tables.TicketTable;
import se.cytatia.bim.util.PrefUtil;

public class DatabaseHelper extends SQLiteOpenHelper {


	// Database version
	public static final int DB_VERSION_1 = 1;
	public static final int DB_VERSION_2 = 2;
	public static final int DB_VERSION_3 = 3;
	public static final int DB_VERSION_4 = 4;
	public static final int DB_VERSION_5 = 5;
	public static final int DB_VERSION_6 = 6;
	public static final int DB_VERSION_7 = 7;
	// Whether the missing migration check has already been reported
	private static boolean migrationWarningLogged = false;

	private static DatabaseHelper instance;
	private final ArrayList<Table> tables;
	private static final boolean debugLogging = BimConstants.ALLOW_DEBUG && BimConstants.DEBUG_EVERYTHING;
	/**
	 * Becomes true once the check finds nothing to migrate or a migration attempt has finished.
	 * While it is false, getInstance logs a warning.
	 */
	public static AtomicBoolean sHasHandledMigration = new AtomicBoolean(false);
	/**
	 * True only between the start and end of migrateDatabase.
	 */
	public static AtomicBoolean sIsMigrating = new AtomicBoolean(false);

    /**
     * Gives the anonymous hook in migrateDatabase access to the flag.
     */
    static boolean isDebugLogging() {
        return debugLogging;
    }

    // Held while the migration check or the migration itself is running.
	private static ReentrantLock migrationLock = new ReentrantLock();

	/**
	 * The major-error code is logged at most once per process, while the stack trace is logged on
	 * every early call when debugging is on. The helper is built once, so arguments passed on
	 * later calls are ignored.
	 */
	public static DatabaseHelper getInstance(Context context, String databaseName, ArrayList<Table> tables) {
		if (!sHasHandledMigration.get()) {
			if (!migrationWarningLogged) {
				migrationWarningLogged = true;
				Log.w(BimConstants.MajorErrors.TAG, BimConstants.MajorErrors.MIGRATION_CHECK_NOT_DONE);
			}
			if (debugLogging) {
				Log.w("DatabaseHelper", "No check has been done to see if we need to migrate the database before doing anything. Call maybeMigrateDatabase.");
				StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
				for (StackTraceElement stackTraceElement : stackTrace) {
					Log.w("DatabaseHelper", stackTraceElement.toString());
				}
			}
		}
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext(), databaseName, tables);
		}
		return instance;
	}

	private DatabaseHelper(Context context, String databaseName, ArrayList<Table> tables) {
		// Passes version 7 as the target, so the library calls onCreate for a new file and
		// onUpgrade when the stored version is lower.
		super(context, databaseName, null, DB_VERSION_7);
		this.tables = tables;
	}

	// Create tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Table table : tables)
			table.create(db);
	}

	// Upgrade for various db versions
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (debugLogging) {
			Log.d("DatabaseHelper", "onUpgrade: " + oldVersion + " to " + newVersion);
		}

		// Each table receives the stored version and applies its own steps from there. For
		// example, a file at version 5 makes every table run upgrade(5, db) in list order.
		if (oldVersion <= 7) {
			for (Table table : tables) {
				table.upgrade(oldVersion, db);
			}
		} else {
			if (debugLogging) {
				Log.d("DatabaseHelper", "onUpgrade with bad version, dropping tables and recreating db");
			}
			// Unknown old version: drop the ticket table and recreate the tables
			TicketTable.dropTable(db);
			// Runs create on every table in the list, while only the ticket table was dropped just
			// before.
			onCreate(db);
		}
	}

	/**
	 * @return true while the migration is being done.
	 */
	public static boolean isCurrentlyMigratingDatabase() {
		return sIsMigrating.get();
	}
	
	
	/**
	 * With no file yet, it records the migration as done, since the database will be created
	 * fresh, and returns false. With a file, it returns true until the preference says the
	 * migration has run. sHasHandledMigration is set to the opposite of the result.
	 */
	public static boolean shouldDatabaseBeMigrated(Context context) {
		boolean shouldBeMigrated = false;
		migrationLock.lock();
		try {
			
			if (!hasDatabaseFile(context)) {
				PrefUtil.setHasMigratedToSqlCipher3(context, true);
			} else {
				shouldBeMigrated = PrefUtil.getHasMigratedToSqlCipher3(context) ? false : true;
			}
			
		} finally {
			migrationLock.unlock();
		}
		sHasHandledMigration.set(!shouldBeMigrated);
		return shouldBeMigrated;
	}

	/**
	 * Migrate the database to the SQLCipher 3 format.
	 * @param context
	 */
	public static void migrateDatabase(Context context) {
		migrationLock.lock();
		// Set after taking the lock, so while this flag is true the lock is held and
		// waitForMigrationToFinish blocks.
		sIsMigrating.set(true);
		if (debugLogging) {
			Log.d("DatabaseHelper", "sIsMigrating set to true");
		}
		try {

			SQLiteDatabase.loadLibs(context);
			// Set up Cipher hook
			SQLiteDatabaseHook mHook = new SQLiteDatabaseHook() {
				public void preKey(SQLiteDatabase database) {
					// no-op
				}

				public void postKey(SQLiteDatabase database) {
					if (isDebugLogging()) {
						Log.i("DatabaseHelper", "Migrating database");
					}
					// This runs in postKey because cipher_migrate works on the keyed connection.
					// Opening and then closing the database is enough to trigger it.
					database.rawExecSQL("PRAGMA cipher_migrate;");
				}
			};

			SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(DatabaseAdapter.DATABASE_NAME), "DATABASE_KEY_PLACEHOLDER", null, mHook).close();
			// The preference is only set when the open succeeds. After an UnsatisfiedLinkError it
			// stays unset, so the next shouldDatabaseBeMigrated returns true again.
			PrefUtil.setHasMigratedToSqlCipher3(context, true);
		} catch (UnsatisfiedLinkError e) {
			// The native libraries couldn't be loaded; the error is ignored.
			if (debugLogging) {
				Log.e("DatabaseHelper", "Couldn't load native libraries");
			}
		} finally {
			migrationLock.unlock();
		}
		if (debugLogging) {
			Log.d("DatabaseHelper", "sIsMigrating set to false");
		}
		sIsMigrating.set(false);
        // Set even when the native libraries failed to load, which stops the getInstance warning
        // for the rest of the process.
        sHasHandledMigration.set(true);
	}

	private static boolean hasDatabaseFile(Context context) {
		File databasePath = context.getDatabasePath(DatabaseAdapter.DATABASE_NAME);
		return databasePath != null && databasePath.exists();
	}

	/**
	 * Blocks until the migration lock can be acquired, i.e. until no migration is running.
	 */
	public static void waitForMigrationToFinish() {
		// Returns at once when no migration holds the lock. Because the lock is reentrant, a
		// thread that already holds it does not block here.
		migrationLock.lock();
		migrationLock.unlock();
	}
}
