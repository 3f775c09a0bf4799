/*
 * Relays JSON sync messages between the devices connected to this sync server and keeps a
 * persistent per-device delivery queue. Incoming messages enter through processIncomingMessage,
 * are saved through ServerQueueMessageDBService, acknowledged to the sender on a single ack
 * thread, and then delivered by a PublishMessageTask on each destination device's executor. All
 * steps share connectionMap, which holds one ClientSocketDataExt per device id, and the delivery
 * loop and the ack handler hand off through that entry's current-GMID reference and its monitor. A
 * scheduled job retries undelivered messages every minute, and cleanUp stops every executor and
 * drops the singleton.
 */
package com.elvania.syncserver.localsync.and;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.common.util.AppUtil;
import com.elvania.imenu4u.pos.commonapp.syncclient.util.SyncConstants;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;
import com.elvania.imenu4u.pos.commonapp.util.UIDGenerator;
import com.elvania.imenu4u.pos.commonapp.vo.ServerQueueMessageData;
import com.elvania.syncserver.localsync.localservice.LocalClientSocketDataService;
import com.elvania.syncserver.localsync.mediators.AppMediator;
import com.elvania.syncserver.localsync.service.IncomingSyncMessageProcessor;
import com.elvania.syncserver.localsync.service.ServerQueueMessageDBService;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import fi.iki.elonen.NanoWSD;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SyncServerMessageProcessor implements SyncConstants {

    /**
     * Singleton holder: getInstance fills it on first use and cleanUp sets it back to null, so the
     * next getInstance builds a fresh processor with new executors.
     */
    private static SyncServerMessageProcessor instance = null;

    Context context;
    /**
     * Single-thread executor, so acknowledgements go out one at a time in the order they were
     * requested, off the thread that handled the incoming message.
     */
    private ExecutorService executorService4Ack;
    /**
     * Entries are keyed by device id, loaded from local storage in the constructor and updated in
     * place on connect, disconnect and logout; every send path looks destinations up here.
     */
    private Map<String, ClientSocketDataExt> connectionMap;
    /**
     * This device's own id. It is the "o" origin of locally created messages, it is the sender id
     * passed to createMessage in storeMessage2SyncServer, and it gates exclusion in
     * getAllDeviceIdsList.
     */
    private String fromDeviceId = null;
    /**
     * Runs job2SendUnsentMessages.
     */
    private ScheduledExecutorService scheduledExecutorService;

    /**
     * Retry job: for every device id that still has undelivered messages in the queue table, it
     * starts a publish loop on that device's executor.
     */
    Runnable job2SendUnsentMessages = ()-> {
        try{
            ServerQueueMessageDBService service = new ServerQueueMessageDBService(context);
            Set<String> deviceIds = service.getDeviceIds4UnsentMessages();
            if(deviceIds != null)
            {
                for (String deviceId : deviceIds)
                {
                    ClientSocketDataExt clientSocketDataExt = connectionMap.get(deviceId);
                    // Devices that are unknown or not connected are skipped; their messages stay
                    // queued until a later run or a reconnect through addNewDevice or
                    // addNewRemoteDevice.
                    if(clientSocketDataExt != null && clientSocketDataExt.isSocketConnected()) {
                        clientSocketDataExt.getExecutorService().submit(new PublishMessageTask(clientSocketDataExt, context));
                    }
                }
            }
            // Runs on every cycle, after the dispatch step, even when no device had unsent
            // messages.
            service.cleanUpMessages();
        }catch(Throwable th){
            AppLoggingUtility.logError(context, "job2SendUnsentMessages: "+th.getMessage());
        }
    };

    private SyncServerMessageProcessor(Context context) {
        this.context = context;
        this.fromDeviceId = AndroidAppUtil.getCurrentDeviceId(context);
        this.executorService4Ack = Executors.newSingleThreadExecutor();
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 2 minutes after creation, then each run starts 1 minute after the
        // previous one finishes. Because the delay is fixed, runs never overlap.
        this.scheduledExecutorService.scheduleWithFixedDelay(job2SendUnsentMessages, 2, 1, TimeUnit.MINUTES);
        // Restores the previously persisted device entries, so queued messages can be routed
        // before those devices reconnect.
        this.connectionMap = new LocalClientSocketDataService(context).getClientSocketDataMap();
        Timber.d("SyncServerMessageProcessor object created");
    }

    /**
     * Lazy singleton: only the context passed on the first call is kept, and later contexts are
     * ignored until cleanUp clears the instance.
     */
    public static SyncServerMessageProcessor getInstance(Context context) {
        if (instance == null)
            instance = new SyncServerMessageProcessor(context);
        return instance;
    }

    public Map<String, ClientSocketDataExt> getConnectionMap() {
        return connectionMap;
    }

    public ClientSocketDataExt getServerSocketData(String deviceId) {
        return connectionMap.get(deviceId);
    }

    /**
     * Builds a diagnostic list for error logs. Local nodes get ":C" or ":D" depending on whether
     * their websocket is open, and remote nodes get the bare id. For example, an open local A1 and
     * a remote WT2 give "A1:C, WT2, ", with a trailing separator.
     */
    private String getCurrentAllDeviceIds() {
        StringBuilder sb = new StringBuilder();
        for (ClientSocketDataExt clientSocketDataExt : connectionMap.values()) {
            sb.append(clientSocketDataExt.getDeviceId());
            if("LN".equalsIgnoreCase(clientSocketDataExt.getNodeType())) {
                if (clientSocketDataExt.getWebsocket() != null && clientSocketDataExt.getWebsocket().isOpen()) {
                    sb.append(":");
                    sb.append("C");
                } else {
                    sb.append(":");
                    sb.append("D");
                }
            }
            sb.append(", ");
        }
        return sb.toString();
    }

    public void addNewDevice(NanoWSD.WebSocket openConn) {
        // Device identity comes from the websocket handshake headers "deviceid" and "usrname", not
        // from any message body.
        Map<String, String> header = openConn.getHandshakeRequest().getHeaders();
        String deviceId = header.get("deviceid");
        // A handshake without a device id is logged and the connection is not registered.
        if (AppUtil.isBlank(deviceId)) {
            ConnectionEventLogger.logEvent(context, "err", AppUtil.getStringValue(deviceId), "Device id getting blank while adding new device");
            return;
        }
        // An existing entry is reused, so fields that are not reset below survive a reconnect,
        // such as the local DB id and the per-device executor used by publish tasks.
        ClientSocketDataExt socketData = connectionMap.get(deviceId);
        if (socketData == null) {
            socketData = new ClientSocketDataExt();
        }
        socketData.setWebsocket(openConn);
        socketData.setConnected(true);
        socketData.setUserName(header.get("usrname"));
        socketData.setDeviceId(deviceId);
        socketData.setConnectedTime(System.currentTimeMillis());
        socketData.setDisConnectedTime(0L);
        socketData.setNodeType("LN");
        connectionMap.put(deviceId, socketData);

        // When the client says it connected right after a login, its queued messages are deleted
        // instead of replayed. The header is removed so a later call with the same handshake
        // replays normally.
        String isDeviceConnectedAfterLogin = header.get("isuserconnectedafterlogin");
        if (isDeviceConnectedAfterLogin != null && Boolean.parseBoolean(isDeviceConnectedAfterLogin)) {
            ServerQueueMessageDBService serviceUtil = new ServerQueueMessageDBService(context);
            serviceUtil.deleteMessagesOnUserLoginLogout(deviceId);
            header.remove("isuserconnectedafterlogin");
        }
        else
        {
            sendUnsentMessagesToDevice(deviceId);
        }
        // The in-memory map is updated first, so publishing can start immediately; the row is
        // persisted afterwards.
        new LocalClientSocketDataService(context).createOrUpdateClientSocketData(socketData);
    }

    public void addNewRemoteDevice(String deviceId) {
        // Only ids starting with "WT" are accepted as remote nodes, and this device's own id is
        // rejected, so it never registers itself.
        if (AppUtil.isBlank(deviceId) || !AppUtil.getStringValue(deviceId).startsWith("WT") || deviceId.equalsIgnoreCase(AndroidAppUtil.getCurrentDeviceId(context)))
            return;

        ClientSocketDataExt socketData = connectionMap.get(deviceId);
        if (socketData == null) {
            socketData = new ClientSocketDataExt();
        }
        // Remote nodes have no websocket. sendMessageToDevice routes "RN" entries through
        // RemoteClientMessageListener, using the isConnected flag set here.
        socketData.setWebsocket(null);
        socketData.setConnected(true);
        socketData.setUserName("Remote-"+deviceId);
        socketData.setDeviceId(deviceId);
        socketData.setConnectedTime(System.currentTimeMillis());
        socketData.setDisConnectedTime(0L);
        socketData.setNodeType("RN");
        connectionMap.put(deviceId, socketData);
        // Queued messages are flushed right after registration, then the row is persisted and
        // listeners are told the connection set changed.
        sendUnsentMessagesToDevice(deviceId);
        new LocalClientSocketDataService(context).createOrUpdateClientSocketData(socketData);
        broadcastWebsocketConnStateChanges();
        Timber.d("New remote device connected - "+deviceId);
    }

    /**
     * Unknown ids are ignored. Known entries are kept in the map and only marked disconnected, so
     * messages for them stay queued rather than being dropped.
     */
    public void onDeviceDisconnected(String deviceId){
        SyncServerMessageProcessor sysServerMsgProcessor = getInstance(context);
        ClientSocketDataExt ext = sysServerMsgProcessor.getServerSocketData(deviceId);
        if(ext != null){
             ext.setConnected(false);
             ext.setDisConnectedTime(System.currentTimeMillis());
             new LocalClientSocketDataService(context).updateDisconnectTime(ext.getLocalDbId(), ext.getDisConnectedTime());
             sysServerMsgProcessor.broadcastWebsocketConnStateChanges();
        }
    }

    /**
     * Keeps the cached websocket in step with the connection a message actually arrived on. Blank
     * ids or a missing connection change nothing.
     */
    private void invalidateWebsocketCache(String fromDeviceId, NanoWSD.WebSocket conn) {
        if (AppUtil.isBlankCheckNullStr(fromDeviceId) || conn == null) {
            return;
        }
        ClientSocketDataExt socketData = connectionMap.get(fromDeviceId);
        if (socketData != null) {
            NanoWSD.WebSocket currentCacheConn = socketData.getWebsocket();
            // A live cached socket is never swapped out; only a missing or closed one is replaced
            // by the incoming connection.
            if (currentCacheConn == null || !currentCacheConn.isOpen()) {
                socketData.setWebsocket(conn);
                Timber.d("Websocket object cache updated for device %s", fromDeviceId);
            }
        } else {
            // addNewDevice takes the id from the connection's handshake header, not from
            // fromDeviceId, so the registered key is whatever the handshake carried.
            addNewDevice(conn);
            Timber.d("%s device added in incoming message process", fromDeviceId);
        }
    }

    /**
     * Only "RN" entries are affected. Each one gets a disconnect time that is persisted, and a
     * single broadcast goes out after the loop, even when there were no remote entries.
     */
    public void markAllRemoteDeviceOffline(){
        for (ClientSocketDataExt ext : connectionMap.values()){
            if("RN".equalsIgnoreCase(ext.getNodeType())) {
                ext.setConnected(false);
                ext.setDisConnectedTime(System.currentTimeMillis());
                new LocalClientSocketDataService(context).updateDisconnectTime(ext.getLocalDbId(), ext.getDisConnectedTime());
            }
        }
        getInstance(context).broadcastWebsocketConnStateChanges();
    }

    /**
     * Returns the ids of all known devices, excluding the given sender device id.
     */
    private ArrayList<String> getAllDeviceIdsList(String excludeDeviceId){
        return getAllDeviceIdsList(excludeDeviceId, false);
    }

    /**
     * Example: with keys OM1, T2 and T3 and excludeDeviceId T2, the result is [OM1, T3]; with
     * omOnly true it is [OM1]. Exclusion happens only when this device's own id and
     * excludeDeviceId are both non-blank, and ids match case-insensitively.
     */
    private ArrayList<String> getAllDeviceIdsList(String excludeDeviceId, boolean omOnly) {
        ArrayList<String> deviceIdList = new ArrayList<>();
        Set<String> set = connectionMap.keySet();
        for (String deviceId : set) {
            if ((AppUtil.isNotBlank(this.fromDeviceId) && AppUtil.isNotBlank(excludeDeviceId) && excludeDeviceId.equalsIgnoreCase(deviceId))
                    || (omOnly && !deviceId.contains("OM")))
                continue;
            deviceIdList.add(deviceId);
        } //end of for statement
        return deviceIdList;
    }

    /**
     * Without a connection the websocket cache is not refreshed, and an unknown sender is not
     * auto-registered.
     */
    public void processIncomingMessage(String strMessage) {
        processIncomingMessage(strMessage, null);
    }

    /**
     * This method process incoming messages send from clients.
     */
    public void processIncomingMessage(String strMessage, NanoWSD.WebSocket conn) {
        // Envelope format: "h" is the header and "b" is the body. Header keys used are o (origin),
        // d (destination, or "*" for all), m (type), g (global message id), t (time), a/s
        // (action/subaction) and ou (order id). Messages without a header are dropped, and all
        // errors are logged, never rethrown.
        try {
            JSONObject jsonObj = new JSONObject(strMessage);
            JSONObject header = jsonObj.optJSONObject("h");
            JSONObject body = jsonObj.optJSONObject("b");
            if (header == null){
                return;
            }

            // This local shadows the field of the same name; within this method it is the sender's
            // id, not this device's.
            String fromDeviceId = header.optString("o");
            String toDeviceId = header.optString("d");
            String messageType = header.optString("m");
            String gmId = header.optString("g");

            if (conn != null)
                invalidateWebsocketCache(fromDeviceId, conn);

            String action;
            ArrayList<String> toDeviceIds = new ArrayList<>();
            // "*" fans out to every known device except the sender. A concrete id is used as
            // given, even if it is not in connectionMap.
            if (toDeviceId.equals("*")) {
                toDeviceIds = getAllDeviceIdsList(fromDeviceId);
            } else {
                toDeviceIds.add(toDeviceId);
            }

            // Publish: queue for every destination, acknowledge with PA, then deliver. The message
            // is also handed to the local DB node processor.
            if ("PM".equals(messageType)) { //Save and publish message
                String[] result = storeMessage2SyncServer(toDeviceIds, jsonObj.toString(), header, true);
                // result is {saved, alreadyPresent}. A first copy gives {"Y","N"} and is
                // acknowledged and delivered; a resent duplicate gives {"Y","Y"} and is
                // acknowledged again but not delivered twice. A failed insert gives {"N","N"},
                // which sends no ack.
                if("Y".equalsIgnoreCase(AppUtil.getValAtIndex(result, 0))) {
                    //Send PA
                    try {
                        sendAck2Publisher(fromDeviceId, gmId, "PA");
                    }catch(Throwable th){
                        // If the ack cannot even be queued, the stored message is flagged so the
                        // missing ack is on record.
                        new ServerQueueMessageDBService(context).updateAckNotSent(gmId);
                    }
                    if(!"Y".equalsIgnoreCase(AppUtil.getValAtIndex(result, 1))) {
                        action = "SM";
                        // The stored copy was serialized before this change, so the queue row
                        // still says PM. PublishMessageTask rewrites the type to SM when it sends.
                        header.put("m", action);
                        sendSyncMessage2Destinations(toDeviceIds, gmId, fromDeviceId);
                        sendSyncMessage2LocalDbNode();
                    }
                }
            } else if ("SA".equals(messageType) || "SCA".equals(messageType)) { //Acks from devices for delivered messages

                // Ack from a receiver: removes that device's link to the message, then wakes that
                // device's publish loop if it is waiting on this exact GMID.
                ServerQueueMessageDBService util = new ServerQueueMessageDBService(context);
                util.deleteLink(gmId, fromDeviceId);

                try {
                    ClientSocketDataExt clientSocketDataExt = connectionMap.get(fromDeviceId);
                    if (clientSocketDataExt != null) {
                        // An ack for any other GMID, such as a late ack after a timeout, still
                        // deletes the link but does not release the current wait.
                        String currentGmId = clientSocketDataExt.getAtomicRefCurrentGmId().get();
                        if (currentGmId != null && currentGmId.equalsIgnoreCase(gmId)) {
                            clientSocketDataExt.getAtomicRefCurrentGmId().set(null);
                            // notifyAll needs the entry's monitor. It is available because
                            // PublishMessageTask gives the monitor up while it is inside wait().
                            synchronized (clientSocketDataExt) {
                                clientSocketDataExt.notifyAll();
                            }
                        }
                    } else {
                        ConnectionEventLogger.logEvent(context, "err", fromDeviceId, "Device not found while notifying to release lock after getting ack");
                    }
                } catch (Throwable th) {
                    ConnectionEventLogger.logEvent(context, "err", fromDeviceId, "Error while notify to release lock after ack. "+th.getMessage());
                }

            } else if("CP".equals(messageType)) {
                // Checkpoint messages are stored with isPublishMessage false, acknowledged with CA
                // and delivered as SC, but they do not go to the local DB node.
                String[] result = storeMessage2SyncServer(toDeviceIds, jsonObj.toString(), header, false);
                if("Y".equalsIgnoreCase(AppUtil.getValAtIndex(result, 0))) {
                    //Send CA
                    try {
                        sendAck2Publisher(fromDeviceId, gmId, "CA");
                    }catch(Throwable th){
                        new ServerQueueMessageDBService(context).updateAckNotSent(gmId);
                    }
                    if(!"Y".equalsIgnoreCase(AppUtil.getValAtIndex(result, 1))) {
                        sendCFSyncMessage2Destinations(toDeviceIds, fromDeviceId, gmId);
                    }
                }
            } else if ("CD".equals(messageType)) {
                // Command messages are not queued. They are acknowledged with CDA, and even if
                // that ack fails, the command is still handed to IncomingSyncMessageProcessor.
                try {
                    sendAck2Publisher(fromDeviceId, gmId, "CDA");
                }catch(Throwable th){
                    Timber.e(th);
                }
                action = header.optString("a");
                String subAction = header.optString("s");
                IncomingSyncMessageProcessor.getInstance(context).processCmdMessage(body, action, subAction, fromDeviceId, gmId);
            }
        } catch (Throwable th) {
            Timber.e(th, "SyncServerMessageProcessor: Error occurred while processing incoming message. Err:"+th.getMessage());
        }
    }

    /**
     * Nothing is sent directly: each reachable destination gets a publish task that pulls its own
     * pending messages from the queue table. The origin device is skipped, so a sender never
     * receives its own message back.
     */
    private void sendSyncMessage2Destinations(ArrayList<String> toDeviceIds, String gmId, String fromDeviceId) throws JSONException {
        for (String deviceId : toDeviceIds) {
            if (fromDeviceId.equals(deviceId)) {
                continue;
            }
            ClientSocketDataExt clientSocketDataExt = connectionMap.get(deviceId);
            if (clientSocketDataExt == null) {
                ConnectionEventLogger.logEvent(context, "err", AppUtil.getStringValue(deviceId), "sendSyncMessage2Destinations: Device not found. GMID:" + gmId+", connectionMap: "+getCurrentAllDeviceIds());
                continue;
            }
            // Offline destinations keep the stored message; the periodic job or the next
            // registration delivers it.
            if (!clientSocketDataExt.isSocketConnected()) {
                // device offline
                ConnectionEventLogger.logEvent(context, "err", AppUtil.getStringValue(deviceId), "sendSyncMessage2Destinations: Device offline. GMID:" + gmId);
                continue;
            }

            clientSocketDataExt.getExecutorService().submit(new PublishMessageTask(clientSocketDataExt, context));
        }
    }

    /**
     * Same routing as sendSyncMessage2Destinations, used for checkpoint messages. Delivery again
     * comes from the queue table, not from the message passed in.
     */
    private void sendCFSyncMessage2Destinations(ArrayList<String> toDeviceIds, String fromDeviceId, String gmId) {
        for (String deviceId : toDeviceIds) {
            if (fromDeviceId.equals(deviceId)) {
                continue;
            }
            ClientSocketDataExt clientSocketDataExt = connectionMap.get(deviceId);
            if (clientSocketDataExt == null) {
                ConnectionEventLogger.logEvent(context, "err", AppUtil.getStringValue(deviceId), "sendCFSyncMessage2Destinations: Device not found. GMID:" + gmId +", connectionMap: "+getCurrentAllDeviceIds());
                continue;
            }
            if (!clientSocketDataExt.isSocketConnected()) {
                // device offline
                ConnectionEventLogger.logEvent(context, "err", AppUtil.getStringValue(deviceId), "sendCFSyncMessage2Destinations: Device offline. GMID:" + gmId);
                continue;
            }
            clientSocketDataExt.getExecutorService().submit(new PublishMessageTask(clientSocketDataExt, context));
        }
    }

    /**
     * Wakes the local processor to pick up newly queued messages; no message is passed along.
     */
    private void sendSyncMessage2LocalDbNode() {
        IncomingSyncMessageProcessor.getInstance(context).addToQueueToProcess();
    }

    /**
     * De-duplicates by GMID. A new id becomes one queue row linked to each destination, and an
     * existing id is left unchanged. The returned pair is {saved, alreadyPresent}.
     */
    private String[] storeMessage2SyncServer(ArrayList<String> toDeviceIds, String message, JSONObject header, boolean isPublishMessage) {
        String gmId = header.optString("g");
        ServerQueueMessageDBService serviceUtil = new ServerQueueMessageDBService(context);
        // Example: a new message that createMessage stores with id 12 returns {"Y","N"}; an id of
        // 0 returns {"N","N"}.
        String[] result = new String[]{"N","N"}; //To store, is message saved, is alreadyPresent
        if (!serviceUtil.isMessageExist(gmId)) {
            result[1] = "N";
            ServerQueueMessageData serverQueueMessagesData = new ServerQueueMessageData();
            serverQueueMessagesData.setFromDeviceId(header.optString("o"));
            serverQueueMessagesData.setMessage(message);
            serverQueueMessagesData.setMessageTime(header.optLong("t"));
            serverQueueMessagesData.setGmid(gmId);
            serverQueueMessagesData.setPublisherACK("Y");
            serverQueueMessagesData.setOrdUID(header.optString("ou"));
            serverQueueMessagesData.setMessageType(header.optString("m"));
            serverQueueMessagesData.setAction(header.optString("a"));
            serverQueueMessagesData.setSubAction(header.optString("s"));
            serverQueueMessagesData.setToDeviceId(header.optString("d"));
            serverQueueMessagesData.setDeletedFlag("N");

            // The fromDeviceId passed here is the field, this device's own id, while the message's
            // own origin is stored above from header "o".
            long messageStoreId = new ServerQueueMessageDBService(context).createMessage(serverQueueMessagesData, toDeviceIds, fromDeviceId, isPublishMessage);
            result[0] = messageStoreId > 0 ? "Y" : "N";
        }
        else {
            result[0] = "Y";
            result[1] = "Y";
            Timber.d("Message not stored. Message already exists. Msg: " + message);
        }

        try {
            // A message from an "OM" origin marks the order manager as activated, unless its
            // subaction is "s6019". Failures here do not affect the returned result.
            if (!RestoAppCache.getAppState(context).isOrderManagerActivated() && header.optString("o").startsWith("OM")
                    && !"s6019".equalsIgnoreCase(header.optString("s"))) {
                new AppMediator(context).updateOMActivationStatus(true);
            }
        } catch (Throwable th) {
            Timber.e(th);
        }
        return result;
    }

    /**
     * The ack task looks up the receiver at run time; if it cannot be delivered, the GMID is
     * flagged as ack-not-sent.
     */
    private void sendAck2Publisher(String toDeviceId, String gmId, String messageType) {
        executorService4Ack.submit(new SendAckMessageTask(context, toDeviceId, gmId, messageType));
    }

    /**
     * Returns true only when the message was handed to a transport: the remote publisher for "RN"
     * nodes, or an open websocket for every other node. Exceptions are logged and reported as
     * false.
     */
    private static boolean sendMessageToDevice(Context context, ClientSocketDataExt clientSocketDataExt, JSONObject jmessage, JSONObject jheader, String gmId) {
        boolean isMsgSent = false;
        try {
            if("RN".equalsIgnoreCase(clientSocketDataExt.getNodeType())) {
                if(clientSocketDataExt.isConnected()) {
                    // Remote delivery adds "rd" with the target id and re-attaches the header, so
                    // the remote channel knows which device the message is for.
                    jheader.put("rd", clientSocketDataExt.getDeviceId());
                    jmessage.put("h", jheader);
                    isMsgSent = RemoteClientMessageListener.publishMessage(jmessage);
                }
                else{
                    ConnectionEventLogger.logEvent(context, "msFailed"  , clientSocketDataExt.getDeviceId(), "Remote "+clientSocketDataExt.getDeviceId()+" not connected. Msg not sent. GMID: " + gmId);
                }
            }
            else {
                NanoWSD.WebSocket conn = clientSocketDataExt.getWebsocket();
                if (conn != null && conn.isOpen()) {
                    String strJson = jmessage.toString();
                    conn.send(strJson);
                    isMsgSent = true;
                } else {
                    ConnectionEventLogger.logEvent(context, "msFailed", clientSocketDataExt.getDeviceId(), gmId+" to "+clientSocketDataExt.getUserName()+" not sent. device offline");
                }
            }
        }catch(Throwable th){
            Timber.e(th);
        }
        return isMsgSent;
    }

    /*============================================== Send Messages Methods ============================================*/

    private void sendUnsentMessagesToDevice(String deviceId) {
        // Starts a publish loop only when the queue table has something pending for this device.
        try {
            ServerQueueMessageDBService serviceUtil = new ServerQueueMessageDBService(context);
            boolean isMessageExist = serviceUtil.isUnsentMessageExist(deviceId);
            if (isMessageExist) {
                // Both callers put the entry into connectionMap just before calling this, so the
                // lookup finds it.
                ClientSocketDataExt clientSocketDataExt = connectionMap.get(deviceId);
                clientSocketDataExt.getExecutorService().submit(new PublishMessageTask(clientSocketDataExt, context));
            }
        } catch (Throwable th) {
            Timber.e(th);
        }
    }


    /**
     * Overloads of createSyncMessage: broadcast to everyone, broadcast minus one device, single
     * device, or only devices whose id contains "OM".
     */
    public void syncMessageToAllDevices(JSONObject message, String action, String subAction) {
        createSyncMessage(message, action, subAction, null, null, false);
    }

    public void syncMessageToAllDevices(JSONObject message, String action, String subAction, String excludeDeviceId) {
        createSyncMessage(message, action, subAction, excludeDeviceId, null, false);
    }

    public void syncMessageToDevice(JSONObject message, String action, String subAction, String toDeviceId) {
        createSyncMessage(message, action, subAction, null, toDeviceId, false);
    }

    public void syncMessageToOrderManager(JSONObject message, String action, String subAction, String excludeDeviceId) {
        createSyncMessage(message, action, subAction, excludeDeviceId, null, true);
    }

    /**
     * Builds an SM envelope that originates here, queues it for its destinations, then starts
     * delivery. Errors are logged and nothing is returned, so callers cannot tell whether the
     * message was queued.
     */
    private void createSyncMessage(JSONObject message, String action, String subAction, String excludeDeviceId, String toDeviceId, boolean onlyToOrderManager) {
        try {
            String ordUId = null;
            long currentTime = new Date().getTime();
            // The GMID is generated from the currently logged-in person id with an "SS_" prefix,
            // giving locally created messages their own id space.
            String gmId = UIDGenerator.generateGmId("SS_"+RestoAppCache.getAppConfig(context).getCurrentLoginPersonId());
            JSONObject header = new JSONObject();
            header.put("o", fromDeviceId);
            // An explicit destination wins; otherwise the header says "*".
            header.put("d", AppUtil.isNotBlank(toDeviceId) ? toDeviceId : "*");
            header.put("m", "SM");
            header.put("t", currentTime);
            header.put("g", gmId);
            header.put("a", action);
            header.put("s", subAction);

            // An "ordUID" in the body is copied into the header as "ou" and stored with the queue
            // row.
            if (message != null && message.has("ordUID")) {
                ordUId = message.optString("ordUID");
                header.put("ou", ordUId);
            }

            JSONObject finalMessage = new JSONObject();
            finalMessage.put("h", header);
            finalMessage.put("b", message);

            String messageStr = finalMessage.toString();
            ArrayList<String> toDevices;

            if (AppUtil.isNotBlank(toDeviceId)) {
                toDevices = new ArrayList<>();
                toDevices.add(toDeviceId);
            } else {
                toDevices = getAllDeviceIdsList(excludeDeviceId, onlyToOrderManager);
            }

            // If the device list is empty, for example when only the excluded device is known,
            // nothing is stored and an error is logged.
            if (toDevices.size() > 0) {
                storeMessage2SyncServer(toDevices, messageStr, header, false);
                Timber.d("Sync message created. act/subAct: " + action + "/" + subAction + ", ordUId: " + ordUId + ", gmId: " + gmId);
                // The origin passed in is this device's id, so this device is skipped even if it
                // is in the list.
                sendSyncMessage2Destinations(toDevices, gmId, header.optString("o"));
            } else {
                Timber.e("Message not created. No device found. Msg: " + messageStr);
            }
        } catch (Throwable th) {
            Timber.e(th);
        }
    }

    /**
     * Sends a local broadcast with action "wbsktstchng" and a snapshot of every device entry under
     * "srsclist", so UI listeners can show connection states.
     */
    public void broadcastWebsocketConnStateChanges(){
        Intent intent = new Intent("wbsktstchng");
        intent.putParcelableArrayListExtra("srsclist", new ArrayList<>(SyncServerMessageProcessor.getInstance(context).getConnectionMap().values()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Called on logout functionality.
     */
    public void removeDeviceOnLogout(String deviceId) {
        // Drops the in-memory entry, so "*" fan-out stops targeting the device until it connects
        // or sends a message on a connection again.
        connectionMap.remove(deviceId);
    }

    /**
     * Stops the retry scheduler, the ack executor and every device's executor. shutdown lets
     * queued tasks finish but accepts no new ones.
     */
    public static void cleanUp() {
        if(instance != null){
            instance.scheduledExecutorService.shutdown();

            instance.executorService4Ack.shutdown();
            instance.executorService4Ack = null;

            try {
                Collection<ClientSocketDataExt> clientData = instance.connectionMap.values();
                if (clientData != null) {
                    for(ClientSocketDataExt clientSocketDataExt : clientData) {
                        clientSocketDataExt.getExecutorService().shutdown();
                        clientSocketDataExt.removeExecutorService();
                    }
                }
            }catch(Throwable th){
                Timber.e(th);
            }
        }
        // Cleared even when no instance existed, so getInstance always builds a new processor
        // after this call.
        instance = null;
    }
    /*============================================== Inner classes ================================================*/

    static class PublishMessageTask implements Runnable {
        /**
         * Device entry this loop delivers to; its monitor serializes publish loops for the device,
         * and its current-GMID reference links the loop to the ack handler.
         */
        ClientSocketDataExt clientSocketData;
        Context context;
        public PublishMessageTask(ClientSocketDataExt clientSocketData, Context context) {
            this.clientSocketData = clientSocketData;
            this.context = context;
        }
        /**
         * Delivers one device's pending messages strictly one at a time: send a message, wait for
         * its ack, then fetch the next. The loop ends when the queue is empty or an ack does not
         * arrive in time.
         */
        public void run() {
            try {
                // Several tasks can be submitted for the same device, by the retry job, new
                // messages or reconnects. Holding the entry's monitor makes them run one after
                // another, and a later task simply finds whatever is still pending.
                synchronized (clientSocketData){
                    ServerQueueMessageDBService serviceUtil = new ServerQueueMessageDBService(context);
                    for(;;) {
                        // The queue table decides which message comes next; the ack handler
                        // deletes the link, so a delivered message is not returned again.
                        ServerQueueMessageData serverQueueMessageData = serviceUtil.getMessageToPublish(clientSocketData.getDeviceId());
                        if(serverQueueMessageData == null){
                            break;
                        }
                        try{
                            JSONObject jmessage = new JSONObject(serverQueueMessageData.getMessage());
                            JSONObject jheader = jmessage.optJSONObject("h");
                            boolean isCheckMessage = false;

                            // The wire type is chosen from the stored type: CP goes out as SC, and
                            // everything else goes out as SM.
                            if("PM".equalsIgnoreCase(serverQueueMessageData.getMessageType())){
                                jheader.put("m", "SM");
                            }
                            else if("CP".equalsIgnoreCase(serverQueueMessageData.getMessageType())){
                                jheader.put("m", "SC");
                                isCheckMessage = true;
                            }
                            else{
                                //other message types are sent as sync messages
                                jheader.put("m", "SM");
                            }
                            //Aquire lock
                            clientSocketData.getAtomicRefCurrentGmId().set(serverQueueMessageData.getGmid());
                            //Messgae process.
                            boolean isSent = sendMessageToDevice(context, clientSocketData, jmessage, jheader, serverQueueMessageData.getGmid());
                            //wait for the ack once the message is sent
                            if(isSent) {
                                //an ack already received clears the current gm id, so no need to wait
                                if(clientSocketData.getAtomicRefCurrentGmId().get() != null) {
                                    // wait releases the monitor so the ack handler can call
                                    // notifyAll. An ack handled before this check has already
                                    // cleared the GMID, so no wait happens. Without an ack, the
                                    // loop resumes after 30 seconds.
                                    clientSocketData.wait(30000);
                                }
                            }
                            // If the GMID was cleared, the ack arrived and the loop continues. A
                            // checkpoint has its link deleted without an ack and the loop
                            // continues. Otherwise the loop stops, which includes a failed send,
                            // and the message stays queued for a later retry.
                            if(clientSocketData.getAtomicRefCurrentGmId().get() == null || isCheckMessage) {
                                if(isCheckMessage){
                                    //for checkpoint, delete the link without waiting for the ack
                                    serviceUtil.deleteLink(serverQueueMessageData.getGmid(), clientSocketData.getDeviceId());
                                }
                                //else received ack, move to next message
                            }
                            else {
                                //No ack within the wait time, stop publishing for now
                                break;
                            }
                        }catch (Throwable th){
                            // A failure on one message is logged and the loop fetches the next
                            // pending message.
                            Timber.e(th);
                        }
                    } //End For loop
                }
            } catch (Throwable th) {
                Timber.e(th);
            }
        }
    }


    /**
     * Sends a header-only ack carrying the type (PA, CA or CDA) and the GMID back to the
     * publishing device.
     */
    static class SendAckMessageTask implements Runnable {

        Context context;
        String deviceId;
        String gmId;
        String messageType;

        public SendAckMessageTask(Context context, String deviceId, String gmId, String messageType) {
            this.deviceId = deviceId;
            this.context = context;
            this.gmId = gmId;
            this.messageType = messageType;
        }

        public void run() {
            try {
                // The device is looked up when the task runs, so an ack goes out on whatever
                // connection is cached at that moment.
                ClientSocketDataExt clientSocketDataExt = SyncServerMessageProcessor.getInstance(context).getServerSocketData(deviceId);
                JSONObject jheader = new JSONObject();
                jheader.put("m", messageType);
                jheader.put("g", gmId);
                JSONObject jmessage = new JSONObject();
                jmessage.put("h", jheader);
                // A failed send flags the GMID as ack-not-sent in the queue table.
                if(!sendMessageToDevice(context, clientSocketDataExt, jmessage, jheader, gmId)){
                    new ServerQueueMessageDBService(context).updateAckNotSent(gmId);
                    Timber.e(" Ack not sent for  "+gmId+" to "+clientSocketDataExt.getUserName());
                }
            } catch (Throwable th) {
                Timber.e(th, "SendAckMessageTask: GMID- "+gmId+", "+th.getMessage());
            }
        }
    }


}
