/*
 * MENU_STATION_MASTER handler keyed by the inherited ID_COLUMN. deleteAllMenuStations clears the
 * table by calling delete without a where clause.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class MenuStationDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "MENU_STATION_MASTER";

	public MenuStationDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllMenuStations() {
		delete(null);
	}
}
