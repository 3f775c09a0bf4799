/*
 * Plain mutable record of one queued server message. It holds the action and subaction, message
 * type and text, sender and target device ids, order UID, gmid, publisher acknowledgement, queue
 * id, times and deletion state, plus the device links it carries. The links list starts null;
 * setListQMsgLinkData replaces it whole, and addListQMsgLinkData grows it.
 * CommonDBHandler4MessageQueueTest saves instances through
 * ServerQueueMessageDBHandler.createRecord with only gmid and createdTime set, and its day-wise
 * CSV export then selects rows by createdTime.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.ArrayList;

public class ServerQueueMessageData {
    private String action;
    /**
     * Holds epoch milliseconds in the tests' stored rows. The day-wise export takes a row when
     * this value falls inside the requested day, counting both end milliseconds.
     */
    private long createdTime;
    private String deletedFlag;
    private long deletedTime;
    private int deviceLinkId;
    private String fromDeviceId;
    private String gmid;
    private ArrayList<QueueMessageDeviceLinkData> listQMsgLinkData;
    private String message;
    private int messageQueueId;
    private long messageTime;
    private String messageType;
    private String ordUID;
    private String publisherACK;
    private String subAction;
    private String toDeviceId;

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public String getDeletedFlag() { return deletedFlag; }
    public void setDeletedFlag(String deletedFlag) { this.deletedFlag = deletedFlag; }
    public long getDeletedTime() { return deletedTime; }
    public void setDeletedTime(long deletedTime) { this.deletedTime = deletedTime; }
    public int getDeviceLinkId() { return deviceLinkId; }
    public void setDeviceLinkId(int deviceLinkId) { this.deviceLinkId = deviceLinkId; }
    public String getFromDeviceId() { return fromDeviceId; }
    public void setFromDeviceId(String fromDeviceId) { this.fromDeviceId = fromDeviceId; }
    public String getGmid() { return gmid; }
    public void setGmid(String gmid) { this.gmid = gmid; }
    public ArrayList<QueueMessageDeviceLinkData> getListQMsgLinkData() { return listQMsgLinkData; }
    /**
     * Stores the caller's list itself, so later addListQMsgLinkData calls append to that same
     * list.
     */
    public void setListQMsgLinkData(ArrayList<QueueMessageDeviceLinkData> listQMsgLinkData) { this.listQMsgLinkData = listQMsgLinkData; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public int getMessageQueueId() { return messageQueueId; }
    public void setMessageQueueId(int messageQueueId) { this.messageQueueId = messageQueueId; }
    public long getMessageTime() { return messageTime; }
    public void setMessageTime(long messageTime) { this.messageTime = messageTime; }
    public String getMessageType() { return messageType; }
    public void setMessageType(String messageType) { this.messageType = messageType; }
    public String getOrdUID() { return ordUID; }
    public void setOrdUID(String ordUID) { this.ordUID = ordUID; }
    public String getPublisherACK() { return publisherACK; }
    public void setPublisherACK(String publisherACK) { this.publisherACK = publisherACK; }
    public String getSubAction() { return subAction; }
    public void setSubAction(String subAction) { this.subAction = subAction; }
    public String getToDeviceId() { return toDeviceId; }
    public void setToDeviceId(String toDeviceId) { this.toDeviceId = toDeviceId; }

    /**
     * Creates the list on the first call; when a list was set earlier, the link is added to that
     * list instead.
     */
    public void addListQMsgLinkData(QueueMessageDeviceLinkData link) {
        if (listQMsgLinkData == null)
            listQMsgLinkData = new ArrayList<>();
        listQMsgLinkData.add(link);
    }
}
