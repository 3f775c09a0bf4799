/*
 * Result of an order-list sync. It holds flags telling whether orders or external orders changed,
 * the last order and external-order times and ids, a notify-all-devices flag and a pending-sync
 * flag. It also holds the order ids to ring for, an error message and the orders themselves.
 * Orders are appended one at a time through addOrder, which builds the list on first use; every
 * other field goes through its own accessor.
 */
package com.elvania.imenu4u.pos.commonapp.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OrderListSyncResponse {
    private String errorMsg;
    private boolean hasChanges;
    private boolean hasExtOrdChanges;
    private long lastExtOrderTime;
    private int lastExternalOrderId;
    private int lastOnlineOrderId;
    private long lastOrderTime;
    private boolean notifyToAllDevices;
    private boolean orderPending4Sync;
    /**
     * Stored and returned as the same reference, with no copy; it is null until set.
     */
    private Set<Integer> setOrderIds4RingerNotif;
    private ArrayList<OrderData> ordList;

    public String getErrorMsg() { return errorMsg; }
    public boolean getHasChanges() { return hasChanges; }
    public void setHasChanges(boolean hasChanges) { this.hasChanges = hasChanges; }
    public boolean getHasExtOrdChanges() { return hasExtOrdChanges; }
    public void setHasExtOrdChanges(boolean hasExtOrdChanges) { this.hasExtOrdChanges = hasExtOrdChanges; }
    public long getLastExtOrderTime() { return lastExtOrderTime; }
    public void setLastExtOrderTime(long lastExtOrderTime) { this.lastExtOrderTime = lastExtOrderTime; }
    public void setLastExternalOrderId(int lastExternalOrderId) { this.lastExternalOrderId = lastExternalOrderId; }
    public void setLastOnlineOrderId(int lastOnlineOrderId) { this.lastOnlineOrderId = lastOnlineOrderId; }
    public long getLastOrderTime() { return lastOrderTime; }
    public void setLastOrderTime(long lastOrderTime) { this.lastOrderTime = lastOrderTime; }
    public boolean isNotifyToAllDevices() { return notifyToAllDevices; }
    public void setNotifyToAllDevices(boolean notifyToAllDevices) { this.notifyToAllDevices = notifyToAllDevices; }
    public boolean isOrderPending4Sync() { return orderPending4Sync; }
    public void setOrderPending4Sync(boolean orderPending4Sync) { this.orderPending4Sync = orderPending4Sync; }
    public Set<Integer> getSetOrderIds4RingerNotif() { return setOrderIds4RingerNotif; }
    public void setSetOrderIds4RingerNotif(Set<Integer> setOrderIds4RingerNotif) { this.setOrderIds4RingerNotif = setOrderIds4RingerNotif; }

    /** Null until the first addOrder. */
    public List<OrderData> getOrdList() { return ordList; }

    /**
     * Appends in call order; duplicates and null entries are kept, because ArrayList.add accepts
     * both.
     */
    public void addOrder(OrderData order) {
        if (ordList == null)
            ordList = new ArrayList<>();
        ordList.add(order);
    }
}
