/*
 * Runs one full order sync round between the local POS database and the cloud server. It pushes
 * local changes first (delivery-done data, customer info, addresses, order updates, SMS, print and
 * detail statuses, closes, receipts, late tips, statuses, notes, partial payments, notification
 * statuses), then pulls server orders, notifies other devices and downloads missing PDF receipts.
 * Two order-UID sets are threaded through the push steps: one of orders with queued messages that
 * are not yet processed, and one of orders whose sync failed in this round. Later steps skip any
 * order in either set, so the push steps must run in the order `syncOrdersWithCloud` calls them.
 * Each step catches its own failures, so one failing record or step does not stop the rest.
 */
package com.elvania.syncserver.cloudsync.remoteservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.service.ServerCommunicationService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUnSyncDataLogService;
import com.elvania.imenu4u.pos.commonapp.localservice.MiscService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteFileDownloadService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteUserService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.GsonUtil;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.DelAddressData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderListSyncResponse;
import com.elvania.syncserver.common.util.LastOrderSyncTimeCache;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Objective: Orchestrate all order-related cloud sync operations. Syncs customer info
 * (send validation links), order updates, order start SMS, print status, closed orders,
 * receipts, tips, order notes, partial payments, delivery dones, statuses, and notifications.
 */
public class CloudOrderSyncService extends ServerCommunicationService {
    private static final String CLASS_ID = "CloudOrderSyncService:";

    /**
     * The context is handed to the superclass and is read through the inherited `context` field by
     * every method below.
     */
    public CloudOrderSyncService(Context inContext) {
        super(inContext);
    }

    /* ===========================================================================
     * Order data push to cloud
     * =========================================================================== */

