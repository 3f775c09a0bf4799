package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.MenuItemData;

/** One row per menu item and price label, carrying that label's price. */
public class MenuItemDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "MENU_ITEM_MASTER";

	public MenuItemDBHandler(Context context) {
		super(context, TABLE_NAME, MenuItemData.class, null, "MENU_ID INTEGER, PRICE_LABEL TEXT");
	}

	public void deleteAllRecords() {
		delete(null);
	}

	/** A blank or null label matches the item's unlabelled price. */
	public MenuItemData getMenuItem(int menuId, String priceLabel) {
		return getFirst("MENU_ID = ? AND IFNULL(PRICE_LABEL, '') = ?", String.valueOf(menuId), priceLabel == null ? "" : priceLabel);
	}
}
