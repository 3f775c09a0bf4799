/*
 * Keeps the POS configuration as key/value text rows. saveConfigMap rewrites the whole table and
 * getConfigValue reads one value back.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

import java.util.Map;

public class POSConfigMapDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "POS_CONFIG_MAP";

	public POSConfigMapDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN + ", CONFIG_KEY TEXT, CONFIG_VALUE TEXT");
	}

	public void deleteAllData() {
		delete(null);
	}

	/** Replaces the stored POS config with these key/value pairs (keys as in AppConfigMapConstants). */
	public void saveConfigMap(Map<String, String> configMap) {
		// Clearing first drops keys that are missing from the new map, and saving the same map
		// again does not duplicate rows.
		delete(null);
		for (Map.Entry<String, String> entry : configMap.entrySet()) {
			ContentValues values = new ContentValues();
			values.put("CONFIG_KEY", entry.getKey());
			values.put("CONFIG_VALUE", entry.getValue());
			insert(values);
		}
	}

	/** Null when the key is not stored. */
	public String getConfigValue(String key) {
		// joinValues yields "" when no row matches, so a key saved with an empty value also reads
		// back as null.
		String value = joinValues("CONFIG_VALUE", "CONFIG_KEY = ?", key);
		return value.isEmpty() ? null : value;
	}
}
