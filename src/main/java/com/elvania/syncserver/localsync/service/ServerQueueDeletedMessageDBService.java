/*
 * Copies server queue messages and their device links into deleted-record tables in the additional
 * database, and reads them back. A message is loaded by id from the message queue database,
 * stamped with deleted flag "Y" and the current epoch milliseconds, then inserted. Links are
 * inserted as given. When reading, each deleted message gets its deleted link rows attached
 * through a lookup by gmid.
 */
package com.elvania.syncserver.localsync.service;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.QueueMsgDeviceLinkDeletedDBHandler;
import com.elvania.imenu4u.pos.commonapp.localservice.CommonLocalService;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;

import java.util.ArrayList;
import java.util.Date;

public class ServerQueueDeletedMessageDBService extends CommonLocalService {

    public ServerQueueDeletedMessageDBService(Context context) {
        super(context);
    }

    /**
     * Returns the new record id, or 0 when no message exists for messageQueueId. The source row is
     * not removed here.
     */
    public int moveToServerQueueMessageDeletedTable(int messageQueueId) {
        int newId = 0;

        MessageQueueDatabaseManager messageQueueDatabaseManager = MessageQueueDatabaseManager.getInstance(context);
        ServerQueueMessageData serverQueueMessageData = messageQueueDatabaseManager.getServerQueueMessageDBHandler().getServerQueueMessageDataByMsgId(messageQueueId);
        if(serverQueueMessageData != null) {
            // The flag and timestamp are set on the loaded copy before insertion.
            serverQueueMessageData.setDeletedFlag("Y");
            serverQueueMessageData.setDeletedTime(new Date().getTime());

            //Moving to deleted messages database table
            AdditionalDatabaseManager databaseManager = AdditionalDatabaseManager.getInstance(context);
            newId = databaseManager.getServerQueueMessageDeletedDBHandler().createRecord(serverQueueMessageData);
        }
        return newId;
    }

    public int moveToQueueMessageDeviceLinkDeletedTable(QueueMessageDeviceLinkData queueMessageDeviceLinkData) {
        AdditionalDatabaseManager databaseManager = AdditionalDatabaseManager.getInstance(context);
        // The link record is inserted unchanged, and the handler's result is returned as is.
        return databaseManager.getQueueMsgDeviceLinkDeletedDBHandler().createRecord(queueMessageDeviceLinkData);
    }

    public ArrayList<ServerQueueMessageData> getServerQueueDeletedMessages(int count) {
        ArrayList<ServerQueueMessageData> msgList = null;
        AdditionalDatabaseManager databaseManager = AdditionalDatabaseManager.getInstance(context);
        // count is passed straight to the handler, which decides how many rows come back.
        msgList = databaseManager.getServerQueueMessageDeletedDBHandler().getServerQueueMsgDeletedList(count);
        QueueMsgDeviceLinkDeletedDBHandler queueMsgDeviceLinkDeletedDBHandler = databaseManager.getQueueMsgDeviceLinkDeletedDBHandler();
        // Runs one link query per message, so 10 messages cost 11 queries in all.
        for(ServerQueueMessageData serverQueueMessageData : msgList){
            serverQueueMessageData.setListQMsgLinkData(queueMsgDeviceLinkDeletedDBHandler.getQMsgDeviceLinkDeletedListByGmId(serverQueueMessageData.getGmid()));
        }
        return msgList;
    }

}