    /**
     * This method is responsible to sync order to cloud server.
     */
    public OrderListSyncResponse syncOrdersWithCloud(boolean inOnlyPartialPaymentProcessing) {
        // Builds its result as it goes: the push steps may mark the response pending, the pull
        // then replaces it, and the final check turns skipped orders into a pending flag. Any
        // Throwable is caught, so the caller always gets a response back, either the partly filled
        // starting one or the pulled one.
        boolean logMethodError = false;
        Throwable throwable = null;
        OrderListSyncResponse ordListSyncResp = new OrderListSyncResponse();
        try {
            RemoteOrderServiceExt remoteOrderService = new RemoteOrderServiceExt(context);
            // Collects UIDs of orders that failed to sync during this round; it is handed as the
            // failed-order set to the later steps and to the server pull, and decides the pending
            // flag at the end.
            Set<String> setOfOrders2Skip = new HashSet<>();

            // These four steps take neither order-UID set, so they run even for orders that have
            // unprocessed messages or fail later in the round.
            syncDeliveryDoneByData(remoteOrderService);
            syncCustomerInfoToCloud(remoteOrderService);
            syncMarkedValidPhNoStatusToCloud(remoteOrderService);
            syncDeliveryAddressesToCloud();
            // Read once and reused by every later step, so a message processed while this round is
            // running is still treated as unprocessed until the next round.
            Set<String> setUnProcessedPosOrderIds = new ServerQueueMessageDBService(context).getUnProcessedOrderUIDs();
            // Must run before the SMS, close, receipt and tip steps, because those skip any UID
            // that this call adds to `setOfOrders2Skip`.
            syncOrderUpdatesToCloud(remoteOrderService, setUnProcessedPosOrderIds, setOfOrders2Skip);

            sendOrderStartSMS_sync(remoteOrderService, setUnProcessedPosOrderIds, setOfOrders2Skip);

            // Print and detail statuses are passed the unprocessed set but not the failed set, so
            // they can still go out for an order whose update failed above.
            remoteOrderService.syncPrintStatusToServer(setUnProcessedPosOrderIds);
            remoteOrderService.syncPrintStatusToServer4ExternalOrder();
            remoteOrderService.syncExternalOrderDetailStatusToServer();
            remoteOrderService.syncOrderDetailStatusToServer(setUnProcessedPosOrderIds);

            // A failed close also adds the order to `setOfOrders2Skip`, so the receipt and tip
            // steps that follow skip it as well.
            syncClosedOrder(remoteOrderService, setUnProcessedPosOrderIds, setOfOrders2Skip);

            sendReceiptAfterClosingOrder(remoteOrderService, setUnProcessedPosOrderIds, setOfOrders2Skip);
            // Unlike the steps before it, this one reports failures by marking `ordListSyncResp`
            // pending instead of adding to the skip set.
            syncTipAddedAfterCloseOrder(remoteOrderService, setUnProcessedPosOrderIds, setOfOrders2Skip, ordListSyncResp);

            syncOrderStatus(remoteOrderService);

            remoteOrderService.postOrderNotes2Cloud();
            RemotePartialPaymentServiceExt remotePPayService = new RemotePartialPaymentServiceExt(context);
            // The partial-payment service writes into `ordListSyncResp` too, which is why the
            // pending flag is saved before the pull replaces that object.
            remotePPayService.postUnSyncedPartialPmts2Cloud(inOnlyPartialPaymentProcessing, ordListSyncResp);

            remoteOrderService.syncOrderNotifStatus2Server();
            remoteOrderService.syncExternalOrderNotifStatus2Server();

            // The pull replaces ordListSyncResp with a new response. The external-order pull then
            // takes that response and returns the one used from here on; a pending flag set by the
            // steps above is carried into it.
            boolean pendingBeforePull = ordListSyncResp.isOrderPending4Sync();
            ordListSyncResp = remoteOrderService.getOrderDataListFromServer(LastOrderSyncTimeCache.getLastOrderTime(context), setOfOrders2Skip);
            ordListSyncResp = remoteOrderService.getExternalOrderDataListFromServer(ordListSyncResp, LastOrderSyncTimeCache.getLastExternalOrderTime(context));
            if (pendingBeforePull) {
                ordListSyncResp.setOrderPending4Sync(true);
            }
            // Runs after the pull so the broadcast reflects the change flags and ringer order IDs
            // that the server just returned.
            notifyOrderManager4NewOrder(ordListSyncResp);
            LocalAppService localAppService = new LocalAppService(context);
            // The timestamp is stored only after the pull returns without throwing; a failure
            // anywhere above skips it.
            localAppService.setLastOrderSyncTime((new Date()).getTime());

            downloadOrderPdfReceipts(ordListSyncResp);

            RemoteUserService remoteUserService = new RemoteUserService(context);
            // The key comes from the cached app config on every round, not only when it changes.
            remoteUserService.syncGCMKeyWithServer(RestoAppCache.getAppConfig(context).getGcmServerKey());
            // Example: order A is in the unprocessed set and order B's update fails, so B is added
            // to the skip set; SMS, close, receipt and tip are skipped for both, and since the
            // skip set holds B the response is marked pending. An earlier true value is never
            // cleared here.
            if (!ordListSyncResp.isOrderPending4Sync()){
                ordListSyncResp.setOrderPending4Sync(!setOfOrders2Skip.isEmpty());
            }
        } catch (Throwable caught) {
            throwable = caught;
            logMethodError = true;
        } finally {
            if (logMethodError) {
                // `getMessage()` may be null, in which case the logged text ends in "null".
                AppLoggingUtility.logError(context, "syncOrdersWithCloud: " + throwable.getMessage());
            }
            // In test mode the notification shown with number 0 (the "Order sync done." message)
            // is removed, on success or failure alike.
            if (POSAppConfigsUtil.isAppTestModeEnabled(context)) {
                AndroidAppUtil.removeNotification(context, 0);
            }
        }
        return ordListSyncResp;
    }

    public void showOrderSyncNotification(String msg, int recordNo) {
        try {
            // The intent is empty, so tapping the notification opens nothing specific; it only
            // satisfies the PendingIntent that `generateNotification` takes.
            Intent notificationIntent = new Intent();
            // FLAG_IMMUTABLE is needed because recent Android versions reject a PendingIntent
            // created without a mutability flag.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // `recordNo` is passed straight through; the per-order calls use the order's local DB
            // id and the final "done" call uses 0.
            AndroidAppUtil.generateNotification(context, contentIntent, msg, true, recordNo, true, null, null);
        }catch(Throwable th){
            // Display failures are only logged, so a notification problem never interrupts the
            // sync loop that called this.
            Timber.e(th);
        }
    }

