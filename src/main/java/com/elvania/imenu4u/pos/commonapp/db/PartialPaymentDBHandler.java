package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

import java.util.ArrayList;

/**
 * Partial payments of orders; SYNC_FLAG "Y" while a payment is not yet posted to the cloud.
 * PAYMENT_DATA holds the payment as the JSON object the POS apps and the cloud exchange.
 */
public class PartialPaymentDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "PARTIAL_PAYMENT_MASTER";

	public PartialPaymentDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN + ", PPT_UID TEXT, ORD_UID TEXT, SYNC_FLAG TEXT DEFAULT 'N', PAYMENT_DATA TEXT");
	}

	/** pptUIDs: comma list of payment UIDs; blank or null changes nothing. */
	public void markSyncFlagPost2CloudAsDone(String pptUIDs) {
		if (TextUtils.isEmpty(pptUIDs))
			return;
		ContentValues values = new ContentValues();
		values.put("SYNC_FLAG", "N");
		ArrayList<String> args = new ArrayList<>();
		update(values, in("PPT_UID", pptUIDs, args), args.toArray(new String[0]));
	}

	/** Inserts the payment, or replaces the stored one with the same pptUID. */
	public void savePartialPayment(String pptUID, String ordUID, String paymentJson, boolean markForSync) {
		ContentValues values = new ContentValues();
		values.put("PPT_UID", pptUID);
		values.put("ORD_UID", ordUID);
		values.put("PAYMENT_DATA", paymentJson);
		values.put("SYNC_FLAG", markForSync ? "Y" : "N");
		if (update(values, "PPT_UID = ?", pptUID) == 0)
			insert(values);
	}

	/** PAYMENT_DATA of the order's payments (all orders when ordUID is null), oldest first. */
	public ArrayList<String> getPaymentDataList(String ordUID, boolean onlyNotSynced) {
		ArrayList<String> list = new ArrayList<>();
		ArrayList<String> args = new ArrayList<>();
		String selection = onlyNotSynced ? "SYNC_FLAG = 'Y'" : "1";
		if (ordUID != null) {
			selection += " AND ORD_UID = ?";
			args.add(ordUID);
		}
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_NAME, new String[]{"PAYMENT_DATA"}, selection, args.toArray(new String[0]), null, null, "_id");
			while (cursor.moveToNext())
				list.add(cursor.getString(0));
		} finally {
			releaseResoruces(cursor);
		}
		return list;
	}

	public void deletePayments4Order(String ordUID) {
		delete("ORD_UID = ?", ordUID);
	}

	public void deleteAllRecords() {
		delete(null);
	}
}
