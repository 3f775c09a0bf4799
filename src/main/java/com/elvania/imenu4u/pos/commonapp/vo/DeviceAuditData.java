/*
 * Holds one audit entry tied to an order id: an audit type, free-text info and a creation Date,
 * each with a getter and a setter.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.Date;

public class DeviceAuditData {
    private int appAuditId;
    private String auditInfo;
    private String auditType;
    /**
     * The getter and setter hand over the Date reference itself, so changing that Date afterwards
     * also changes this entry.
     */
    private Date createdTime;
    private int orderId;

    public int getAppAuditId() { return appAuditId; }
    public void setAppAuditId(int appAuditId) { this.appAuditId = appAuditId; }
    public String getAuditInfo() { return auditInfo; }
    public void setAuditInfo(String auditInfo) { this.auditInfo = auditInfo; }
    public String getAuditType() { return auditType; }
    public void setAuditType(String auditType) { this.auditType = auditType; }
    public Date getCreatedTime() { return createdTime; }
    public void setCreatedTime(Date createdTime) { this.createdTime = createdTime; }
    public int getOrderId() { return orderId; }
    public void setOrderId(int orderId) { this.orderId = orderId; }
}