    /**
     * Sends an order update message to the order manager so that other devices refresh their order data.
     * @param inResp
     */
    public void notifyOrderManager4NewOrder(OrderListSyncResponse inResp) {
        try {
            // Nothing is sent unless the server response asked for all devices to be notified.
            if (!inResp.isNotifyToAllDevices()) return;

            JSONObject jsonObject = createJsonRequestObject(RestoAppCache.getAppConfig(context));
            // The ringer ID set is added only when present, and it is stored as a Gson JSON string
            // inside the JSONObject rather than as a nested array.
            if(inResp.getSetOrderIds4RingerNotif() != null) {
                jsonObject.put("setOrderIds4RingerNotif", GsonUtil.getGson().toJson(inResp.getSetOrderIds4RingerNotif()));
            }
            jsonObject.put("hasChanges", inResp.getHasChanges());
            jsonObject.put("hasExtOrdChanges", inResp.getHasExtOrdChanges());
            // The message goes to the order manager tagged with this device's ID, together with
            // the change flags copied from the pull response.
            SyncServerMessageProcessor.getInstance(context).syncMessageToOrderManager(jsonObject, "a6001", "s6026", AndroidAppUtil.getCurrentDeviceId(context));
        } catch (Throwable throwable) {
            AppLoggingUtility.logError(context, throwable, " notifyOrderManager4NewOrder: " + throwable.getLocalizedMessage());
        }
    }

    public void syncDeliveryDoneByData(RemoteOrderServiceExt inRemoteOrderService) {
        try {
            // The whole step runs only when the configured delivery-done mode equals "B" (ignoring
            // case); any other value, including null, skips it.
            if("B".equalsIgnoreCase(RestoAppCache.getAppConfig(context).getDeliveryDoneBy())) {
                ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrders4DeliveryDoneBySync();
                if(orderDataList == null) return;
                for(OrderData orderData : orderDataList) {
                    // Each order is sent on its own, so one failure is logged and the loop moves
                    // on to the next order.
                    try {
                        inRemoteOrderService.updateDeliveryDoneBy_Sync(orderData.getOrderId(), orderData.getDeliveryDoneBy(), orderData.getOrdUID());
                    }catch (Throwable th){
                        Timber.e(th);
                    }
                }
            }
        } catch (Throwable throwable) {
                // Only failures outside the loop, such as the config or database read, reach this
                // app-level log; per-order failures go to Timber only.
                AppLoggingUtility.logError(context, "syncDeliveryDoneByData: "+throwable.getMessage());
        }
    }

    /**
     * This method syncs any order for which pos user has entered customer info.
     * @param inRemoteOrderService
     */
    public void syncCustomerInfoToCloud(RemoteOrderServiceExt inRemoteOrderService){
        try {
            // The database decides which orders need a validation link; a null list means nothing
            // to send.
            ArrayList<OrderData> orderList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4SendValidationLink();
            if(orderList == null) return;
            for(OrderData order : orderList) {
                try {
                    // The order's own phone number and email are passed as the contact details,
                    // with the three boolean options fixed for this sync path.
                    inRemoteOrderService.sendValidationLink(order, order.getPhoneNumber(), order.getEmailId(), true, false, false);
                } catch (Throwable throwable) {
                    Timber.e(throwable);
                }
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "syncCustomerInfoToCloud: "+throwable.getMessage());
        }
    }

    public void syncMarkedValidPhNoStatusToCloud(RemoteOrderServiceExt inRemoteOrderService){
        try {
            // Orders are chosen by the database handler; each is sent on its own so one failure
            // does not block the others.
            ArrayList<OrderData> orderList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4MarkForceValidate();
            if(orderList == null) return;
            for(OrderData order : orderList) {
                try {
                    inRemoteOrderService.markValidPhoneNo4Order(order);
                } catch (Throwable throwable) {
                    Timber.e(throwable);
                }
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "syncMarkedValidPhNoStatusToCloud: "+throwable.getMessage());
        }
    }

