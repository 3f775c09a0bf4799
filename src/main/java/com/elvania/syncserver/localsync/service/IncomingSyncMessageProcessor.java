/*
 * Dispatches incoming sync messages to mediators and local services by matching action and
 * subaction code pairs, handing any unmatched pair to the base class. Queued messages are drained
 * by ProcessMessageTask on the inherited executorService: it reads pending messages from
 * ServerQueueMessageDBService, runs each through the singleton's handlers, marks its device link
 * "P", and deletes the link only when handling succeeded. getInstance and cleanUp share the static
 * instance under the class lock, and cleanUp shuts the executor down so the next getInstance
 * builds a fresh processor.
 */
package com.elvania.syncserver.localsync.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.syncclient.service.CommonIncomingSyncMessageProcessor;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.vo.OrderData;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.common.mediators.RestaurantMediator;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.localservice.LocalOrderServiceExt;
import com.elvania.syncserver.localsync.mediators.AppMediator;
import com.elvania.syncserver.localsync.mediators.OrderMediator;
import com.elvania.syncserver.localsync.mediators.UserMediator;
import com.elvania.syncserver.localsync.mediators.WaiterMediator;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import timber.log.Timber;

public class IncomingSyncMessageProcessor extends CommonIncomingSyncMessageProcessor {

    private static final String CLASS_ID = "IncomingSyncMessageProcessor: ";

    /**
     * Read and written only inside the synchronized static methods.
     */
    static IncomingSyncMessageProcessor instance = null;
    private IncomingSyncMessageProcessor(Context context) {
        super(context);
    }

    @Override
    public void addToQueueToProcess() {
        // Each call submits a new draining task; the messages themselves are fetched from the
        // database when the task runs.
        executorService.submit(new ProcessMessageTask(context));
    }

    /**
     * Only the context from the first call is kept. Later calls return the existing instance and
     * ignore their argument.
     */
    public static synchronized IncomingSyncMessageProcessor getInstance(Context context){
        if(instance == null){
            instance = new IncomingSyncMessageProcessor(context);
        }
        return instance;
    }

    /**
     * The task is static and looks up the singleton for each message, so it keeps working even if
     * cleanUp has replaced the instance.
     */
    static class ProcessMessageTask implements Runnable {
        Context context = null;

        public ProcessMessageTask(Context context){
            this.context = context;
        }

        public void run() {
            try{
                ServerQueueMessageDBService serverQueueMessageDBService = new ServerQueueMessageDBService(context);
                ServerQueueMessageData messageData = null;
                // Starting at -1 means the first message is never treated as a repeat.
                int lastLinkId = -1;
                String currentDeviceId = AndroidAppUtil.getCurrentDeviceId(context);
                // The loop ends only when no pending message is returned. Any throw from the
                // database service leaves the outer catch, so the remaining messages wait for the
                // next task.
                while((messageData = serverQueueMessageDBService.getPubMessageToProcess()) != null){
                    // If the same link id comes back straight after being handled, for example
                    // link 7 twice in a row, it is only re-marked "P" and skipped. It is neither
                    // handled again nor deleted.
                    if(lastLinkId == messageData.getDeviceLinkId()){
                        Timber.e("Incoming Message processing skipped. Its already processed. GmId: %s", messageData.getGmid());
                        int linkTableRowUpdated = serverQueueMessageDBService.updateLinkStatus(messageData.getDeviceLinkId(), "P");
                        if (linkTableRowUpdated <= 0) {
                            String str = "Update message db link status failed for msg " + messageData.getGmid();
                            Timber.e(str);
                        }
                        continue;
                    }
                    int linkTableRowUpdated = 0;
                    // Per message, so a failure never deletes its link
                    boolean isMessageDeleted = false;
                    try{
                        // The payload sits under key "b". optJSONObject yields null when that key
                        // is missing or not an object, and the null is passed on to the handler.
                        JSONObject jsonObj = new JSONObject(messageData.getMessage());
                        jsonObj = jsonObj.optJSONObject("b");
                        // Action "a6001" goes to the cloud sync handler; every other action goes
                        // to processMessage.
                        if("a6001".equalsIgnoreCase(messageData.getAction())){
                            IncomingSyncMessageProcessor.getInstance(context).processCloudSyncMessage(jsonObj, messageData.getSubAction(), messageData.getFromDeviceId());
                        }else{
                            IncomingSyncMessageProcessor.getInstance(context).processMessage(jsonObj, messageData.getAction(), messageData.getSubAction(), messageData.getFromDeviceId());
                        }
                        // Set only when the handler returned without throwing.
                        isMessageDeleted = true;
                    } catch (Throwable e) {
                        Timber.e(e, "Error occurred while processing incoming message " + messageData.getGmid() + ". action/SubAction: " + messageData.getAction() + " / " + messageData.getSubAction());
                    }

                    // The link is marked "P" whether handling succeeded or threw; only the
                    // deletion below depends on success.
                    linkTableRowUpdated = serverQueueMessageDBService.updateLinkStatus(messageData.getDeviceLinkId(), "P");
                    if(isMessageDeleted){
                        // The delete result replaces the flag, so a failed delete is logged the
                        // same way as a failed handling.
                        isMessageDeleted = serverQueueMessageDBService.deleteLink(messageData.getGmid(), currentDeviceId);
                    }
                    if(isMessageDeleted == false){
                        Timber.e("Message not deleted after local DB processing msg- %s", messageData.getGmid());
                    }
                    lastLinkId = messageData.getDeviceLinkId();

                    if (linkTableRowUpdated <= 0) {
                        String str = "Update message db link status failed for msg " + messageData.getGmid();
                        Timber.e(str);
                    }
                }
            } catch (Throwable e) {
                Timber.e(e, "Error occurred while processing incoming sync message ");
            }
        }
    }

