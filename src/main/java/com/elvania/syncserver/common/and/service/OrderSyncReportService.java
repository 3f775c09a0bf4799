/*
 * Runs as a foreground service that compares each order's local hash key with the hash keys other
 * connected devices report for it, and emails any mismatches. onCreate starts OrderSyncReportTask,
 * which loads the connected devices and the report list in the background; on success it registers
 * broadcastReceiver and asks every device to send its order hash keys. Each reply goes through
 * updateOrderHashKey, which records it and appends mismatch text to sbMismatchOrders. When the
 * reply count reaches orders times devices, or a two-minute timeout fires first, the collected
 * text is emailed by SendEmail4MismatchOrders, or the service stops at once if there is nothing to
 * send.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonStickyService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalCommunicationConfigService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.EmailSender;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncReportData;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.localservice.LocalOrderServiceExt;

import java.util.ArrayList;
import java.util.Set;

import timber.log.Timber;

public class OrderSyncReportService extends AndroidCommonStickyService {

    /**
     * Both lists are filled by OrderSyncReportTask before broadcastReceiver is registered, so
     * replies are only read after they are set.
     */
    ArrayList<OrderSyncReportData> orderSyncReportList = null;
    ArrayList<OrderSyncDeviceData> deviceDataList = null;
    StringBuilder sbMismatchOrders;
    boolean isBroadcastReceived = false;
    /**
     * Counts every accepted reply, including one that matches no order or device; completion is
     * reached when it equals orderSyncReportList.size() times deviceDataList.size().
     */
    int counter =0;
    Handler timeoutHandler;
    Runnable timeoutRunnable;

    @Override
    public void onCreate() {
        super.onCreate();
        // Returning here leaves timeoutHandler null, which is why onDestroy checks it before
        // removing callbacks.
        if (!AndroidAppUtil.isDeviceActivated(getApplicationContext())) {
            this.stopSelf();
            return;
        }

        Notification notification = POSAndroidAppUtil.getNotification(this, "Obtaining Order Sync Report",
                PendingIntent.getActivity(this, 1058, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.startForeground(1000015, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            this.startForeground(1000015, notification);
        }
        // Must exist before any reply or the timeout runnable reads it.
        sbMismatchOrders = new StringBuilder();
        OrderSyncReportTask orderSyncReportTask = new OrderSyncReportTask(getApplicationContext()) ;
        orderSyncReportTask.executeParallelly();

        // Created in onCreate, so the handler posts to the main thread's looper, the same thread
        // that runs the receiver and onPostExecute.
        timeoutHandler = new Handler();
        timeoutRunnable = () -> {
            // Replies that come later are no longer counted, so the report goes out once.
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
            // If the load task failed, the receiver was never registered and this builder is still
            // empty, so the timeout only stops the service.
            if (AndroidAppUtil.isNotBlank(String.valueOf(sbMismatchOrders))) {
                new SendEmail4MismatchOrders(getApplicationContext(), sbMismatchOrders).executeParallelly();
            }else {
                this.stopForeground(true);
                this.stopSelf();
            }
        };
        // 2*60*1000 ms is 120000 ms, two minutes after the load task starts.
        timeoutHandler.postDelayed(timeoutRunnable, 2*60*1000);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public class OrderSyncReportTask extends CommonAsynkTask{

        boolean result=false;
        String errorMsg;

        public OrderSyncReportTask(Context context){
            super(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // The current device is excluded, so the report compares this device's hashes
                // against the other devices only.
                deviceDataList = new LocalClientSocketDataService(appContext)
                        .getConnectedDeviceListExceptFromDeviceId(AndroidAppUtil.getCurrentDeviceId(appContext));
                orderSyncReportList = new LocalOrderService(appContext).getOrderSyncReportList(deviceDataList);
                result= true;
            }catch (Throwable e){
                errorMsg = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(result){
                // Registering before the notify call ensures replies sent right after the request
                // are not missed.
                LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, new IntentFilter("hshKeyRecvd"));
                new LocalOrderServiceExt(appContext).notifyAllDevicesToSendOrderHashKeys();
            }else{
                // On failure nothing is registered and the service stays in the foreground until
                // the timeout stops it.
                Timber.e(errorMsg);
            }
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("hshKeyRecvd".equalsIgnoreCase(intent.getAction())){
                isBroadcastReceived = true;
                String ordUID = intent.getStringExtra("ordUID");
                // Parsing happens before the empty check, so a missing or non-numeric extra throws
                // inside onReceive.
                float ordHashKey = Float.parseFloat(intent.getStringExtra("ordHashKey"));
                String fromDeviceId = intent.getStringExtra("fromDeviceId");
                // With no orders or no devices the counter never moves, so only the timeout ends
                // the service.
                if (orderSyncReportList.isEmpty() || deviceDataList.isEmpty()) {
                    return;
                }
                counter++;
                updateOrderHashKey(ordUID, ordHashKey, fromDeviceId);
            }
        }
    };

    /**
     * Finds the first report entry with the same UID, ignoring case, then the device node keyed by
     * fromDeviceId, and stores the reported key on that node.
     */
    public void updateOrderHashKey(String ordUID, float ordHashKey, String fromDeviceId) {
        for (OrderSyncReportData orderData : orderSyncReportList) {
            if (!ordUID.equalsIgnoreCase(orderData.getOrdUID())) continue;
                OrderSyncDeviceData data = orderData.getMapDeviceNodes().get(fromDeviceId);
                if(data == null) continue;
                data.setOrderHashkey(ordHashKey);
                // The match flag comes from compareFloatNearBy applied to the local key and the
                // reported key.
                data.setMatchOrder(AndroidAppUtil.compareFloatNearBy(orderData.getLocalHashkey(), ordHashKey));
                if(!data.isMatchOrder()) {
                    // The message is built twice, once for the log and once for the email text,
                    // and each build queries the order again.
                    Timber.e(String.valueOf(displayMessage4MismatchOrder(orderData,data)));
                    sbMismatchOrders.append(displayMessage4MismatchOrder(orderData,data));
                }
                break;
        }
        // Example: 3 orders and 2 devices need 6 counted replies; the 6th cancels the timeout so
        // the send-or-stop step runs once.
        if (orderSyncReportList.size()*deviceDataList.size() == counter) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            if (AndroidAppUtil.isNotBlank(String.valueOf(sbMismatchOrders))) {
                new SendEmail4MismatchOrders(getApplicationContext(), sbMismatchOrders).executeParallelly();
            }else {
                this.stopForeground(true);
                this.stopSelf();
            }
        }
    }

    /**
     * Order time and server order id come from the stored OrderData looked up by UID; the display
     * id, UID and both hash keys come from the report and device nodes.
     */
    public StringBuilder displayMessage4MismatchOrder(OrderSyncReportData dataNode, OrderSyncDeviceData deviceDataNode) {
        LocalOrderService orderService = new LocalOrderService (getApplicationContext());
        OrderData orderData = orderService.getOrderDataByOdUID(dataNode.getOrdUID());
        StringBuilder sb = new StringBuilder();
        sb.append("Order Time : ").append(DateUtil.getDateTimeStr(getApplicationContext(), orderData.getOrderTime())).append("\n");
        sb.append("Mismatch Display Order : ").append(dataNode.getDisplayOrdId()).append("\n");
        sb.append("Order UID : ").append(dataNode.getOrdUID()).append("\n");
        sb.append("Server Order Id : ").append(orderData.getOrderId()).append("\n");
        sb.append("Local HashKey : ").append(dataNode.getLocalHashkey()).append("\n");
        sb.append(deviceDataNode.getDeviceName()).append(" HashKey : ").append(deviceDataNode.getOrderHashkey()).append("\n");
        // The dashed line separates entries when several mismatches are appended to the same
        // builder.
        sb.append("--------------------------------------------------------------------\n");
        return sb;
    }

    public class SendEmail4MismatchOrders extends CommonAsynkTask{

        boolean result=false;
        /**
         * Holds the same builder the service collected, passed in through the constructor.
         */
        StringBuilder sbMismatchOrders;
        String errorMsg;

        public SendEmail4MismatchOrders(Context context, StringBuilder sbMismatchOrders){
            super(context);
            this.sbMismatchOrders = sbMismatchOrders;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // A null set falls back to a single fixed recipient; an empty set sends nothing
                // and leaves result false, which is logged as a failure.
                Set<String> emailds4UnyncOrderNotif = new LocalCommunicationConfigService(appContext).getEmailds4UnyncOrderNotif();
                if(emailds4UnyncOrderNotif != null) {
                    for(String email : emailds4UnyncOrderNotif){
                        // The subject joins the selected restaurant name and this device's id.
                        result = new EmailSender(appContext).emailUsingSMTP(email, String.valueOf(sbMismatchOrders),
                                RestoAppCache.getAppState(appContext).getSelectedRestoName()+" - "+
                                        AndroidAppUtil.getCurrentDeviceId(appContext)+" : Mismatch Order List");
                    }
                }else{
                    result = new EmailSender(appContext).emailUsingSMTP("support@mail.example", String.valueOf(sbMismatchOrders),
                            RestoAppCache.getAppState(appContext).getSelectedRestoName()+" - "+
                                    AndroidAppUtil.getCurrentDeviceId(appContext)+" : Mismatch Order List");
                }
            }catch (Throwable e){
                errorMsg = e.getMessage();
                Timber.e(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The service stops whether or not the last send attempted reported success. Each
            // recipient overwrites the result.
            if(!result){
                Timber.e(errorMsg==null?"SendEmail4MismatchOrders: Email sending Failed.": errorMsg);
            }
            // Passing true also removes the notification shown since onCreate.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Runs even when onCreate stopped early or the load task failed; unregistering a receiver
        // LocalBroadcastManager never registered does nothing.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        if (timeoutHandler != null) {
            // Removing the pending runnable stops a late timeout from starting a send after the
            // service is gone.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
        super.onDestroy();
    }
}
