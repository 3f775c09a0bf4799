/*
 * Stores the server's outgoing sync messages in the message-queue database and answers the queue's
 * questions about them. Each row gets an AUTOINCREMENT MESSAGE_QUEUE_ID, so ordering by it gives
 * arrival order. Whether a message is still owed to a device is decided only by rows of the link
 * table matched on GMID, never by columns of the message row. Reads go through getList, or
 * getFirst on top of it, then getData. The static getContentValues and getData are also used by
 * the deleted-message handler, so a row can be copied there field for field.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler4MessageQueue;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Live queued sync messages. A message is unsent to a device while a link row for that device
 * exists; the "DN" link (this server's own DB node) is pending while its status is "C".
 */
public class ServerQueueMessageDBHandler extends CommonDBHandler4MessageQueue {
    public static final String TABLE_NAME = "SERVER_QUEUE_MSG_MASTER";
    /** Shared with the deleted-message table. Times are epoch milliseconds. */
    public static final String COLUMNS = "GMID TEXT,FROM_DEVICE_ID TEXT,TO_DEVICE_ID TEXT,MESSAGE_TYPE TEXT,ACTION TEXT,SUB_ACTION TEXT,"
            + "ORD_UID TEXT,MESSAGE TEXT,MESSAGE_TIME INTEGER,CREATED_TIME INTEGER,PUBLISHER_ACK TEXT,DELETED_FLAG TEXT,DELETED_TIME INTEGER";
    /**
     * AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so a new message always
     * sorts after every older one, even after the queue has been emptied.
     */
    public static final String TABLE_DDL = "CREATE TABLE " + TABLE_NAME + " (MESSAGE_QUEUE_ID INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMNS + ")";

    /**
     * The link table is queried inside the same SQL statements, so it has to live in this same
     * MessageQueueDatabase.
     */
    private static final String LINKS = QueueMsgDeviceLinkDBHandler.TABLE_NAME;
    /**
     * Starts with WHERE and binds the device id as its first argument, so callers append " AND
     * ..." or " ORDER BY ..." after it and pass deviceId before any other argument.
     */
    private static final String LINKED_TO_DEVICE = " WHERE GMID IN (SELECT GMID FROM " + LINKS + " WHERE DEVICE_ID = ?)";

    public int createRecord(ServerQueueMessageData data) {
        // The cast turns the new row id into an int; SQLiteDatabase.insert returns -1 when the
        // insert fails, and that comes back here as -1.
        return (int) MessageQueueDatabase.getDatabase().insert(TABLE_NAME, null, getContentValues(data));
    }

    public int deleteAllRecords() {
        // A null where clause deletes every row and returns how many were removed; the link rows
        // are left alone.
        return MessageQueueDatabase.getDatabase().delete(TABLE_NAME, null, null);
    }

    public void deleteMessage(int messageQueueId) {
        MessageQueueDatabase.getDatabase().delete(TABLE_NAME, "MESSAGE_QUEUE_ID = ?", new String[]{String.valueOf(messageQueueId)});
    }

    public boolean isMessageExist(String gmid) {
        return DatabaseUtils.queryNumEntries(MessageQueueDatabase.getDatabase(), TABLE_NAME, "GMID = ?", new String[]{gmid}) > 0;
    }

    /** 0 when no message has this gmid. */
    public int getMessageQueueId(String gmid) {
        // getFirst adds LIMIT 1, so if several rows share a gmid, the one SQLite returns first
        // wins. AUTOINCREMENT ids start at 1, so 0 cannot be a real id.
        ServerQueueMessageData data = getFirst("SELECT * FROM " + TABLE_NAME + " WHERE GMID = ?", gmid);
        return data == null ? 0 : data.getMessageQueueId();
    }

    public ServerQueueMessageData getServerQueueMessageDataByMsgId(int messageQueueId) {
        return getFirst("SELECT * FROM " + TABLE_NAME + " WHERE MESSAGE_QUEUE_ID = ?", String.valueOf(messageQueueId));
    }

    public ServerQueueMessageData getMessageDataByMessageId(int messageQueueId) {
        // Same result as getServerQueueMessageDataByMsgId, including null when the id is absent.
        return getServerQueueMessageDataByMsgId(messageQueueId);
    }

    public void updatePublisherAckStatus(String gmid, String flag) {
        ContentValues values = new ContentValues();
        values.put("PUBLISHER_ACK", flag);
        // Every row with this gmid gets the flag; an unknown gmid updates nothing.
        MessageQueueDatabase.getDatabase().update(TABLE_NAME, values, "GMID = ?", new String[]{gmid});
    }

    /** Page of 10, newest first; offset is the number of messages already shown. */
    public ArrayList<ServerQueueMessageData> getServerQueueMsgList(int offset) {
        // Example: offset 20 returns the 21st to 30th newest rows, and an offset past the end
        // returns an empty list.
        return getList("SELECT * FROM " + TABLE_NAME + " ORDER BY MESSAGE_QUEUE_ID DESC LIMIT 10 OFFSET ?", String.valueOf(offset));
    }

    /** Oldest message still linked to the device, or null. */
    public ServerQueueMessageData getMessageToPublish(String deviceId) {
        // Ascending id order plus the LIMIT 1 from getFirst gives the oldest message that still
        // has a link row for deviceId.
        return getFirst("SELECT * FROM " + TABLE_NAME + LINKED_TO_DEVICE + " ORDER BY MESSAGE_QUEUE_ID", deviceId);
    }

    public ArrayList<ServerQueueMessageData> getUnsentMessages4DeviceId(String deviceId) {
        return getList("SELECT * FROM " + TABLE_NAME + LINKED_TO_DEVICE + " ORDER BY MESSAGE_QUEUE_ID", deviceId);
    }

    public ArrayList<ServerQueueMessageData> getOlderUnsentMessagesOfDevice(String deviceId, int mins) {
        // mins is widened to long before the multiply, so large values do not overflow int.
        // Example: mins 2 gives now minus 120000 ms.
        long olderThan = System.currentTimeMillis() - mins * 60000L;
        // The argument order matters: deviceId fills the ? in LINKED_TO_DEVICE, and the cutoff
        // fills the CREATED_TIME ? that follows it.
        return getList("SELECT * FROM " + TABLE_NAME + LINKED_TO_DEVICE + " AND CREATED_TIME < ? ORDER BY MESSAGE_QUEUE_ID", deviceId, String.valueOf(olderThan));
    }

    public int getUnsentMessageCount(String deviceId) {
        // Counts messages, not links, because the subquery only feeds the GMID IN filter.
        return (int) DatabaseUtils.longForQuery(MessageQueueDatabase.getDatabase(), "SELECT COUNT(*) FROM " + TABLE_NAME + LINKED_TO_DEVICE, new String[]{deviceId});
    }

    /** Messages created before the time that some device (not the DB node) still has to get. */
    public ArrayList<ServerQueueMessageData> getUnsentMessagesOlderThan2Min(long olderThan) {
        // A message counts as soon as any of its links has a node type other than "DN", whatever
        // that link's status.
        return getList("SELECT * FROM " + TABLE_NAME + " WHERE GMID IN (SELECT GMID FROM " + LINKS + " WHERE NODE_TYPE <> ?) AND CREATED_TIME < ? ORDER BY MESSAGE_QUEUE_ID",
                "DN", String.valueOf(olderThan));
    }

    /**
     * Page of 100 of the messages that go out as "SM" (all but "CP" checkpoints). Not filtered on
     * links, so deleting a link while paging does not shift the pages.
     */
    public ArrayList<ServerQueueMessageData> getUnsentSMTypeMessages(int fromSerialNum) {
        // Example: fromSerialNum 200 returns the 201st to 300th non-"CP" messages in id order; an
        // empty list means the end was reached.
        return getList("SELECT * FROM " + TABLE_NAME + " WHERE MESSAGE_TYPE <> ? ORDER BY MESSAGE_QUEUE_ID LIMIT 100 OFFSET ?", "CP", String.valueOf(fromSerialNum));
    }

    /** Page of 100 of {messageQueueId, gmid} of messages created before the time that have no link. */
    public ArrayList<String[]> getMessagesToDelete(long olderThan, int fromSerialNum) {
        // NOT EXISTS keeps only messages with no link row left at all, which means every device
        // has been served or dropped. Rows come back as string arrays in the selected column
        // order.
        return readRows(MessageQueueDatabase.getDatabase(), "SELECT MESSAGE_QUEUE_ID, GMID FROM " + TABLE_NAME + " m WHERE CREATED_TIME < ?"
                + " AND NOT EXISTS (SELECT 1 FROM " + LINKS + " l WHERE l.GMID = m.GMID) ORDER BY MESSAGE_QUEUE_ID LIMIT 100 OFFSET ?",
                new String[]{String.valueOf(olderThan), String.valueOf(fromSerialNum)}, false);
    }

    /** Next message whose DB-node link is pending, with that link's id as deviceLinkId; or null. */
    public ServerQueueMessageData getPubMessageToProcess() {
        // Only DEVICE_LINK_ID is taken from the link, so GMID and the other link columns do not
        // appear twice in the row that getData reads by name.
        try (Cursor cursor = MessageQueueDatabase.getDatabase().rawQuery("SELECT m.*, l.DEVICE_LINK_ID FROM " + TABLE_NAME + " m JOIN " + LINKS
                + " l ON l.GMID = m.GMID WHERE l.NODE_TYPE = ? AND l.LINK_STATUS = ? ORDER BY m.MESSAGE_QUEUE_ID LIMIT 1", new String[]{"DN", "C"})) {
            if (!cursor.moveToFirst())
                return null;
            // getData ignores the extra DEVICE_LINK_ID column, so it is read separately just
            // below.
            ServerQueueMessageData data = getData(cursor);
            data.setDeviceLinkId(cursor.getInt(cursor.getColumnIndexOrThrow("DEVICE_LINK_ID")));
            return data;
        }
    }

    /** ordUIDs of the messages still waiting for getPubMessageToProcess. */
    public Set<String> getUnProcessedOrderUIDs() {
        Set<String> ordUIDs = new HashSet<>();
        // Uses the same "DN"/"C" filter as getPubMessageToProcess, so the set matches the messages
        // that method would still return.
        for (String[] row : readRows(MessageQueueDatabase.getDatabase(), "SELECT DISTINCT ORD_UID FROM " + TABLE_NAME
                + " WHERE GMID IN (SELECT GMID FROM " + LINKS + " WHERE NODE_TYPE = ? AND LINK_STATUS = ?)", new String[]{"DN", "C"}, false)) {
            // Null or blank ORD_UIDs are skipped, so messages that carry no order add nothing to
            // the set.
            if (AppUtil.isNotBlank(row[0]))
                ordUIDs.add(row[0]);
        }
        return ordUIDs;
    }

    public List<String[]> getMessagesToExportCSVFile() {
        // All rows in ascending id order, with a null argument array because the query has no
        // placeholders.
        return readRows(MessageQueueDatabase.getDatabase(), "SELECT * FROM " + TABLE_NAME + " ORDER BY MESSAGE_QUEUE_ID", null, true);
    }

    private ServerQueueMessageData getFirst(String query, String... args) {
        // The query must not carry its own LIMIT, since one is appended here; an ORDER BY before
        // it decides which row is first.
        ArrayList<ServerQueueMessageData> list = getList(query + " LIMIT 1", args);
        return list.isEmpty() ? null : list.get(0);
    }

    private ArrayList<ServerQueueMessageData> getList(String query, String... args) {
        ArrayList<ServerQueueMessageData> list = new ArrayList<>();
        // try-with-resources closes the cursor even if getData throws; with no rows the list is
        // empty, not null.
        try (Cursor cursor = MessageQueueDatabase.getDatabase().rawQuery(query, args)) {
            while (cursor.moveToNext()) {
                list.add(getData(cursor));
            }
        }
        return list;
    }

    /** All columns but the ids. */
    public static ContentValues getContentValues(ServerQueueMessageData data) {
        // MESSAGE_QUEUE_ID is left out so an insert here gets a fresh id. The deleted-message
        // handler adds the old id itself. The keys must match COLUMNS, which both tables share.
        ContentValues values = new ContentValues();
        values.put("GMID", data.getGmid());
        values.put("FROM_DEVICE_ID", data.getFromDeviceId());
        values.put("TO_DEVICE_ID", data.getToDeviceId());
        values.put("MESSAGE_TYPE", data.getMessageType());
        values.put("ACTION", data.getAction());
        values.put("SUB_ACTION", data.getSubAction());
        values.put("ORD_UID", data.getOrdUID());
        values.put("MESSAGE", data.getMessage());
        values.put("MESSAGE_TIME", data.getMessageTime());
        values.put("CREATED_TIME", data.getCreatedTime());
        values.put("PUBLISHER_ACK", data.getPublisherACK());
        values.put("DELETED_FLAG", data.getDeletedFlag());
        values.put("DELETED_TIME", data.getDeletedTime());
        return values;
    }

    public static ServerQueueMessageData getData(Cursor cursor) {
        ServerQueueMessageData data = new ServerQueueMessageData();
        // Columns are found by name, so this works on SELECT * from either the live or the deleted
        // table, and on the join that adds DEVICE_LINK_ID. In the deleted table, MESSAGE_QUEUE_ID
        // is the copied original id, not its _id.
        data.setMessageQueueId(cursor.getInt(cursor.getColumnIndexOrThrow("MESSAGE_QUEUE_ID")));
        data.setGmid(cursor.getString(cursor.getColumnIndexOrThrow("GMID")));
        data.setFromDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("FROM_DEVICE_ID")));
        data.setToDeviceId(cursor.getString(cursor.getColumnIndexOrThrow("TO_DEVICE_ID")));
        data.setMessageType(cursor.getString(cursor.getColumnIndexOrThrow("MESSAGE_TYPE")));
        data.setAction(cursor.getString(cursor.getColumnIndexOrThrow("ACTION")));
        data.setSubAction(cursor.getString(cursor.getColumnIndexOrThrow("SUB_ACTION")));
        data.setOrdUID(cursor.getString(cursor.getColumnIndexOrThrow("ORD_UID")));
        data.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("MESSAGE")));
        data.setMessageTime(cursor.getLong(cursor.getColumnIndexOrThrow("MESSAGE_TIME")));
        data.setCreatedTime(cursor.getLong(cursor.getColumnIndexOrThrow("CREATED_TIME")));
        data.setPublisherACK(cursor.getString(cursor.getColumnIndexOrThrow("PUBLISHER_ACK")));
        data.setDeletedFlag(cursor.getString(cursor.getColumnIndexOrThrow("DELETED_FLAG")));
        data.setDeletedTime(cursor.getLong(cursor.getColumnIndexOrThrow("DELETED_TIME")));
        return data;
    }
}
