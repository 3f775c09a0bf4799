/*
 * Keeps the local sync server's outbound message queue. Each message row has link rows for the
 * devices that still have to receive it. createMessage stores a message and its links, deleteLink
 * archives one device's link, and cleanUpMessages later archives and removes messages that have no
 * links left. Archived rows go to the deleted tables of the additional database, while live rows
 * stay in the message-queue database. Other methods export those tables, order data and logs as
 * CSV or zip files for upload. No state is held beyond the inherited context, and each call
 * fetches the singleton database managers again.
 */
package com.elvania.syncserver.localsync.service;

import android.content.Context;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.CommonDBHandler4MessageQueue;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.common.vo.ResponseVO;
import com.elvania.imenu4u.pos.commonapp.common.vo.RowVO;
import com.elvania.imenu4u.pos.commonapp.db.MessageQueueDatabase;
import com.elvania.imenu4u.pos.commonapp.db.QueueMsgDeviceLinkDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.ServerQueueMessageDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.CommonAdditionalDBHandler;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.POSAdditionalDataBase;
import com.elvania.imenu4u.pos.commonapp.localservice.CommonLocalService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailOptionService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderDetailService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalPartialPaymentService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.FileUploadService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.QueueMessageDeviceLinkData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

public class ServerQueueMessageDBService extends CommonLocalService {

    public ServerQueueMessageDBService(Context context) {
        super(context);
    }

    /**
     * Inserts the message, then creates its link rows, and returns the generated queue id. For
     * targets [A, B, C] with originator B and createDbLink true, it creates one "DN" link for this
     * device plus "LN" links for A and C, three rows in all. Each link is also appended to the
     * message's in-memory link list. Every entry of targetDeviceIdList must be non-null because
     * equals is called on it. A duplicate device id yields a duplicate link.
     */
    public int createMessage(ServerQueueMessageData mQServerQueueMessageData, ArrayList<String> targetDeviceIdList, String originatorDeviceId, boolean createDbLink) {

        // The creation time is set before the insert so that the stored row carries it.
        mQServerQueueMessageData.setCreatedTime(new Date().getTime());
        int messageQueueId = MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().createRecord(mQServerQueueMessageData);
        // The id is written back so that callers holding this object can refer to the stored row.
        mQServerQueueMessageData.setMessageQueueId(messageQueueId);

        //create link with local db
        if(createDbLink)
            createLink_WithLocalDB(mQServerQueueMessageData);

        //create link with all target devices except the originator
        for (String deviceId : targetDeviceIdList) {
            // The match is case-sensitive, so an originator id that differs only in case still
            // gets a link.
            if(deviceId.equals(originatorDeviceId)) {
                continue;
            }
            createLink_WithLocalNode(mQServerQueueMessageData, deviceId);
        }
        return messageQueueId;
    }

    /**
     * Checks the live queue first, then the deleted-message table. A gmid that cleanUpMessages has
     * already archived still counts as existing.
     */
    public boolean isMessageExist(String gmid) {
        boolean exist = MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().isMessageExist(gmid);
        if(!exist) {
            AdditionalDatabaseManager db = AdditionalDatabaseManager.getInstance(context);
            exist = db.getServerQueueMessageDeletedDBHandler().isMessageExists(gmid);
        }
        return exist;
    }

    /**
     * Builds a link for a remote local node: status "C", deleted flag "N", node type "LN", stamped
     * now. The insert's generated id is stored on the link before the link is attached to the
     * message.
     */
    private void createLink_WithLocalNode(ServerQueueMessageData mQServerQueueMessageData, String deviceId) {

        QueueMessageDeviceLinkData mQueueMessageDeviceLinkData = new QueueMessageDeviceLinkData();
        mQueueMessageDeviceLinkData.setGmid(mQServerQueueMessageData.getGmid());
        mQueueMessageDeviceLinkData.setDeviceId(deviceId);
        mQueueMessageDeviceLinkData.setLinkStatus("C");
        mQueueMessageDeviceLinkData.setCreatedTime(new Date().getTime());
        mQueueMessageDeviceLinkData.setDeletedFlag("N");
        mQueueMessageDeviceLinkData.setNodeType("LN");
        int deviceLinkId = MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().createRecord(mQueueMessageDeviceLinkData);
        mQueueMessageDeviceLinkData.setDeviceLinkId(deviceLinkId);
        mQServerQueueMessageData.addListQMsgLinkData(mQueueMessageDeviceLinkData);
    }

