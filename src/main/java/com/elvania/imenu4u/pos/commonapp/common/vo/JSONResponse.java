package com.elvania.imenu4u.pos.commonapp.common.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of every reply of the local HTTP server, serialized with Gson:
 * {"status":"Y"|"N","errorMsg":"...","dataMap":{...}}.
 */
public class JSONResponse {

    private String status;
    private String errorMsg;
    private Map<String, String> dataMap = new HashMap<>();

    public void setStatus(String status) {
        this.status = status;
    }

    public void setError(String msg) {
        this.errorMsg = msg;
    }

    public void addMapValues(String key, String value) {
        dataMap.put(key, value);
    }
}
