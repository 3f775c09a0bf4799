package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.Date;

public class DeviceAuditData {
    private int appAuditId;
    private String auditInfo;
    private String auditType;
    private Date createdTime;
    private int orderId;

    public int getAppAuditId() { return appAuditId; }
    public String getAuditInfo() { return auditInfo; }
    public String getAuditType() { return auditType; }
    public Date getCreatedTime() { return createdTime; }
    public int getOrderId() { return orderId; }
}
