/*
 * Handles the user side of the sync server. It activates against each configured server URL and
 * then downloads setup data, wipes all local state when the server is deactivated, pairs
 * customer-facing devices, logs users out and unregisters devices. Outgoing messages are built by
 * createJsonRequestObject from the cached app config and sent through the
 * SyncServerMessageProcessor singleton with an action and service code pair. Progress text reaches
 * the UI only through a Handler, as a Bundle string under "msg". sendDeactivationMsgToAllDevices
 * puts other devices' socket data into state 1, and checkAllDevicesDataSyncedBeforeDeactivate
 * waits for devices to reach state 2 or disconnect.
 */
package com.elvania.syncserver.localsync.mediators;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.exception.ApplicationException;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalCustomerService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalOrderService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalSMSLogsService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUserService;
import com.elvania.imenu4u.pos.commonapp.remoteservice.RemoteUserService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.OrderSplitUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.util.URLUtil;
import com.elvania.imenu4u.pos.commonapp.vo.OrderSyncDeviceData;
import com.elvania.syncserver.common.util.LastOrderSyncTimeCache;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.and.SyncServerMessageProcessor;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.localservice.LocalOrderManagerServiceExt;
import com.elvania.syncserver.localsync.localservice.LocalUserServiceExt;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;
import com.elvania.syncserver.ui.util.PrinterLockUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class UserMediator extends CommonMediator {

    public UserMediator(Context context) {
        super(context);
    }

    /**
     * This method authenticate the activation against each configured server URL.
     * @param userName
     * @param userPassword
     * @param fcmRegToken
     * @param uiHandler
     * @param activationKey
     * @return
     * @throws ApplicationException
     */
    public String authenticateUser(String userName, String userPassword, String fcmRegToken, Handler uiHandler, String activationKey) throws ApplicationException {

        // The activation-done label is posted before any server is contacted, so the UI shows it
        // whatever the outcome below.
        sendMessageToUIThread(uiHandler, POSAndroidAppUtil.getString(context, R.string.lblSyncServerActivationDone));

        // Starts empty, so if every URL is blank or every call throws, the "Y" check after the
        // loop fails and the failure branch runs.
        String result = "";
        RemoteUserService userService = new RemoteUserService(context);

        // Only the last exception is kept. Example: URL A throws and URL B answers "N", so result
        // is "N", appEx holds A's exception, and that exception is thrown after the loop.
        ApplicationException appEx = null;
        String serverURLs[] = AndroidAppUtil.getServerURL(context, "");
        for (String serverURL : serverURLs) {
            try {
                if (AppUtil.isBlankCheckNullStr(serverURL)) {
                    continue;
                }
                String appSourceIp = AndroidAppUtil.getDeviceIpAddress(context);
                // The endpoint is formed by appending "AppRequestProcessor?" directly to the
                // server URL, so a base ending in "/" gives ".../AppRequestProcessor?" and any
                // separator has to come from the configured URL.
                String requestURL = new StringBuilder(serverURL).append("AppRequestProcessor").append("?").toString();
                result = userService.authenticateUserCommon(userName, userPassword, fcmRegToken, appSourceIp, activationKey, requestURL);
                // The first URL that answers "Y" is saved through URLUtil and the loop stops, so
                // later URLs are never tried.
                if("Y".equals(result)) {
                    URLUtil.setServerURL(context, serverURL);
                    break;
                }
            } catch (ApplicationException ex) {
                appEx = ex;
            }
        }
        // On success the setup download gets the same handler, so its progress messages reach the
        // same UI.
        if ("Y".equals(result)) {
            sendMessageToUIThread(uiHandler, "Downloading setup data");
            RemoteUserService userServiceForSetup = new RemoteUserService(context);
            userServiceForSetup.downloadSetupData(uiHandler);
        } else {
            sendMessageToUIThread(uiHandler, "User Authentication is Not Successful");
            // If no URL threw, failure is reported only by returning the non-"Y" result.
            if (appEx != null) {
                throw appEx;
            }
        }
        return result;
    }

    /**
     * This method deletes all data from the local database
     */
    public void deactivateServer() {
        // Clears orders, SMS logs, customers, split data, app state and counters, every listed
        // table, both message queues, printer locks and finally the stored URLs. Nothing is
        // returned, so a caller cannot tell whether a step failed.
        ConnectionEventLogger.logEvent(this.context, "disconnecting", "", "Deactivating server");
        AndroidAppUtil.removeNotification(context , 0);
        LocalOrderService orderService = new LocalOrderService(context);
        orderService.deleteAllOrders();
        LocalSMSLogsService smsService = new LocalSMSLogsService(context);
        smsService.deleteSMSLogs();
        LocalCustomerService customerService = new LocalCustomerService(context);
        customerService.deleteCustDb();
        OrderSplitUtil.clearAllSplitData(context);

        LocalAppService appService = new LocalAppService(context);
        appService.resetAppStateInDB();
        appService.deleteTechProp();
        appService.changeCurrentOIPId("");   //Delete the CURRENT_OIP_ID
        // The order sync times and the id counters are reset to 0 together, so no sync position
        // from before deactivation remains.
        LastOrderSyncTimeCache.setLastOrderTime(this.context, 0);
        LastOrderSyncTimeCache.setLastExternalOrderTime(this.context, 0);
        //This is sync counter cache
        LastOrderSyncTimeCache.setLastOrderIdFromApp(context, 0);
        LastOrderSyncTimeCache.setLastExtOrderIdFromApp(context, 0);
        appService.setLastSeenCustomerOrderId(0);
        appService.setLastOrderId(0);
        appService.savePaypalHereToken("");
        appService.updateDispOrderIdResetTime(0);
        appService.updateLastPollingTime(0);
        // Each table handler is fetched from the DatabaseManager singleton for this context, so
        // these deletions act on the same database the rest of the app uses.
        DatabaseManager.getInstance(context).getWaiterListDBHandler().deleteWaiterList();
        DatabaseManager.getInstance(context).getOrderManagerListDBHandler().deleteOrderManagerList();
        DatabaseManager.getInstance(context).getChangeMasterDBHandler().deleteAllData();
        DatabaseManager.getInstance(context).getTableHistoryDBHandler().deleteAllHistory();
        DatabaseManager.getInstance(context).getPrinterConfigDBHandler().deleteAllPrinters();
        DatabaseManager.getInstance(context).getRestaurantTableDBHandler().deleteRestaurantTables();
        DatabaseManager.getInstance(context).getRestaurantAreaDBHandler().deleteAllAreas();
        DatabaseManager.getInstance(context).getPOSConfigMapDBHandler().deleteAllData();
        DatabaseManager.getInstance(context).getRestaurantTableDBHandler().deleteRestaurantTables();
        DatabaseManager.getInstance(context).getRestaurantAreaDBHandler().deleteAllAreas();
        DatabaseManager.getInstance(context).getStationDBHandler().deleteStationDatabase();
        DatabaseManager.getInstance(context).getMenuStationDBHandler().deleteAllMenuStations();
        DatabaseManager.getInstance(context).getSpecialInstructionDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getOrderCommentDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getRestaurantOwnerDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getKeyValueRefDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getCouponDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getMenuItemDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getMenuCategoryDBHandler().deleteAllCategories();
        DatabaseManager.getInstance(context).getCategoryGroupDBHandler().deleteAllCatGroups();
        DatabaseManager.getInstance(context).getMenuItemOptionDBHandler().deleteAllRecords();
        DatabaseManager.getInstance(context).getAliasDBHandler().deleteAliasDatabase();
        DatabaseManager.getInstance(context).getUnSyncDataLogDBHandler().deleteAllRecords();

        // Pending server queue messages and client socket records are removed from the
        // message-queue database as well, so no queued traffic for old devices survives.
        ServerQueueMessageDBService serverMessageService = new ServerQueueMessageDBService(context);
        serverMessageService.deleteAllRecords();
        MessageQueueDatabaseManager.getInstance(context).getClientSocketDBHandler().deleteAllRecords();
        PrinterLockUtil.clearPrinterLocks();
        LocalAppService localAppService = new LocalAppService(context);
        localAppService.changeAppFirstLaunchPref4Activation(true);

        // URLs are cleared last, after all data deletion, leaving no server to reconnect to until
        // authenticateUser saves a new one.
        URLUtil.clearURLs(context);
    }

    /**
     * Pairs a customer-facing device with a waiter. pairDetails[0] "Y" (any case) means success;
     * pairDetails[1] is the parent object id and pairDetails[2] its type.
     */
    public String[] pairCustomerFacing(int waiterId, String pairCode) {
        // The local service decides whether pairing succeeded. The broadcast below is only
        // attempted when element 0 is "Y" in any case.
        LocalUserServiceExt localUserService = new LocalUserServiceExt(context);
        String[] pairDetails = localUserService.pairCustomerFacing(waiterId, pairCode);

        if ("Y".equalsIgnoreCase(AppUtil.getValAtIndex(pairDetails, 0))) {
            try {
                // On success, the waiter id, the parent object id read as an int, and its type are
                // broadcast with a1040/s6023, passing the current device id as the fourth
                // argument.
                JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
                json.put("waiterId", waiterId);
                json.put("parentObjId", AppUtil.getIntValAtIndex(pairDetails, 1));
                json.put("parentObjType", AppUtil.getValAtIndex(pairDetails, 2));

                SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
                smProcessor.syncMessageToAllDevices(json, "a1040", "s6023", AndroidAppUtil.getCurrentDeviceId(context));
            } catch (Throwable e) {
                AppLoggingUtility.logError(context, e, " pairCustomerFacing: "+e.getLocalizedMessage());
            }
        }

        return pairDetails;
    }

    /*
     * Send message to UI thread
     * */
    protected void sendMessageToUIThread(Handler uiHandler, String messagetoSend) {
        // A null handler drops the message silently, so callers with no UI can pass null.
        if (uiHandler != null) {
            // No what code is set, so a receiving handler can only tell messages apart by the
            // "msg" string in the Bundle.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("msg", messagetoSend);
            msg.setData(data);
            uiHandler.sendMessage(msg);
        }
    }

    public void logoutUser(int userId, String deviceType) {
        // For a waiter device ("WT", any case), the status is first set to "N" locally and
        // broadcast. Then, for every device type, the device id is built from the type and userId,
        // logged, and unregistered with source "Logout".
        if("WT".equalsIgnoreCase(deviceType)) {
            WaiterMediator wtMediator = new WaiterMediator(this.context);
            wtMediator.logoutWaiter(userId);
        }
        String deviceId = AndroidAppUtil.getDeviceId(deviceType, userId);
        String msg = "User logged out";
        ConnectionEventLogger.logEvent(context, "misc", deviceId, msg);
        unRegisterDevice(deviceId, "Logout");
    }

    /*
     * Send deactivation message to all devices and mark their socket data with state 1
     * */
    public void sendDeactivationMsgToAllDevices() {
        try {
            // Broadcasts a1040/s4037, then sets state 1 on each map entry whose device id differs,
            // case-insensitively, from the current device. The entries are changed in place on the
            // objects the returned map holds.
            JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
            SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
            smProcessor.syncMessageToAllDevices(json, "a1040", "s4037", AndroidAppUtil.getCurrentDeviceId(context));
            LocalClientSocketDataService clientSocketDataService=new LocalClientSocketDataService(context);
            Map<String,ClientSocketDataExt> clientSocketMap=clientSocketDataService.getClientSocketDataMap();
            for(String deviceId: clientSocketMap.keySet()){
                if(!deviceId.equalsIgnoreCase(AndroidAppUtil.getCurrentDeviceId(context))){
                    ClientSocketDataExt data= clientSocketMap.get(deviceId);
                    data.setState(1);
                }
            }
        } catch (Throwable e) {
            AppLoggingUtility.logError(context, e, " sendDeactivationMsgToAllDevices: "+e.getLocalizedMessage());
        }
    }

    /**
     * This method checks if all devices data is synced before deactivating. If not it waits up to one minute
     * for the devices to sync or disconnect.
     *
     * @return boolean
     */
    public boolean checkAllDevicesDataSyncedBeforeDeactivate() {
        Date currentDate = new Date();
        // The deadline is one minute after the start, from DateUtil.addMins. When no device is
        // connected the method returns true at once without waiting.
        long syncDeadline = DateUtil.addMins(context, currentDate.getTime(), 1).getTime();
        if(SyncServerMessageProcessor.getInstance(context).getConnectionMap().isEmpty()){
            return true;
        }
        boolean isDataSynced=false;
        //Stores all devices that has synced.
        HashSet<String> devicesSynced=new HashSet<>();
        // The loop polls the live connection map with no sleep until the deadline, returning false
        // if that deadline passes first.
        while (true){
            if(new Date().getTime() > syncDeadline){
                break;
            }
            //Get the Latest connectionMap from SyncServerMessageProcessor
            Map<String,ClientSocketDataExt> mapForClients= SyncServerMessageProcessor.getInstance(this.context).getConnectionMap();
            //Check if there are any connected devices updated by the SyncServerMessageProcessor
            if(mapForClients.isEmpty()){
                isDataSynced=true;
                break;
            }else{
                //Get All Devices
                for(String deviceId: mapForClients.keySet()){
                    ClientSocketDataExt socketData=mapForClients.get(deviceId);
                    //Counts the device if it is in state 2 or disconnected.
                    if(null !=socketData && (2 == socketData.getState() || !socketData.isConnected())){
                        devicesSynced.add(deviceId);
                    }
                    // Completion compares counts, not ids. Example: the map holds 3 devices, 2 are
                    // in state 2 and 1 is disconnected, so the set holds 3, 3 >= 3, and the method
                    // returns true.
                    if(devicesSynced.size() >=mapForClients.size()){
                        isDataSynced=true;
                        break;
                    }
                }
                if(isDataSynced){
                    break;
                }
            }
        }
        return isDataSynced;
    }

    /**
     * Delegates to the order manager service and returns its value unchanged.
     */
    public String getSyncServerLoginDetails() {
        LocalOrderManagerServiceExt omService = new LocalOrderManagerServiceExt(this.context);
        return omService.getSyncServerLoginDetails();
    }


    public String getServerURLFromPOSApp() {
        LocalOrderManagerServiceExt omService = new LocalOrderManagerServiceExt(this.context);
        return omService.getServerURLFromPOSApp();
    }


    /**
     * Forwards the waiter's JSON unchanged to the order manager with a1034/s6039 and a null fourth
     * argument. Errors are logged only.
     */
    public void syncPrintRequestFromWaiter(JSONObject json) {
        try {
            SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
            smProcessor.syncMessageToOrderManager(json, "a1034", "s6039", null);
        } catch (Throwable e) {
            AppLoggingUtility.logError(context, e, " syncPrintRequestFromWaiter: "+e.getLocalizedMessage());
        }
    }

    /**
     * Removes the device in three places, all keyed by deviceID: its queued messages, its stored
     * socket record, and the processor's in-memory entry. The source is used only in the log line.
     */
    public void unRegisterDevice(String deviceID, String source) {
        // Delete all client socket queue messages
        ServerQueueMessageDBService serverQueueMessageDBService = new ServerQueueMessageDBService(context);
        serverQueueMessageDBService.deleteMessagesOnUserLoginLogout(deviceID);
        // Delete the client socket record
        LocalClientSocketDataService localClientSocketDataService = new LocalClientSocketDataService(context);
        localClientSocketDataService.deleteRecordByDeviceId(deviceID);
        // Remove entry from SyncMsg Processor
        SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
        smProcessor.removeDeviceOnLogout(deviceID);
        Timber.i("Device %s unregistered. Source: %s", deviceID, source);
    }

    /**
     * Describes this server device with its current device id and the current user's name.
     */
    public OrderSyncDeviceData getDeviceData4SyncServer() {
        OrderSyncDeviceData deviceData = new OrderSyncDeviceData();
        deviceData.setDeviceId(AndroidAppUtil.getCurrentDeviceId(context));
        LocalUserService uService = new LocalUserService(context);
        deviceData.setDeviceName(uService.getCurrentUserName());
        return deviceData;
    }

    /**
     * The list is serialized by Gson into a JSON string and stored as the string value
     * "listDevices", so the receiver parses it a second time. It is sent only to devIdToSend with
     * a1034/s4040.
     */
    public void sendConnectedDeviceList(ArrayList<OrderSyncDeviceData> deviceList, String devIdToSend) {
        try {
            JSONObject json = createJsonRequestObject(RestoAppCache.getAppConfig(context));
            String strDeviceListData = new Gson().toJson(deviceList, new TypeToken<ArrayList<OrderSyncDeviceData>>() {
            }.getType());
            json.put("listDevices", strDeviceListData);

            SyncServerMessageProcessor smProcessor = SyncServerMessageProcessor.getInstance(context);
            smProcessor.syncMessageToDevice(json, "a1034", "s4040", devIdToSend);

        } catch (Throwable e) {
            AppLoggingUtility.logError(context, e, " sendConnectedDeviceList: "+e.getLocalizedMessage());
        }
    }
}
