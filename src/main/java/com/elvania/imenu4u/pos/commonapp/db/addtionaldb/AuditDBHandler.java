/*
 * Writes device audit rows to the additional database and reads them back by post mode, or all of
 * them. Posted rows are removed by id in one transaction. Old rows are purged by creation time.
 */
package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.imenu4u.pos.commonapp.vo.DeviceAuditData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Device audits. AUDIT_POST_MODE tells which posting picks a row up: "P" (regular/manual), "J"
 * (on a cloud job request) or "I" (immediate). Posted rows are deleted.
 */
public class AuditDBHandler extends CommonAdditionalDBHandler {
    public static final String TABLE_NAME = "DEVICE_AUDIT_MASTER";
    /**
     * APP_AUDIT_ID is AUTOINCREMENT, so ordering by it gives creation order.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (APP_AUDIT_ID INTEGER PRIMARY KEY AUTOINCREMENT,AUDIT_INFO TEXT,AUDIT_TYPE TEXT,"
            + "ORDER_ID INTEGER,AUDIT_POST_MODE TEXT,CREATED_TIME INTEGER)";

    public void createRecord(String auditInfo, String auditType, int orderId, String auditPostMode) {
        ContentValues values = new ContentValues();
        values.put("AUDIT_INFO", auditInfo);
        values.put("AUDIT_TYPE", auditType);
        values.put("ORDER_ID", orderId);
        values.put("AUDIT_POST_MODE", auditPostMode);
        // The creation time is epoch milliseconds, which deleteAuditsBefore compares against and
        // getList turns into a Date.
        values.put("CREATED_TIME", System.currentTimeMillis());
        POSAdditionalDataBase.getDatabase().insert(TABLE_NAME, null, values);
    }

    /** Rows of one post mode, oldest first. */
    public ArrayList<DeviceAuditData> getAuditList(String auditPostMode) {
        // Example: "J" returns only the rows queued for a cloud job request, oldest first.
        return getList("SELECT * FROM " + TABLE_NAME + " WHERE AUDIT_POST_MODE = ? ORDER BY APP_AUDIT_ID", new String[]{auditPostMode});
    }

    /** All rows, newest first. */
    public ArrayList<DeviceAuditData> getAuditList() {
        return getList("SELECT * FROM " + TABLE_NAME + " ORDER BY APP_AUDIT_ID DESC", null);
    }

    public void deleteAuditRecords(List<DeviceAuditData> audits) {
        SQLiteDatabase db = POSAdditionalDataBase.getDatabase();
        // One transaction makes the deletes all-or-nothing. If any delete throws, endTransaction
        // runs without setTransactionSuccessful, and every delete is rolled back.
        db.beginTransaction();
        try {
            for (DeviceAuditData audit : audits) {
                // Only getAppAuditId is used, so ids already gone delete nothing; an empty list
                // commits an empty transaction.
                db.delete(TABLE_NAME, "APP_AUDIT_ID = ?", new String[]{String.valueOf(audit.getAppAuditId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public int deleteAuditsBefore(long time) {
        // Returns the number of rows removed. The cutoff is strict, so a row created exactly at
        // time is kept.
        return POSAdditionalDataBase.getDatabase().delete(TABLE_NAME, "CREATED_TIME < ?", new String[]{String.valueOf(time)});
    }

    private ArrayList<DeviceAuditData> getList(String query, String[] args) {
        ArrayList<DeviceAuditData> list = new ArrayList<>();
        // args may be null when the query has no placeholders; the cursor closes even if a column
        // lookup throws.
        try (Cursor cursor = POSAdditionalDataBase.getDatabase().rawQuery(query, args)) {
            while (cursor.moveToNext()) {
                DeviceAuditData audit = new DeviceAuditData();
                audit.setAppAuditId(cursor.getInt(cursor.getColumnIndexOrThrow("APP_AUDIT_ID")));
                audit.setAuditInfo(cursor.getString(cursor.getColumnIndexOrThrow("AUDIT_INFO")));
                audit.setAuditType(cursor.getString(cursor.getColumnIndexOrThrow("AUDIT_TYPE")));
                audit.setOrderId(cursor.getInt(cursor.getColumnIndexOrThrow("ORDER_ID")));
                // The epoch milliseconds stored by createRecord are turned into a Date.
                audit.setCreatedTime(new Date(cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_TIME"))));
                list.add(audit);
            }
        }
        return list;
    }
}