    /**
     * This method syncs any delivery address added by agent from POS system.
     */
    public void syncDeliveryAddressesToCloud(){
        try {
            // One list holds both addresses to upsert and addresses to delete; the per-record flag
            // chooses the call.
            ArrayList<DelAddressData> delAddressDataList = DatabaseManager.getInstance(context).getDeliveryAddressDBHandler().getAddressList_SyncAndDeletedAddress2Cloud();
            if (delAddressDataList != null) {
                // The remote service is created once per batch and only when the list is non-null.
                RemoteDelAddressServiceExt remoteDelAddressService = new RemoteDelAddressServiceExt(context);
                for(DelAddressData delAddress: delAddressDataList){
                    try {
                        // Only a flag equal to "Y" (ignoring case) deletes; any other value,
                        // including null, creates or updates the address.
                        if("Y".equalsIgnoreCase(delAddress.getSyncFlagDeleteAddress())) {
                            remoteDelAddressService.deleteDeliveryAddress(delAddress);
                        }else{
                            remoteDelAddressService.createOrUpdateDelieryAddress_sync(delAddress);
                        }
                    } catch (Throwable throwable) {
                        Timber.e(throwable);
                    }
                }
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "syncDeliveryAddressesToCloud: "+throwable.getMessage());
        }
    }

    /**
     * This method syncs any order updates to remote server.
     *
     * @param inRemoteOrderService
     * @param inUnProcessedPosOrderIds
     * @param inFailedPosOrderIds
     */
    public void syncOrderUpdatesToCloud(RemoteOrderServiceExt inRemoteOrderService, Set<String> inUnProcessedPosOrderIds, Set<String> inFailedPosOrderIds){
        try {
            LocalUnSyncDataLogService localUnSyncDataLogService;
            // The unsync log service is created only after a non-null list is returned, and is
            // shared by every order in the loop.
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4Sync();
            if(orderDataList == null) return;
            boolean testModeEnabled = POSAppConfigsUtil.isAppTestModeEnabled(context);
            localUnSyncDataLogService = new LocalUnSyncDataLogService(context);
            for(OrderData orderData : orderDataList){
                try {
                    // The unprocessed set may be null, but `inFailedPosOrderIds` must not be,
                    // since it is added to without a null check.
                    if (inUnProcessedPosOrderIds != null && inUnProcessedPosOrderIds.contains(orderData.getOrdUID())) {
                        //There are unprocessed messages for this order, would process later
                        continue;
                    }

                    if(testModeEnabled) {
                        showOrderSyncNotification("Order sync in progress: " + orderData.getDisplayOrderId(), orderData.getLocalDbId());
                    }

                    // A false result is handled the same as a thrown error for later steps: the
                    // UID goes into the failed set.
                    boolean syncDone = inRemoteOrderService.syncOrderWithServer(orderData, false);
                    if (!syncDone) {
                        inFailedPosOrderIds.add(orderData.getOrdUID());
                        // The same key is written on failure and deleted on success, so each
                        // order's log entry tracks only its latest push attempt.
                        localUnSyncDataLogService.createUnSyncDataLog(orderData.getOrdUID(), "PO");
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Error occured while posting order data " + orderData.getDisplayOrderId(), "Z", orderData.getOrderId(), "P");
                    } else {
                        localUnSyncDataLogService.deleteUnSyncDataLog(orderData.getOrdUID(), "PO");
                    }
                } catch (Throwable e) {
                    // A thrown error adds the order to the failed set but writes no unsync log or
                    // audit entry, unlike a false result.
                    inFailedPosOrderIds.add(orderData.getOrdUID());
                    Timber.e(e);
                }
            }
            // Shown whenever the list was non-empty, even if every order was skipped as
            // unprocessed.
            if(testModeEnabled && !orderDataList.isEmpty()) {
                showOrderSyncNotification("Order sync done.", 0);
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "syncOrderUpdatesToCloud: "+throwable.getMessage());
        }
    }

