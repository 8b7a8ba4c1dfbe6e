// Part of the ActiveAndroid stand-in: reads a model's @Table/@Column annotations.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class TableInfo {
	private TableInfo() {
	}

	static String tableName(Class<?> type) {
		return type.getAnnotation(Table.class).name();
	}

	static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			if (f.isAnnotationPresent(Column.class)) {
				f.setAccessible(true);
				fields.add(f);
			}
		}
		return fields;
	}

	private static String columnName(Field f) {
		return f.getAnnotation(Column.class).name();
	}

	private static boolean isInteger(Class<?> t) {
		return t == int.class || t == long.class || t == boolean.class || t == Integer.class || t == Long.class;
	}

	static String createSql(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName(type))
				.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(type)) {
			// Only int, long, boolean, Integer and Long get INTEGER here. Every other type,
			// doubles and floats included, becomes TEXT, whereas ActiveAndroid maps floating types
			// to REAL.
			sql.append(", ").append(columnName(f)).append(isInteger(f.getType()) ? " INTEGER" : " TEXT");
		}
		return sql.append(")").toString();
	}

	static ContentValues values(Model model) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : columns(model.getClass())) {
			Object v = f.get(model);
			if (v == null) {
				values.putNull(columnName(f));
			} else if (v instanceof Boolean) {
				values.put(columnName(f), ((Boolean) v) ? 1 : 0);
			} else if (isInteger(f.getType())) {
				values.put(columnName(f), ((Number) v).longValue());
			} else {
				values.put(columnName(f), v.toString());
			}
		}
		return values;
	}

	static <T extends Model> T read(Class<T> type, Cursor c) throws Exception {
		T model = type.getDeclaredConstructor().newInstance();
		model.id = c.getLong(c.getColumnIndexOrThrow("Id"));
		for (Field f : columns(type)) {
			int i = c.getColumnIndexOrThrow(columnName(f));
			Class<?> t = f.getType();
			if (c.isNull(i) && !t.isPrimitive()) {
				f.set(model, null);
			} else if (t == int.class || t == Integer.class) {
				f.set(model, c.getInt(i));
			} else if (t == long.class || t == Long.class) {
				f.set(model, c.getLong(i));
			} else if (t == boolean.class) {
				f.set(model, c.getInt(i) != 0);
			} else {
				f.set(model, c.getString(i));
			}
		}
		return model;
	}
}
