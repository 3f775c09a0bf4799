/*
 * Owns the restaurant-owner table, which is created from the ID_COLUMN definition alone, and
 * deleteAllRecords removes all of its rows.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class RestaurantOwnerDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "RESTAURANT_OWNER_MASTER";

	public RestaurantOwnerDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllRecords() {
		delete(null);
	}
}
