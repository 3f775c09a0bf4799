package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderDetailData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Order lines, one column per OrderDetailData field plus the sync flags below ("Y" = waiting for the
 * cloud). A line with MENU_ID <= 0 is a special (custom) menu line: it is pushed on its own and
 * known to the server by ORDER_LINE_ITEM_ID; the other lines by ORDER_DETAIL_ID.
 */
public class OrderDetailDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ORDER_DETAIL_MASTER";
	/** The line was added or changed. */
	public static final String SYNC_FLAG = "SYNC_FLAG";
	/** The line was printed in the kitchen. */
	public static final String SYNC_FLAG_KITCHEN_PRINT = "SYNC_FLAG_KITCHEN_PRINT";
	/** ORDER_DETAIL_STATUS changed. */
	public static final String SYNC_FLAG_STATUS = "SYNC_FLAG_STATUS";

	public OrderDetailDBHandler(Context context) {
		super(context, TABLE_NAME, OrderDetailData.class, null, SYNC_FLAG + " TEXT, " + SYNC_FLAG_KITCHEN_PRINT + " TEXT, " + SYNC_FLAG_STATUS + " TEXT");
	}

	public int createRecord(OrderDetailData detail, boolean markForSync) {
		ContentValues values = toValues(detail);
		values.put(SYNC_FLAG, markForSync ? "Y" : "N");
		return insert(values);
	}

	/** Writes the line's non-null fields to its row (by ordDetailUID). */
	public void updateRecord(OrderDetailData detail) {
		updateOrderDetail(detail.getOrdDetailUID(), toValues(detail));
	}

	public void updateOrderDetail(String ordDetailUID, ContentValues values) {
		update(values, "ORD_DETAIL_UID = ?", ordDetailUID);
	}

	public ArrayList<OrderDetailData> getOrderDetailList(String ordUID) {
		return getList("ORD_UID = ?", "_id", ordUID);
	}

	public void deleteOrderDetails4Order(String ordUID) {
		delete("ORD_UID = ?", ordUID);
	}

	public void deleteAllRecords() {
		delete(null);
	}

	/** The order's regular lines waiting to be pushed; never null. */
	public ArrayList<OrderDetailData> getOrderDetailList4SyncProcess(String ordUID) {
		return getList("ORD_UID = ? AND " + SYNC_FLAG + " = 'Y' AND MENU_ID > 0", "_id", ordUID);
	}

	/** 0 when the line is not stored. */
	public long getUpdatedTime(String ordDetailUID) {
		return getLong("UPDATED_TIME", "ORD_DETAIL_UID = ?", ordDetailUID);
	}

	/** quotedOrdUIDs (SQL list of quoted UIDs, or null): orders with unprocessed messages, left out. */
	public String getKitchenPrintedAndNotSyncedOrderDetailIds(boolean isExternal, String quotedOrdUIDs) {
		return joinValues("ORDER_DETAIL_ID", SYNC_FLAG_KITCHEN_PRINT + " = 'Y' AND ORDER_DETAIL_ID > 0" + orders(isExternal, quotedOrdUIDs));
	}

	public String getKitchenPrintedAndNotSyncedOrderLineItemIds(String quotedOrdUIDs) {
		return joinValues("ORDER_LINE_ITEM_ID", SYNC_FLAG_KITCHEN_PRINT + " = 'Y' AND ORDER_LINE_ITEM_ID > 0" + orders(false, quotedOrdUIDs));
	}

	/** Detail id -> status of lines whose status change is unsynced; null when none. */
	public JSONObject getUnSyncedOddStatusToSync(boolean isExternal, String quotedOrdUIDs) {
		return statusMap("ORDER_DETAIL_ID", orders(isExternal, quotedOrdUIDs));
	}

	/** Line item id -> status, for special menu lines; null when none. */
	public JSONObject getUnSyncedOddStatusToSync4SpecialMenu(String quotedOrdUIDs) {
		return statusMap("ORDER_LINE_ITEM_ID", orders(false, quotedOrdUIDs));
	}

	public void updateOrderDetailStatusSyncStatusOrderDetailIds(String orderDetailIds, String flag, boolean isExternal) {
		setFlag(SYNC_FLAG_STATUS, flag, "ORDER_DETAIL_ID", orderDetailIds, orders(isExternal, null));
	}

	public void updateOrderDetailStatusSyncStatusOrderDetailLineIds(String lineItemIds, String flag, boolean isExternal) {
		setFlag(SYNC_FLAG_STATUS, flag, "ORDER_LINE_ITEM_ID", lineItemIds, orders(isExternal, null));
	}

	/** Either comma list may be blank. */
	public void updateKitchenPrintSyncStatus(String orderDetailIds, String lineItemIds, String flag) {
		if (!TextUtils.isEmpty(orderDetailIds))
			setFlag(SYNC_FLAG_KITCHEN_PRINT, flag, "ORDER_DETAIL_ID", orderDetailIds, "");
		if (!TextUtils.isEmpty(lineItemIds))
			setFlag(SYNC_FLAG_KITCHEN_PRINT, flag, "ORDER_LINE_ITEM_ID", lineItemIds, "");
	}

	private void setFlag(String flagColumn, String flag, String idColumn, String commaIds, String condition) {
		ContentValues values = new ContentValues();
		values.put(flagColumn, flag);
		ArrayList<String> args = new ArrayList<>();
		update(values, in(idColumn, commaIds, args) + condition, args.toArray(new String[0]));
	}

	private JSONObject statusMap(String idColumn, String condition) {
		JSONObject map = new JSONObject();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_NAME, new String[]{idColumn, "ORDER_DETAIL_STATUS"},
					SYNC_FLAG_STATUS + " = 'Y' AND " + idColumn + " > 0" + condition, null, null, null, null);
			while (cursor.moveToNext())
				map.put(cursor.getString(0), cursor.getString(1));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} finally {
			releaseResoruces(cursor);
		}
		return map.length() == 0 ? null : map;
	}

	/** Restricts to lines of (non-)external orders, leaving out the quoted order UIDs. */
	private static String orders(boolean isExternal, String quotedOrdUIDs) {
		return " AND ORD_UID " + (isExternal ? "" : "NOT ") + "IN (SELECT ORD_UID FROM " + OrderDBHandler.TABLE_NAME + " WHERE IS_EXTERNAL_ORDER = 'Y')"
				+ (quotedOrdUIDs == null ? "" : " AND ORD_UID NOT IN (" + quotedOrdUIDs + ")");
	}

	/** The order's special menu lines (MENU_ID <= 0), only those waiting to be pushed if asked; never null. */
	public ArrayList<OrderDetailData> getSpecialMenuList(String ordUID, boolean onlyUnsynced) {
		return getList("ORD_UID = ? AND MENU_ID <= 0" + (onlyUnsynced ? " AND " + SYNC_FLAG + " = 'Y'" : ""), "_id", ordUID);
	}

	public boolean isStored(String ordDetailUID) {
		return getLong("COUNT(*)", "ORD_DETAIL_UID = ?", ordDetailUID) > 0;
	}

	public int getOrderDetailCount(String ordUID) {
		return (int) getLong("COUNT(*)", "ORD_UID = ?", ordUID);
	}
}
