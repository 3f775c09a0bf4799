/*
 * Keeps the waiter list in WAITER_LIST_MASTER through the generic CommonDBHandler, based on
 * WaiterData. On top of it, it updates two kinds of row data by WAITER_ID: the parent pairing and
 * the login status.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.WaiterData;

import java.util.ArrayList;

public class WaiterListDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "WAITER_LIST_MASTER";

	public WaiterListDBHandler(Context context) {
		// The last argument adds PARENT_OBJECT_ID and PARENT_OBJECT_TYPE, the columns that
		// updateParentObjectIdObjectType writes.
		super(context, TABLE_NAME, WaiterData.class, null, "PARENT_OBJECT_ID INTEGER, PARENT_OBJECT_TYPE TEXT");
	}

	public void deleteWaiterList() {
		delete(null);
	}

	/** Pairs a customer-facing waiter device with its parent: an order manager ("OM") or a waiter ("WT"). */
	public void updateParentObjectIdObjectType(int waiterId, int parentObjectId, String parentObjectType) {
		ContentValues values = new ContentValues();
		values.put("PARENT_OBJECT_ID", parentObjectId);
		values.put("PARENT_OBJECT_TYPE", parentObjectType);
		// Matches on WAITER_ID, not on _id, so every row with that waiter id changes; an unknown
		// id changes nothing.
		update(values, "WAITER_ID = ?", String.valueOf(waiterId));
	}

	public void createRecord(WaiterData waiter) {
		insert(toValues(waiter));
	}

	public ArrayList<WaiterData> getWaiterList() {
		// A null filter with _id ordering returns every waiter in row order.
		return getList(null, "_id");
	}

	public void updateLoginStatus(int waiterId, String loginStatus) {
		ContentValues values = new ContentValues();
		values.put("LOGIN_STATUS", loginStatus);
		// Only LOGIN_STATUS changes; the other columns are left as they were.
		update(values, "WAITER_ID = ?", String.valueOf(waiterId));
	}
}
