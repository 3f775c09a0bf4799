/*
 * Copies device links out of the live link table into the additional database and reads them back
 * per gmid. The row layout comes from QueueMsgDeviceLinkDBHandler, with its own _id and the
 * original DEVICE_LINK_ID added. Writing and reading both go through that handler's static
 * getContentValues and getData.
 */
package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvania.imenu4u.pos.commonapp.db.QueueMsgDeviceLinkDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;

import java.util.ArrayList;

/**
 * Device links moved out of the live queue (delivered or dropped), keeping their DEVICE_LINK_ID.
 */
public class QueueMsgDeviceLinkDeletedDBHandler extends CommonAdditionalDBHandler {
    public static final String TABLE_NAME = "QUEUE_MSG_DEVICE_LINK_DELETED_MASTER";
    /**
     * _id is this table's own key; DEVICE_LINK_ID keeps the id the link had in the live table.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,DEVICE_LINK_ID INTEGER,"
            + QueueMsgDeviceLinkDBHandler.COLUMNS + ")";

    public int createRecord(QueueMessageDeviceLinkData link) {
        // Reusing the live-link ContentValues keeps the column set in step with
        // QueueMsgDeviceLinkDBHandler.COLUMNS.
        ContentValues values = QueueMsgDeviceLinkDBHandler.getContentValues(link);
        // Added here because the live handler's values do not carry it.
        values.put("DEVICE_LINK_ID", link.getDeviceLinkId());
        return (int) POSAdditionalDataBase.getDatabase().insert(TABLE_NAME, null, values);
    }

    public int deleteAllRecords() {
        return POSAdditionalDataBase.getDatabase().delete(TABLE_NAME, null, null);
    }

    public ArrayList<QueueMessageDeviceLinkData> getQMsgDeviceLinkDeletedListByGmId(String gmid) {
        ArrayList<QueueMessageDeviceLinkData> list = new ArrayList<>();
        // _id order is the order in which the links were copied here; an unknown gmid gives an
        // empty list.
        try (Cursor cursor = POSAdditionalDataBase.getDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE GMID = ? ORDER BY _id", new String[]{gmid})) {
            while (cursor.moveToNext()) {
                list.add(QueueMsgDeviceLinkDBHandler.getData(cursor));
            }
        }
        return list;
    }
}
