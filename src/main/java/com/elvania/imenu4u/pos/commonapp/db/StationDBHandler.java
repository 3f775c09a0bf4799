/*
 * Handler for the STATION_MASTER table on top of CommonDBHandler with the default id column; it
 * only adds a clear-all.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class StationDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "STATION_MASTER";

	public StationDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteStationDatabase() {
		delete(null);
	}
}
