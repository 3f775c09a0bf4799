package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.AppStateData;

/**
 * APP_STATE_DATA: the one app-state row, one column per AppStateData field plus IS_APP_UPDATE
 * (1 while this app is being updated). Other apps read it through AppVersionContentProvider.
 */
public class AppStateDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "APP_STATE_DATA";
	public static final String IS_APP_UPDATE = "IS_APP_UPDATE";

	public AppStateDBHandler(Context context) {
		super(context, TABLE_NAME, AppStateData.class, null, IS_APP_UPDATE + " INTEGER DEFAULT 0");
	}

	/** Replaces the stored row. */
	public void saveAppState(AppStateData state) {
		delete(null);
		insert(toValues(state));
	}

	/** Null until a state was saved or updated. */
	public AppStateData getAppState() {
		return getFirst(null);
	}

	/** Sets the given columns of the row, creating the row if there is none. */
	public void updateAppState(ContentValues values) {
		if (update(values, null) == 0)
			insert(values);
	}

	public void updateOMActivationStatus(boolean activated) {
		ContentValues values = new ContentValues();
		values.put("ORDER_MANAGER_ACTIVATED", activated ? 1 : 0);
		updateAppState(values);
	}

	public void updateIsAppUpdateStatus(boolean isAppUpdate) {
		ContentValues values = new ContentValues();
		values.put(IS_APP_UPDATE, isAppUpdate ? 1 : 0);
		updateAppState(values);
	}
}
