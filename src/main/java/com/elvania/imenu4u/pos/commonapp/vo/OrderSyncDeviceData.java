/*
 * Per-device entry of an OrderSyncReportData: the device's id and name, the order hash key
 * reported for that device and a match flag, all plain mutable fields.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class OrderSyncDeviceData {
    private String deviceId;
    private String deviceName;
    private boolean matchOrder;
    /**
     * A float keeps only about seven significant decimal digits, so large hash values are rounded
     * when stored.
     */
    private float orderHashkey;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
    public boolean isMatchOrder() { return matchOrder; }
    public void setMatchOrder(boolean matchOrder) { this.matchOrder = matchOrder; }
    public float getOrderHashkey() { return orderHashkey; }
    public void setOrderHashkey(float orderHashkey) { this.orderHashkey = orderHashkey; }
}
