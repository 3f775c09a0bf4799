package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailOptionData;

import java.util.ArrayList;

/**
 * Options (modifiers) of order lines: one column per OrderDetailOptionData field plus the line and
 * order they belong to, DELETED_FLAG ("Y" once removed) and SYNC_FLAG ("Y" = waiting for the cloud).
 */
public class WaiterOrderDetailOptionDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ORDER_DETAIL_OPTION_MASTER";

	public WaiterOrderDetailOptionDBHandler(Context context) {
		super(context, TABLE_NAME, OrderDetailOptionData.class, null,
				"ORD_UID TEXT, ORD_DETAIL_UID TEXT, DELETED_FLAG TEXT DEFAULT 'N', SYNC_FLAG TEXT DEFAULT 'N'");
	}

	public int createRecord(OrderDetailOptionData option, String ordUID, String ordDetailUID, boolean markForSync) {
		ContentValues values = toValues(option);
		values.put("ORD_UID", ordUID);
		values.put("ORD_DETAIL_UID", ordDetailUID);
		values.put("SYNC_FLAG", markForSync ? "Y" : "N");
		return insert(values);
	}

	public void updateOption(String ordDetailOptUID, ContentValues values) {
		update(values, "ORD_DETAIL_OPT_UID = ?", ordDetailOptUID);
	}

	/** The line's options with the given DELETED_FLAG, only unsynced ones if asked; null when none. */
	public ArrayList<OrderDetailOptionData> getOrderDetailOptionList(String ordDetailUID, boolean onlyUnsynced, String deletedFlag) {
		ArrayList<OrderDetailOptionData> list = getList("ORD_DETAIL_UID = ? AND DELETED_FLAG = ?" + (onlyUnsynced ? " AND SYNC_FLAG = 'Y'" : ""),
				"_id", ordDetailUID, deletedFlag);
		return list.isEmpty() ? null : list;
	}

	public int getOrderDetailOptionCount(String ordUID) {
		return (int) getLong("COUNT(*)", "ORD_UID = ? AND DELETED_FLAG = 'N'", ordUID);
	}

	public void deleteOptions4Order(String ordUID) {
		delete("ORD_UID = ?", ordUID);
	}

	public void deleteAllRecords() {
		delete(null);
	}

	public void deleteOptions4Line(String ordDetailUID) {
		delete("ORD_DETAIL_UID = ?", ordDetailUID);
	}
}