    /**
     * This method sends order start SMS to customer.
     * @param inRemoteOrderService
     * @param inUnProcessedPosOrderIds
     * @param inFailedPosOrderIds
     */
    public void sendOrderStartSMS_sync(RemoteOrderServiceExt inRemoteOrderService, Set<String> inUnProcessedPosOrderIds, Set<String> inFailedPosOrderIds ){
        try {
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4SendSms();
            if (orderDataList == null) return;
            for (OrderData orderData : orderDataList) {
                try {
                    // Each skip reason writes a debug order log so the missing SMS can be traced
                    // per order; the SMS is tried again on a later round if the order is still
                    // listed.
                    if(inUnProcessedPosOrderIds != null && inUnProcessedPosOrderIds.contains(orderData.getOrdUID())){
                        //There are unprocessed messages for this order, would process later
                        new LocalDeviceAuditService(context).createDebugOrderLogs(orderData.getOrderId(), "Order "+orderData.getDisplayOrderIdToShow()+": SMS can not sent as unprocessed message exists");
                        continue;
                    }
                    // Depends on `syncOrderUpdatesToCloud` having run first in the same round,
                    // since it is what fills this failed set.
                    if(inFailedPosOrderIds != null && inFailedPosOrderIds.contains(orderData.getOrdUID())){
                        new LocalDeviceAuditService(context).createDebugOrderLogs(orderData.getOrderId(), "Order "+orderData.getDisplayOrderIdToShow()+": SMS can not sent as order syncing failed");
                        continue;
                    }
                    // Errors from the send are caught per order, so one failed SMS does not stop
                    // the others.
                    inRemoteOrderService.sendOrderStartSMS(orderData);
                } catch (Throwable throwable) {
                    Timber.e(throwable);
                }
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "sendOrderStartSMS_sync: "+throwable.getMessage());
        }
    }

    /* ===========================================================================
     * Closed order sync and receipt
     * =========================================================================== */