    /**
     * Same as the node link, except the device is this device itself and the node type is "DN".
     */
    private void createLink_WithLocalDB(ServerQueueMessageData mQServerQueueMessageData) {
        QueueMessageDeviceLinkData mQueueMessageDeviceLinkData = new QueueMessageDeviceLinkData();
        mQueueMessageDeviceLinkData.setGmid(mQServerQueueMessageData.getGmid());
        mQueueMessageDeviceLinkData.setDeviceId(AndroidAppUtil.getCurrentDeviceId(context));
        mQueueMessageDeviceLinkData.setLinkStatus("C");
        mQueueMessageDeviceLinkData.setCreatedTime(new Date().getTime());
        mQueueMessageDeviceLinkData.setDeletedFlag("N");
        mQueueMessageDeviceLinkData.setNodeType("DN");
        int deviceLinkId = MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().createRecord(mQueueMessageDeviceLinkData);
        mQueueMessageDeviceLinkData.setDeviceLinkId(deviceLinkId);
        mQServerQueueMessageData.addListQMsgLinkData(mQueueMessageDeviceLinkData);
    }

    /**
     * Returns false when no link exists for this gmid and device pair. Otherwise the deleted flag
     * and time are set first, so the archived copy carries them. The copy goes into the
     * deleted-link table before the live row is removed by its link id.
     */
    public boolean deleteLink(String gmid, String targetDeviceId) {
        QueueMsgDeviceLinkDBHandler queueMsgDeviceLinkDBHandler = MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler();
        QueueMessageDeviceLinkData mQueueMessageDeviceLinkData = queueMsgDeviceLinkDBHandler.getQueueMessageDeviceLinkDataByDeviceId(gmid, targetDeviceId);
        if(mQueueMessageDeviceLinkData != null) {
            mQueueMessageDeviceLinkData.setDeletedFlag("Y");
            mQueueMessageDeviceLinkData.setDeletedTime(new Date().getTime());

            ServerQueueDeletedMessageDBService deletedMsgDbService = new ServerQueueDeletedMessageDBService(context);
            deletedMsgDbService.moveToQueueMessageDeviceLinkDeletedTable(mQueueMessageDeviceLinkData);
            queueMsgDeviceLinkDBHandler.deleteLink(mQueueMessageDeviceLinkData.getDeviceLinkId());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Used by cleanUpMessages: a count of zero or less means no device is still linked to the
     * message.
     */
    private int getLinkCount(String gmid) {
        return MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().getLinkCount(gmid);
    }

    /**
     * Sets the publisher acknowledgement status of the message to "N".
     */
    public void updateAckNotSent(String gmid) {
        MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().updatePublisherAckStatus(gmid, "N");
    }


    /**
     * Loads the messages of one master queue, then issues one link query per message to fill each
     * message's link list. Cost grows with the message count.
     */
    public ArrayList<ServerQueueMessageData> getServerQueueMessages(int masterQueueId) {

        ArrayList<ServerQueueMessageData> mListServerQueueMsg = MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getServerQueueMsgList(masterQueueId);

        QueueMsgDeviceLinkDBHandler queueMsgDeviceLinkDBHandler = MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler();
        for (ServerQueueMessageData mQServerQueueMessageData : mListServerQueueMsg) {
            ArrayList<QueueMessageDeviceLinkData> mListQMsgLinkData = queueMsgDeviceLinkDBHandler.getQMsgDeviceLinkListByGmId(mQServerQueueMessageData.getGmid());
            mQServerQueueMessageData.setListQMsgLinkData(mListQMsgLinkData);

        }
        return  mListServerQueueMsg;
    }

    public ArrayList<QueueMessageDeviceLinkData> getQueueMsgDeviceLinkList() {
        return MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().getQMsgDeviceLinkList();
    }

    public ArrayList<ServerQueueMessageData> getUnsentMessages4DeviceId(String deviceId) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getUnsentMessages4DeviceId(deviceId);
    }

    public ArrayList<ServerQueueMessageData> getOlderUnsentMessagesOfDevice(String deviceId, int mins) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getOlderUnsentMessagesOfDevice(deviceId, mins);
    }

