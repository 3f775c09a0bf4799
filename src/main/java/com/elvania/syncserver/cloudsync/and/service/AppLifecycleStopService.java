/*
 * Runs when enqueued as a background job: after writing a debug audit entry, it closes the main,
 * additional and message-queue database connections, but only if the device is activated. The
 * closes are static calls, so they act on connections shared across the process. Any failure is
 * logged and not rethrown.
 */
package com.elvania.syncserver.cloudsync.and.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.elvania.imenu4u.pos.commonapp.common.db.DatabaseManager;
import com.elvania.imenu4u.pos.commonapp.common.db.MessageQueueDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.db.addtionaldb.AdditionalDatabaseManager;
import com.elvania.imenu4u.pos.commonapp.localservice.LocalDeviceAuditService;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;

import timber.log.Timber;

public class AppLifecycleStopService extends JobIntentService {

    public static void enqueueWork(Context context, Intent work) {
    	// Job id 1003 keeps this job apart from the start job's 1002.
    	enqueueWork(context, AppLifecycleStopService.class, 1003, work);
    }
    
    @Override
    protected void onHandleWork(Intent intent){
        try{
        	new LocalDeviceAuditService(getApplicationContext()).createDebugLogs("AppLifecycleStopService is started", "L");
        	// This gate uses isDeviceActivated, while the start job compares the status to 1. On a
        	// device that fails this check, no connection is closed.
        	boolean isactivated = AndroidAppUtil.isDeviceActivated(this);
			if(isactivated){
				DatabaseManager.closeDatabaseConnection();
				AdditionalDatabaseManager.closeAdditionalDatabaseConnection();
				MessageQueueDatabaseManager.closeAdditionalDatabaseConnection();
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