    /**
     * This method checks if any order is closed on POS system and sync order closed
     * to cloud.
     *
     * @param inRemoteOrderService
     * @param inUnProcessedPosOrderIds
     * @param inFailedPosOrderIds
     */
    public void syncClosedOrder(RemoteOrderServiceExt inRemoteOrderService, Set<String> inUnProcessedPosOrderIds, Set<String> inFailedPosOrderIds) {
        try {
            LocalUnSyncDataLogService localUnSyncDataLogService;
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getClosedOrderList4Sync();
            if(orderDataList == null) return;
            localUnSyncDataLogService = new LocalUnSyncDataLogService(context);
            for(OrderData orderData : orderDataList){
                try {
                    // Skipped orders are left for a later round; an audit entry records why the
                    // close was not sent.
                    if (inUnProcessedPosOrderIds != null && inUnProcessedPosOrderIds.contains(orderData.getOrdUID())) {
                        //There are unprocessed messages for this order, would process later, close request would be sent then
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId() + " Closing skipped as there is unprocessed messages for this order", "Z", orderData.getOrderId(), "J");
                        continue;
                    }
                    // An order is also skipped when its stored sync-failed status is "S" (ignoring
                    // case), so a failure from an earlier round blocks the close even if this
                    // round's update was not tried.
                    if ("S".equalsIgnoreCase(orderData.getOrderSyncFailedStatus()) || (inFailedPosOrderIds != null && inFailedPosOrderIds.contains(orderData.getOrdUID()))) {
                        //There was an error during posting order to server, order closing is skipped
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId() + " Closing skipped because there was error while syncing order.", "Z", orderData.getOrderId(), "J");
                        continue;
                    }
                    // A failed close adds the UID to the shared failed set, which makes the
                    // receipt and tip steps later in the same round skip the order.
                    boolean syncDone = inRemoteOrderService.closeOrder(orderData);
                    if (!syncDone) {
                        inFailedPosOrderIds.add(orderData.getOrdUID());
                        localUnSyncDataLogService.createUnSyncDataLog(orderData.getOrdUID(), "CO");
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Error occurred while closing order " + orderData.getDisplayOrderId(), "Z", orderData.getOrderId(), "J");
                    } else {
                        localUnSyncDataLogService.deleteUnSyncDataLog(orderData.getOrdUID(), "CO");
                    }
                } catch (Throwable e) {
                    // A thrown error is treated as a failed close for later steps but writes no
                    // unsync log or audit entry.
                    inFailedPosOrderIds.add(orderData.getOrdUID());
                    Timber.e(e);
                }
            }

        } catch(Throwable throwable)
        {
            AppLoggingUtility.logError(context, "syncClosedOrder: "+throwable.getMessage());
        }
    }

    /**
     * This method checks if any closed order is not send and sends it.
     *
     * @param inRemoteOrderService
     * @param inUnProcessedPosOrderIds
     * @param inFailedPosOrderIds
     */
    public void sendReceiptAfterClosingOrder(RemoteOrderServiceExt inRemoteOrderService, Set<String> inUnProcessedPosOrderIds, Set<String> inFailedPosOrderIds) {
        try {
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4SendReceiptEmail();
            if (orderDataList == null) return;
            for (OrderData orderData : orderDataList) {
                try {
                    // Orders whose id is 0 are skipped silently, with no audit entry.
                    if (orderData.getOrderId() == 0) continue;

                    // Both skip checks write audit entries; the receipt stays in the database list
                    // and is tried again on a later round.
                    if (inUnProcessedPosOrderIds != null && inUnProcessedPosOrderIds.contains(orderData.getOrdUID())) {
                        //There are unprocessed messages for this order, would process later
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId() + " Receipt sending skipped because there was unprocessed messages for order.", "Z", orderData.getOrderId(), "P");
                        continue;
                    }
                    if (inFailedPosOrderIds != null && inFailedPosOrderIds.contains(orderData.getOrdUID())) {
                        new LocalDeviceAuditService(context).createDeviceAuditEntry("Order " + orderData.getDisplayOrderId() + " Receipt sending skipped because there was error while syncing order.", "Z", orderData.getOrderId(), "P");
                        continue;
                    }
                    inRemoteOrderService.sendReceiptAfterClosingOrder_sync(orderData);
                } catch (Throwable e) {
                    // Per-order failures here go to the app log rather than Timber, so each failed
                    // receipt leaves an app-level record.
                    AppLoggingUtility.logError(context, "sendReceiptAfterClosingOrder-loop: "+e.getMessage());
                }
            }
        } catch(Throwable throwable)
        {
            AppLoggingUtility.logError(context, "sendReceiptAfterClosingOrder: "+throwable.getMessage());
        }
    }

    /**
     * This method checks if any tip is added after order closed and syncs that tip with
     * order to cloud server.
     * @param inRemoteOrderService
     * @param inUnProcessedPosOrderIds
     * @param inFailedPosOrderIds
     */
    public void syncTipAddedAfterCloseOrder(RemoteOrderServiceExt inRemoteOrderService, Set<String> inUnProcessedPosOrderIds, Set<String> inFailedPosOrderIds, OrderListSyncResponse inOrderListSyncResponse) {
        try {
            LocalUnSyncDataLogService localUnSyncDataLogService;
            // Lists closed orders changed after closing; despite the method name the handler
            // decides what kind of change qualifies.
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOrderList4SyncChangesAfterCloseOrder();
            if(orderDataList == null) return;
            localUnSyncDataLogService = new LocalUnSyncDataLogService(context);
            for(OrderData order : orderDataList){
                try {
                    // Both skip checks write debug logs only and leave the pending flag untouched,
                    // so skipped tips are caught by the skip-set check in `syncOrdersWithCloud`.
                    if (inUnProcessedPosOrderIds != null && inUnProcessedPosOrderIds.contains(order.getOrdUID())) {
                        //There are unprocessed messages for this order, would process later
                        new LocalDeviceAuditService(context).createDebugOrderLogs(order.getOrderId(), "Order "+order.getDisplayOrderIdToShow()+": Can sync tip added after close as there is unprocessed messages");
                        continue;
                    }
                    if (inFailedPosOrderIds != null && inFailedPosOrderIds.contains(order.getOrdUID())) {
                        new LocalDeviceAuditService(context).createDebugOrderLogs(order.getOrderId(), "Order "+order.getDisplayOrderIdToShow()+": Can sync tip added after close as order syncing failed");
                        continue;
                    }
                    // A false result marks the response pending so the caller knows work remains,
                    // and records an unsync log; a success clears that log.
                    boolean syncDone = inRemoteOrderService.syncChangesAfterCloseOrder2Cloud(order, false);
                    if (!syncDone) {
                        inOrderListSyncResponse.setOrderPending4Sync(true);
                        localUnSyncDataLogService.createUnSyncDataLog(order.getOrdUID(), "OC");
                    } else {
                        localUnSyncDataLogService.deleteUnSyncDataLog(order.getOrdUID(), "OC");
                    }
                } catch (Throwable throwable) {
                    // A thrown error inside the loop is only logged and does not mark the response
                    // pending, unlike a false result.
                    Timber.e(throwable);
                }
            }

        } catch(Throwable throwable) {
            // A failure before or outside the loop, such as the database read, marks the whole
            // response pending.
            inOrderListSyncResponse.setOrderPending4Sync(true);
            AppLoggingUtility.logError(context, "syncTipAddedAfterCloseOrder: "+throwable.getMessage());
        }
    }

    /* ===========================================================================
     * Order status, notes, and PDF receipts
     * =========================================================================== */

    /**
     * This method is responsible to sync any order status changed of online orders to cloud server.
     *
     * @param inRemoteOrderService
     */
    public void syncOrderStatus(RemoteOrderServiceExt inRemoteOrderService) {
        try {
            // The handler returns orders whose status change has not reached the server yet;
            // orders with id 0 are passed over in the loop.
            ArrayList<OrderData> orderDataList = DatabaseManager.getInstance(context).getOrderDBHandler().getOnlineOrders4NotSyncedOrderStatus();
            if (orderDataList == null) return;

            for (OrderData orderData : orderDataList) {
                try {
                    if (orderData.getOrderId() == 0) {
                        continue;
                    }

                    // External orders and regular online orders use separate remote calls; the
                    // check is made per order.
                    if (orderData.isExternalOrder()) {
                        inRemoteOrderService.syncExternalOnlineOrdersForOrderStatus(orderData);
                    } else {
                        inRemoteOrderService.syncOnlineOrdersForOrderStatus(orderData);
                    }
                } catch (Throwable throwable) {
                    // Per-order failures are logged and the loop continues with the next order.
                    AppLoggingUtility.logError(context, "syncOrderStatus loop: "+throwable.getMessage());
                }
            }
        } catch (Throwable throwable) {
                AppLoggingUtility.logError(context, "syncOrderStatus: "+throwable.getMessage());
        }
    }

    /**
     * This method downloads PDF receipts and kitchen receipts for orders sent by server
     * if they are not present locally.
     * @param inOrderListSyncResponse
     */
    public void downloadOrderPdfReceipts(OrderListSyncResponse inOrderListSyncResponse) {
        try {
            // Does nothing unless the PDF printer option is on and the pull returned an order
            // list.
            if( !POSAppConfigsUtil.isPdfPrinterEnabled(context)) return;
            if(inOrderListSyncResponse.getOrdList() == null) return;
            // The facility ID is read once and used to build both file names for every order.
            int facilityId = RestoAppCache.getAppState(context).getFacilityId();
            String fileName;
            File receiptFile;
            String receiptUrl;
            for(OrderData orderData : inOrderListSyncResponse.getOrdList()) {
                try {
                    // Only non-external orders get receipts downloaded.
                    if(orderData.isExternalOrder()) continue;
                    // The invoice is downloaded only when its local file is missing, so repeated
                    // rounds do not download it again.
                    fileName = AppUtil.getInvoiceFileName(facilityId, orderData.getOrderId());
                    receiptFile = AndroidAppUtil.getReceiptFile(context, fileName);
                    if(!receiptFile.exists()) {
                        // The server URL is the base URL plus the file renderer path, with the
                        // same file name used for the local file.
                        receiptUrl = (new MiscService(context)).getBaseUrl() + "FileRendererServlet?fileName=" + fileName + "&reportReq=Y";
                        RemoteFileDownloadService fileDownloadService = new RemoteFileDownloadService(context);
                        fileDownloadService.downloadFile(receiptFile, receiptUrl);
                    }
                    // The kitchen receipt is handled the same way but in the same try block, so if
                    // the invoice download throws, the kitchen receipt for that order is skipped
                    // until the next round.
                    fileName = AppUtil.getKitchenInvoiceFileName(facilityId, orderData.getOrderId());
                    receiptFile = AndroidAppUtil.getReceiptFile(context, fileName);
                    if(!receiptFile.exists()) {
                        receiptUrl = (new MiscService(context)).getBaseUrl() + "FileRendererServlet?fileName=" + fileName + "&reportReq=Y";
                        RemoteFileDownloadService fileDownloadService = new RemoteFileDownloadService(context);
                        fileDownloadService.downloadFile(receiptFile, receiptUrl);
                    }
                }catch (Throwable th){
                    // Failures are logged per order, so other orders' receipts still download.
                    Timber.e(th);
                }
            }
        }catch(Throwable throwable){
                // Reached only when the config, app state or list access throws before or outside
                // the loop.
                AppLoggingUtility.logError(context, "downloadOrderPdfReceipts: "+throwable.getMessage());
        }
    }

}
