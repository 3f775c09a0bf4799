/*
 * Holds one comment on an order, keyed by ordUID. Callers can read the two int ids and the status,
 * and can set ordUID, status and syncFlag. The comment text and date have no accessors here.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.Date;

public class OrderCommentData {
    private int appCommentId;
    private String comment;
    private Date commentDate;
    private int commentId;
    private String ordUID;
    private String status;
    private String syncFlag;

    public int getAppCommentId() { return appCommentId; }
    public int getCommentId() { return commentId; }
    public void setOrdUID(String ordUID) { this.ordUID = ordUID; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public void setSyncFlag(String syncFlag) { this.syncFlag = syncFlag; }
}
