/*
 * MENU_CATEGORY_MASTER handler keyed by the inherited ID_COLUMN. deleteAllCategories clears the
 * table by calling delete without a where clause.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class MenuCategoryDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "MENU_CATEGORY_MASTER";

	public MenuCategoryDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllCategories() {
		delete(null);
	}
}
