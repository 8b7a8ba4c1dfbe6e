// Part of the ActiveAndroid stand-in: DELETE over a model's table.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Model;
import com.activeandroid.Queries;

public final class Delete {
	public <T extends Model> From from(Class<T> type) {
		return new From(type);
	}

	public static final class From {
		private final Class<? extends Model> type;
		private String where;
		private String[] args;

		From(Class<? extends Model> type) {
			this.type = type;
		}

		public From where(String clause, Object... values) {
			where = clause;
			args = toArgs(values);
			return this;
		}

		/**
		 * Returns nothing here; ActiveAndroid's From.execute returns a List, which is null after a
		 * delete.
		 */
		public void execute() {
			database(type).delete(table(type), where, args);
		}
	}

	static String[] toArgs(Object... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = String.valueOf(values[i]);
		}
		return args;
	}

	static SQLiteDatabase database(Class<? extends Model> type) {
		return Queries.database(type);
	}

	static String table(Class<? extends Model> type) {
		return Queries.table(type);
	}

	static <T extends Model> T read(Class<T> type, Cursor c) {
		return Queries.read(type, c);
	}
}
