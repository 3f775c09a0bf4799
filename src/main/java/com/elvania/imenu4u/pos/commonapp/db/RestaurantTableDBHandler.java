/*
 * Records a last-modified time for each restaurant table id and restaurant, so getLastModifiedTime
 * can return a restaurant's newest time.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class RestaurantTableDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "RESTAURANT_TABLE_MASTER";

	public RestaurantTableDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN + ", RESTAURANT_TABLE_ID INTEGER, RESTAURANT_ID INTEGER, LAST_MODIFIED_TIME INTEGER");
	}

	public void deleteRestaurantTables() {
		delete(null);
	}

	/** Newest modification time of the restaurant's tables, 0 when it has none. */
	public long getLastModifiedTime(int restaurantId) {
		return getLong("MAX(LAST_MODIFIED_TIME)", "RESTAURANT_ID = ?", String.valueOf(restaurantId));
	}

	/**
	 * This is a plain insert, so calling it again for the same table adds a second row rather than
	 * updating the first one. MAX in getLastModifiedTime still picks the newest time.
	 */
	public void createRecord(int restaurantTableId, int restaurantId, long lastModifiedTime) {
		ContentValues values = new ContentValues();
		values.put("RESTAURANT_TABLE_ID", restaurantTableId);
		values.put("RESTAURANT_ID", restaurantId);
		values.put("LAST_MODIFIED_TIME", lastModifiedTime);
		insert(values);
	}
}
