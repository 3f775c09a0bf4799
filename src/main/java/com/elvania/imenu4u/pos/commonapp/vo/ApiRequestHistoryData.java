/*
 * Holds one API call record for the request history: the action/sub-action, app id, URL, request
 * status, and start and end times as longs. It has setters only, so the class itself offers no way
 * to read the values back.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class ApiRequestHistoryData {
    private String actionSubAction;
    private int appId;
    private long endTime;
    private String reqStatus;
    private long startTime;
    private String url;

    public void setActionSubAction(String actionSubAction) { this.actionSubAction = actionSubAction; }
    public void setAppId(int appId) { this.appId = appId; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setReqStatus(String reqStatus) { this.reqStatus = reqStatus; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public void setUrl(String url) { this.url = url; }
}
