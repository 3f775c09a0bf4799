package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holder of the main (restaurant) database, opened through DatabaseManager.getInstance.
 */
public class RestaurantAppDataBase {
	public static final String DATABASE_NAME = "RestaurantApp.db";
	/** ApiRequestHistoryDBHandler's table came with 1043. */
	public static final int DATABASE_VERSION = 1043;

	private static SQLiteOpenHelper openHelper;

	public static void setOpenHelper(SQLiteOpenHelper helper) {
		openHelper = helper;
	}

	/** The writable database; the helper opens it again if it was closed. */
	public static SQLiteDatabase getDatabase() {
		return openHelper.getWritableDatabase();
	}

	/** Its constructor is package-private. */
	public static ApiRequestHistoryDBHandler createApiRequestHistoryDBHandler(Context context) {
		return new ApiRequestHistoryDBHandler(context);
	}
}
