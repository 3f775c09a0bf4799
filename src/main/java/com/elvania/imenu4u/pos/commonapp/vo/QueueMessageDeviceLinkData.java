/*
 * Plain mutable record of one link between a queued message and a device. It holds the device id,
 * link id, gmid, node type, link status, creation and deletion times, and a deleted flag.
 * ServerQueueMessageData keeps a list of these records and carries gmid and deviceLinkId fields of
 * its own.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class QueueMessageDeviceLinkData {
    private long createdTime;
    /**
     * Held as a String rather than a boolean, so checks compare text and the flag can be null.
     */
    private String deletedFlag;
    private long deletedTime;
    private String deviceId;
    private int deviceLinkId;
    private String gmid;
    private String linkStatus;
    private String nodeType;

    public long getCreatedTime() { return createdTime; }
    public void setCreatedTime(long createdTime) { this.createdTime = createdTime; }
    public String getDeletedFlag() { return deletedFlag; }
    public void setDeletedFlag(String deletedFlag) { this.deletedFlag = deletedFlag; }
    public long getDeletedTime() { return deletedTime; }
    public void setDeletedTime(long deletedTime) { this.deletedTime = deletedTime; }
    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public int getDeviceLinkId() { return deviceLinkId; }
    public void setDeviceLinkId(int deviceLinkId) { this.deviceLinkId = deviceLinkId; }
    public String getGmid() { return gmid; }
    public void setGmid(String gmid) { this.gmid = gmid; }
    public String getLinkStatus() { return linkStatus; }
    public void setLinkStatus(String linkStatus) { this.linkStatus = linkStatus; }
    public String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }
}
