/*
 * Reads and writes the link rows of the message-queue database and maps them to and from
 * QueueMessageDeviceLinkData. Every method goes straight to MessageQueueDatabase.getDatabase, so
 * MessageQueueDatabase.init must have run first. getContentValues and getData are the two halves
 * of that mapping: the first fills every column SQLite does not assign, and the second reads all
 * eight back by name. Counting by GMID shows how many devices still wait for a message, and the
 * per-device queries show which devices still have something pending.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler4MessageQueue;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One row per message and target device (node type "LN"/"RN", or "DN" for this server's DB);
 * the row is removed once the device has the message.
 */
public class QueueMsgDeviceLinkDBHandler extends CommonDBHandler4MessageQueue {
    public static final String TABLE_NAME = "QUEUE_MSG_DEVICE_LINK_MASTER";
    /** Shared with the deleted-link table. */
    public static final String COLUMNS = "GMID TEXT,DEVICE_ID TEXT,NODE_TYPE TEXT,LINK_STATUS TEXT,CREATED_TIME INTEGER,DELETED_FLAG TEXT,DELETED_TIME INTEGER";
    /**
     * With AUTOINCREMENT, DEVICE_LINK_ID grows with each insert and is never reused after a
     * delete, so ordering by it gives creation order.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (DEVICE_LINK_ID INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMNS + ")";

    public int createRecord(QueueMessageDeviceLinkData link) {
        // insert returns the new row id as a long, or -1 on failure, and the cast keeps that -1.
        return (int) MessageQueueDatabase.getDatabase().insert(TABLE_NAME, null, getContentValues(link));
    }

    public int deleteAllRecords() {
        // Returns the number of rows removed; the null where clause matches every row.
        return MessageQueueDatabase.getDatabase().delete(TABLE_NAME, null, null);
    }

    public void deleteLink(int deviceLinkId) {
        MessageQueueDatabase.getDatabase().delete(TABLE_NAME, "DEVICE_LINK_ID = ?", new String[]{String.valueOf(deviceLinkId)});
    }

    /**
     * Returns the number of rows changed, which is 0 when no link has that id.
     */
    public int updateLinkStatus(int deviceLinkId, String status) {
        ContentValues values = new ContentValues();
        values.put("LINK_STATUS", status);
        return MessageQueueDatabase.getDatabase().update(TABLE_NAME, values, "DEVICE_LINK_ID = ?", new String[]{String.valueOf(deviceLinkId)});
    }

    public int getLinkCount(String gmid) {
        // queryNumEntries runs a COUNT(*) with this selection, and 0 means no device is still
        // linked to the message.
        return (int) DatabaseUtils.queryNumEntries(MessageQueueDatabase.getDatabase(), TABLE_NAME, "GMID = ?", new String[]{gmid});
    }

    public boolean isUnsentMessageExist(String deviceId) {
        // This is true while any link row for the device remains, whatever its node type or
        // status.
        return DatabaseUtils.queryNumEntries(MessageQueueDatabase.getDatabase(), TABLE_NAME, "DEVICE_ID = ?", new String[]{deviceId}) > 0;
    }

    /** Devices (not the DB node) that still have messages to get. */
    public Set<String> getDeviceIds4UnsentMessages() {
        Set<String> deviceIds = new HashSet<>();
        // The NODE_TYPE <> comparison also drops rows whose NODE_TYPE is NULL, because that
        // comparison is NULL rather than true.
        for (String[] row : readRows(MessageQueueDatabase.getDatabase(), "SELECT DISTINCT DEVICE_ID FROM " + TABLE_NAME + " WHERE NODE_TYPE <> ?", new String[]{"DN"}, false)) {
            deviceIds.add(row[0]);
        }
        return deviceIds;
    }

    /** null when the device has no link to the message. */
    public QueueMessageDeviceLinkData getQueueMessageDeviceLinkDataByDeviceId(String gmid, String deviceId) {
        // With LIMIT 1, a pair linked more than once yields just one of its rows, in no guaranteed
        // order.
        ArrayList<QueueMessageDeviceLinkData> list = getList("SELECT * FROM " + TABLE_NAME + " WHERE GMID = ? AND DEVICE_ID = ? LIMIT 1", gmid, deviceId);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<QueueMessageDeviceLinkData> getQMsgDeviceLinkListByGmId(String gmid) {
        return getList("SELECT * FROM " + TABLE_NAME + " WHERE GMID = ? ORDER BY DEVICE_LINK_ID", gmid);
    }

    public ArrayList<QueueMessageDeviceLinkData> getQMsgDeviceLinkList() {
        return getList("SELECT * FROM " + TABLE_NAME + " ORDER BY DEVICE_LINK_ID");
    }

    public List<String[]> getDeviceLinksToExportCSVFile() {
        return readRows(MessageQueueDatabase.getDatabase(), "SELECT * FROM " + TABLE_NAME + " ORDER BY DEVICE_LINK_ID", null, true);
    }

    private ArrayList<QueueMessageDeviceLinkData> getList(String query, String... args) {
        ArrayList<QueueMessageDeviceLinkData> list = new ArrayList<>();
        // try-with-resources closes the cursor even when getData throws.
        try (Cursor cursor = MessageQueueDatabase.getDatabase().rawQuery(query, args)) {
            while (cursor.moveToNext()) {
                list.add(getData(cursor));
            }
        }
        return list;
    }

    /** All columns but the ids. */
    public static ContentValues getContentValues(QueueMessageDeviceLinkData link) {
        ContentValues values = new ContentValues();
        values.put("GMID", link.getGmid());
        values.put("DEVICE_ID", link.getDeviceId());
        values.put("NODE_TYPE", link.getNodeType());
        values.put("LINK_STATUS", link.getLinkStatus());
        values.put("CREATED_TIME", link.getCreatedTime());
        values.put("DELETED_FLAG", link.getDeletedFlag());
        values.put("DELETED_TIME", link.getDeletedTime());
        return values;
    }

    /**
     * Columns are looked up by name, so the cursor must include all eight; getColumnIndexOrThrow
     * throws IllegalArgumentException for a missing one.
     */
    public static QueueMessageDeviceLinkData getData(Cursor cursor) {
        QueueMessageDeviceLinkData link = new QueueMessageDeviceLinkData();
        link.setDeviceLinkId(cursor.getInt(cursor.getColumnIndexOrThrow("DEVICE_LINK_ID")));
        link.setGmid(cursor.getString(cursor.getColumnIndexOrThrow("GMID")));
        link.setDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("DEVICE_ID")));
        link.setNodeType(cursor.getString(cursor.getColumnIndexOrThrow("NODE_TYPE")));
        link.setLinkStatus(cursor.getString(cursor.getColumnIndexOrThrow("LINK_STATUS")));
        link.setCreatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_TIME")));
        link.setDeletedFlag(cursor.getString(cursor.getColumnIndexOrThrow("DELETED_FLAG")));
        link.setDeletedTime(cursor.getLong(cursor.getColumnIndexOrThrow("DELETED_TIME")));
        return link;
    }
}
