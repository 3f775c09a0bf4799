package com.elvania.imenu4u.pos.commonapp.vo;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * One partial payment of an order: the flat JSON object the POS apps and the cloud exchange
 * (pptUID, ordUID, orderId and the payment's own fields), passed on unchanged through Gson.
 */
public class PartialPaymentData extends LinkedHashMap<String, JsonElement> {

    public String getPptUID() {
        return getString("pptUID");
    }

    public String getOrdUID() {
        return getString("ordUID");
    }

    private String getString(String key) {
        JsonElement value = get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
