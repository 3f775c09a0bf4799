/*
 * Runs LocalUnSyncDataLogService.sendUnSyncDataNotifications on a background task while a
 * foreground notification is shown. Once the task ends, the service leaves the foreground and
 * stops. A start on a device that is not activated returns at once, without posting the
 * notification or starting the task.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonStickyService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalUnSyncDataLogService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;

public class MonitorUnsyncDataService extends AndroidCommonStickyService {

    private static final String CLASS_ID = "MonitorUnsyncDataService:";


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(AndroidAppUtil.isDeviceActivated(getApplicationContext()) == false){
            return super.onStartCommand(intent, flags, startId);
        }

        Intent notificationIntent = new Intent();
        // The same number, 100005, serves as both the PendingIntent request code and the
        // foreground notification id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 100005, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        String text = "Checking unsynced data";
        Notification notification = POSAndroidAppUtil.getNotification(this, text, pendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(100005, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(100005, notification);
        }

        SendUnSyncDataNotification task = new SendUnSyncDataNotification();
        task.executeParallelly();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class SendUnSyncDataNotification extends CommonAsynkTask {
        /**
         * As an inner class, the task reaches the running service's application context and its
         * stopForeground and stopSelf calls.
         */
        public SendUnSyncDataNotification(){
            super(getApplicationContext());
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Errors are logged and swallowed, so onPostExecute still runs and stops the service.
            try {
                LocalUnSyncDataLogService localUnSyncDataLogService = new LocalUnSyncDataLogService(getApplicationContext());
                localUnSyncDataLogService.sendUnSyncDataNotifications();
            } catch (Throwable e ) {
                AppLoggingUtility.logError(getApplicationContext(), e, CLASS_ID+":SendUnSyncDataNotification: ");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Stopping here, after doInBackground returns, keeps the service in the foreground for
            // the whole notification send.
            stopForeground(true);
            stopSelf();
        }
    }

}
