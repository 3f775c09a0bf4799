/*
 * Dispatches alarm broadcasts by action: each recurring alarm is scheduled again and its service
 * started, so every fire sets up the next one. On a device that is not activated nothing happens,
 * so the chains lapse there until PosServiceManager restarts them.
 */
package com.elvania.syncserver.common.and.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.cloudsync.and.service.AppLifecycleStartService;
import com.elvania.syncserver.cloudsync.and.service.AppLifecycleStopService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceAlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        if(!AndroidAppUtil.isDeviceActivated(context))
            return;

        // Actions are compared, ignoring case, against the action strings PosServiceManager puts
        // on its PendingIntents.
        if("iActDataSync".equalsIgnoreCase(intent.getAction())){
            PosServiceManager posServiceManager = new PosServiceManager(context);
            posServiceManager.startDataSyncServiceAlarm();
            posServiceManager.startDataSyncService(false);
        }else if("iOrdSync".equalsIgnoreCase(intent.getAction())){
            PosServiceManager posServiceManager = new PosServiceManager(context);
            posServiceManager.startOrderSyncService("Alarm");
            posServiceManager.startOrderSyncServiceAlarm();
        }else if("mntUnSyncData".equalsIgnoreCase(intent.getAction())){
            PosServiceManager posServiceManager = new PosServiceManager(context);
            posServiceManager.startMonitorUnsyncDataServiceAlarm();
            posServiceManager.startMonitorUnsyncDataService();
        }else if("eodJob".equalsIgnoreCase(intent.getAction())){
            PosServiceManager posServiceManager = new PosServiceManager(context);
            // Builds an s1304 request for MessageDataCloudSyncService with today's date in the
            // export CSV format and deleteFlag Y, then books the next 23:00 run.
            Map<String, String> data = new HashMap<String, String>();
            data.put("_subAction", "s1304");
            data.put("date", DateUtil.getSimpleDateFormatForExportCSV(context.getApplicationContext()).format(new Date()));
            data.put("deleteFlag", "Y");
            posServiceManager.startMessageDataCloudSyncService(data);
            posServiceManager.startMessageDataCloudSyncServiceAlarm();
        }else if("ordSyncReport".equalsIgnoreCase(intent.getAction())){
        }else if("iActAppLifeCycleStart".equalsIgnoreCase(intent.getAction())){
            // The alarm intent itself is handed to the work queue, then the next start is set for
            // about 01:00 tomorrow.
            AppLifecycleStartService.enqueueWork(context, intent);
            new PosServiceManager(context).startAppLifecycleStartServiceAlarm();
        }else if("iActAppLifeCycleStop".equalsIgnoreCase(intent.getAction())){
            // The next stop run is booked for the coming 00:30.
            AppLifecycleStopService.enqueueWork(context, intent);
            new PosServiceManager(context).startAppLifecycleStopServiceAlarm4NextDay();
        }

    }
}
