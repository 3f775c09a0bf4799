/*
 * Maps bean classes to SQLite tables by reflection and gives subclasses the query helpers they
 * build on. The bean constructor derives the CREATE TABLE column list from the bean's fields.
 * toValues turns a bean into ContentValues for insert or update, and getList and toBean turn
 * cursor rows back into new bean instances; all three match fields to columns through columnName.
 * Every query goes through getDatabase, and each cursor is closed in a finally or
 * try-with-resources block.
 */
package com.elvania.imenu4u.pos.commonapp.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.db.RestaurantAppDataBase;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Base of the main database's table handlers. A bean table has one column per primitive, String or
 * Date field of its bean, named by columnName (e.g. ordUID -> ORD_UID); booleans are stored as 0/1,
 * dates as epoch milliseconds.
 */
public abstract class CommonDBHandler {
	/**
	 * Primary key used when the bean names no key field; no bean field maps to _id, so toBean
	 * never reads it back.
	 */
	protected static final String ID_COLUMN = "_id INTEGER PRIMARY KEY AUTOINCREMENT";

	/**
	 * Target of every insert, update, delete and query here, and the file name stem of
	 * exportToCSVFile.
	 */
	protected final String tableName;
	/**
	 * Full column definitions for CREATE TABLE, either given as SQL or built from the bean's
	 * fields.
	 */
	private final String columns;
	/**
	 * Null for the non-bean constructors; toValues, getList and getFirst need it set.
	 */
	private final Class<?> beanType;
	/**
	 * Bean field that holds the autoincrement key; toValues leaves it out so SQLite assigns it,
	 * while toBean still reads it back.
	 */
	private final String keyField;

	/**
	 * Leaves table name, column list and bean type all null.
	 */
	public CommonDBHandler(Context context) {
		this(context, null, null);
	}

	/**
	 * Table built from raw column SQL with no bean mapping, so only insert, update, delete,
	 * getLong, joinValues and exportToCSVFile apply.
	 */
	protected CommonDBHandler(Context context, String tableName, String columns) {
		this.tableName = tableName;
		this.columns = columns;
		this.beanType = null;
		this.keyField = null;
	}

