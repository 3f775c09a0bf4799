/*
 * Keeps one process-wide socket.io connection that lets this sync server exchange messages with
 * remote clients, but only while the config allows remote waiter connections. Static methods
 * create, stop, restart and query the single instance. Starting builds a connection query from app
 * config and the device id, replaces any earlier socket, attaches handlers and connects. Incoming
 * "pSycServer" messages and remote device join and leave events go to SyncServerMessageProcessor,
 * while publish emits "pSycClient" messages only when connected. Connection changes and failures
 * are written to ConnectionEventLogger.
 */
package com.elvania.syncserver.localsync.and;

import android.content.Context;

import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.imenu4u.pos.commonapp.util.POSAppConfigsUtil;
import com.elvania.imenu4u.pos.commonapp.util.RestoAppCache;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

import timber.log.Timber;

public class RemoteClientMessageListener {

    /**
     * Null until start creates a socket and again after stop; isConnected, publish and
     * restartIfStopped all read it.
     */
    private Socket mSocket;
    /**
     * The shared instance, set to null by stopListener and by startListener when remote connection
     * is not allowed.
     */
    private static RemoteClientMessageListener instance;
    private Context context;

    private RemoteClientMessageListener(Context context){
        this.context = context;
    }
    /**
     * Because stopListener sets instance to null, startListener always builds a fresh instance
     * bound to the given context.
     */
    public static void restartListener(Context context){
        stopListener();
        startListener(context);
    }

    /**
     * Any Throwable from reading config or from the restart is logged here and not passed to the
     * caller.
     */
    public static void restartIfStopped(Context context){
        try {
            if(POSAppConfigsUtil.isAllowRemoteConnection4Waiter(context) && !RemoteClientMessageListener.isConnected()){
                // A socket that socket.io is already reconnecting is left alone, so only a missing
                // or idle connection, or an instance that never got a socket, gets rebuilt.
                if(instance == null || (instance!=null && (instance.mSocket == null || !instance.mSocket.io().isReconnecting()))) {
                    Timber.d("Socket.io not connected. Restarting Socket.io");
                    restartListener(context);
                }
            }
        }catch (Throwable t){
            Timber.e(t);
        }
    }

    /**
     * Config is checked again here. When disallowed, an existing instance is logged, stopped and
     * dropped. Otherwise the existing or a new instance is started, and start's boolean result is
     * ignored.
     */
    public static void startListener(Context context) {
        if(!POSAppConfigsUtil.isAllowRemoteConnection4Waiter(context)) {
            if (instance != null) {
                ConnectionEventLogger.logEvent(instance.context, "disconnecting", AndroidAppUtil.getCurrentDeviceId(instance.context), "Stopping socket.io. Not allowed to remote connection");
                instance.stop();
                instance = null;
            }
            return;
        }
        getInstance(context).start();
    }

    public static void stopListener(){
        if(instance != null){
            instance.stop();
        }
        instance = null;
    }

    /**
     * Returns false without logging when no instance exists; otherwise returns whatever publish
     * reports.
     */
    public static boolean publishMessage(JSONObject message){
        if(instance != null){
            return instance.publish(message);
        }
        return false;
    }

    private static RemoteClientMessageListener getInstance(Context context){
        if(instance == null){
            instance = new RemoteClientMessageListener(context);
        }
        return instance;
    }

    /**
     * A disallowed config stops the current socket, but a blank URL returns false and leaves any
     * current socket as it is.
     */
    private boolean start() {
        if(!POSAppConfigsUtil.isAllowRemoteConnection4Waiter(context)){
            stop();
            return false;
        }

        String url = POSAppConfigsUtil.getSocketIoServerUrl(context);
        if(AndroidAppUtil.isBlank(url)){
            Timber.e("Socket IO not started. URL is not configured");
            return false;
        }

        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            options.rememberUpgrade = true;

            // With ids 1, 2 and 3 the query becomes
            // organizationId=1&facilityId=2&restaurantId=3&ssReq=Y&userIdRoomKey=<device
            // id>&restRoomKey=1~2~3. The values are joined with plain concatenation and are not
            // URL-encoded.
            String qParam = "organizationId=" + RestoAppCache.getAppConfig(context).getOrganizationId()
                    + "&facilityId=" + RestoAppCache.getAppConfig(context).getFacilityId()
                    + "&restaurantId=" + RestoAppCache.getAppConfig(context).getRestaurantId();
            qParam = qParam + "&ssReq=Y";
            qParam = qParam + "&userIdRoomKey=" + AndroidAppUtil.getCurrentDeviceId(context);
            qParam = qParam + "&restRoomKey=" + RestoAppCache.getAppConfig(context).getOrganizationId() + "~"
                    + RestoAppCache.getAppConfig(context).getFacilityId() + "~"
                    + RestoAppCache.getAppConfig(context).getRestaurantId();
            options.query = qParam;
            // A socket from an earlier start is disconnected and its handlers removed first.
            stop();
            mSocket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            Timber.e(e);
            // An invalid URL reaches the caller of start as an unchecked exception, and mSocket
            // stays null after the earlier stop.
            throw new RuntimeException(e);
        }

