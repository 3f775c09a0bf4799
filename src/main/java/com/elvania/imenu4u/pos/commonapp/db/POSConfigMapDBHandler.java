package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class POSConfigMapDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "POS_CONFIG_MAP";

	public POSConfigMapDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllData() {
		delete(null);
	}
}
