/*
 * Holds saved app state through getters only: facility id, selected restaurant id and name,
 * whether the order manager is activated, and two long times for the last sync and the last
 * polling run. Unset fields read as 0, false or null.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

public class AppStateData {
    private int facilityId;
    private long lastPollingSerRunningTime;
    private long lastSyncTime;
    private boolean orderManagerActivated;
    private int selectedRestoId;
    private String selectedRestoName;

    public int getFacilityId() { return facilityId; }
    public long getLastPollingSerRunningTime() { return lastPollingSerRunningTime; }
    public long getLastSyncTime() { return lastSyncTime; }
    public boolean isOrderManagerActivated() { return orderManagerActivated; }
    public int getSelectedRestoId() { return selectedRestoId; }
    public String getSelectedRestoName() { return selectedRestoName; }
}
