package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;

import java.util.ArrayList;

/**
 * Orders, one column per OrderData field (key LOCAL_DB_ID) plus the sync flags below. A flag is "Y"
 * while its change waits for the cloud. ORDER_ID is the server id (0 until the first push).
 * List getters return oldest orders first and never null.
 */
public class OrderDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "ORDER_MASTER";
	/** Tip or payments changed after the order was closed. */
	public static final String SYNC_FLAG_AFTER_CLOSE = "SYNC_FLAG_AFTER_CLOSE";
	/** DELIVERY_DONE_BY changed. */
	public static final String SYNC_FLAG_DELIVERY_DONE_BY = "SYNC_FLAG_DELIVERY_DONE_BY";
	/** Phone number marked valid on a POS. */
	public static final String SYNC_FLAG_MARK_VALID = "SYNC_FLAG_MARK_VALID";
	/** Receipt printed. */
	public static final String SYNC_FLAG_PRINT_RECEIPT = "SYNC_FLAG_PRINT_RECEIPT";
	public static final String OTP = "OTP";
	public static final String OTP_CREATED_TIME = "OTP_CREATED_TIME";

	public OrderDBHandler(Context context) {
		super(context, TABLE_NAME, OrderData.class, "localDbId", SYNC_FLAG_AFTER_CLOSE + " TEXT, " + SYNC_FLAG_DELIVERY_DONE_BY
				+ " TEXT, " + SYNC_FLAG_MARK_VALID + " TEXT, " + SYNC_FLAG_PRINT_RECEIPT + " TEXT, " + OTP + " TEXT, " + OTP_CREATED_TIME + " INTEGER");
	}

	/** Returns the local id. markForSync sets SYNC_FLAG_ORDER: true for local orders, false for downloads. */
	public int createOrderRecord(OrderData order, boolean markForSync) {
		ContentValues values = toValues(order);
		values.put("SYNC_FLAG_ORDER", markForSync ? "Y" : "N");
		return insert(values);
	}

	/** Writes the order's non-null fields to its row (by ordUID). */
	public void updateOrderRecord(OrderData order) {
		updateOrder(order.getOrdUID(), toValues(order));
	}

	public void updateOrder(String ordUID, ContentValues values) {
		update(values, "ORD_UID = ?", ordUID);
	}

	public OrderData getOrderData(String ordUID) {
		return getFirst("ORD_UID = ?", ordUID);
	}

	public OrderData getOrderData4GlobalOrdUniqueId(long globalOrdUniqueId) {
		return getFirst("GLOBAL_ORD_UNIQUE_ID = ?", String.valueOf(globalOrdUniqueId));
	}

	public OrderData getOrderData4ServerOrderId(int serverOrderId, boolean isExternal) {
		return getFirst("ORDER_ID = ? AND " + external(isExternal), String.valueOf(serverOrderId));
	}

	public ArrayList<OrderData> getAllOrders() {
		return list(null);
	}

	public void deleteOrder(String ordUID) {
		delete("ORD_UID = ?", ordUID);
	}

	public void deleteAllOrders() {
		delete(null);
	}

	/** Orders to push to the cloud. */
	public ArrayList<OrderData> getOrderList4Sync() {
		return list("SYNC_FLAG_ORDER = 'Y'");
	}

	/** Orders closed locally whose close is not yet sent. */
	public ArrayList<OrderData> getClosedOrderList4Sync() {
		return list("SYNC_FLAG_CLOSED_ORDER = 'Y'");
	}

	/** Delivered orders asking for a receipt e-mail, once their close is synced. */
	public ArrayList<OrderData> getOrderList4SendReceiptEmail() {
		return list("SEND_EMAIL = 'Y' AND ORDER_STATUS = 'OD' AND SYNC_FLAG_CLOSED_ORDER IS NOT 'Y'");
	}

	/** Orders changed after close, once their close is synced. */
	public ArrayList<OrderData> getOrderList4SyncChangesAfterCloseOrder() {
		return list(SYNC_FLAG_AFTER_CLOSE + " = 'Y' AND SYNC_FLAG_CLOSED_ORDER IS NOT 'Y'");
	}

	/** Start SMS pending ("Y") or failed once ("F"; a second failure sets "N"). */
	public ArrayList<OrderData> getOrderList4SendSms() {
		return list("SEND_SMS_STATUS IN ('Y', 'F')");
	}

	/** Contact info entered on a POS and not yet validated by the cloud: "S", or "F" after a failure. */
	public ArrayList<OrderData> getOrderList4SendValidationLink() {
		return list("VALIDATION_STATUS IN ('S', 'F')");
	}

	public ArrayList<OrderData> getOrderList4MarkForceValidate() {
		return list(SYNC_FLAG_MARK_VALID + " = 'Y'");
	}

	/** Only orders the server knows: the sync sends the server id. */
	public ArrayList<OrderData> getOrders4DeliveryDoneBySync() {
		return list(SYNC_FLAG_DELIVERY_DONE_BY + " = 'Y' AND ORDER_ID > 0");
	}

	public ArrayList<OrderData> getOnlineOrders4NotSyncedOrderStatus() {
		return list("SYNC_FLAG_ONLINE_ORDER_STATUS = 'Y'");
	}

	public ArrayList<OrderData> getOrderList4NotifStatusSync() {
		return list("SYNC_FLAG_ORDER_NOTIF_STATUS = 'Y' AND " + external(false));
	}

	public ArrayList<OrderData> getExternalOrderList4NotifStatusSync() {
		return list("SYNC_FLAG_ORDER_NOTIF_STATUS = 'Y' AND " + external(true));
	}

	/** All orders placed within the business day (bounds inclusive). */
	public ArrayList<OrderData> getOrderList4DayCloseSync(long fromTime, long toTime) {
		return list("ORDER_TIME >= ? AND ORDER_TIME <= ?", String.valueOf(fromTime), String.valueOf(toTime));
	}

	public ArrayList<OrderData> getOldOrdersList(long beforeTime) {
		return list("ORDER_TIME < ?", String.valueOf(beforeTime));
	}

	/** 0 when the order is not stored. */
	public long getLastOrderUpdateTime(String ordUID) {
		return getLong("UPDATED_TIME", "ORD_UID = ?", ordUID);
	}

	public long getOrderNotifUpdatedTime(String ordUID) {
		return getLong("ORDER_NOTIF_STATUS_UPDATE_TIME", "ORD_UID = ?", ordUID);
	}

	/**
	 * Server ids (comma list, "" when none) of orders with an unsynced receipt print. Orders in
	 * quotedOrdUIDs (an SQL list of quoted UIDs, or null) have unprocessed messages and are left out.
	 */
	public String getReceiptPrintedAndNotSyncedOrders(boolean isExternal, String quotedOrdUIDs) {
		return joinValues("ORDER_ID", SYNC_FLAG_PRINT_RECEIPT + " = 'Y' AND ORDER_ID > 0 AND " + external(isExternal)
				+ (quotedOrdUIDs == null ? "" : " AND ORD_UID NOT IN (" + quotedOrdUIDs + ")"));
	}

	/** orderIds: comma list of server ids. */
	public void updateReceiptPrintSyncStatus(String orderIds, String flag, boolean isExternal) {
		ContentValues values = new ContentValues();
		values.put(SYNC_FLAG_PRINT_RECEIPT, flag);
		ArrayList<String> args = new ArrayList<>();
		update(values, in("ORDER_ID", orderIds, args) + " AND " + external(isExternal), args.toArray(new String[0]));
	}

	/** After a successful push; also clears a failed status, which would block the close. */
	public void markSyncFlagOFF(String ordUID) {
		ContentValues values = new ContentValues();
		values.put("SYNC_FLAG_ORDER", "N");
		values.put("ORDER_SYNC_FAILED_STATUS", "N");
		updateOrder(ordUID, values);
	}

	public void setSyncFlagON(String ordUID) {
		setColumn(ordUID, "SYNC_FLAG_ORDER", "Y");
	}

	/** "S" after a failed push, "N" to reset. */
	public void updateOrderSyncFailedStatus(String ordUID, String status) {
		setColumn(ordUID, "ORDER_SYNC_FAILED_STATUS", status);
	}

	public void markOrderClosedSyncStatusAsDone(String ordUID) {
		setColumn(ordUID, "SYNC_FLAG_CLOSED_ORDER", "N");
	}

	public void markSyncFlagUpdateOrderAfterCloseAsDone(String ordUID) {
		setColumn(ordUID, SYNC_FLAG_AFTER_CLOSE, "N");
	}

	public void markSyncFlagOrderNotifStatusAsDone(String ordUID) {
		setColumn(ordUID, "SYNC_FLAG_ORDER_NOTIF_STATUS", "N");
	}

	public void updateSyncStatus4OnlineOrderAsSynced(String ordUID) {
		setColumn(ordUID, "SYNC_FLAG_ONLINE_ORDER_STATUS", "N");
	}

	public void setPaymentPendingFlag(String ordUID, String flag) {
		setColumn(ordUID, "PAYMENT_PENDING_FLAG", flag);
	}

	public void updateSendSmsApiResponse(String ordUID, String otp, long otpCreatedTime, String sendSmsStatus) {
		ContentValues values = new ContentValues();
		values.put(OTP, otp);
		values.put(OTP_CREATED_TIME, otpCreatedTime);
		values.put("SEND_SMS_STATUS", sendSmsStatus);
		updateOrder(ordUID, values);
	}

	public void updateTotalLoyaltyPointBal4Customer(String ordUID, int totalLoyaltyPointBal, int loyaltyPointsRedeemedToday) {
		ContentValues values = new ContentValues();
		values.put("TOTAL_LOYALTY_POINT_BAL4_CUSTOMER", totalLoyaltyPointBal);
		values.put("TOTAL_LOYALTY_POINTS_REDEMED_TODAY", loyaltyPointsRedeemedToday);
		updateOrder(ordUID, values);
	}

	private void setColumn(String ordUID, String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		updateOrder(ordUID, values);
	}

	private ArrayList<OrderData> list(String selection, String... args) {
		return getList(selection, "ORDER_TIME, LOCAL_DB_ID", args);
	}

	private static String external(boolean isExternal) {
		return isExternal ? "IS_EXTERNAL_ORDER = 'Y'" : "IS_EXTERNAL_ORDER IS NOT 'Y'";
	}

	/** Open (not OD/OCL/CDS) orders for later (ASAP_FLAG not "Y") to be picked up within [fromTime, toTime]. */
	public ArrayList<OrderData> getFutureOrders4Pickup(long fromTime, long toTime) {
		return list("ASAP_FLAG IS NOT 'Y' AND IFNULL(ORDER_STATUS, '') NOT IN ('OD', 'OCL', 'CDS') AND EXP_PICKUP_TIME >= ? AND EXP_PICKUP_TIME <= ?",
				String.valueOf(fromTime), String.valueOf(toTime));
	}
}
