/*
 * Runs an embedded HTTP and WebSocket server on the device using NanoWSD. Plain HTTP requests have
 * their body parsed into parameters and go to HttpRequestMessageProcessor, and the resulting
 * JSONResponse is returned as a Gson-serialized body. WebSocket connections are wrapped in
 * PosWebSocket, which forwards open, close and message events to SyncServerMessageProcessor and
 * logs connection events. One static instance is kept; stopServer stops and clears it so the next
 * getInstance builds a new one. startServer restarts a running server and broadcasts
 * "scsvrStarted" locally on both success and failure.
 */
package com.elvania.syncserver.localsync.and;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.imenu4u.pos.commonapp.common.vo.JSONResponse;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.syncclient.util.SyncConstants;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class POSSyncServer extends NanoWSD implements SyncConstants {

    private static POSSyncServer instance;

    Context context;

    private POSSyncServer(int port, Context context) {
        super(port);
        this.context = context;
    }

    /**
     * Port and context only take effect when the instance is first created; to change the port,
     * stopServer must run first.
     */
    public static POSSyncServer getInstance(int port, Context context) {
        if (instance == null) {
            instance = new POSSyncServer(port, context);
        }
        return instance;
    }

    public static boolean isSyncServerRunning() {
        if (instance != null) {
            return instance.isAlive();
        } else {
            return false;
        }
    }

    /**
     * The stop event is logged before the instance is cleared because the log call reads the
     * context from the instance.
     */
    public static void stopServer() {
        if (instance != null) {
            instance.stop();
            ConnectionEventLogger.logEvent(POSSyncServer.instance.context,"ss_stopped", "", "Sync Server Stopped");
        }
        instance = null;
    }

    public void startServer() {
        // Stopping an already started server first makes a repeated call act as a restart.
        if (wasStarted())
            stop();
        try {
            // In NanoHTTPD a timeout of 0 means sockets have no read timeout, so idle WebSocket
            // connections are not dropped for inactivity.
            start(0);
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Sync Server Started.", "S", "P");
            ConnectionEventLogger.logEvent(context,"ss_started", AndroidAppUtil.getCurrentDeviceId(context), "Sync Server started");
        } catch (IOException e) {
            new LocalDeviceAuditService(context).createDeviceAuditEntry("Sync Server starting failed. Error: " + e.getMessage(), "S", "J");
            ConnectionEventLogger.logEvent(context,"ss_stopped", AndroidAppUtil.getCurrentDeviceId(context), "Sync Server failed to start");
        }
        // Sent after both the success and the failure path, so listeners cannot tell from this
        // broadcast alone whether the server is up; isSyncServerRunning answers that.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("scsvrStarted"));
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {

        JSONResponse jsonResponse = null;
        try {
            Map<String, String> files = new HashMap<String, String>();
            // parseBody needs a map for uploaded file contents, which are not used here; after it
            // runs, form fields from a POST body are available through getParms.
            session.parseBody(files);
            Map<String, String> params = session.getParms();
            jsonResponse = HttpRequestMessageProcessor.getInstance(context).processPOSWebServerRequest(params, context, true);
        } catch (Throwable e) {
            AppLoggingUtility.logError(context, e);
            jsonResponse = new JSONResponse();
            jsonResponse.setError(e.getMessage());
        }
        // On failure the body carries the error message
        String json = "";
        // With an empty body left when no response object exists.
        if (jsonResponse != null) {
            json = new Gson().toJson(jsonResponse);
        }
        // This overload answers with HTTP 200 and an HTML MIME type, so failures are only visible
        // through the error inside the JSON body.
        return newFixedLengthResponse(json);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession ihttpSession) {
        return new PosWebSocket(ihttpSession);
    }

    private class PosWebSocket extends WebSocket {

        public PosWebSocket(IHTTPSession request) {
            super(request);
        }

        public String getDeviceId() {
            // NanoHTTPD stores header names in lower case, so this matches the header whatever
            // casing the client used. It is null when the client sent no "deviceid" header.
            return this.getHandshakeRequest().getHeaders().get("deviceid");
        }

        @Override
        protected void onOpen() {
            // The socket is registered before the state broadcast so the broadcast already counts
            // this device.
            SyncServerMessageProcessor.getInstance(context).addNewDevice(this);
            SyncServerMessageProcessor.getInstance(context).broadcastWebsocketConnStateChanges();
            ConnectionEventLogger.logEvent(context,"connected", this.getDeviceId(), "WS Open");
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            AppLoggingUtility.logError(POSSyncServer.this.context, "Device " + this.getDeviceId() + " : " + reason + ", Code:" + code.toString());
            // Disconnection is reported by device id, not by socket object, so the processor must
            // key its records by that id.
            SyncServerMessageProcessor.getInstance(context).onDeviceDisconnected(this.getDeviceId());
            ConnectionEventLogger.logEvent(context,"disconnected", this.getDeviceId(), "WS Closed. Reason: " + reason + ". Code:" + code);
        }

        @Override
        protected void onMessage(WebSocketFrame messageFrame) {
            SyncServerMessageProcessor.getInstance(context).processIncomingMessage(messageFrame.getTextPayload(), this);
        }

        @Override
        protected void onPong(WebSocketFrame webSocketFrame) {
            // The received pong frame is sent straight back to the client.
            try {
                this.sendFrame(webSocketFrame);
            } catch (IOException e) {
                ConnectionEventLogger.logEvent(context,"err", this.getDeviceId(), "onPong Error. " + e.getMessage());
            }
        }

        @Override
        protected void onException(IOException exception) {
            AppLoggingUtility.logError(POSSyncServer.this.context, exception);
            ConnectionEventLogger.logEvent(context,"con_err", this.getDeviceId(), "WS Error. " + exception.getMessage());
        }
    }
}