    public boolean isUnsentMessageExist(String deviceId) {
        return MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().isUnsentMessageExist(deviceId);
    }

    /**
     * Returns true only when the first row of the response table has status "Y", compared ignoring
     * case. A null response or an empty table gives false. The request carries the file name and
     * object type "MSS" and goes to service code "s2591".
     */
    public boolean uploadSyncClientDbFile(File file) throws ApplicationException {
        Map<String, String> params = new HashMap<>();
        params.put("fileName", file.getName());
        params.put("objectType", "MSS");

        FileUploadService mFileUploadService = new FileUploadService(context);
        ResponseVO responseVO = mFileUploadService.uploadFile(file, params, "s2591");

        RowVO rowVO = null;
        boolean fileSaved = false;
        if(responseVO != null && !responseVO.getTable().isEmpty()) {
            rowVO = responseVO.getTable().getRow(0);
        }
        if(rowVO != null) {
            String status = rowVO.get("status");
            fileSaved = "Y".equalsIgnoreCase(status);
        }
        return fileSaved;
    }

    /**
     * Writes the live messages and the live links to two CSV files in two separate try blocks. A
     * failure in one is logged and leaves only its slot null. The result always has length 2, in
     * the order messages, then links. The time stamp uses a 12-hour clock with an am/pm marker.
     */
    public File[] exportMsgToCSVFile() {
        File serverQueueMsgFile = null;
        File queueMsgDeviceLinkFile = null;
        File[] files = null;
        SimpleDateFormat simpleDateFormat =  DateUtil.getSimpleDateFormat(context, "ddMMyyyyhhmmssa");

        try {

            MessageQueueDatabaseManager db = MessageQueueDatabaseManager.getInstance(context);
            List<String[]> masterDataList  = db.getServerQueueMessageDBHandler().getMessagesToExportCSVFile();
            String csvFileName = RestoAppCache.getAppState(context).getSelectedRestoId()  + " _SyncSvr_" + simpleDateFormat.format(new Date()) + "_" + AndroidAppUtil.getCurrentDeviceId(context) + ".csv";
            serverQueueMsgFile = AndroidAppUtil.getClientFile(context, csvFileName);
            // Try-with-resources closes the writer, which also closes the FileWriter, whether or
            // not writeAll throws.
            try (CSVWriter writer = new CSVWriter(new FileWriter(serverQueueMsgFile))) {
                writer.writeAll(masterDataList);
            }
        } catch (Throwable t) {
            AppLoggingUtility.logError(context, "getMessagesToExportCSVFile: "+t.getMessage());
            serverQueueMsgFile = null;
        }
        try {

            MessageQueueDatabaseManager db = MessageQueueDatabaseManager.getInstance(context);
            List<String[]> masterDataList  = db.getQueueMsgDeviceLinkDBHandler().getDeviceLinksToExportCSVFile();
            String csvFileName = RestoAppCache.getAppState(context).getSelectedRestoId()  + " _SyncSvrDevLink_" + simpleDateFormat.format(new Date()) + "_" + AndroidAppUtil.getCurrentDeviceId(context) + ".csv";
            queueMsgDeviceLinkFile = AndroidAppUtil.getClientFile(context, csvFileName);
            try (CSVWriter writer = new CSVWriter(new FileWriter(queueMsgDeviceLinkFile))) {
                writer.writeAll(masterDataList);
            }
        } catch (Throwable t) {
            AppLoggingUtility.logError(context, "getDeviceLinksToExportCSVFile: "+t.getMessage());
            queueMsgDeviceLinkFile = null;
        }

        files = new File[] {serverQueueMsgFile, queueMsgDeviceLinkFile};
        return files;
    }


