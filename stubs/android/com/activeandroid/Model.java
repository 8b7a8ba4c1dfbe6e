// Part of the ActiveAndroid stand-in: a row of a table; save() inserts or updates it by its Id.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
	Long id;

	public Model() {
	}


	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		try {
			if (id == null) {
				id = db.insert(TableInfo.tableName(getClass()), null, TableInfo.values(this));
			} else {
				db.update(TableInfo.tableName(getClass()), TableInfo.values(this), "Id = ?",
						new String[] { id.toString() });
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return id;
	}

	public final void delete() {
		if (id != null) {
			ActiveAndroid.getDatabase(getClass()).delete(TableInfo.tableName(getClass()), "Id = ?",
					new String[] { id.toString() });
			id = null;
		}
	}
}
