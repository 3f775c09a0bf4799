/*
 * Owns the restaurant-area table, which is created from the ID_COLUMN definition alone, and
 * deleteAllAreas empties it.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class RestaurantAreaDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "RESTAURANT_AREA_MASTER";

	public RestaurantAreaDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllAreas() {
		delete(null);
	}
}
