package com.elvania.imenu4u.pos.commonapp.vo;

public class OrderCommentData {
    private int appCommentId;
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