    /**
     * ExecutorService.shutdown lets tasks already submitted run but rejects new ones.
     */
    public static synchronized void cleanUp(){
        if(instance != null){
            instance.executorService.shutdown();
            instance = null;
        }
    }

    /**
     * Handles command messages by action/subaction pair. Any pair not listed here does not reach
     * processMessage; it only submits another queue-draining task.
     */
    @Override
    public void processCmdMessage(JSONObject jsonObject, String action, String subAction, String fromDeviceId, String gmId) {
        if("a1040".equalsIgnoreCase(action) && "s1003".equalsIgnoreCase(subAction)){
            int userId = AppUtil.parseInt(jsonObject.optString("usrObjId"));
            String userType = jsonObject.optString("usrObjType");
            UserMediator userMediator = new UserMediator(context);
            userMediator.logoutUser(userId, userType);
        }else if("a1034".equalsIgnoreCase(action) && "s2588".equalsIgnoreCase(subAction)){
            String ordUID = jsonObject.optString("ordUID");
            OrderMediator orderMediator = new OrderMediator(context);
            orderMediator.syncGenericInstructions4FutureCarryoutOrer(ordUID);
        }else if("a1034".equalsIgnoreCase(action) && "s6039".equalsIgnoreCase(subAction)){
            OrderMediator orderMediator = new OrderMediator(context);
            orderMediator.syncPrintRequestFromWaiter(jsonObject);
        }else if("a1040".equalsIgnoreCase(action) && "s6051".equalsIgnoreCase(subAction)){
            int waiterId = jsonObject.optInt("waiterId");
            // The waiter's device id is built from the "WT" type and the waiterId in the payload.
            String waiterDeviceId = AndroidAppUtil.getDeviceId("WT", waiterId);
            OrderMediator orderMediator = new OrderMediator(context);
            orderMediator.syncLogoutRequestFromOM(jsonObject, waiterDeviceId);
        }else if("a1034".equalsIgnoreCase(action) && "s4043".equalsIgnoreCase(subAction)){
            LocalClientSocketDataService localClientSocketDataService = new LocalClientSocketDataService(context);
            // The sender gets back every connected device except itself, plus the sync server's
            // own device entry appended at the end.
            ArrayList<OrderSyncDeviceData> deviceList = localClientSocketDataService.getConnectedDeviceListExceptFromDeviceId(fromDeviceId);
            deviceList.add(new UserMediator(context).getDeviceData4SyncServer());
            new UserMediator(context).sendConnectedDeviceList(deviceList, fromDeviceId);
        }else{
            executorService.submit(new ProcessMessageTask(context));
        }
    }

