/*
 * CHANGE_MASTER handler keyed by the inherited ID_COLUMN. deleteAllData clears the whole table by
 * calling delete without a where clause.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class ChangeMasterDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "CHANGE_MASTER";

	public ChangeMasterDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllData() {
		delete(null);
	}
}
