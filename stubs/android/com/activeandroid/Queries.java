// Part of the ActiveAndroid stand-in: hands the query package what it needs from this package.
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class Queries {
	private Queries() {
	}

	public static SQLiteDatabase database(Class<? extends Model> type) {
		return ActiveAndroid.getDatabase(type);
	}

	public static String table(Class<? extends Model> type) {
		return TableInfo.tableName(type);
	}

	public static <T extends Model> T read(Class<T> type, Cursor c) {
		try {
			return TableInfo.read(type, c);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