        // start only runs on the object returned by getInstance, so instance.context is this
        // object's own context here.
        ConnectionEventLogger.logEvent(instance.context, "connecting", AndroidAppUtil.getCurrentDeviceId(instance.context), "Connecting to socket.io");

        // Handlers are attached before connect so that events from the new connection reach them.
        mSocket.on(Socket.EVENT_CONNECT, onConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        mSocket.on("pSycServer", onMessageListener);
        mSocket.on("synClConnected", onDeviceConnectedListener);
        mSocket.on("synClDisconnected", onDeviceDisconnectedListener);
        mSocket.connect();

        return true;
    }

    /**
     * Disconnects first and then removes each handler that start attached. mSocket is cleared even
     * if one of these calls throws.
     */
    private void stop(){
        try{
            if(mSocket != null) {
                mSocket.disconnect();
                mSocket.off(Socket.EVENT_CONNECT, onConnect);
                mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.off("pSycServer", onMessageListener);
                mSocket.off("synClConnected", onDeviceConnectedListener);
                mSocket.off("synClDisconnected", onDeviceDisconnectedListener);

                // Logged only when a socket actually existed.
                ConnectionEventLogger.logEvent(instance.context, "disconnected", "", "socket io stopped");
            }
        }catch (Throwable t){
            Timber.e(t);
        }
        mSocket = null;
    }

    /**
     * Returns true only after a successful emit. In every other case it logs the "g" value of the
     * message's "h" header object, or an empty string when there is no header, and returns false.
     */
    private boolean publish(JSONObject msg){
        try{
            if(mSocket != null && mSocket.connected()){
                mSocket.emit("pSycClient", msg.toString());
                return true;
            }
            JSONObject msgHeader = msg.optJSONObject("h");
            ConnectionEventLogger.logEvent(context, "msFailed", "", "Socket io not connected. Msg not sent. GMID- " +  ((msgHeader != null)?msgHeader.optString("g"): ""));

        }catch(Throwable t){
            JSONObject msgHeader = msg.optJSONObject("h");
            ConnectionEventLogger.logEvent(context, "err", "", "publish 2 remote: GMID- " +  ((msgHeader != null)?msgHeader.optString("g"): "") + ", " + t.getMessage());

        }
        return false;
    }

    /**
     * True only when an instance exists, has a socket, and that socket reports connected.
     */
    public static boolean isConnected(){
        return (instance != null && instance.mSocket != null && instance.mSocket.connected());
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            ConnectionEventLogger.logEvent(context, "connected", AndroidAppUtil.getCurrentDeviceId(instance.context),"Connected to socket.io");
        }
    };

    /**
     * When the server connection drops, every remote device is marked offline in the processor.
     */
    private Emitter.Listener onDisconnect = (args) -> {
        SyncServerMessageProcessor.getInstance(context).markAllRemoteDeviceOffline();
        ConnectionEventLogger.logEvent(context, "disconnected", AndroidAppUtil.getCurrentDeviceId(context), "Disconnected socket.io.");
    };

    /**
     * Only a Throwable first argument is logged, with its message and its cause's message when
     * present. Any other payload returns silently.
     */
    private Emitter.Listener onConnectError = (args) -> {
        String errDesc = "";
        if(args[0] instanceof Throwable) {
            Throwable err = (Throwable) args[0];
            if (err != null) {
                errDesc = err.getMessage();
                if (err.getCause() != null) {
                    errDesc = errDesc + ". Cause: " + err.getCause().getMessage();
                }
            }
        }else{
            return;
        }
        ConnectionEventLogger.logEvent(context, "con_err", AndroidAppUtil.getCurrentDeviceId(instance.context), "socket.io error - " + errDesc);
    };

    /**
     * The first argument is cast to String and handed to the processor unparsed.
     */
    private Emitter.Listener onMessageListener = (args) -> {
        String data = (String)args[0];
        SyncServerMessageProcessor.getInstance(context).processIncomingMessage(data);

    };

    /**
     * The first argument is the remote device id. It is registered with the processor before being
     * logged.
     */
    private Emitter.Listener onDeviceConnectedListener = (args) -> {
        String deviceId = (String)args[0];
        SyncServerMessageProcessor.getInstance(context).addNewRemoteDevice(deviceId);
        ConnectionEventLogger.logEvent(context, "connected", deviceId, "remote client connected");
    };

    /**
     * The processor is told about the disconnect before the event is logged.
     */
    private Emitter.Listener onDeviceDisconnectedListener = (args) -> {
        String deviceId = (String)args[0];
        SyncServerMessageProcessor.getInstance(context).onDeviceDisconnected(deviceId);
        ConnectionEventLogger.logEvent(context, "disconnected", deviceId, "remote client disconnected");
    };

}
