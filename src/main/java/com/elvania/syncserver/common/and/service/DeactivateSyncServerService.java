/*
 * Performs a final sync before the server is deactivated. In the foreground it uploads orders to
 * the cloud and uploads today's server queue messages. It then marks the server as deactivated
 * through UserMediator and stops the services managed by PosServiceManager. The work runs in
 * DeactivateSyncServerTask, which onStartCommand starts only on an activated device. The
 * deactivation and stop calls sit in onPostExecute, so they run after the background uploads.
 */
package com.elvania.syncserver.common.and.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.elvania.imenu4u.pos.commonapp.common.andbaseservice.AndroidCommonService;
import com.elvania.imenu4u.pos.commonapp.common.task.CommonAsynkTask;
import com.elvania.imenu4u.pos.commonapp.common.util.DateUtil;
import com.elvania.imenu4u.pos.commonapp.util.AndroidAppUtil;
import com.elvania.imenu4u.pos.commonapp.util.AppLoggingUtility;
import com.elvania.syncserver.cloudsync.remoteservice.CloudOrderSyncService;
import com.elvania.syncserver.common.util.POSAndroidAppUtil;
import com.elvania.syncserver.localsync.mediators.ServerQueueMessageMediator;
import com.elvania.syncserver.localsync.mediators.UserMediator;

import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class DeactivateSyncServerService extends AndroidCommonService {
	@Override
	public void onCreate() {
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent notificationIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		String text = "Deactivate Sync Service Service is Running";
		Notification notification = POSAndroidAppUtil.getNotification(this, text, pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(1000014, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
		} else {
			startForeground(1000014, notification);
		}

		// An unactivated device has nothing to deactivate, so the service leaves the foreground
		// and stops without running the task.
		if(!AndroidAppUtil.isDeviceActivated(getApplicationContext())){
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}

		try {
			DeactivateSyncServerTask deactivateSyncServerTask = new DeactivateSyncServerTask(getApplicationContext());
			// A failure while creating or starting the task is logged with its message only.
			deactivateSyncServerTask.executeParallelly();
		} catch (Throwable e) {
			AppLoggingUtility.logError(getApplicationContext(), " Deactivate SyncServer OnStartCommand : "+e.getMessage());
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class DeactivateSyncServerTask extends CommonAsynkTask{
		Context context;
		public DeactivateSyncServerTask(Context context){
			super(context);
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try{
				CloudOrderSyncService cloudOrderSyncService = new CloudOrderSyncService(context);
				cloudOrderSyncService.syncOrdersWithCloud(true);

				ServerQueueMessageMediator messageMediator = new ServerQueueMessageMediator(context);
				// Today's date, formatted with the export CSV date format, selects which messages
				// to upload. N is passed as the delete flag, the same parameter that
				// ProcessFCMTask in MessageDataCloudSyncService reads from the deleteFlag extra.
				SimpleDateFormat exportDateFormat = DateUtil.getSimpleDateFormatForExportCSV(context);
				String todayDate = exportDateFormat.format(new Date());
				messageMediator.uploadMessagesToCloud(todayDate, "N");
			} catch (Throwable e) {
				stopForeground(true);
				stopSelf();
				Timber.e( e);
			}
			return super.doInBackground(voids);
		}


		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);
			// This runs after the uploads, so pending orders and messages reach the cloud before
			// the server is marked deactivated and the services are stopped.
			new UserMediator(context).deactivateServer();
			new PosServiceManager(context).stopAllService();
			stopForeground(true);
			stopSelf();
		}
	}
}
