/*
 * CATEGORY_GROUP_MASTER handler keyed by the inherited ID_COLUMN. deleteAllCatGroups clears it by
 * calling delete without a where clause.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class CategoryGroupDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "CATEGORY_GROUP_MASTER";

	public CategoryGroupDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllCatGroups() {
		delete(null);
	}
}