    @Override
    protected void processMessage(JSONObject jsonObject, String action, String subAction, String fromDeviceId) throws ApplicationException, InterruptedException {
        if("a1034".equalsIgnoreCase(action) && "s003".equalsIgnoreCase(subAction)){
            String orderData = jsonObject.optString("orderData");
            Gson gson = new Gson();
            OrderData order = gson.fromJson(orderData, OrderData.class);
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.createOrder(order, context, true, true);
            OrderMediator orderMediator = new OrderMediator(context);
            orderMediator.syncDisplayOrderIdToAllDevices(order.getOrdUID(), order.getDisplayOrderId());
        }else if("a1034".equalsIgnoreCase(action) && "s6019".equalsIgnoreCase(subAction)){
            int userId = AppUtil.parseInt(jsonObject.optString("usrObjId"));
            String userType = jsonObject.optString("usrObjType");
            // The waiter login flag is set only for type "WT", while orders are resent to the
            // sender for every user type. Type "OM" also marks the order manager active and
            // triggers the order sync alarm immediately.
            if("WT".equalsIgnoreCase(userType)){
                new WaiterMediator(context).updateWaiterLoginStatus(userId, "Y");
            }
            new OrderMediator(context).sendOrdersToDevice_Async(fromDeviceId);

            if("OM".equalsIgnoreCase(userType)){
                new AppMediator(context).updateOMActivationStatus(true);
                new PosServiceManager(context).startOrderSyncServiceAlarmImmidiate();
            }
        }else if("a1034".equalsIgnoreCase(action) && "s6037".equalsIgnoreCase(subAction)){
            String ordUID = jsonObject.optString("ordUID");
            // Cloud sync errors are logged and swallowed here, so the queued message still counts
            // as handled and its link gets deleted.
            try{
                new OrderMediator(context).syncOrderToCloud(ordUID);
            }catch(Throwable e){
                String msg = "SUBACTION_SyncOrderToCloud: " + e.getMessage();
                AppLoggingUtility.logError(context, msg);
            }
        }else if("a1034".equalsIgnoreCase(action) && "s6038".equalsIgnoreCase(subAction)){
            String ordUID = jsonObject.optString("ordUID");
            String sendEmail = jsonObject.optString("sendEmail");
            String sendSms = jsonObject.optString("sendSms");
            new OrderMediator(context).confirmOrderBySmsEmail(ordUID, sendSms, sendEmail, fromDeviceId);
        }else if("a1040".equalsIgnoreCase(action) && "s1003".equalsIgnoreCase(subAction)){
            int userId = AppUtil.parseInt(jsonObject.optString("usrObjId"));
            String userType = jsonObject.optString("usrObjType");
            UserMediator userMediator = new UserMediator(context);
            userMediator.logoutUser(userId, userType);
        }else if("a1040".equalsIgnoreCase(action) && "s2026".equalsIgnoreCase(subAction)){
            String haschangesStr = jsonObject.optString("mapHasChanges");
            // The anonymous TypeToken subclass keeps the HashMap<String, String> generic type so
            // Gson can build a typed map.
            HashMap<String, String> hasChanges = new Gson().fromJson(haschangesStr, new TypeToken<HashMap<String, String>>() {
            }.getType());
            RestaurantMediator restMediator = new RestaurantMediator(context);
            restMediator.syncRestaurantLatestChanges(hasChanges);
        }else if("a1034".equalsIgnoreCase(action) && "s6004".equalsIgnoreCase(subAction)){
            String orderData = jsonObject.optString("orderData");
            Gson gson = new Gson();
            OrderData order = gson.fromJson(orderData, OrderData.class);
            LocalOrderService localOrderService = new LocalOrderService(context);
            localOrderService.createOrder(order, context, true, true);
            OrderMediator orderMediator = new OrderMediator(context);
            orderMediator.syncDisplayOrderIdToAllDevices(order.getOrdUID(), order.getDisplayOrderId());
        }else if("a1040".equalsIgnoreCase(action) && "s6045".equalsIgnoreCase(subAction)){
            // Sets state 2 on every connection whose device id matches the sender, ignoring case.
            for (String deviceIdKey : SyncServerMessageProcessor.getInstance(context).getConnectionMap().keySet()) {
                if (deviceIdKey.equalsIgnoreCase(fromDeviceId)) {
                    ClientSocketDataExt clientSocketDataExt = SyncServerMessageProcessor.getInstance(context).getConnectionMap().get(deviceIdKey);
                    clientSocketDataExt.setState(2);
                }
            }
        }else if("a1034".equalsIgnoreCase(action) && "s4041".equalsIgnoreCase(subAction)){
            LocalOrderServiceExt localOrderServiceExt = new LocalOrderServiceExt(context);
            localOrderServiceExt.sendOrderHashKeysToDevice(fromDeviceId);
        }else if("a1034".equalsIgnoreCase(action) && "s4042".equalsIgnoreCase(subAction)){
            String ordUID = jsonObject.optString("ordUID");
            String ordHashKey = jsonObject.optString("ordHashKey");
            // The broadcast stays inside the app. Receivers registered for "hshKeyRecvd" get the
            // order UID, the hash key and the sender's device id as extras.
            Intent i = new Intent("hshKeyRecvd");
            i.putExtra("ordUID", ordUID);
            i.putExtra("ordHashKey", ordHashKey);
            i.putExtra("fromDeviceId", fromDeviceId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }else {
            super.processMessage(jsonObject, action, subAction, fromDeviceId);
        }
    }

    @Override
    public void processCFMessage(JSONObject jsonObject, String action, String subAction, Handler handler) {

    }
}
