/*
 * Holds one static SQLiteOpenHelper for posAdditional.db and creates its three tables on first
 * open. Callers must run init before getDatabase, since getDatabase uses the static helper.
 */
package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holder of the additional database (deleted messages and links, device audits). init runs once
 * (AdditionalDatabaseManager.getInstance); getDatabase reopens the database after closeDatabase.
 */
public class POSAdditionalDataBase extends SQLiteOpenHelper {

    private static POSAdditionalDataBase helper;

    private POSAdditionalDataBase(Context context) {
        // Version 1 with an empty onUpgrade: the schema is the one onCreate builds.
        super(context, "posAdditional.db", null, 1);
    }

    static synchronized void init(Context context) {
        if (helper == null)
            helper = new POSAdditionalDataBase(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase() {
        // getWritableDatabase returns the open connection, or opens a new one after close.
        return helper.getWritableDatabase();
    }

    static synchronized void closeDatabase() {
        if (helper != null)
            helper.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the file does not exist yet. The GMID indexes back the lookups
        // by gmid in the deleted-message and deleted-link handlers.
        db.execSQL(ServerQueueMessageDeletedDBHandler.TABLE_DDL);
        db.execSQL("CREATE INDEX SQMD_GMID_IDX ON " + ServerQueueMessageDeletedDBHandler.TABLE_NAME + " (GMID)");
        db.execSQL(QueueMsgDeviceLinkDeletedDBHandler.TABLE_DDL);
        db.execSQL("CREATE INDEX QMDLD_GMID_IDX ON " + QueueMsgDeviceLinkDeletedDBHandler.TABLE_NAME + " (GMID)");
        db.execSQL(AuditDBHandler.TABLE_DDL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
