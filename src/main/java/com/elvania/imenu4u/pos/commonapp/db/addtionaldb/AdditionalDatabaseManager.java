/*
 * Lazily creates one shared manager, which hands out the three handlers of the additional
 * database. The first getInstance call opens the database helper before the handlers can be used.
 * The handlers hold no state and call POSAdditionalDataBase.getDatabase on each use, so they keep
 * working after closeAdditionalDatabaseConnection.
 */
package com.elvania.imenu4u.pos.commonapp.db.addtionaldb;

import android.content.Context;

/**
 * Entry point of the additional database: messages and links moved out of the message queue, and
 * device audits.
 */
public class AdditionalDatabaseManager {

    private static AdditionalDatabaseManager instance;

    private final ServerQueueMessageDeletedDBHandler serverQueueMessageDeletedDBHandler = new ServerQueueMessageDeletedDBHandler();
    private final QueueMsgDeviceLinkDeletedDBHandler queueMsgDeviceLinkDeletedDBHandler = new QueueMsgDeviceLinkDeletedDBHandler();
    private final AuditDBHandler auditDBHandler = new AuditDBHandler();

    private AdditionalDatabaseManager() {
    }

    public static synchronized AdditionalDatabaseManager getInstance(Context context) {
        if (instance == null) {
            // Runs only on the first call, before any handler can reach the database; the Context
            // given to later calls is ignored.
            POSAdditionalDataBase.init(context);
            instance = new AdditionalDatabaseManager();
        }
        return instance;
    }

    /** Closes the connection; the next handler call reopens it. */
    public static void closeAdditionalDatabaseConnection() {
        // Static, so it can be called without an instance; with no helper yet it does nothing.
        POSAdditionalDataBase.closeDatabase();
    }

    public ServerQueueMessageDeletedDBHandler getServerQueueMessageDeletedDBHandler() {
        return serverQueueMessageDeletedDBHandler;
    }

    public QueueMsgDeviceLinkDeletedDBHandler getQueueMsgDeviceLinkDeletedDBHandler() {
        return queueMsgDeviceLinkDeletedDBHandler;
    }

    public AuditDBHandler getAuditDBHandler() {
        return auditDBHandler;
    }
}
