/*
 * Runs one-off start-up work on a background thread when the job is enqueued. It first writes a
 * debug audit entry, then continues only if the device activation status equals 1. In that case it
 * resets the stored internet-off time, stops the data-sync alarm, purges audit and request-history
 * records older than a week, starts the alarm again, stops the background sync service and starts
 * the web server service. Any failure is logged and swallowed, so the job still finishes.
 */
package com.elvania.syncserver.cloudsync.and.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.elvania.imenu4u.pos.commonapp.localservice.LocalApiRequestHistoryService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalAppService;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.syncserver.common.and.service.PosServiceManager;

import timber.log.Timber;

public class AppLifecycleStartService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
    	// JobIntentService binds each job id to one service class, so 1002 must stay different
    	// from the other ids in use, such as 1003 for the stop job.
    	enqueueWork(context, AppLifecycleStartService.class, 1002, work);
    }

    @Override
    protected void onHandleWork(Intent intent){
        try{
        	new LocalDeviceAuditService(getApplicationContext()).createDebugLogs("AppLifecycleStartService is started", "L");
        	// Only a status of exactly 1 counts as activated; any other value skips all the work
        	// below.
        	boolean isactivated = AndroidAppUtil.getDeviceActivatedStatus(this) == 1;
			if(isactivated){
				new LocalAppService(getApplicationContext()).updateLastInternetOffTime(0L);

				PosServiceManager posSvcMgr = new PosServiceManager(getApplicationContext());
				posSvcMgr.stopDataSyncServiceAlarm();
	            
	            new LocalDeviceAuditService(getApplicationContext()).clearAllDeviceAuditsBeforeOneWeek();
	            new LocalApiRequestHistoryService(getApplicationContext()).clearAllDataBeforeOneWeek();
	        		            
				//--start these services
				posSvcMgr.startDataSyncServiceAlarmImmidiate();
	            posSvcMgr.stopPOSSyncServerABGService();
	            posSvcMgr.startPosWebServerService(null, "AppLifeCycleStartService");
			}
        }catch(Throwable t) {
    	   Timber.e(t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();    
    }

}