    /**
     * Exports the rows of the live and deleted message tables that fall in the time window, with
     * all columns. Rows come from the message-queue database and from the additional database
     * respectively. The returned list holds the live-table files first.
     */
    public List<File> exportServerQueueMsgToCSVFile(long startTime, long endTime) {
        List<File> files = new ArrayList<>();
        String serverQueueMsg = "SERVER_QUEUE_MSG_MASTER";
        String serverQueueMsgDeleted = "SERVER_QUEUE_MSG_DELETED_MASTER";
        // obtain the manager instance before accessing its database
        MessageQueueDatabaseManager.getInstance(context);
        files.addAll(CommonDBHandler4MessageQueue.exportDayWiseDataToCSVFile(context, MessageQueueDatabase.getDatabase(), serverQueueMsg, "*", startTime, endTime));

        AdditionalDatabaseManager.getInstance(context);
        files.addAll(CommonAdditionalDBHandler.exportDayWiseDataToCSVFile(context, POSAdditionalDataBase.getDatabase(), serverQueueMsgDeleted, "*", startTime, endTime));

        return files;
    }


    /**
     * Same day-wise export as the message tables, applied to the live and deleted link tables.
     */
    public List<File> exportQueueMsgDeviceToCSVFile(long startTime, long endTime) {
        List<File> files = new ArrayList<>();
        String queueMsgDevice = "QUEUE_MSG_DEVICE_LINK_MASTER";
        String queueMsgDeviceDeleted = "QUEUE_MSG_DEVICE_LINK_DELETED_MASTER";
        // obtain the manager instance before accessing its database
        MessageQueueDatabaseManager.getInstance(context);
        files.addAll(CommonDBHandler4MessageQueue.exportDayWiseDataToCSVFile(context, MessageQueueDatabase.getDatabase(), queueMsgDevice, "*", startTime, endTime));

        AdditionalDatabaseManager.getInstance(context);
        files.addAll(CommonAdditionalDBHandler.exportDayWiseDataToCSVFile(context, POSAdditionalDataBase.getDatabase(), queueMsgDeviceDeleted, "*", startTime, endTime));

        return files;
    }

