package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.AppConfigData;

/**
 * APP_CONFIG_DATA: the one activation/config row, one column per AppConfigData field. Other apps
 * read it as it is through AppConfigContentProvider.
 */
public class AppConfigDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "APP_CONFIG_DATA";

	public AppConfigDBHandler(Context context) {
		super(context, TABLE_NAME, AppConfigData.class, null, null);
	}

	/** Replaces the stored row. */
	public void createAppConfig(AppConfigData config) {
		delete(null);
		insert(toValues(config));
	}

	/** Null until the server is activated. */
	public AppConfigData getAppConfig() {
		return getFirst(null);
	}

	public void deleteAppConfig() {
		delete(null);
	}

	public void updateGcmServerKey(String gcmServerKey) {
		ContentValues values = new ContentValues();
		values.put("GCM_SERVER_KEY", gcmServerKey);
		update(values, null);
	}
}
