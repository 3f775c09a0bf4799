/*
 * Sync report for one order: its UID, display id, local hash key and one OrderSyncDeviceData per
 * device.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.HashMap;
import java.util.Map;

public class OrderSyncReportData {
    private int displayOrdId;
    private float localHashkey;
    private String ordUID;
    /**
     * Created once and never replaced, so callers fill it through the getter's live map. A second
     * put for the same device id replaces the first entry, and iteration order is unspecified.
     */
    private final Map<String, OrderSyncDeviceData> mapDeviceNodes = new HashMap<>();

    public int getDisplayOrdId() { return displayOrdId; }
    public void setDisplayOrdId(int displayOrdId) { this.displayOrdId = displayOrdId; }
    public float getLocalHashkey() { return localHashkey; }
    public void setLocalHashkey(float localHashkey) { this.localHashkey = localHashkey; }
    public String getOrdUID() { return ordUID; }
    public void setOrdUID(String ordUID) { this.ordUID = ordUID; }

    /** Keyed by device id. */
    public Map<String, OrderSyncDeviceData> getMapDeviceNodes() { return mapDeviceNodes; }
}
