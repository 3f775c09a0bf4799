package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

import java.util.ArrayList;

/** Partial payments of orders; SYNC_FLAG "Y" while a payment is not yet posted to the cloud. */
public class PartialPaymentDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "PARTIAL_PAYMENT_MASTER";

	public PartialPaymentDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN + ", PPT_UID TEXT, ORD_UID TEXT, SYNC_FLAG TEXT DEFAULT 'N'");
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
}
