/*
 * Works directly on MessageQueueDatabase.getDatabase() rather than through a handler bound to a
 * Context. getContentValues is the single mapping from ClientSocketData to a row: createRecord
 * adds CREATED_TIME to it, updateRecord reuses it keyed by DEVICE_ID, and updateDisconnectTime
 * changes one column keyed by LOCAL_DB_ID. getClientSocketList reads every column back, while
 * getDeviceNodes reads only the id and user name.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler4MessageQueue;
import com.elvania.imenu4u.pos.commonapp.vo.ClientSocketData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;

import java.util.ArrayList;
import java.util.List;

/**
 * POS devices known to the sync server, one row per device id. The live connection state is not
 * stored: rows read back are disconnected until the device connects again.
 */
public class ClientSocketDBHandler extends CommonDBHandler4MessageQueue {
    public static final String TABLE_NAME = "CLIENT_SOCKET_MASTER";
    /**
     * The column names used below must match this schema. DEVICE_ID has no unique constraint, so
     * createRecord for an id already stored adds a second row, and updateRecord then changes both.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (LOCAL_DB_ID INTEGER PRIMARY KEY AUTOINCREMENT,DEVICE_ID TEXT,USER_NAME TEXT,"
            + "NODE_TYPE TEXT,CONNECTED_TIME INTEGER,DISCONNECTED_TIME INTEGER,CREATED_TIME INTEGER)";

    public int createRecord(ClientSocketData data) {
        ContentValues values = getContentValues(data);
        values.put("CREATED_TIME", data.getCreatedTime());
        // Returns the new row's id from insert, narrowed to int.
        return (int) MessageQueueDatabase.getDatabase().insert(TABLE_NAME, null, values);
    }

    /** Updates the row of the data's device id; returns the rows updated (0: not stored yet). */
    public int updateRecord(ClientSocketData data) {
        // CREATED_TIME is not in the shared values, so an update keeps the creation time set by
        // the first insert.
        return MessageQueueDatabase.getDatabase().update(TABLE_NAME, getContentValues(data), "DEVICE_ID = ?", new String[]{data.getDeviceId()});
    }

    /**
     * Keyed by the local row id, which callers take from getClientSocketList.
     */
    public int updateDisconnectTime(int localDbId, long time) {
        ContentValues values = new ContentValues();
        values.put("DISCONNECTED_TIME", time);
        return MessageQueueDatabase.getDatabase().update(TABLE_NAME, values, "LOCAL_DB_ID = ?", new String[]{String.valueOf(localDbId)});
    }

    public void deleteRecordByDeviceId(String deviceId) {
        MessageQueueDatabase.getDatabase().delete(TABLE_NAME, "DEVICE_ID = ?", new String[]{deviceId});
    }

    public void deleteAllRecords() {
        MessageQueueDatabase.getDatabase().delete(TABLE_NAME, null, null);
    }

    public List<ClientSocketData> getClientSocketList() {
        List<ClientSocketData> list = new ArrayList<>();
        // Rows come back in insertion order, and try-with-resources closes the cursor.
        // getColumnIndexOrThrow fails if a column is missing, and a NULL time reads as 0.
        try (Cursor cursor = MessageQueueDatabase.getDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " ORDER BY LOCAL_DB_ID", null)) {
            while (cursor.moveToNext()) {
                ClientSocketData data = new ClientSocketData();
                data.setLocalDbId(cursor.getInt(cursor.getColumnIndexOrThrow("LOCAL_DB_ID")));
                data.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID")));
                data.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("USER_NAME")));
                data.setNodeType(cursor.getString(cursor.getColumnIndexOrThrow("NODE_TYPE")));
                data.setConnectedTime(cursor.getLong(cursor.getColumnIndexOrThrow("CONNECTED_TIME")));
                data.setDisConnectedTime(cursor.getLong(cursor.getColumnIndexOrThrow("DISCONNECTED_TIME")));
                data.setCreatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_TIME")));
                list.add(data);
            }
        }
        return list;
    }

    /** Device id and name (the user name) of every stored device. */
    public List<OrderSyncDeviceData> getDeviceNodes() {
        List<OrderSyncDeviceData> list = new ArrayList<>();
        // Rows without a device id are left out. row[0] and row[1] follow the select order: id,
        // then user name.
        for (String[] row : readRows(MessageQueueDatabase.getDatabase(), "SELECT DEVICE_ID, USER_NAME FROM " + TABLE_NAME + " WHERE DEVICE_ID IS NOT NULL ORDER BY LOCAL_DB_ID", null, false)) {
            OrderSyncDeviceData device = new OrderSyncDeviceData();
            device.setDeviceId(row[0]);
            device.setDeviceName(row[1]);
            list.add(device);
        }
        return list;
    }

    private static ContentValues getContentValues(ClientSocketData data) {
        // Leaves out LOCAL_DB_ID, which SQLite assigns, and CREATED_TIME, which is set only on
        // insert.
        ContentValues values = new ContentValues();
        values.put("DEVICE_ID", data.getDeviceId());
        values.put("USER_NAME", data.getUserName());
        values.put("NODE_TYPE", data.getNodeType());
        values.put("CONNECTED_TIME", data.getConnectedTime());
        values.put("DISCONNECTED_TIME", data.getDisConnectedTime());
        return values;
    }
}
