/*
 * Holds the single set of message-queue table handlers and makes sure MessageQueueDatabase is
 * initialised before they are handed out. getInstance initialises the database once with the
 * caller's context and then creates the manager, whose handlers are built without a context.
 */
package com.elvania.imenu4u.pos.commonapp.common.db;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.db.ClientSocketDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.QueueMsgDeviceLinkDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.ServerQueueMessageDBHandler;

/**
 * Entry point of the message-queue database (live messages, their device links, client sockets).
 */
public class MessageQueueDatabaseManager {

    private static MessageQueueDatabaseManager instance;

    /**
     * Built together with the manager and kept for its lifetime.
     */
    private final ServerQueueMessageDBHandler serverQueueMessageDBHandler = new ServerQueueMessageDBHandler();
    private final QueueMsgDeviceLinkDBHandler queueMsgDeviceLinkDBHandler = new QueueMsgDeviceLinkDBHandler();
    private final ClientSocketDBHandler clientSocketDBHandler = new ClientSocketDBHandler();

    private MessageQueueDatabaseManager() {
    }

    public static synchronized MessageQueueDatabaseManager getInstance(Context context) {
        if (instance == null) {
            // Runs only on the first call, before any handler is returned.
            MessageQueueDatabase.init(context);
            instance = new MessageQueueDatabaseManager();
        }
        return instance;
    }

    /** Closes the connection; the next handler call reopens it. */
    public static void closeAdditionalDatabaseConnection() {
        MessageQueueDatabase.closeDatabase();
    }

    public ServerQueueMessageDBHandler getServerQueueMessageDBHandler() {
        return serverQueueMessageDBHandler;
    }

    public QueueMsgDeviceLinkDBHandler getQueueMsgDeviceLinkDBHandler() {
        return queueMsgDeviceLinkDBHandler;
    }

    public ClientSocketDBHandler getClientSocketDBHandler() {
        return clientSocketDBHandler;
    }
}
