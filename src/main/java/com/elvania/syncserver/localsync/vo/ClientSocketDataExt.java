/*
 * Extends the shared client record with a live NanoWSD websocket, a per-client executor and an
 * atomically swappable string, and decides whether the client counts as connected. The copy
 * constructor takes the base fields from an existing ClientSocketData. The executor is built on
 * first use and can be dropped, so a later call starts a fresh one.
 */
package com.elvania.syncserver.localsync.vo;

import com.elvania.imenu4u.pos.commonapp.util.CustomExecutorService;
import com.elvania.imenu4u.pos.commonapp.vo.ClientSocketData;
import com.elvania.syncserver.localsync.and.RemoteClientMessageListener;

import fi.iki.elonen.NanoWSD;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ClientSocketDataExt extends ClientSocketData {

    private NanoWSD.WebSocket websocket;
    private CustomExecutorService executorService;
    public AtomicReference<String> atomicRefCurrentGmId = new AtomicReference<>();

    public ClientSocketDataExt() {
    }

    /**
     * Copies the eight base fields only. The websocket and executor start null, and
     * atomicRefCurrentGmId starts empty.
     */
    public ClientSocketDataExt(ClientSocketData source) {
        localDbId = source.getLocalDbId();
        deviceId = source.getDeviceId();
        userName = source.getUserName();
        connected = source.isConnected();
        connectedTime = source.getConnectedTime();
        createdTime = source.getCreatedTime();
        disConnectedTime = source.getDisConnectedTime();
        nodeType = source.getNodeType();
    }

    public NanoWSD.WebSocket getWebsocket() {
        return websocket;
    }

    public void setWebsocket(NanoWSD.WebSocket websocket) {
        this.websocket = websocket;
    }

    public CustomExecutorService getExecutorService() {
        if (executorService == null) {
            // One thread and a queue of two. With one task running and two waiting, a fourth
            // submission reaches the handler below and is discarded without any error.
            executorService = new CustomExecutorService(
                    1, 1,
                    0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(2),
                    (r, executor) -> {
                        // rejected tasks are dropped
                    }
            );
        }
        return executorService;
    }

    public void removeExecutorService() {
        // Only drops the reference, so the next getExecutorService call builds a new executor.
        this.executorService = null;
    }

    public AtomicReference<String> getAtomicRefCurrentGmId() {
        return atomicRefCurrentGmId;
    }

    public boolean isSocketConnected() {
        // A null node type does no harm here because the literal is the receiver. For "RN", the
        // static listener state is used instead of this object's websocket.
        if ("RN".equalsIgnoreCase(this.getNodeType())) {
            return RemoteClientMessageListener.isConnected();
        }
        return this.websocket != null && this.websocket.isOpen();
    }
}
