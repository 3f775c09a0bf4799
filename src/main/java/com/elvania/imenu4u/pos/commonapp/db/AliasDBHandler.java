/*
 * ALIAS_MASTER handler keyed by the inherited ID_COLUMN. deleteAliasDatabase empties it by passing
 * no where clause to delete.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class AliasDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ALIAS_MASTER";

	public AliasDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAliasDatabase() {
		delete(null);
	}
}