    /**
     * Builds the day's upload bundle: one zip of order data, zips of message and connection CSVs,
     * and one zip of log files. Any Throwable, including a date parse failure, is logged, and the
     * zips built so far are returned. A failure at the start therefore yields an empty list.
     */
    public List<File> exportTableDataToCSVFiles(String selectedDate) {
        List<File> filesToUploaded = new ArrayList<>();
        List<File> files = new ArrayList<>();
        long startTimeOfDate = 0, endTimeOfDate = 0;
        Date date;
        try {
            date =  DateUtil.getSimpleDateFormatForExportCSV(context).parse(selectedDate);
            SimpleDateFormat dateFormat =  DateUtil.getSimpleDateFormat(context, "MMddyyyy");
            SimpleDateFormat timeFormat =  DateUtil.getSimpleDateFormat(context, "HHmmssSSS");
            // The stamp is the selected day as MMddyyyy followed by the current time as HHmmssSSS,
            // 17 characters in all. Zips built in the same millisecond would share a name.
            String fileDateTime = dateFormat.format(date)+ timeFormat.format(new Date());
            String transDatafile =  RestoAppCache.getAppState(context).getSelectedRestoId() + "_" + AndroidAppUtil.getCurrentDeviceId(context) + "_" + fileDateTime + "_trans_data.zip";
            files = new ArrayList<>();

            //LOCAL SYNC MASTER DATA
            LocalOrderService lOrderService = new LocalOrderService(context);
            files.add(lOrderService.exportOrderDataToCSVFile());
            LocalOrderDetailService lOrderDetailService = new LocalOrderDetailService(context);
            files.add(lOrderDetailService.exportOrderDetailDataToCSVFile());
            LocalOrderDetailOptionService lOrderDetailOptionService = new LocalOrderDetailOptionService(context);
            files.add(lOrderDetailOptionService.exportOrderDetailOptionDataToCSVFile());
            LocalPartialPaymentService lPartialPaymentService = new LocalPartialPaymentService(context);
            files.add(lPartialPaymentService.exportPartialPaymentDataToCSVFile());

            File dayWiseZipFile = AndroidAppUtil.makeDayWiseZipFile(files, AndroidAppUtil.getClientFolderPath(context), transDatafile);
            // A zip is listed only when one was created. The "_msg" suffixes below count from the
            // current list size, so they depend on whether this zip exists.
            if(dayWiseZipFile != null)
                filesToUploaded.add(dayWiseZipFile);

            List<File> messageFiles = new ArrayList<>();
            messageFiles.addAll( exportServerQueueMsgToCSVFile(DateUtil.getStartTimeOfDate(context, date), DateUtil.getEndTimeOfDate(context, date)));
            messageFiles.addAll(exportQueueMsgDeviceToCSVFile(DateUtil.getStartTimeOfDate(context, date), DateUtil.getEndTimeOfDate(context, date)));

            ConnectionEventLogger logger = new ConnectionEventLogger();
            messageFiles.addAll(logger.exportConnectionEventLogsToCSVFile(context, DateUtil.getStartTimeOfDate(context, date), DateUtil.getEndTimeOfDate(context, date)));
            // Called after the three exports; its output is not added to messageFiles.
            AndroidAppUtil.saveLogcat(context);

            // Groups non-null message files five to a zip. For 12 files: before the 6th file is
            // added (fileCount 5) the first five are zipped, before the 11th (fileCount 10) the
            // next five, and the last two are zipped after the loop, three zips in all.
            int msgFileCount = 5;
            int fileCount =0;

            String msgDatafile =  RestoAppCache.getAppState(context).getSelectedRestoId() + "_" + AndroidAppUtil.getCurrentDeviceId(context) + "_" + fileDateTime ;
            files = new ArrayList<>();
            File file;
            // zip the message files in groups of msgFileCount
            for(int i=0; i< messageFiles.size(); i++) {
                file = messageFiles.get(i);
                // A null file is skipped without being counted, so it does not shift the group
                // boundaries.
                if(file == null) {
                    continue;
                }
                if(fileCount > 0 && fileCount%msgFileCount == 0) {
                    // The index is the number of zips already listed. With the order zip present,
                    // the first message zip is "_msg1"; without it, "_msg0".
                    String fileName = msgDatafile +"_msg" + filesToUploaded.size() + ".zip";
                    dayWiseZipFile = AndroidAppUtil.makeDayWiseZipFile(files, AndroidAppUtil.getClientFolderPath(context), fileName);
                    if(dayWiseZipFile != null)
                        filesToUploaded.add(dayWiseZipFile);
                    // Clearing the list starts the next group of five.
                    files.clear();
                    msgDatafile =  RestoAppCache.getAppState(context).getSelectedRestoId() + "_" + AndroidAppUtil.getCurrentDeviceId(context) + "_" + fileDateTime ;
                }
                files.add(file);
                fileCount++;
            }

            // Zips the last group, which holds between one and five files whenever any non-null
            // file was seen.
            if(files.size() > 0) {
                String fileName = msgDatafile +"_msg" + filesToUploaded.size() + ".zip";
                dayWiseZipFile = AndroidAppUtil.makeDayWiseZipFile(files, AndroidAppUtil.getClientFolderPath(context), fileName);
                if(dayWiseZipFile != null)
                    filesToUploaded.add(dayWiseZipFile);
            }

            String logZipFileName =  RestoAppCache.getAppState(context).getSelectedRestoId() + "_" + AndroidAppUtil.getCurrentDeviceId(context) + "_" + fileDateTime + "_logs.zip";
            String filePath = AndroidAppUtil.getLogFolderPathOfDocDirectory(context);

            // Log files are chosen by the same start and end of the selected day that bound the
            // message exports.
            startTimeOfDate = DateUtil.getStartTimeOfDate(context, date);
            endTimeOfDate = DateUtil.getEndTimeOfDate(context, date);
            List<File> logFileList = AndroidAppUtil.getDayWiseLogFiles(context, startTimeOfDate, endTimeOfDate);
            dayWiseZipFile = AndroidAppUtil.makeDayWiseZipFile(logFileList, filePath, logZipFileName);
            if(dayWiseZipFile != null)
                filesToUploaded.add(dayWiseZipFile);

        } catch (Throwable t) {
            Timber.e(t);
        }
        return filesToUploaded;
    }

