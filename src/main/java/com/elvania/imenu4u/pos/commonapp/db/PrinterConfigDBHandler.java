/*
 * Owns the printer-config table, which is created from the ID_COLUMN definition alone, and
 * deleteAllPrinters empties it.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

public class PrinterConfigDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "PRINTER_CONFIG_MASTER";

	public PrinterConfigDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN);
	}

	public void deleteAllPrinters() {
		delete(null);
	}
}