	/** keyField names the bean's local id (the autoincrement key); with null an _id column is added. */
	protected CommonDBHandler(Context context, String tableName, Class<?> beanType, String keyField, String extraColumns) {
		this.tableName = tableName;
		this.beanType = beanType;
		this.keyField = keyField;
		// With keyField ordId the list starts ORD_ID INTEGER PRIMARY KEY AUTOINCREMENT; with null
		// it starts with the _id column.
		StringBuilder builder = new StringBuilder(keyField == null ? ID_COLUMN : columnName(keyField) + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : beanFields(beanType)) {
			// The key already heads the list; adding it again would declare a duplicate column.
			if (field.getName().equals(keyField))
				continue;
			Class<?> type = field.getType();
			// String maps to TEXT, float and double to REAL, and every other mapped type (int,
			// long, boolean, Date) to INTEGER, matching how toValues stores booleans and dates.
			builder.append(", ").append(columnName(field.getName()))
					.append(type == String.class ? " TEXT" : type == float.class || type == double.class ? " REAL" : " INTEGER");
		}
		// Extra definitions are appended as given, after the bean columns, e.g. constraints or
		// columns that no field maps to.
		if (extraColumns != null)
			builder.append(", ").append(extraColumns);
		this.columns = builder.toString();
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + tableName + " (" + columns + ")");
	}

	/**
	 * Does nothing by default, so a version bump changes no table unless the subclass overrides
	 * this.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static String columnName(String fieldName) {
		// Splits camel case at case changes: ordUID becomes ord_UID, then ORD_UID;
		// parseHTTPResponse becomes parse_HTTPResponse, then parse_HTTP_Response, then
		// PARSE_HTTP_RESPONSE; item2Name gives ITEM2_NAME. Locale.ROOT keeps the upper-casing the
		// same under every device locale.
		return fieldName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").replaceAll("([A-Z])([A-Z][a-z])", "$1_$2").toUpperCase(Locale.ROOT);
	}

	protected SQLiteDatabase getDatabase() {
		return RestaurantAppDataBase.getDatabase();
	}

	protected long createRecord(String tableName, ContentValues values) {
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return getDatabase().insert(tableName, null, values);
	}

	protected void releaseResoruces(Cursor cursor) {
		// The cursor is still null when the query threw before it was assigned.
		if (cursor != null)
			cursor.close();
	}

	/** The bean's non-null fields except its key, so an insert leaves the other columns at their defaults. */
	protected ContentValues toValues(Object bean) {
		ContentValues values = new ContentValues();
		try {
			// Primitive fields come back boxed, so only String and Date fields can be null and
			// skipped.
			for (Field field : beanFields(beanType)) {
				Object value = field.get(bean);
				// Skipping the key lets AUTOINCREMENT assign it on insert; an existing key is
				// matched through update's selection instead.
				if (value == null || field.getName().equals(keyField))
					continue;
				String column = columnName(field.getName());
				// Mirrors toBean: booleans as 1 or 0, float and double widened to double, Date as
				// getTime milliseconds, other numbers as long.
				if (value instanceof String)
					values.put(column, (String) value);
				else if (value instanceof Boolean)
					values.put(column, (Boolean) value ? 1 : 0);
				else if (value instanceof Float || value instanceof Double)
					values.put(column, ((Number) value).doubleValue());
				else if (value instanceof Date)
					values.put(column, ((Date) value).getTime());
				else
					values.put(column, ((Number) value).longValue());
			}
		} catch (IllegalAccessException e) {
			// beanFields has already made each field accessible, so this only wraps an unexpected
			// reflection failure as unchecked.
			throw new IllegalStateException(e);
		}
		return values;
	}

	protected int insert(ContentValues values) {
		// Narrows the row id to int; a failed insert still gives -1.
		return (int) createRecord(tableName, values);
	}

	protected int update(ContentValues values, String selection, String... args) {
		// Returns the number of rows changed; args fill the ? placeholders of selection in order.
		return getDatabase().update(tableName, values, selection, args);
	}

	protected int delete(String selection, String... args) {
		return getDatabase().delete(tableName, selection, args);
	}

	@SuppressWarnings("unchecked")
	protected <T> ArrayList<T> getList(String selection, String orderBy, String... args) {
		ArrayList<T> list = new ArrayList<>();
		Cursor cursor = null;
		try {
			// Null columns selects every column so toBean can find each mapped one; a null orderBy
			// leaves the row order to SQLite.
			cursor = getDatabase().query(tableName, null, selection, args, null, null, orderBy);
			// Each row becomes a new bean; the cast is unchecked, so T must be the handler's bean
			// type or the caller fails when it uses the element.
			while (cursor.moveToNext())
				list.add((T) toBean(cursor));
		} catch (ReflectiveOperationException e) {
			// Thrown when a bean can't be built, e.g. it has no accessible no-argument
			// constructor.
			throw new IllegalStateException(e);
		} finally {
			releaseResoruces(cursor);
		}
		return list;
	}

	/** The first matching row, or null. */
	protected <T> T getFirst(String selection, String... args) {
		// Loads every match and keeps the first; with no ordering, which row comes first is up to
		// SQLite.
		ArrayList<T> list = getList(selection, null, args);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The column (or expression) of the first matching row; 0 when none or NULL. */
	protected long getLong(String column, String selection, String... args) {
		Cursor cursor = null;
		try {
			// Limit 1 reads just one row; column may be an expression such as COUNT(*) or MAX(ID).
			cursor = getDatabase().query(tableName, new String[]{column}, selection, args, null, null, null, "1");
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} finally {
			releaseResoruces(cursor);
		}
	}

	/** The column's values of the matching rows joined with ",", "" when none. */
	protected String joinValues(String column, String selection, String... args) {
		StringBuilder builder = new StringBuilder();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(tableName, new String[]{column}, selection, args, null, null, null);
			// The comma goes before every value but the first; a NULL value appends the text null,
			// e.g. 3, NULL, 5 gives 3,null,5.
			while (cursor.moveToNext())
				builder.append(builder.length() > 0 ? "," : "").append(cursor.getString(0));
		} finally {
			releaseResoruces(cursor);
		}
		return builder.toString();
	}

	/** "column IN (?,?)" for the values of a comma list, which are added to args. */
	protected static String in(String column, String commaList, List<String> args) {
		StringBuilder builder = new StringBuilder(column).append(" IN (");
		String separator = "";
		// in("ID", "3, 5", args) returns ID IN (?,?) and adds 3 and 5 to args, trimmed and bound
		// rather than put in the SQL. A trailing comma adds nothing because split drops trailing
		// empty strings, but an empty list still yields one ? bound to an empty string.
		for (String value : commaList.split(",")) {
			builder.append(separator).append('?');
			args.add(value.trim());
			separator = ",";
		}
		return builder.append(')').toString();
	}

	private Object toBean(Cursor cursor) throws ReflectiveOperationException {
		// Each row gets a fresh instance from the no-argument constructor, so fields with no
		// column keep their initial values.
		Object bean = beanType.getDeclaredConstructor().newInstance();
		for (Field field : beanFields(beanType)) {
			int index = cursor.getColumnIndex(columnName(field.getName()));
			// A column missing from the cursor, or a NULL value, leaves the field as the
			// constructor set it.
			if (index < 0 || cursor.isNull(index))
				continue;
			Class<?> type = field.getType();
			// Every field type not matched earlier in the chain is written with setInt.
			if (type == String.class)
				field.set(bean, cursor.getString(index));
			else if (type == boolean.class)
				field.setBoolean(bean, cursor.getInt(index) != 0);
			else if (type == float.class)
				field.setFloat(bean, cursor.getFloat(index));
			else if (type == double.class)
				field.setDouble(bean, cursor.getDouble(index));
			else if (type == long.class)
				field.setLong(bean, cursor.getLong(index));
			else if (type == Date.class)
				field.set(bean, new Date(cursor.getLong(index)));
			else
				field.setInt(bean, cursor.getInt(index));
		}
		return bean;
	}

	private static List<Field> beanFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		// getDeclaredFields gives only the class's own fields, so fields inherited from a
		// superclass are not mapped.
		for (Field field : type.getDeclaredFields()) {
			int modifiers = field.getModifiers();
			// Skips static, transient and synthetic fields and any type other than a primitive,
			// String or Date, such as a boxed Integer or a List.
			if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
					|| !(field.getType().isPrimitive() || field.getType() == String.class || field.getType() == Date.class))
				continue;
			// Lets private bean fields be read and written.
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}

	/** All rows with a header line, written to dir/<table>.csv; null when writing failed. */
	public File exportToCSVFile(File dir) {
		// An existing file with the same name is overwritten.
		File file = new File(dir, tableName + ".csv");
		try (Cursor cursor = getDatabase().query(tableName, null, null, null, null, null, null);
			 CSVWriter writer = new CSVWriter(new FileWriter(file))) {
			writer.writeNext(cursor.getColumnNames());
			// One array is reused for every row; writeNext writes it out before the next row fills
			// it.
			String[] row = new String[cursor.getColumnCount()];
			while (cursor.moveToNext()) {
				for (int i = 0; i < row.length; i++)
					row[i] = cursor.getString(i);
				writer.writeNext(row);
			}
			return file;
		} catch (IOException e) {
			// Only IOException is caught; a failing query still throws to the caller.
			Timber.e(e, "CSV export of %s failed", tableName);
			return null;
		}
	}
}
