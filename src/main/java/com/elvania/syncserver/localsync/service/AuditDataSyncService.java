/*
 * Runs as an Android service that, on each start, stops itself at once when the device is not
 * activated. Otherwise it moves into the foreground with a notification, starts the POS web server
 * service if it is not already running, and writes a health-check device audit entry. It then
 * launches the audit data posting task serially.
 */
package com.elvania.syncserver.localsync.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonService;
import com.elvania.imenu4u.pos.commonapp.common.task.AuditDataPostingTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.common.and.service.PosServiceManager;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;

public class AuditDataSyncService extends AndroidCommonService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        boolean isDeviceActivated = AndroidAppUtil.isDeviceActivated(getApplicationContext());
        // The inactive path returns before any notification is posted or any work is started.
        if(isDeviceActivated == false){
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // The notification's PendingIntent wraps an empty intent. FLAG_IMMUTABLE gives it the
        // explicit mutability that newer Android versions require.
        Intent notificationIntent = new Intent();
        int flag = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent,
                        flag);
        Notification notification = POSAndroidAppUtil.getNotification(this, "Audit Sync Data Service is Running", pendingIntent);
        // Run as a foreground service
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            startForeground(100012, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }else{
            startForeground(100012, notification);
        }

        PosServiceManager posServiceManager = new PosServiceManager(getApplicationContext());
        // The check avoids a second start request when the sync server background service is
        // already running.
        if(posServiceManager.isPOSSyncServerABGServiceRunning() == false){
            posServiceManager.startPosWebServerService(null, "AuditSyncDataService");
        }

        LocalDeviceAuditService localDeviceAuditService = new LocalDeviceAuditService(getApplicationContext());
        localDeviceAuditService.createDeviceAuditEntry(POSAndroidAppUtil.getHealthCheckMessage(this), "H", 0, "J");

        // The posting task gets both the application context and this service. The start result
        // comes from the superclass on both paths.
        new AuditDataPostingTask(getApplicationContext(), this).executeSerially();
        return super.onStartCommand(intent, flags, startId);
    }
}
