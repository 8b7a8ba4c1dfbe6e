// Part of the ActiveAndroid stand-in: SELECT over a model's table.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class Select {
	public <T extends Model> From<T> from(Class<T> type) {
		return new From<T>(type);
	}

	public static final class From<T extends Model> {
		private final Class<T> type;
		private String where;
		private String[] args;
		private String orderBy;

		From(Class<T> type) {
			this.type = type;
		}

		/**
		 * As in Delete, a second where replaces the first instead of joining them with AND.
		 */
		public From<T> where(String clause, Object... values) {
			where = clause;
			args = Delete.toArgs(values);
			return this;
		}

		public From<T> orderBy(String order) {
			orderBy = order;
			return this;
		}

		public List<T> execute() {
			return query(null);
		}

		public T executeSingle() {
			List<T> rows = query("1");
			return rows.isEmpty() ? null : rows.get(0);
		}

		private List<T> query(String limit) {
			List<T> rows = new ArrayList<T>();
			Cursor c = Delete.database(type).query(Delete.table(type), null, where, args, null, null, orderBy, limit);
			try {
				while (c.moveToNext()) {
					rows.add(Delete.read(type, c));
				}
			} finally {
				c.close();
			}
			return rows;
		}
	}
}
