/*
 * KEY_VALUE_REF_MASTER handler keyed by the inherited ID_COLUMN. deleteAllRecords clears the table
 * by calling delete without a where clause.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class KeyValueRefDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "KEY_VALUE_REF_MASTER";

	public KeyValueRefDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllRecords() {
		delete(null);
	}
}
