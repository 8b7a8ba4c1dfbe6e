// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid, not served by Maven Central):
// a small working ORM over android.database.sqlite with only the members the app calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {
	private static SQLiteDatabase database;
	private static final Set<Class<?>> created = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	public static synchronized void initialize(Context context) {
		dispose();
		database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
	}

	public static synchronized void dispose() {
		if (database != null) {
			database.close();
		}
		database = null;
		created.clear();
	}

	/** The database, with the table of the given model made from its annotations. */
	static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		// Tables made on first use per model; ActiveAndroid makes all at start.
		if (created.add(type)) {
			database.execSQL(TableInfo.createSql(type));
		}
		return database;
	}

	public static void beginTransaction() {
		database.beginTransaction();
	}

	public static void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}

	public static void endTransaction() {
		database.endTransaction();
	}
}
