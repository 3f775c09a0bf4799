package com.elvania.imenu4u.pos.commonapp.common.vo;

import org.json.JSONObject;

/**
 * Reply of a cloud request: the rows of an XML reply, or the object of a JSON reply
 * ({"status", "errorMsg", "dataMap":{...}}), plus the error the cloud reported, if any.
 * The table is never null; it is empty when the reply has no rows.
 */
public class ResponseVO {

    private final TableVO table = new TableVO();
    private JSONObject jsonResponse;
    private String errorMessage;

    public TableVO getTable() {
        return table;
    }

    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonResponse(JSONObject jsonResponse) {
        this.jsonResponse = jsonResponse;
    }

    public void addError(String msg) {
        errorMessage = errorMessage == null ? msg : errorMessage + "\n" + msg;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasErrors() {
        return errorMessage != null;
    }
}
