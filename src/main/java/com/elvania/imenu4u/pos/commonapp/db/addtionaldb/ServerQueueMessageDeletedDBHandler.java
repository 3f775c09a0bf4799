/*
 * Copies messages out of the live queue into the additional database and reads them back for
 * display. The table layout reuses ServerQueueMessageDBHandler.COLUMNS, plus its own _id and the
 * original MESSAGE_QUEUE_ID. Values are written with ServerQueueMessageDBHandler.getContentValues
 * and read with its getData, so both tables map the same fields.
 */
package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvania.imenu4u.pos.commonapp.db.ServerQueueMessageDBHandler;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;

import java.util.ArrayList;

/**
 * Messages moved out of the live queue, keeping their MESSAGE_QUEUE_ID.
 */
public class ServerQueueMessageDeletedDBHandler extends CommonAdditionalDBHandler {
    public static final String TABLE_NAME = "SERVER_QUEUE_MSG_DELETED_MASTER";
    /**
     * Its own AUTOINCREMENT _id orders rows by when they were moved; MESSAGE_QUEUE_ID is a plain
     * column, not unique.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,MESSAGE_QUEUE_ID INTEGER,"
            + ServerQueueMessageDBHandler.COLUMNS + ")";

    public int createRecord(ServerQueueMessageData data) {
        ContentValues values = ServerQueueMessageDBHandler.getContentValues(data);
        // Added because getContentValues leaves the id out; this way the copy keeps the live id.
        values.put("MESSAGE_QUEUE_ID", data.getMessageQueueId());
        // SQLiteDatabase.insert returns -1 on failure, and that comes back as -1 here.
        return (int) POSAdditionalDataBase.getDatabase().insert(TABLE_NAME, null, values);
    }

    public int deleteAllRecords() {
        return POSAdditionalDataBase.getDatabase().delete(TABLE_NAME, null, null);
    }

    public boolean isMessageExists(String gmid) {
        // queryNumEntries counts rows with this gmid; above 0 means at least one copy exists.
        return DatabaseUtils.queryNumEntries(POSAdditionalDataBase.getDatabase(), TABLE_NAME, "GMID = ?", new String[]{gmid}) > 0;
    }

    /** Page of 10, last deleted first; offset is the number of messages already shown. */
    public ArrayList<ServerQueueMessageData> getServerQueueMsgDeletedList(int offset) {
        ArrayList<ServerQueueMessageData> list = new ArrayList<>();
        // _id DESC is the move order, not the id order. Example: offset 10 gives the 11th to 20th
        // most recently moved rows.
        try (Cursor cursor = POSAdditionalDataBase.getDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY _id DESC LIMIT 10 OFFSET ?",
                new String[]{String.valueOf(offset)})) {
            while (cursor.moveToNext()) {
                // getData reads MESSAGE_QUEUE_ID by name, so each result carries the original live
                // id, not this table's _id.
                list.add(ServerQueueMessageDBHandler.getData(cursor));
            }
        }
        return list;
    }
}