    public ArrayList<ServerQueueMessageData> getUnsentMessagesOlderThan2Min() {
        // The cutoff is the current time minus two minutes, converted to epoch milliseconds for
        // the handler.
        long olderThanTimeStamp = DateUtil.minusMins(context, System.currentTimeMillis(), 2).getTime();
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getUnsentMessagesOlderThan2Min(olderThanTimeStamp);
    }

    public Set<String> getDeviceIds4UnsentMessages() {
        return MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().getDeviceIds4UnsentMessages();
    }

    public Set<String> getUnProcessedOrderUIDs() {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getUnProcessedOrderUIDs();
    }

    /**
     * Pages through unsent messages and removes this device's link from each. A "PM" message whose
     * sender matches deviceId, compared ignoring case, is left alone. The loop stops at the first
     * null or empty page. deviceId must be non-null.
     */
    public void deleteMessagesOnUserLoginLogout(String deviceId) {

        ArrayList<ServerQueueMessageData> unSentMessagesDataList;
        int fromSerialNum = 0;
        do {
            unSentMessagesDataList = MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getUnsentSMTypeMessages(fromSerialNum);
            if(unSentMessagesDataList != null && unSentMessagesDataList.size() > 0) {
                for (ServerQueueMessageData data : unSentMessagesDataList) {

                    // Only the combination of type "PM" and this device as sender is skipped. A
                    // "PM" message from another device still loses this device's link.
                    if("PM".equalsIgnoreCase(data.getMessageType()) && deviceId.equalsIgnoreCase(data.getFromDeviceId()))
                        continue;

                    // Has no effect when the message has no link for this device, because
                    // deleteLink then returns false without writing.
                    deleteLink(data.getGmid(), deviceId);
                }
            }
            // Advances the paging offset by 100 whether or not the page was full.
            fromSerialNum += 100;
        } while(unSentMessagesDataList != null && unSentMessagesDataList.size() > 0);
    }

