package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler;

import java.util.ArrayList;

/**
 * Data that failed to reach the cloud: one row per ORD_UID and DATA_CODE ("PO" order push, "CO" close,
 * "OC" changes after close, "PE" partial payments with ORD_UID ""), CREATED_TIME = first failure.
 */
public class UnSyncDataLogDBHandler extends CommonDBHandler {
	public static final String TABLE_NAME = "UNSYNC_DATA_LOG";

	public UnSyncDataLogDBHandler(Context context) {
		super(context, TABLE_NAME, ID_COLUMN + ", ORD_UID TEXT, DATA_CODE TEXT, CREATED_TIME INTEGER");
	}

	public void deleteAllRecords() {
		delete(null);
	}

	/** Keeps the first failure time when the entry exists already. */
	public void createRecord(String ordUID, String dataCode) {
		if (getLong("COUNT(*)", "ORD_UID = ? AND DATA_CODE = ?", ordUID, dataCode) > 0)
			return;
		ContentValues values = new ContentValues();
		values.put("ORD_UID", ordUID);
		values.put("DATA_CODE", dataCode);
		values.put("CREATED_TIME", System.currentTimeMillis());
		insert(values);
	}

	public void deleteRecord(String ordUID, String dataCode) {
		delete("ORD_UID = ? AND DATA_CODE = ?", ordUID, dataCode);
	}

	/** {ORD_UID, DATA_CODE, CREATED_TIME} of the entries created before the given time, oldest first. */
	public ArrayList<String[]> getRecordsBefore(long time) {
		ArrayList<String[]> rows = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = getDatabase().query(TABLE_NAME, new String[]{"ORD_UID", "DATA_CODE", "CREATED_TIME"}, "CREATED_TIME < ?",
					new String[]{String.valueOf(time)}, null, null, "CREATED_TIME");
			while (cursor.moveToNext())
				rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
		} finally {
			releaseResoruces(cursor);
		}
		return rows;
	}
}
