/*
 * An Android sticky service that keeps the sync server running in the foreground. On creation it
 * posts a foreground notification whose "Restart Server" button re-delivers this service with
 * action "ssRestartService". Only on an activated device does it go on to start POSSyncServer on
 * port 8080, register a local broadcast receiver and start RemoteClientMessageListener. The
 * receiver rewrites the notification with the number of connected clients and restarts the
 * listener on request. onStartCommand stops the service on a device that is not activated and
 * otherwise handles the restart action; onDestroy tears down the receiver, server, listener and
 * message processors and records the stop.
 */
package com.elvania.syncserver.localsync.and;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvania.imenu4u.iserve4u.R;
import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonStickyService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.ConnectionEventLogger;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.service.IncomingSyncMessageProcessor;
import com.elvania.syncserver.localsync.vo.ClientSocketDataExt;

import java.util.ArrayList;

import timber.log.Timber;

public class POSSyncServerABGService extends AndroidCommonStickyService {

    private static final String CLASS_ID = "POSWebServerService: ";


    @Override
    public void onCreate() {
        super.onCreate();
        Timber.i("POSSyncServerABGService started");

        String CHANNEL_ID = "pos214";
        String channelName = "POS App Running";
        String content = "No Device connected";
        String buttonAction = "Restart Server";
        int icon = R.drawable.ic_notif_refresh;
        // Uses the same request code, target and action as updateNotification, so both
        // notifications carry equivalent restart intents; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent intent = PendingIntent.getService(getApplicationContext(), 100006, new Intent(getApplicationContext(), POSSyncServerABGService.class).setAction("ssRestartService"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = POSAndroidAppUtil.getNotification(this, channelName, content, null, intent, buttonAction, icon, CHANNEL_ID);
        // The overload that takes a foreground service type exists only from Android Q (API 29);
        // older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(100006, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(100006, notification);
        }
        // The foreground notification is already posted at this point, so a device that is not
        // activated still shows it, even though no server is started.
        if(!AndroidAppUtil.isDeviceActivated(getApplicationContext())) {
            return;
        }
        POSSyncServer.getInstance(8080, getApplicationContext()).startServer();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("sendSockMsg");
        intentFilter.addAction("wbsktstchng");
        intentFilter.addAction("rstSocketService");
        // Registered only on an activated device, after the server has started, so server state
        // broadcasts can reach the notification.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);

        RemoteClientMessageListener.startListener(this.getApplicationContext());
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("sendSockMsg".equalsIgnoreCase(intent.getAction())) {
                intent.getStringExtra("msg");
            } else if ("wbsktstchng".equalsIgnoreCase(intent.getAction())) {
                // A missing list counts as zero connections. For example, three entries with two
                // connected produce "2 device connected".
                ArrayList<ClientSocketDataExt> clientSocketDataList = intent.getParcelableArrayListExtra("srsclist");
                int connectionCount = 0;
                if(clientSocketDataList != null) {
                    for (ClientSocketDataExt ssData : clientSocketDataList) {
                        if (ssData.isConnected()) {
                            connectionCount ++;
                        }
                    }
                }
                updateNotification(connectionCount + " device connected");
            } else if ("rstSocketService".equalsIgnoreCase(intent.getAction())) {
                RemoteClientMessageListener.restartListener(context);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!AndroidAppUtil.isDeviceActivated(getApplicationContext())) { //device is not activated yet so no need to process anything
            // Passing true also removes the foreground notification before the service stops
            // itself.
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // A null intent or a null action is skipped; only the restart action does extra work here.
        if (intent != null && intent.getAction() != null) {
            if ("ssRestartService".equalsIgnoreCase(intent.getAction())) {
                // stopServer clears the singleton, so the following getInstance builds a new
                // server instead of reusing the stopped one.
                POSSyncServer.stopServer();
                RemoteClientMessageListener.stopListener();
                POSSyncServer.getInstance(8080, getApplicationContext()).startServer();
                RemoteClientMessageListener.startListener(getApplicationContext());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gives in-process clients that bind to this service direct access to the service object.
     */
    private final Binder binder = new POSWebServerServiceBinder();
    public class POSWebServerServiceBinder extends Binder {
        public POSSyncServerABGService getService() {
            return POSSyncServerABGService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private void updateNotification(String content) {
        String channelName = "POS App Running";
        String buttonAction = "Restart";
        String CHANNEL_ID = "pos214";
        int icon = R.drawable.ic_notif_refresh;
        PendingIntent intent = PendingIntent.getService(getApplicationContext(), 100006, new Intent(getApplicationContext(), POSSyncServerABGService.class).setAction("ssRestartService"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = POSAndroidAppUtil.getNotification(this, channelName, content, null, intent, buttonAction, icon, CHANNEL_ID);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 100006 replaces the foreground notification rather than adding a second one.
        notificationManager.notify(100006, notification);
    }


    @Override
    public void onDestroy() {
        // The receiver is unregistered first so no late broadcast updates the notification or
        // restarts the listener while the server and processors are being shut down.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
        POSSyncServer.stopServer();
        RemoteClientMessageListener.stopListener();
        IncomingSyncMessageProcessor.cleanUp();
        SyncServerMessageProcessor.cleanUp();
        new LocalDeviceAuditService(getApplicationContext()).createDeviceAuditEntry("POS Server Service Stopped.", "S", "P");
        ConnectionEventLogger.logEvent(getApplicationContext(), "misc", "", "POS Sync Service stopped");
        super.onDestroy();
    }

}