    public int getMessageQueueId(String gmid) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getMessageQueueId(gmid);
    }

    /**
     * Clears the live message table and the deleted-message table. Neither link table is touched
     * here.
     */
    public void deleteAllRecords() {
        MessageQueueDatabaseManager db = MessageQueueDatabaseManager.getInstance(context) ;
        db.getServerQueueMessageDBHandler().deleteAllRecords();
        AdditionalDatabaseManager addDb = AdditionalDatabaseManager.getInstance(context);
        addDb.getServerQueueMessageDeletedDBHandler().deleteAllRecords();
    }

    public ServerQueueMessageData getMessageDataByMessageId(int messageQueueId) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getMessageDataByMessageId(messageQueueId);
    }

    public ServerQueueMessageData getMessageToPublish(String gmid) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getMessageToPublish(gmid);
    }

    public int getUnsentMessageCount(String deviceId) {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getUnsentMessageCount(deviceId);
    }

    public ServerQueueMessageData getPubMessageToProcess() {
        return MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler().getPubMessageToProcess();
    }

    /**
     * Returns the handler's result for updating one link row's status.
     */
    public int updateLinkStatus(int mQueueMsgDeviceLinkId, String linkStatus) {
        return MessageQueueDatabaseManager.getInstance(context).getQueueMsgDeviceLinkDBHandler().updateLinkStatus(mQueueMsgDeviceLinkId, linkStatus);
    }

    /**
     * Clears both deleted tables, messages and links, and logs their counts with the caller's
     * label.
     */
    public void deleteAllDeletedMessagingTableRecords(String syncTypeDisplay) {
        AdditionalDatabaseManager db = AdditionalDatabaseManager.getInstance(context);
        int deletedMsgCount = db.getServerQueueMessageDeletedDBHandler().deleteAllRecords();
        int deletedLinkCount = db.getQueueMsgDeviceLinkDeletedDBHandler().deleteAllRecords();
        Timber.i("Deleted all messages from deleted table deletedMsgCount: %s, deletedLinkCount: %s, comments:%s",
                deletedMsgCount, deletedLinkCount, syncTypeDisplay);
    }

    /**
     * Clears both live tables, messages and links, and logs their counts with the caller's label.
     */
    public void deleteAllUnDeletedMessagingTableRecords(String syncTypeDisplay) {
        MessageQueueDatabaseManager db = MessageQueueDatabaseManager.getInstance(context);
        int deletedMsgCount = db.getServerQueueMessageDBHandler().deleteAllRecords();
        int deletedLinkCount = db.getQueueMsgDeviceLinkDBHandler().deleteAllRecords();
        Timber.i("Deleted all messages from main table deletedMsgCount: %s, deletedLinkCount: %s, comments:%s",
                deletedMsgCount, deletedLinkCount, syncTypeDisplay);
    }

    /**
     * Archives messages older than one minute that no longer have any link. Each row gives the
     * queue id in column 0 and the gmid in column 1. Any Throwable stops the whole pass and is
     * logged.
     */
    public void cleanUpMessages() {
        try {
            int fromSerialNum = 0;
            ServerQueueMessageDBHandler serverQueueMessageDBHandler = MessageQueueDatabaseManager.getInstance(context).getServerQueueMessageDBHandler();
            ServerQueueDeletedMessageDBService serverQueueDeletedMessageDBService = new ServerQueueDeletedMessageDBService(context);

            do {
                // The one-minute cutoff is recomputed on every page, so later pages use a slightly
                // later cutoff.
                long olderThanTimestamp = DateUtil.minusMins(context, new Date().getTime(), 1).getTime();
                ArrayList<String[]> messageList = serverQueueMessageDBHandler.getMessagesToDelete(olderThanTimestamp, fromSerialNum);
                if(messageList != null && messageList.size() > 0) {
                    for (String[] messageRow: messageList) {
                        int linkCount = getLinkCount(AppUtil.getValAtIndex(messageRow, 1));
                        // A message that still has a link is kept for a later pass.
                        if(linkCount <= 0) {
                            int deletedMsgId = serverQueueDeletedMessageDBService.moveToServerQueueMessageDeletedTable(AppUtil.getIntValAtIndex(messageRow, 0));
                            // The live row is deleted only when the move returned a positive id,
                            // so a failed copy leaves the message in the live table.
                            if(deletedMsgId > 0) {
                                serverQueueMessageDBHandler.deleteMessage(AppUtil.getIntValAtIndex(messageRow, 0));
                            }
                        }
                    }
                } else {
                    // The first empty or null page ends the loop. Otherwise the loop has no other
                    // exit apart from an exception.
                    break;
                }
                fromSerialNum += 100;
            } while(true);

        } catch (Throwable t) {
            Timber.e(t);
        }
    }

}
