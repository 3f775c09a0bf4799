/*
 * Opens the SQLite file that holds the message queue and builds its three tables on first
 * creation: the queued messages, the message-to-device links and the client sockets. The GMID and
 * DEVICE_ID columns get indexes. One static helper is made by init from the application context,
 * and every caller of getDatabase shares its writable connection.
 */
package com.elvania.imenu4u.pos.commonapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holder of the message-queue database. init runs once (MessageQueueDatabaseManager.getInstance);
 * getDatabase reopens the database after closeDatabase.
 */
public class MessageQueueDatabase extends SQLiteOpenHelper {

    /**
     * This is null until init runs, and getDatabase dereferences it without a check, so init must
     * come first.
     */
    private static MessageQueueDatabase helper;

    private MessageQueueDatabase(Context context) {
        super(context, "posMessageQueue.db", null, 1);
    }

    public static synchronized void init(Context context) {
        // The application context is used because the helper lives in a static field and should
        // not keep an activity alive.
        if (helper == null)
            helper = new MessageQueueDatabase(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static synchronized void closeDatabase() {
        // The guard lets close run even when init never did.
        if (helper != null)
            helper.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ServerQueueMessageDBHandler.TABLE_DDL);
        // The link handler looks up rows by GMID and by DEVICE_ID, and these indexes serve those
        // lookups.
        db.execSQL("CREATE INDEX SQM_GMID_IDX ON " + ServerQueueMessageDBHandler.TABLE_NAME + " (GMID)");
        db.execSQL(QueueMsgDeviceLinkDBHandler.TABLE_DDL);
        db.execSQL("CREATE INDEX QMDL_GMID_IDX ON " + QueueMsgDeviceLinkDBHandler.TABLE_NAME + " (GMID)");
        db.execSQL("CREATE INDEX QMDL_DEVICE_IDX ON " + QueueMsgDeviceLinkDBHandler.TABLE_NAME + " (DEVICE_ID)");
        db.execSQL(ClientSocketDBHandler.TABLE_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
